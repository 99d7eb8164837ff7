/*
 * Maps a property listing between JSON, SQLite rows, ContentValues and Parcels, using a schema
 * that is built at runtime. updateColumnMap must run first: it fills the shared static maps that
 * turn field headers into column names and SQL types, and getColumnMap, fillFromCursor and the FTS
 * builder all read those maps. A cursor row becomes a JSON object keyed by field name.
 * fillFromJson parses that object into typed fields and keeps the whole object as dynamicData.
 * getContentValues and toJsonObject go the other way: they write dynamicData first and then write
 * the typed fields over it.
 */
package supra.framework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUContentValues;
import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * One listing row: typed fields cover the fixed columns in ColumnMapping, while dynamicData
 * carries every other field the JSON or cursor held.
 */
@UUSqlTable(tableName = "splisting")
public class SPListing implements UUDataModel, UUJsonConvertible, Parcelable {

    /**
     * SQL text built from the table and column constants; the FTS part depends on the shared
     * column map.
     */
    public static class Sql {
        /**
         * Bind arguments go in the order latitude, longitude, mls id; binding 1.5, -2.0, "A1"
         * updates only the row whose mls_id is A1.
         */
        public static String updateLocationSql = String.format(Locale.US, "UPDATE %s SET %s = ?, %s = ? WHERE %s = ?", TABLE_NAME, LATITUDE_COLUMN, LONGITUDE_COLUMN, MLS_ID_COLUMN);

        @NonNull
        public static ArrayList<String> buildCreateFtsTableAndTriggersLines(final int flags) {
            SPListing listing = new SPListing();
            // The map is a LinkedHashMap, so keySet follows insertion order and the three column
            // lists below line up position by position.
            Object[] columns = listing.getColumnMap(flags).keySet().toArray();
            String[] columnNames = new String[columns.length];
            for (int i = 0; i < columns.length; i++)
                columnNames[i] = (String) columns[i];

            String columnsStr = UUString.componentsJoinedByString(columns, ",");
            // newColumnsStr and oldColumnsStr must keep the same order as columnsStr, because the
            // triggers pair names and values by position.
            String newColumnsStr = UUString.componentsJoinedByString(UUString.tranform(columnNames, (column) -> newRef(column)), ",");
            String oldColumnsStr = UUString.componentsJoinedByString(UUString.tranform(columnNames, (column) -> oldRef(column)), ",");

            ArrayList<String> lines = new ArrayList<>();

            // content= makes this an external-content FTS table: it holds only the index and reads
            // text from splisting by rowid, so the triggers below are what keep the index in step
            // with the base table.
            lines.add(String.format(Locale.US, "CREATE VIRTUAL TABLE %s USING %s (%s, content=%s);", TABLE_NAME_FTS, "FTS5", columnsStr, TABLE_NAME));
            lines.add(String.format(Locale.US, "CREATE TRIGGER %s_ai AFTER INSERT ON %s BEGIN INSERT INTO %s(rowid,%s) VALUES (new.rowid,%s); END;", TABLE_NAME_FTS, TABLE_NAME, TABLE_NAME_FTS, columnsStr, newColumnsStr));
            // For an external-content table, the FTS5 'delete' command needs the old column values
            // to remove the index entries. That is why old.* values are passed along with the rowid.
            lines.add(String.format(Locale.US, "CREATE TRIGGER %s_ad AFTER DELETE ON %s BEGIN INSERT INTO %s(%s, rowid, %s) VALUES('delete', old.rowid, %s); END;", TABLE_NAME_FTS, TABLE_NAME, TABLE_NAME_FTS, TABLE_NAME_FTS, columnsStr, oldColumnsStr));
            // An update is handled as a delete of the old values followed by an insert of the new
            // ones, both under the same rowid.
            lines.add(String.format(Locale.US, "CREATE TRIGGER %s_au AFTER UPDATE ON %s BEGIN INSERT INTO %s(%s, rowid, %s) VALUES('delete', old.rowid, %s); INSERT INTO %s(rowid,%s) VALUES (new.rowid,%s); END;", TABLE_NAME_FTS, TABLE_NAME, TABLE_NAME_FTS, TABLE_NAME_FTS, columnsStr, oldColumnsStr, TABLE_NAME_FTS, columnsStr, newColumnsStr));

            return lines;
        }
        @NonNull
        private static String newRef(@NonNull String col) {
            return "new." + col;
        }
        @NonNull
        private static String oldRef(@NonNull String col) {
            return "old." + col;
        }
    }

