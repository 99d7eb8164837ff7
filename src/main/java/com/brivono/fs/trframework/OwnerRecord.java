/*
 * Holds one owner's details and moves them between the tr_owner_data table, JSON and a Parcel, and
 * builds the schema upgrade statements for that table. fillFromJson reads the id first because the
 * logo key and every image key are built from it, then writes the logo and image bytes to
 * BinaryDataStore. toJsonObject returns only the id and the logo and image update times.
 * getColumnNames and getColumnTypes list eleven columns in matching order, and toContentValues
 * fills all of them except logo_path.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OwnerRecord implements DatabaseRecord, JsonSerializable
{
	private Long ownerId;
	private String name;
	private String systemCode;
	private String address;
	private String phone;
	private String email;
	private long lastLogoUpdate;
	private String webUrl;
	/**
	 * Null when the JSON lacks the value; toContentValues stores only TRUE as 1, and
	 * loadFromCursor turns every stored value back into a non-null Boolean.
	 */
	private Boolean inventoryOwner;
	private Boolean meteringRequired;
	/**
	 * Filled from the JSON Images array; these are not written to the owner table.
	 */
	ArrayList<OwnerImage> images;

	/**
	 * Definitions for the eight base columns, without web_url and the two flag columns. A new map
	 * is built on each call, and because HashMap order is unspecified the copy steps take their
	 * column list from getBaseColumnNames.
	 */
	private static Map<String, String> getColumnDefinitions()
	{
		Map<String, String> defintions = new HashMap<>();
		defintions.put(ID, "INTEGER PRIMARY KEY AUTOINCREMENT");
		defintions.put(NAME, "TEXT");
		defintions.put(SYSTEM_CODE, "TEXT");
		defintions.put(ADDRESS, "TEXT");
		defintions.put(EMAIL, "TEXT");
		defintions.put(PHONE, "TEXT");
		defintions.put(LAST_LOGO_UPDATE, "INTEGER(8)");
		defintions.put(LOGO_PATH, "TEXT");
		return defintions;
	}

	/**
	 * Must name the same eight columns as the keys of getColumnDefinitions, because the v2 rebuild
	 * copies exactly these from the renamed table.
	 */
	private static String[] getBaseColumnNames()
	{
		return new String[]
				{
						ID,
						NAME,
						SYSTEM_CODE,
						ADDRESS,
						EMAIL,
						PHONE,
						LAST_LOGO_UPDATE,
						LOGO_PATH
				};
	}

	/**
	 * A single statement adding the web_url TEXT column to the existing table.
	 */
	static ArrayList<String> getWebUrlUpgradeStatements()
	{
		ArrayList<String> statements = new ArrayList<>();

		statements.add(SqlBuilder.addColumn(OWNER_DATA_TABLE, WEB_URL, "TEXT"));

		return statements;
	}

	/**
	 * Base definitions plus web_url, nine columns; the put alters only the new map returned by
	 * getColumnDefinitions.
	 */
	private static Map<String, String> getColumnDefinitionsWithWebUrl()
	{
		Map<String, String> definitions = getColumnDefinitions();
		definitions.put(WEB_URL, "TEXT");
		return definitions;
	}

	private static String[] getColumnNamesWithWebUrl()
	{
		return new String[]
				{
						ID,
						NAME,
						SYSTEM_CODE,
						ADDRESS,
						EMAIL,
						PHONE,
						LAST_LOGO_UPDATE,
						LOGO_PATH,
						WEB_URL
				};
	}

	/**
	 * Provides the statements that rebuild the owner data table through the tr_owner_data_old_v2 copy
	 *
	 * @return the statements
	 */
	static ArrayList<String> getTableRebuildFromV2Statements()
	{
		// The order matters: rename the live table to the v2 copy, create a fresh table with the
		// base definitions, copy the eight base columns across, then drop the copy. A column
		// outside that list is not carried into the rebuilt table.
		ArrayList<String> statements = new ArrayList<>();

		statements.add(SqlBuilder.renameTable(OWNER_DATA_TABLE, OWNER_DATA_TEMP));
		statements.add(SqlBuilder.createTable(OWNER_DATA_TABLE, getColumnDefinitions(), null));
		statements.add(SqlBuilder.copyTableData(OWNER_DATA_TEMP, OWNER_DATA_TABLE, getBaseColumnNames()));
		statements.add(SqlBuilder.dropTable(OWNER_DATA_TEMP));

		return statements;
	}

	/**
	 * Provides the statements needed to add the inventory and metering columns
	 *
	 * @return the statements
	 */
	static ArrayList<String> getInventoryMeteringStatements()
	{
		// Adds the two INTEGER(1) flag columns that toContentValues fills with 1 or 0.
		ArrayList<String> statements = new ArrayList<>();

		statements.add(SqlBuilder.addColumn(OWNER_DATA_TABLE, IS_INVENTORY_OWNER, "INTEGER(1)"));
		statements.add(SqlBuilder.addColumn(OWNER_DATA_TABLE, METERING_REQUIRED, "INTEGER(1)"));

		return statements;
	}

	static ArrayList<String> getTableRebuildFromV3Statements()
	{
		// Same four steps as the v2 rebuild, through tr_owner_data_old_v3 and with the nine
		// columns that include web_url.
		ArrayList<String> statements = new ArrayList<>();

		statements.add(SqlBuilder.renameTable(OWNER_DATA_TABLE, OWNER_DATA_TABLE_V3));
		statements.add(SqlBuilder.createTable(OWNER_DATA_TABLE, getColumnDefinitionsWithWebUrl(), null));
		statements.add(SqlBuilder.copyTableData(OWNER_DATA_TABLE_V3, OWNER_DATA_TABLE, getColumnNamesWithWebUrl()));
		statements.add(SqlBuilder.dropTable(OWNER_DATA_TABLE_V3));

		return statements;
	}

	public void setOwnerId(Long ownerId)
	{
		this.ownerId = ownerId;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	void setEmail(String email)
	{
		this.email = email;
	}

	void setPhone(String phone)
	{
		this.phone = phone;
	}

	void setSystemCode(String systemCode)
	{
		this.systemCode = systemCode;
	}

	void setWebUrl(String url)
	{
		this.webUrl = url;
	}

	@Override
	public final void fillFromJson(@NonNull JSONObject source)
	{
		// The id is set first because getLogoKey and the image keys below format ownerId.
		setOwnerId(JsonFieldReader.getLong(source, Ids.ID));
		setName(JsonFieldReader.getString(source, Names.NAME));
		setSystemCode(JsonFieldReader.getString(source, Names.SYSTEM_CODE));
		setAddress(JsonFieldReader.getString(source, Names.ADDRESS));
		setWebUrl(JsonFieldReader.getString(source, Names.WEB_URL));
		setEmail(JsonFieldReader.getString(source, Names.EMAIL));
		setPhone(JsonFieldReader.getString(source, Names.PHONE));
		setInventoryOwner(JsonFieldReader.getBoolean(source, Names.IS_INVENTORY_OWNER));
		setMeteringRequired(JsonFieldReader.getBoolean(source, Names.METERING_REQUIRED));

		// short system codes are padded to eight hex digits
		if (systemCode != null && systemCode.length() < 8)
		{
			// A non-hex code parses to 0; "1a2b" becomes "00001A2B" because %X uppercases and
			// zero-pads to eight digits, while codes of eight or more characters are kept as
			// received.
			long longCode = SafeParser.parseLongRadixOr(systemCode, 16, 0L);
			systemCode = String.format(Locale.US, "%08X", longCode);
		}

		// The logo update time is set whenever a Logo object is present, even without bytes; any
		// bytes are saved under a key such as "OwnerLogo_42".
		JSONObject logoJson = JsonFieldReader.getJSONObject(source, Names.LOGO);

		if (logoJson != null)
		{
			byte[] logoData = JsonFieldReader.getBytes(logoJson, Names.BINARY_DATA);
			setLastLogoUpdate(JsonFieldReader.getDateMillis(logoJson, Names.BINARY_UPDATE_DATE));

			if (logoData != null)
				BinaryDataStore.saveBinary(getLogoKey(), logoData);
		}

		// Every image receives this owner's id before its key is built, because
		// OwnerImage.fillFromJson leaves ownerId unset.
		images = JsonFieldReader.parseList(OwnerImage.class, JsonFieldReader.getJSONArray(source, Names.IMAGES));

		if (images != null)
		{
			for (OwnerImage image : images)
			{
				image.ownerId = ownerId;

				if (image.binaryData != null)
					BinaryDataStore.saveBinary(image.getImageKey(), image.binaryData);
			}
		}
	}

	@Override
	@NonNull
	public final JSONObject toJsonObject()
	{
		JSONObject json = new JSONObject();
		JsonFieldReader.put(json, Ids.ID, ownerId);

		// An update time is reported only if its file exists in BinaryDataStore; otherwise 0 is
		// formatted in its place.
		long logoUpdate = 0;
		if (BinaryDataStore.fileExists(getLogoKey()))
			logoUpdate = lastLogoUpdate;

		JSONObject logo = new JSONObject();
		JsonFieldReader.put(logo, Names.BINARY_UPDATE_DATE, DateTimeUtils.formatDefault(logoUpdate));
		JsonFieldReader.put(json, Names.LOGO, logo);

		JSONArray images = new JSONArray();

		if (this.images != null)
		{
			for (OwnerImage i : this.images)
			{
				JSONObject imageJson = new JSONObject();
				// Each image sends only its name and update time, with no bytes.
				JsonFieldReader.put(imageJson, Names.NAME, i.name);

				long imageUpdate = 0;
				if (BinaryDataStore.fileExists(i.getImageKey()))
					imageUpdate = i.lastUpdate;

				JsonFieldReader.put(imageJson, Names.BINARY_UPDATE_DATE, DateTimeUtils.formatDefault(imageUpdate));
				images.put(imageJson);
			}
		}

		JsonFieldReader.put(json, Names.IMAGES, images);
		return json;
	}

	String getAddress()
	{
		return address;
	}

	@Override
	public String[] getColumnNames()
	{
		// The order must match getColumnTypes entry by entry.
		return new String[]
			   {
				   ID,
				   NAME,
				   SYSTEM_CODE,
				   ADDRESS,
				   EMAIL,
				   PHONE,
				   LAST_LOGO_UPDATE,
				   LOGO_PATH,
				   WEB_URL,
				   IS_INVENTORY_OWNER,
				   METERING_REQUIRED
			   };
	}

	String getEmail()
	{
		return email;
	}

	public Long getOwnerId()
	{
		return ownerId;
	}

	public Boolean getInventoryOwner()
	{
		return inventoryOwner;
	}

	long getLastLogoUpdate()
	{
		return lastLogoUpdate;
	}

	public Boolean getMeteringRequired()
	{
		return meteringRequired;
	}

	public String getName()
	{
		return name;
	}

	String getPhone()
	{
		return phone;
	}

	String getSystemCode()
	{
		return systemCode;
	}

	@Override
	public String toString()
	{
		try
		{
			return String.format(Locale.US,
								 "id: %d, name: %s, systemCode: %s, phone: %s, address: %s, webUrl: %s, inventoryOwner: %s, meteringRequired: %s, lastLogoUpdate: %s",
								 ownerId, name, systemCode, phone, address, webUrl, inventoryOwner, meteringRequired,
								 DateTimeUtils.formatMillisUtc(lastLogoUpdate));
		}
		catch (Exception x)
		{
			return super.toString();
		}
	}

	String getWebUrl()
	{
		return webUrl;
	}

	String getLogoKey()
	{
		return String.format(Locale.US, "OwnerLogo_%d", ownerId);
	}

	void setAddress(String address)
	{
		this.address = address;
	}

	public void setMeteringRequired(Boolean meteringRequired)
	{
		this.meteringRequired = meteringRequired;
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		ContentValuesUtils.put(values, ID, getOwnerId());
		ContentValuesUtils.put(values, NAME, getName());
		ContentValuesUtils.put(values, SYSTEM_CODE, getSystemCode());
		ContentValuesUtils.put(values, ADDRESS, getAddress());
		ContentValuesUtils.put(values, WEB_URL, getWebUrl());
		ContentValuesUtils.put(values, EMAIL, getEmail());
		ContentValuesUtils.put(values, PHONE, getPhone());
		ContentValuesUtils.put(values, LAST_LOGO_UPDATE, Long.valueOf(getLastLogoUpdate()));
		// Null and FALSE are both stored as 0, so a null flag comes back from loadFromCursor as
		// false.
		ContentValuesUtils.put(values, IS_INVENTORY_OWNER, Integer.valueOf(Boolean.TRUE.equals(getInventoryOwner()) ? 1 : 0));
		ContentValuesUtils.put(values, METERING_REQUIRED, Integer.valueOf(Boolean.TRUE.equals(getMeteringRequired()) ? 1 : 0));
		return values;
	}

	@Override
	public final String getPrimaryKeyColumn()
	{
		// No separate key column is named; rows are matched through getWhereClause on id together
		// with whereArgs.
		return null;
	}

	@Override
	public final String getWhereClause()
	{
		return String.format("%s = ?", ID);
	}

	void setLastLogoUpdate(long lastLogoUpdate)
	{
		this.lastLogoUpdate = lastLogoUpdate;
	}

	@Override
	public String[] getColumnTypes()
	{
		return new String[]
			   {
				   "INTEGER PRIMARY KEY AUTOINCREMENT",
				   "TEXT",
				   "TEXT",
				   "TEXT",
				   "TEXT",
				   "TEXT",
				   "INTEGER(8)",
				   "TEXT",
				   "TEXT",
				   "INTEGER(1)",
				   "INTEGER(1)"
			   };
	}

	public void setInventoryOwner(Boolean inventoryOwner)
	{
		this.inventoryOwner = inventoryOwner;
	}

	@Override
	public void loadFromCursor(Cursor c)
	{
		// logo_path is never read, and the flag columns come back true only for the stored value
		// 1.
		setOwnerId(c.getLong(c.getColumnIndex(ID)));
		setName(c.getString(c.getColumnIndex(NAME)));
		setSystemCode(c.getString(c.getColumnIndex(SYSTEM_CODE)));
		setAddress(c.getString(c.getColumnIndex(ADDRESS)));
		setWebUrl(c.getString(c.getColumnIndex(WEB_URL)));
		setEmail(c.getString(c.getColumnIndex(EMAIL)));
		setPhone(c.getString(c.getColumnIndex(PHONE)));
		setLastLogoUpdate(c.getLong(c.getColumnIndex(LAST_LOGO_UPDATE)));
		setInventoryOwner(c.getInt(c.getColumnIndex(IS_INVENTORY_OWNER)) == 1);
		setMeteringRequired(c.getInt(c.getColumnIndex(METERING_REQUIRED)) == 1);
	}

	@Override
	public final String[] whereArgs()
	{
		// The owner id must be set first, since String.valueOf turns a null Long into the text
		// "null".
		return new String[]{String.valueOf(getOwnerId())};
	}

	@Override
	public final String getTableName()
	{
		return OWNER_DATA_TABLE;
	}

	private static final String OWNER_DATA_TABLE = "tr_owner_data";
	/**
	 * Temporary names that the v2 and v3 rebuilds use for the old table before it is dropped.
	 */
	private static final String OWNER_DATA_TEMP = "tr_owner_data_old_v2";
	static final String OWNER_DATA_TABLE_V3 = "tr_owner_data_old_v3";
	static final String ID = "id";
	private static final String NAME = "name";
	private static final String SYSTEM_CODE = "system_code";
	private static final String ADDRESS = "address";
	private static final String EMAIL = "email";
	private static final String PHONE = "phone";
	private static final String LAST_LOGO_UPDATE = "last_logo_update";
	private static final String LOGO_PATH = "logo_path";
	private static final String WEB_URL = "web_url";
	private static final String IS_INVENTORY_OWNER = "is_inventory_owner";
	private static final String METERING_REQUIRED = "metering_required";

	/**
	 * JSON keys in capitalised form, kept apart from the lower-case column names above.
	 */
	private static class Ids
	{
		private static final String ID = "ID";
	}

	private static class Names
	{
		private static final String NAME = "Name";
		private static final String SYSTEM_CODE = "SystemCode";
		private static final String ADDRESS = "Address";
		private static final String EMAIL = "Email";
		private static final String PHONE = "Phone";
		private static final String BINARY_UPDATE_DATE = "BinaryUpdateDate";
		private static final String BINARY_DATA = "BinaryData";
		private static final String WEB_URL = "WebUrl";
		private static final String LOGO = "Logo";
		private static final String IMAGES = "Images";
		private static final String IS_INVENTORY_OWNER = "IsInventoryOwner";
		private static final String METERING_REQUIRED = "MeteringRequired";
	}

	@Override
	public void fillFromJsonReader(JsonReader source)
	{
		ParcelJsonDefaults.fillFromJsonReader(this, source);
	}

	@Override
	public void fillJsonFromParcel(Parcel source)
	{
		ParcelJsonDefaults.fillJsonFromParcel(this, source);
	}

	@Override
	public void writeJsonToParcel(Parcel destination, int i)
	{
		// A parcel carries the string of toJsonObject, so it holds only the id and the logo and
		// image update times, which fillJsonFromParcel feeds back through fillFromJson.
		ParcelJsonDefaults.writeJsonToParcel(this, destination, i);
	}

}
