/*
 * Maps one named image of an owner between a database row, JSON and a Parcel. The row keyed on
 * owner id plus name holds only those two and the last update time, while the image bytes arrive
 * from JSON in binaryData and OwnerRecord stores them under getImageKey. fillFromJson does not set
 * ownerId, so the owning record assigns it before the key or the where arguments are built.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class OwnerImage implements DatabaseRecord, JsonSerializable
{
	@Override
	public final String getTableName()
	{
		return OWNER_IMAGE_TABLE;
	}

	@Override
	public final String getWhereClause()
	{
		// Matches both key columns; whereArgs supplies owner id and name in this same order.
		return String.format("%s = ? AND %s = ?", OWNER_ID, NAME);
	}

	@Override
	public final String getPrimaryKeyColumn()
	{
		return OWNER_ID + ", " + NAME;
	}

	@Override
	public final String[] whereArgs()
	{
		return new String[]{String.valueOf(ownerId), name};
	}

	/**
	 * Access level 1 returns all three columns; any other value gives an empty array, and
	 * getColumnTypesFor follows the same rule.
	 */
	private String[] getColumnNamesFor(int dataAccess)
	{
		ArrayList<String> columnNames = new ArrayList<>();

		if (dataAccess == 1)
			columnNames.addAll(getAllColumnNames());

		return StringTools.stringListToArray(columnNames);
	}

	@Override
	public String[] getColumnNames()
	{
		return getColumnNamesFor(1);
	}

	private String[] getColumnTypesFor(int dataAccess)
	{
		ArrayList<String> columnTypes = new ArrayList<>();

		if (dataAccess == 1)
			columnTypes.addAll(getAllColumnTypes());

		return StringTools.stringListToArray(columnTypes);
	}

	@Override
	public String[] getColumnTypes()
	{
		return getColumnTypesFor(1);
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		ContentValuesUtils.put(values, OWNER_ID, ownerId);
		ContentValuesUtils.put(values, NAME, name);
		ContentValuesUtils.put(values, LAST_UPDATE, Long.valueOf(lastUpdate));
		return values;
	}

	@Override
	public void loadFromCursor(Cursor c)
	{
		ownerId = c.getLong(c.getColumnIndex(OWNER_ID));
		name = c.getString(c.getColumnIndex(NAME));
		lastUpdate = c.getLong(c.getColumnIndex(LAST_UPDATE));
	}

	@Override
	public final void fillFromJson(@NonNull JSONObject source)
	{
		// The JSON keys from Names differ from the column names, and ownerId is not read here.
		name = JsonFieldReader.getString(source, Names.NAME);
		binaryData = JsonFieldReader.getBytes(source, Names.DATA);
		lastUpdate = JsonFieldReader.getDateMillis(source, Names.LAST_UPDATE);
	}

	String getImageKey()
	{
		// Owner 5 with image "front" gives "OwnerImage_5_front"; OwnerRecord saves and checks the
		// image bytes under this key.
		return String.format(Locale.US, "OwnerImage_%d_%s", ownerId, name);
	}

	private static ArrayList<String> getAllColumnNames()
	{
		ArrayList<String> columnNames = new ArrayList<>();
		columnNames.add(OWNER_ID);
		columnNames.add(NAME);
		columnNames.add(LAST_UPDATE);
		return columnNames;
	}

	private static ArrayList<String> getAllColumnTypes()
	{
		ArrayList<String> columnTypes = new ArrayList<>();
		// The types must keep the order of getAllColumnNames: owner_id, name, last_update.
		columnTypes.add("INTEGER(8)");
		columnTypes.add("TEXT");
		columnTypes.add("INTEGER(8)");
		return columnTypes;
	}

	@Override
	public String toString()
	{
		try
		{
			return String.format(Locale.US,
								 "id: %s, ownerId: %d, name: %s, lastUpdate: %s",
								 getImageKey(), ownerId, name, DateTimeUtils.formatMillisUtc(lastUpdate));
		}
		catch (Exception x)
		{
			return super.toString();
		}
	}

	private static class Names
	{
		private static final String NAME = "Name";
		private static final String DATA = "BinaryData";
		private static final String LAST_UPDATE = "BinaryUpdateDate";
	}

	private static final String OWNER_IMAGE_TABLE = "tr_owner_photo";
	private static final String OWNER_ID = "owner_id";
	private static final String NAME = "name";
	private static final String LAST_UPDATE = "last_update";

	Long ownerId;
	String name;
	/**
	 * Filled only from JSON; toContentValues leaves it out, so the bytes never reach the table.
	 */
	byte[] binaryData;
	long lastUpdate;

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
	public JSONObject toJsonObject()
	{
		return ParcelJsonDefaults.toJsonObject(this);
	}

	@Override
	public void writeJsonToParcel(Parcel destination, int i)
	{
		ParcelJsonDefaults.writeJsonToParcel(this, destination, i);
	}
}