    public static final String TABLE_NAME = "splisting";
    public static final String TABLE_NAME_SEARCH = "splisting_search";
    public static final String TABLE_NAME_FTS = "splisting_fts";

	protected String mlsId;
    /**
     * Qualified with the table name for queries where a bare mls_id would be ambiguous.
     */
    public static final String FULL_MLS_ID_COLUMN = TABLE_NAME + "." + "mls_id";
    public static final String MLS_ID_COLUMN = "mls_id";
    public static final String MLS_ID_COLUMN_UPPER = "UPPER(mls_id)";

    private String area;
    public static final String AREA_COLUMN = "area";

    private String status;
    public static final String STATUS_COLUMN = "status";

    private int price;
    public static final String PRICE_COLUMN = "price";

    private String listingClass;
    public static final String CLASS_COLUMN = "class";

    private int bedrooms;
    public static final String BEDROOMS_COLUMN = "bedrooms";

    private float bathrooms;
    public static final String BATHROOMS_COLUMN = "bathrooms";

    private String listingAgentName;
    public static final String LISTING_AGENT_NAME_COLUMN = "agent_name";

    private String listingAgentPhone;
    public static final String LISTING_AGENT_PHONE_COLUMN = "agent_phone";

    private String address;
    public static final String ADDRESS_COLUMN = "address";

    private String city;
    public static final String CITY_COLUMN = "city";

    private String state;
    public static final String STATE_COLUMN = "state";

    private String zip;
    public static final String ZIP_COLUMN = "zip";

    private String photoUrl;
    public static final String PHOTO_URL_COLUMN = "photo_url";

    private String mlsName;
    public static final String MLS_NAME_COLUMN = "mls_name";

    private int squareFeet;
    public static final String SQUARE_FEET_COLUMN = "square_feet";

    private boolean isPersonal;
    public static final String IS_PERSONAL_COLUMN = "is_personal";

    // should never return null, defaults to SPListingHotsheetType.None if null
    private SPListingHotsheetType hotsheetType;
    public static final String HOTSHEET_TYPE_COLUMN = "hotsheet_type";

    private long hotsheetChangeDate;
    public static final String HOTSHEET_CHANGE_DATE_COLUMN = "hotsheet_change_date";

    private String lagId;
    public static final String LISTING_AGENT_ID_COLUMN = "lag_id";

    private double latitude;
    public static final String LATITUDE_COLUMN = "latitude";

    private double longitude;
    public static final String LONGITUDE_COLUMN = "longitude";

    private long updatedAt;
    public static final String UPDATED_AT_COLUMN = "updated_at";

    private JSONObject dynamicData; // all field values as last filled from JSON or a cursor

    /**
     * Shared by every instance: maps column name to SQL type in insertion order and is rebuilt by
     * updateColumnMap; getColumnMap hands out this same map.
     */
    private static final HashMap<Object, Object> columnDefsMap = new LinkedHashMap<>();
    /**
     * Column names in the order updateColumnMap added them; a name added twice appears twice here
     * but only once in the map.
     */
    private static final ArrayList<Object> orderedColumns = new ArrayList<>();

    /**
     * A photo URL exactly equal to PRIVATE is replaced in getUniquePhotoKey by this prefix plus
     * the mls id, giving each such listing its own key.
     */
    private static final String PRIVATE_LISTING_PREFIX = "private_listing_";
    private static final String PRIVATE_LISTING_URL = "PRIVATE";

