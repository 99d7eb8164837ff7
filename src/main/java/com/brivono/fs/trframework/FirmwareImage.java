/*
 * Represents one firmware image, read from a server JSON object and stored in the
 * tr_firmware_image table. fillFromJson reads the JSON fields, derives the device component from
 * the image name and splits the version text into major and minor numbers. loadFromCursor and
 * toContentValues move the same fields to and from a database row, storing the component as its
 * raw integer. getImageBytes turns the image text into packets, one per CRLF-separated hex line.
 * fillFromJson never sets the owner id; it comes only from the database or setOwnerId.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class FirmwareImage implements DatabaseRecord, JsonSerializable {
	private Long firmwareImageId;
	private Long firmwareSetId;
	private String image;
	private Long modifiedDate;
	private String modifiedBy;
	private String name;
	private String version;
	private Long ownerId;
	private TRDeviceComponent firmwareComponent;
	private Integer versionMajor;
	private Integer versionMinor;

	void setFirmwareImageId(Long firmwareImageId) {
		this.firmwareImageId = firmwareImageId;
	}

	void setFirmwareSetId(Long firmwareSetId) {
		this.firmwareSetId = firmwareSetId;
	}

	void setModifiedDate(Long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	void setVersion(String version) {
		this.version = version;
	}

	/**
	 * getFirmwareComponent must be non-null here because its raw value is read directly; a null
	 * component throws NullPointerException.
	 */
	@Override
	public ContentValues toContentValues() {
		final ContentValues contentValues = new ContentValues();
		ContentValuesUtils.put(contentValues, "firmware_image_id", getFirmwareImageId());
		ContentValuesUtils.put(contentValues, "firmware_set_id", getFirmwareSetId());
		ContentValuesUtils.put(contentValues, "image", getImage());
		ContentValuesUtils.put(contentValues, "modified_date", getModifiedDate());
		ContentValuesUtils.put(contentValues, "modified_by", getModifiedBy());
		ContentValuesUtils.put(contentValues, "name", getName());
		ContentValuesUtils.put(contentValues, "version", getVersion());
		ContentValuesUtils.put(contentValues, "firmware_component", Integer.valueOf(getFirmwareComponent().getRawValue()));
		ContentValuesUtils.put(contentValues, "owner_id", getOwnerId());
		ContentValuesUtils.put(contentValues, "version_major", getVersionMajor());
		ContentValuesUtils.put(contentValues, "version_minor", getVersionMinor());
		return contentValues;
	}

	@Override
	public final String getWhereClause() {
		return String.format("%s = ?", "firmware_image_id");
	}

	@Override
	public final String[] whereArgs() {
		// A null id becomes the text null, which matches no integer firmware_image_id.
		return new String[]{String.valueOf(getFirmwareImageId())};
	}

	@Override
	public final String getTableName() {
		return "tr_firmware_image";
	}

	@Override
	@Nullable
	public final String getPrimaryKeyColumn() {
		return "firmware_image_id";
	}

	@Override
	public final void fillFromJson(@NonNull JSONObject object) {
		setFirmwareImageId(Long.valueOf(JsonFieldReader.getLong(object, "FirmwareImage_ID")));
		setFirmwareSetId(Long.valueOf(JsonFieldReader.getLong(object, "FirmwareSet_ID")));
		setName(JsonFieldReader.getString(object, "Name"));
		setVersion(JsonFieldReader.getString(object, "Version"));
		setModifiedBy(JsonFieldReader.getString(object, "ModifiedBy"));
		setModifiedDate(Long.valueOf(JsonFieldReader.getDateMillis(object, "ModifedDate")));
		setImage(JsonFieldReader.getString(object, "Image"));
		// Uses getName, so it depends on setName having run above.
		setFirmwareComponent(TRDeviceComponent.fromFriendlyName(getName()));
		// Both are cleared first, so a version that does not parse does not keep numbers from an
		// earlier fill.
		setVersionMajor(null);
		setVersionMinor(null);
		parseVersion();
	}

	/**
	 * Splits the image text on CRLF only, decodes each line with StringTools.hexToByte and keeps
	 * only non-null, non-empty results. Three parts whose middle part is empty therefore give at
	 * most two packets. Text that uses bare LF stays a single line. The image must be non-null.
	 */
	final @NonNull ArrayList<byte[]> getImageBytes() {
		ArrayList<byte[]> allPackets = new ArrayList<>();
		final String[] imageLines = image.split("\\r\\n");
		for (final String imageLine : imageLines) {
			final byte[] packet = StringTools.hexToByte(imageLine);
			if (packet != null && packet.length > 0) {
				allPackets.add(packet);
			}
		}
		return allPackets;
	}

	/**
	 * Parallel to getColumnTypes by index. Both have 11 entries, and loadFromCursor and
	 * toContentValues use the same names.
	 */
	@Override
	public String[] getColumnNames() {
		final String[] names = new String[11];
		names[0] = "firmware_image_id";
		names[1] = "firmware_set_id";
		names[2] = "image";
		names[3] = "modified_date";
		names[4] = "modified_by";
		names[5] = "name";
		names[6] = "version";
		names[7] = "firmware_component";
		names[8] = "owner_id";
		names[9] = "version_major";
		names[10] = "version_minor";
		return names;
	}

	TRDeviceComponent getFirmwareComponent() {
		return firmwareComponent;
	}

	Long getFirmwareImageId() {
		return firmwareImageId;
	}

	Long getFirmwareSetId() {
		return firmwareSetId;
	}

	String getImage() {
		return image;
	}

	String getVersion() {
		return version;
	}

	String getModifiedBy() {
		return modifiedBy;
	}

	Long getModifiedDate() {
		return modifiedDate;
	}

	String getName() {
		return name;
	}

	Long getOwnerId() {
		return ownerId;
	}

	Integer getVersionMajor() {
		return versionMajor;
	}

	Integer getVersionMinor() {
		return versionMinor;
	}

	@NonNull
	@Override
	public String toString() {
		// Locale.US fixes the number formatting. A null id or set id prints as null, and any
		// formatting exception falls back to the default Object string.
		try {
			return String.format(Locale.US, "id: %d, setId: %d, name: %s, version: %s",
					firmwareImageId,
					firmwareSetId,
					name,
					version);
		} catch (Exception e) {
			return super.toString();
		}
	}

	void setImage(String image) {
		this.image = image;
	}

	void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	void setName(String name) {
		this.name = name;
	}

	void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	void setFirmwareComponent(TRDeviceComponent firmwareComponent) {
		this.firmwareComponent = firmwareComponent;
	}

	void setVersionMinor(Integer versionMinor) {
		this.versionMinor = versionMinor;
	}

	void setVersionMajor(Integer versionMajor) {
		this.versionMajor = versionMajor;
	}

	@Override
	public String[] getColumnTypes() {
		final String[] columnTypes = new String[11];
		columnTypes[0] = "INTEGER(8)";
		columnTypes[1] = "INTEGER(8)";
		columnTypes[2] = "TEXT";
		columnTypes[3] = "INTEGER(8)";
		columnTypes[4] = "TEXT";
		columnTypes[5] = "TEXT";
		columnTypes[6] = "TEXT";
		// The component is stored as its raw integer value, which loadFromCursor turns back
		// through fromRawValue.
		columnTypes[7] = "INTEGER(1)";
		columnTypes[8] = "INTEGER(8)";
		columnTypes[9] = "INTEGER(4)";
		columnTypes[10] = "INTEGER(4)";
		return columnTypes;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		setFirmwareImageId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("firmware_image_id"))));
		setFirmwareSetId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("firmware_set_id"))));
		setImage(cursor.getString(cursor.getColumnIndex("image")));
		setModifiedDate(Long.valueOf(cursor.getLong(cursor.getColumnIndex("modified_date"))));
		setModifiedBy(cursor.getString(cursor.getColumnIndex("modified_by")));
		setName(cursor.getString(cursor.getColumnIndex("name")));
		setVersion(cursor.getString(cursor.getColumnIndex("version")));
		setFirmwareComponent(TRDeviceComponent.fromRawValue(cursor.getInt(cursor.getColumnIndex("firmware_component"))));
		setOwnerId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("owner_id"))));
		setVersionMajor(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("version_major"))));
		setVersionMinor(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("version_minor"))));
	}

	/**
	 * Only text with exactly one dot is split: 2.15 gives major 2 and minor 15, while 2.15.1 has
	 * three parts and leaves both null. For 2.x, major is set to 2 before the base-10 minor parse
	 * throws, so minor stays null and the error is logged.
	 */
	private void parseVersion() {
		try {
			final String version = getVersion();
			if (version != null && version.length() > 0) {
				String[] versionParts = version.split("\\.");
				if (versionParts.length == 2) {
					setVersionMajor(Integer.valueOf(versionParts[0], 10));
					setVersionMinor(Integer.valueOf(versionParts[1], 10));
				}
			}
		} catch (Exception ex) {
			TRLog.logError(FirmwareImage.class, "parseVersion", ex);
		}
	}
}
