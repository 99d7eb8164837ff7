/*
 * Maps one log record to a row of the log table, to JSON, to a Parcel and to an upload payload.
 * The four annotated fields are the only state, and every conversion reads or writes all four.
 * fillFromCursor and getContentValues use the column constants. toJsonObject and fillFromJson use
 * the lowercase JsonKeys. toUploadJsonObject instead produces a two-key payload whose message is a
 * single formatted text line built from the timestamp, the level name and the message.
 */
package supra.framework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import supra.framework.SPLogLevel;
import supra.framework.core.SPDate;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUContentValues;
import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * The table name comes from TABLE_NAME, which is the same constant other code can use to query the
 * table directly.
 */
@UUSqlTable(tableName = SPLogEntry.TABLE_NAME)
public class SPLogEntry implements UUDataModel, UUJsonConvertible, Parcelable
{
    public static final String TABLE_NAME = "spLogEntry";
    public static final String TIMESTAMP_COLUMN = "timestamp";
    public static final String LEVEL_COLUMN = "level";
    public static final String TAG_COLUMN = "tag";
    public static final String MESSAGE_COLUMN = "message";

    /**
     * Rebuilds an entry through the private Parcel constructor, so it only works with data written
     * by writeToParcel on this class.
     */
    public static final Creator<SPLogEntry> CREATOR = new Creator<SPLogEntry>()
    {
        @Override
        public SPLogEntry createFromParcel(Parcel in)
        {
            return new SPLogEntry(in);
        }

        @Override
        public SPLogEntry[] newArray(int size)
        {
            return new SPLogEntry[size];
        }
    };

    /**
     * The lowercase constants are the keys read and written by fillFromJson and toJsonObject;
     * Action and Message are used only by toUploadJsonObject.
     */
    public enum JsonKeys
    {
        timestamp,
        level,
        tag,
        message,
        Action,
        Message;
    }

    /**
     * Timestamp is the table's primary key, so two entries with the same timestamp value share one
     * key in the table.
     */
    @UUSqlColumn(name = TIMESTAMP_COLUMN, primaryKey = true)
    private long timestamp;

    @UUSqlColumn(name = LEVEL_COLUMN)
    private int level;

    @UUSqlColumn(name = TAG_COLUMN)
    private String tag;

    @UUSqlColumn(name = MESSAGE_COLUMN)
    private String message;

    public SPLogEntry()
    {

    }

    /**
     * Must read the Parcel with fillJsonFromParcel, the counterpart of writeJsonToParcel in
     * writeToParcel; changing one without the other breaks unparcelling.
     */
    private SPLogEntry(Parcel in)
    {
        fillJsonFromParcel(in);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        // Values are looked up by column name, so the cursor must use the names in the column
        // constants, including any aliases in a query.
        timestamp = UUCursor.safeGetLong(cursor, TIMESTAMP_COLUMN);
        level = UUCursor.safeGetInt(cursor,LEVEL_COLUMN);
        tag = UUCursor.safeGetString(cursor, TAG_COLUMN);
        message = UUCursor.safeGetString(cursor, MESSAGE_COLUMN);
    }

    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject)
    {
        timestamp = UUJson.safeGetLong(jsonObject, JsonKeys.timestamp);
        level = UUJson.safeGetInt(jsonObject, JsonKeys.level);
        tag = UUJson.safeGetString(jsonObject, JsonKeys.tag);
        message = UUJson.safeGetString(jsonObject, JsonKeys.message);
    }

    /**
     * The target argument is ignored; all four columns are always put, including a null tag or
     * message.
     */
    @Override
    @NonNull
    public ContentValues getContentValues(int target)
    {
        ContentValues contentValues = new ContentValues();
        UUContentValues.putLong(contentValues,TIMESTAMP_COLUMN,timestamp);
        UUContentValues.putInteger(contentValues,LEVEL_COLUMN,level);
        UUContentValues.putString(contentValues,TAG_COLUMN,tag);
        UUContentValues.putString(contentValues,MESSAGE_COLUMN,message);

        return contentValues;
    }

    public int getLevel()
    {
        return level;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTag()
    {
        return tag;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Turns the stored int into a name through SPLogLevel.fromInt. If fromInt returns null, or
     * returns a constant the switch doesn't list, the result is "LEVEL_" plus the raw number; for
     * example, level 42 with no matching constant gives "LEVEL_42".
     */
    public String logLevelDescription()
    {
        SPLogLevel ple = SPLogLevel.fromInt(level);
        if (ple != null)
        {
            switch (ple)
            {
                case TRACE:
                    return "TRACE";
                case DEBUG:
                    return "DEBUG";
                case INFO:
                    return "INFO";
                case WARN:
                    return "WARN";
                case ERROR:
                    return "ERROR";
                case FATAL:
                    return "FATAL";
            }
        }

        return "LEVEL_" + level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject()
    {
        JSONObject jsonObject = new JSONObject();

        UUJson.safePut(jsonObject, JsonKeys.timestamp, timestamp);
        UUJson.safePut(jsonObject, JsonKeys.level, level);
        UUJson.safePut(jsonObject, JsonKeys.tag, tag);
        UUJson.safePut(jsonObject, JsonKeys.message, message);

        return jsonObject;
    }

    /**
     * Builds the upload shape: Action holds the tag, and Message holds the line from
     * formatLogLineForServer. The raw level and timestamp fields are not sent separately.
     */
    public JSONObject toUploadJsonObject()
    {
        JSONObject jsonObject = new JSONObject();

        UUJson.safePut(jsonObject, JsonKeys.Action, this.tag);
        UUJson.safePut(jsonObject, JsonKeys.Message, formatLogLineForServer());

        return jsonObject;
    }

    /**
     * Produces "<server date>, <level name>, <message>"; for example, a WARN entry with message
     * "disk low" gives "<date>, WARN, disk low". A null message appends the text "null", as
     * StringBuilder does for a null String.
     */
    private String formatLogLineForServer()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(SPDate.formatServerDate(timestamp));
        sb.append(", ");
        sb.append(logLevelDescription());
        sb.append(", ");
        sb.append(message);

        return sb.toString();
    }


    /**
     * Parcels through the JSON-based helper, so the parcel content follows whatever
     * writeJsonToParcel emits for this entry.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeJsonToParcel(dest,flags);
    }
}