    public SPListing() {
    }

    /**
     * True once updateColumnMap has run, even with an empty header list, because it always adds
     * updated_at and status_desc.
     */
    public static boolean areColumnDefsInitialized() {
        return columnDefsMap.size() > 0;
    }

    @Nullable
    public static SPListingFieldHeader findFieldHeader(@NonNull String fieldName) {
        // Exact-case lookup by field name in the map filled by updateColumnMap; returns null
        // before that call or for an unknown name.
        return fieldHeaderMap.get(fieldName);
    }

    @NonNull
    public static ArrayList<SPListingFieldHeader> fixedFieldHeaders() {
        ArrayList<SPListingFieldHeader> dynamicFieldHeaders = new ArrayList<>();
        for(ColumnMapping columnMapping : ColumnMapping.values()) {
            dynamicFieldHeaders.add(columnMapping.toFieldHeader());
        }
        return dynamicFieldHeaders;
    }

    @NonNull
    public static String getColumnName(@NonNull String fieldHeaderName) {
        String column = ColumnMapping.findColumn(fieldHeaderName);
        if (column != null)
            return column;
        else
            return "sp_" + fieldHeaderName.replaceAll("[^A-Za-z0-9]", "_").toLowerCase(Locale.US);
    }

    @NonNull
    public static ArrayList<Object> getColumns() {
        // Returns the live static list, so a later updateColumnMap call changes what the caller
        // holds.
        return orderedColumns;
    }

    /**
     * Exact match only; a URL that merely starts with the private prefix returns false here.
     */
    public static boolean isPrivateListingPhoto(@NonNull String photoUrl) {
        return PRIVATE_LISTING_URL.equals(photoUrl);
    }
    /**
     * Prefix check for keys built by privateListingPhotoKey.
     */
    public static boolean isPrivateListingPhotoUrl(@NonNull String photoUrl) {
        return photoUrl.startsWith(PRIVATE_LISTING_PREFIX);
    }

    /**
     * replace removes every occurrence of the prefix, not only a leading one; private_listing_123
     * gives 123, and a string without the prefix comes back unchanged.
     */
    public static String parseMlsIdFromPrivateListingUrl(@NonNull String photoUrl) {
        return photoUrl.replace(PRIVATE_LISTING_PREFIX, "");
    }

    @NonNull
    public static String privateListingPhotoKey(@NonNull String mlsId) {
        return PRIVATE_LISTING_PREFIX + mlsId;
    }

    /**
     * Rebuilds all four static structures from scratch, so headers from an earlier call do not
     * survive. Each header adds its column to the type map, both lookup maps and the ordered list.
     * updated_at and status_desc are appended last; if a header also maps to updated_at, the later
     * put forces its type to INT_64 but keeps its first position in the map.
     */
    public static void updateColumnMap(@NonNull ArrayList<SPListingFieldHeader> fieldHeaders) {
        columnDefsMap.clear();
        columnToFieldHeaderMap.clear();
        fieldHeaderMap.clear();
        orderedColumns.clear();
        for (SPListingFieldHeader fieldHeader : fieldHeaders) {
            String fieldName = fieldHeader.getFieldName();
            String columnName = getColumnName(fieldName);
            String columnType = fieldHeader.getSqlColumnType();
            columnDefsMap.put(columnName, columnType);
            columnToFieldHeaderMap.put(columnName, fieldHeader);
            fieldHeaderMap.put(fieldName, fieldHeader);
            orderedColumns.add(columnName);
        }
        // status_desc gets a column and a type but no field header, so fillFromCursor drops it
        // when reading rows.
        columnDefsMap.put(UPDATED_AT_COLUMN, UUSqlColumn.Type.INT_64);
        columnDefsMap.put(STATUS_DESC_COLUMN, UUSqlColumn.Type.TEXT);

        orderedColumns.add(UPDATED_AT_COLUMN);
        orderedColumns.add(STATUS_DESC_COLUMN);
    }

