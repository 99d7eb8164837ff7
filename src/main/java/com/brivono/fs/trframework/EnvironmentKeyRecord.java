/*
 * Holds a versioned blob of environment key data and stores it as a row of dk_environment_key,
 * keyed by the integer version. It can be filled from a JSONObject, from a streaming JsonReader
 * that carries Data as Base64 text, or from a database cursor. It is written back out as
 * ContentValues. The where clause and whereArgs select the row by its version, so the version must
 * be set before any keyed database operation.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

final class EnvironmentKeyRecord implements DatabaseRecord, JsonSerializable
{
    private Integer version;
    private byte[] data;

    /**
     * Run at the start of a streaming parse so a field missing from the JSON ends up null instead
     * of keeping a value from an earlier fill.
     */
    private void clearFields()
    {
        version = null;
        data = null;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    @Override
    public String[] getColumnTypes()
    {
        return new String[] {
            "INTEGER(4)",   // version
            "BLOB"          // data
        };
    }

    /**
     * Serves as both the version column name and the primary key column.
     */
    final static String EnvironmentKeyVersionKey = "environment_key_version";
    final static String EnvironmentKeyDataKey = "data";

    @Override
    public String getTableName() { return "dk_environment_key"; }

    @Override
    public String getPrimaryKeyColumn() { return EnvironmentKeyVersionKey; }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();
        ContentValuesUtils.put(cv, EnvironmentKeyVersionKey, getVersion());
        ContentValuesUtils.put(cv, EnvironmentKeyDataKey, getData());
        return cv;
    }

    @Override
    public String getWhereClause() { return String.format("%s = ?", EnvironmentKeyVersionKey); }

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        // Fields are not cleared first; each setter simply takes whatever JsonFieldReader returns
        // for its key.
        setData(JsonFieldReader.getByteArray(json, "Data"));
        setVersion(JsonFieldReader.getInt(json, "Version"));
    }

    @Override
    public void fillFromJsonReader(@NonNull JsonReader reader)
    {
        try {
            clearFields();
            if (null != reader) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // Names are matched case-sensitively; any other name has its value skipped so
                    // the reader stays positioned on the next name.
                    switch (reader.nextName()) {
                        case "Data":
                            String dataText = reader.nextString();
                            // Decoded with NO_WRAP, so the text is expected as one unbroken Base64
                            // string.
                            if (null != dataText) { setData(Base64.decode(dataText, Base64.NO_WRAP)); }
                            break;
                        case "Version":
                            setVersion(reader.nextInt());
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
            }
        } catch (Exception e) { TRLog.logError(EnvironmentKeyRecord.class, "fillFromJsonReader", e); }
    }

    @Override
    public String[] getColumnNames()
    {
        return new String[] { EnvironmentKeyVersionKey, EnvironmentKeyDataKey };
    }

    public byte[] getData() { return data; }
    public Integer getVersion() { return version; }

    @Override
    public String toString() {
        try {
            // Locale.US keeps the version printed with ASCII digits on any device, and the data
            // bytes are shown as hex.
            return String.format(Locale.US, "version=%d, data=%s", version, StringTools.byteToHex(data));
        } catch (Exception e) {
            return super.toString();
        }
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    @Override
    public String[] whereArgs()
    {
        // String.valueOf turns a null version into the text null rather than throwing.
        return new String[] { String.valueOf(getVersion()) };
    }

    @Override
    public void loadFromCursor(Cursor cursor)
    {
        setVersion(cursor.getInt(cursor.getColumnIndex(EnvironmentKeyVersionKey)));
        setData(cursor.getBlob(cursor.getColumnIndex(EnvironmentKeyDataKey)));
    }
}