    @NonNull
    private static final HashMap<String, SPListingFieldHeader> columnToFieldHeaderMap = new LinkedHashMap<>();
    @NonNull
    private static final HashMap<String, SPListingFieldHeader> fieldHeaderMap = new LinkedHashMap<>();
    public static final String STATUS_DESC_COLUMN = "status_desc";

    /**
     * Fixed link between the JSON keys that have typed fields and their column names; each
     * constant reuses a JsonKeys name, which is why MlsName pairs with LstOfc.
     */
    private enum ColumnMapping {
        Area(JsonKeys.Area.name(), AREA_COLUMN),
        ListID(JsonKeys.ListID.name(), MLS_ID_COLUMN),
        Status(JsonKeys.Status.name(), STATUS_COLUMN),
        LPrice(JsonKeys.LPrice.name(), PRICE_COLUMN),
        Class(JsonKeys.Class.name(), CLASS_COLUMN),
        Bdrs(JsonKeys.Bdrs.name(), BEDROOMS_COLUMN),
        Bths(JsonKeys.Bths.name(), BATHROOMS_COLUMN),
        LAgent(JsonKeys.LAgent.name(), LISTING_AGENT_NAME_COLUMN),
        Phone1(JsonKeys.Phone1.name(), LISTING_AGENT_PHONE_COLUMN),
        Addr(JsonKeys.Addr.name(), ADDRESS_COLUMN),
        LagID(JsonKeys.LagID.name(), LISTING_AGENT_ID_COLUMN),
        City(JsonKeys.City.name(), CITY_COLUMN),
        State(JsonKeys.State.name(), STATE_COLUMN),
        Zip(JsonKeys.Zip.name(), ZIP_COLUMN),
        PicURL(JsonKeys.PicURL.name(), PHOTO_URL_COLUMN),
        MlsName(JsonKeys.LstOfc.name(), MLS_NAME_COLUMN),
        SqFt(JsonKeys.SqFt.name(), SQUARE_FEET_COLUMN),
        IsPersonal(JsonKeys.IsPersonal.name(), IS_PERSONAL_COLUMN),
        HotsheetReason(JsonKeys.HotsheetReason.name(), HOTSHEET_TYPE_COLUMN),
        HotsheetChangeDate(JsonKeys.HotsheetChangeDate.name(), HOTSHEET_CHANGE_DATE_COLUMN),
        GPSLatitude(JsonKeys.GPSLatitude.name(), LATITUDE_COLUMN),
        GPSLongitude(JsonKeys.GPSLongitude.name(), LONGITUDE_COLUMN),
        UpdatedAt(JsonKeys.UpdatedAt.name(), UPDATED_AT_COLUMN);

        private String fieldName;
        private String columnName;

        ColumnMapping(@NonNull String fieldName, @NonNull String columnName) {
            this.fieldName = fieldName;
            this.columnName = columnName;
        }

        @Nullable
        static String findColumn(@NonNull String fieldName) {
            for (ColumnMapping columnMapping : ColumnMapping.values()) {
                if (fieldName.equalsIgnoreCase(columnMapping.fieldName))
                    return columnMapping.columnName;
            }
            return null;
        }

        @NonNull
        SPListingFieldHeader toFieldHeader() {
            SPListingFieldHeader fieldHeader = new SPListingFieldHeader();
            fieldHeader.setFieldName(fieldName);
            fieldHeader.setFieldType(SPListingFieldHeaderType.String);
            return fieldHeader;
        }
    }

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        JSONObject object = new JSONObject();
        for (String columnName : cursor.getColumnNames()) {
            final int skewedCursorIndex = cursor.getColumnIndex(columnName);
            // Default read; it is replaced below for Bool and Enum headers, whose stored form
            // differs from the field value.
            Object fieldValue = UUCursor.safeGet(cursor, skewedCursorIndex, null);

            // use column name to look up field header
            SPListingFieldHeader fieldHeader = columnToFieldHeaderMap.get(columnName);
            if (fieldHeader == null)
                continue;
            String fieldName = fieldHeader.getFieldName();
            if (fieldHeader.getFieldType() == SPListingFieldHeaderType.Bool) {
                // A null boolean is stored in the JSON as an empty string instead of null.
                fieldValue = UUCursor.safeGetBooleanObject(cursor, columnName);
                if (fieldValue == null) {
                    fieldValue = "";
                }
            } else if (fieldHeader.getFieldType() == SPListingFieldHeaderType.Enum) {
                // Enum columns hold an index, and the header turns that index back into its enum
                // value.
                Integer enumIndex = UUCursor.safeGetIntObject(cursor, columnName);
                fieldValue = fieldHeader.safeGetEnum(enumIndex);
            }
            UUJson.safePut(object, fieldName, fieldValue);
        }
        fillFromJson(object);
    }

    @Override
    public void fillFromJson(@NonNull JSONObject object) {
        area = UUJson.safeGetString(object, JsonKeys.Area);
        mlsId = UUJson.safeGetString(object, JsonKeys.ListID);
        mlsName = UUJson.safeGetString(object, JsonKeys.LstOfc);
        listingClass = UUJson.safeGetString(object, JsonKeys.Class);
        status = UUJson.safeGetString(object, JsonKeys.Status);
        price = UUJson.safeGetInt(object, JsonKeys.LPrice);
        bedrooms = UUJson.safeGetInt(object, JsonKeys.Bdrs);
        bathrooms = UUJson.safeGetFloat(object, JsonKeys.Bths);
        listingAgentName = UUJson.safeGetString(object, JsonKeys.LAgent);
        listingAgentPhone = UUJson.safeGetString(object, JsonKeys.Phone1);
        address = UUJson.safeGetString(object, JsonKeys.Addr);
        city = UUJson.safeGetString(object, JsonKeys.City);
        state = UUJson.safeGetString(object, JsonKeys.State);
        zip = UUJson.safeGetString(object, JsonKeys.Zip);
        squareFeet = UUJson.safeGetInt(object, JsonKeys.SqFt);
        photoUrl = UUJson.safeGetString(object, JsonKeys.PicURL);
        latitude = UUJson.safeGetDouble(object, JsonKeys.GPSLatitude);
        longitude = UUJson.safeGetDouble(object, JsonKeys.GPSLongitude);
        isPersonal = UUJson.safeGetBool(object, JsonKeys.IsPersonal);
        lagId = UUJson.safeGetString(object, JsonKeys.LagID);
        // Whatever fromString yields, getHotsheetType turns a null into None on first read.
        hotsheetType = SPListingHotsheetType.fromString(UUJson.safeGetString(object, JsonKeys.HotsheetReason));
        hotsheetChangeDate = UUJson.safeGetLong(object, JsonKeys.HotsheetChangeDate);
        updatedAt = UUJson.safeGetLong(object, JsonKeys.UpdatedAt);
        dynamicData = object;

        // Only the typed field is trimmed. dynamicData keeps the raw value, but getContentValues
        // and toJsonObject both write the trimmed one over it.
        if (mlsId != null) {
            // strip leading/trailing whitespace from the mlsId
            mlsId = mlsId.trim();
        }
    }

    public String getAddress() {
        return address;
    }

    public String getArea() {
        return area;
    }

    public float getBathrooms() {
        return bathrooms;
    }


    public int getBedrooms() {
        return bedrooms;
    }

    public String getCity() {
        return city;
    }

    @Override
    @NonNull
    public HashMap<Object, Object> getColumnMap(int flags) {
        return columnDefsMap;
    }

    @Override
    @NonNull
    public ContentValues getContentValues(int flags) {
        ContentValues cv = new ContentValues();
        if (dynamicData != null) {
            Iterator<String> keys = dynamicData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = UUJson.safeGet(dynamicData, key);
                UUContentValues.putObject(cv, getColumnName(key), value);
            }
        }

        UUContentValues.putString(cv, AREA_COLUMN, area);
        UUContentValues.putString(cv, MLS_ID_COLUMN, mlsId);
        UUContentValues.putString(cv, STATUS_COLUMN, status);
        UUContentValues.putInteger(cv, PRICE_COLUMN, price);
        UUContentValues.putString(cv, CLASS_COLUMN, listingClass);
        UUContentValues.putInteger(cv, BEDROOMS_COLUMN, bedrooms);
        UUContentValues.putFloat(cv, BATHROOMS_COLUMN, bathrooms);
        UUContentValues.putString(cv, LISTING_AGENT_NAME_COLUMN, listingAgentName);
        UUContentValues.putString(cv, LISTING_AGENT_PHONE_COLUMN, listingAgentPhone);
        UUContentValues.putString(cv, ADDRESS_COLUMN, address);
        UUContentValues.putString(cv, CITY_COLUMN, city);
        UUContentValues.putString(cv, STATE_COLUMN, state);
        UUContentValues.putString(cv, ZIP_COLUMN, zip);
        UUContentValues.putString(cv, PHOTO_URL_COLUMN, photoUrl);
        UUContentValues.putDouble(cv, LATITUDE_COLUMN, latitude);
        UUContentValues.putDouble(cv, LONGITUDE_COLUMN, longitude);
        UUContentValues.putString(cv, MLS_NAME_COLUMN, mlsName);
        UUContentValues.putInteger(cv, SQUARE_FEET_COLUMN, squareFeet);
        UUContentValues.putBoolean(cv, IS_PERSONAL_COLUMN, isPersonal);
        // Stored as the enum's raw string, which is None's value when the type was never set.
        UUContentValues.putString(cv, HOTSHEET_TYPE_COLUMN, getHotsheetType().rawValue());
        UUContentValues.putLong(cv, HOTSHEET_CHANGE_DATE_COLUMN, hotsheetChangeDate);
        UUContentValues.putString(cv, LISTING_AGENT_ID_COLUMN, lagId);
        UUContentValues.putLong(cv, UPDATED_AT_COLUMN, updatedAt);

        return cv;
    }

    public JSONObject getDynamicData() {
        return dynamicData;
    }

    public long getHotsheetChangeDate() {
        return hotsheetChangeDate;
    }

    @NonNull
    public SPListingHotsheetType getHotsheetType() {
        if (hotsheetType == null)
            hotsheetType = SPListingHotsheetType.None;
        return hotsheetType;
    }

    public String getLagId() {
        return lagId;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getListingAgentName() {
        return listingAgentName;
    }

    public String getListingAgentPhone() {
        return listingAgentPhone;
    }

    public String getListingClass() {
        return listingClass;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMlsId() {
        return mlsId;
    }

    public String getMlsName() {
        return mlsName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getPrice() {
        return price;
    }

	@Override
    @Nullable
	public String getPrimaryKeyColumnName() {
		return MLS_ID_COLUMN;
	}

    @Override
    @NonNull
    public String[] getPrimaryKeyWhereArgs() {
        return new String[] {
                mlsId
        };
    }

    @Override
    @NonNull
    public String getPrimaryKeyWhereClause() {
        return String.format(Locale.US, "%s = ?", MLS_ID_COLUMN);
    }

    public int getSquareFeet() {
        return squareFeet;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    @Nullable
    public String getUniquePhotoKey() {
        if (isPrivateListingPhoto(photoUrl))
            return privateListingPhotoKey(mlsId);
        else
            return photoUrl;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getZip() {
        return zip;
    }

    public boolean hasPhotoAvailable() {
        // False when the key is null or empty.
        return UUString.isNotEmpty(getUniquePhotoKey());
    }

    public boolean isHotsheet() {
        // Only NewListing, StatusChange and PriceChange count; None and every other type return
        // false.
        switch (getHotsheetType()) {
            case NewListing:
            case StatusChange:
            case PriceChange:
                return true;
            default:
                return false;
        }
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    public void logMe() {
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBathrooms(float bathrooms) {
        this.bathrooms = bathrooms;
    }

    public void setBedrooms(int bedrooms) {
        this.bedrooms = bedrooms;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Replaces the extra-field JSON used by getContentValues and toJsonObject; the typed fields
     * are not re-read from it.
     */
    public void setDynamicData(JSONObject dynamicData) {
        this.dynamicData = dynamicData;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Not trimmed here, unlike the value set in fillFromJson.
     */
    public void setMlsId(String mlsId) {
        this.mlsId = mlsId;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setSquareFeet(int squareFeet) {
        this.squareFeet = squareFeet;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        JSONObject object = dynamicData != null ? dynamicData : new JSONObject();
        UUJson.safePut(object, JsonKeys.Area, area);
        UUJson.safePut(object, JsonKeys.ListID, mlsId);
        UUJson.safePut(object, JsonKeys.LstOfc, mlsName);
        UUJson.safePut(object, JsonKeys.Class, listingClass);
        UUJson.safePut(object, JsonKeys.Status, status);
        UUJson.safePut(object, JsonKeys.LPrice, price);
        UUJson.safePut(object, JsonKeys.Bdrs, bedrooms);
        UUJson.safePut(object, JsonKeys.Bths, bathrooms);
        UUJson.safePut(object, JsonKeys.LAgent, listingAgentName);
        UUJson.safePut(object, JsonKeys.Phone1, listingAgentPhone);
        UUJson.safePut(object, JsonKeys.Addr, address);
        UUJson.safePut(object, JsonKeys.City, city);
        UUJson.safePut(object, JsonKeys.State, state);
        UUJson.safePut(object, JsonKeys.Zip, zip);
        UUJson.safePut(object, JsonKeys.SqFt, squareFeet);
        UUJson.safePut(object, JsonKeys.PicURL, photoUrl);
        UUJson.safePut(object, JsonKeys.GPSLatitude, latitude);
        UUJson.safePut(object, JsonKeys.GPSLongitude, longitude);
        UUJson.safePut(object, JsonKeys.IsPersonal, isPersonal);
        UUJson.safePut(object, JsonKeys.LagID, lagId);
        UUJson.safePut(object, JsonKeys.HotsheetReason, getHotsheetType().rawValue());
        UUJson.safePut(object, JsonKeys.HotsheetChangeDate, hotsheetChangeDate);
        UUJson.safePut(object, JsonKeys.UpdatedAt, updatedAt);
        return object;
    }

    /**
     * Constant names are the JSON keys read by fillFromJson and written by toJsonObject, and
     * ColumnMapping matches against them, so renaming a constant changes both the JSON format and
     * the fixed-column lookup.
     */
    public enum JsonKeys {
        Area,
        ListID,
        Status,
        LPrice,
        Class,
        Bdrs,
        Bths,
        LAgent,
        Phone1,
        Addr,
        LagID,
        City,
        State,
        Zip,
        PicURL,
        LstOfc,
        SqFt,
        IsPersonal,
        HotsheetReason,
        HotsheetChangeDate,
        GPSLatitude,
        GPSLongitude,
        UpdatedAt;

        /**
         * Exact, case-sensitive match against constant names, stricter than
         * ColumnMapping.findColumn, which ignores case.
         */
        public static boolean contains(@Nullable String value) {
            if (value == null)
                return false;
            for(JsonKeys key : values()) {
                if (key.name().equals(value))
                    return true;
            }
            return false;
        }
    }

    /**
     * Rebuilds a listing through the Parcel constructor, as Parcelable requires.
     */
    public static final Parcelable.Creator<SPListing> CREATOR = new Creator<SPListing>() {
        @Override
        public SPListing createFromParcel(Parcel parcel) {
            return new SPListing(parcel);
        }

        @Override
        public SPListing[] newArray(int i) {
            return new SPListing[i];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
		writeJsonToParcel(parcel, flags);
    }
	
	protected SPListing(Parcel in) {
		fillJsonFromParcel(in);
    }
 }
