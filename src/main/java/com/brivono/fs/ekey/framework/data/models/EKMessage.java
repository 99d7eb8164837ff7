/*
 * Stores one cached message as a sqlite row through column annotations, with type, subject and
 * content together forming the primary key. The same fields convert to and from JSON, and that
 * JSON form is also what the Parcelable methods write and read. The nested Sql helpers keep the
 * viewed flag across a reload of the ekmessage table. The save lines copy each row's key columns
 * and viewed flag into a temp table. The restore lines must run later, because they read that
 * table, copy the flag back to rows with matching keys, and then drop the table.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

import supra.framework.core.SPDate;
import supra.framework.core.SPJson;

import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * Single sqlite table row of cached Message data.
 */
@UUSqlTable
public class EKMessage implements uu.toolbox.core.UUJsonConvertible,Parcelable,UUDataModel
{
    /**
     * The annotation on isDeletedByUser uses this constant as its column name, so code that builds
     * SQL can name the column without repeating the literal.
     */
    public static final String DELETED_COLUMN = "deleted";

    /**
     * Because type, subject and content are all marked as primary key, two messages are the same
     * row only when all three match. The restore SQL matches rows on these same three columns.
     */
    @UUSqlColumn(primaryKey = true)
    private String type;

    /**
     * JSON carries the timestamp as a compact date string. toJsonObject formats it with SPDate,
     * and fillFromJson parses it back with SPJson.
     */
    @UUSqlColumn
    private long timestamp;

    @UUSqlColumn(primaryKey = true)
    private String subject;

    @UUSqlColumn(primaryKey = true)
    private String content;

    @UUSqlColumn(name = DELETED_COLUMN)
    private boolean isDeletedByUser;

    @UUSqlColumn
    private boolean hasBeenViewed;

    public String getContent()
    {
        return content;
    }

    public String getSubject()
    {
        return subject;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getType()
    {
        return type;
    }

    public boolean hasBeenViewed()
    {
        return hasBeenViewed;
    }

    public void setDeletedByUser(boolean isDeletedByUser)
    {
        this.isDeletedByUser = isDeletedByUser;
    }

    public void setHasBeenViewed(boolean hasBeenViewed)
    {

        this.hasBeenViewed = hasBeenViewed;
    }

    /**
     * Writes the timestamp as a compact date string rather than a raw number. This keeps the
     * output in the same format that fillFromJson reads.
     */
    @NonNull
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        uu.toolbox.core.UUJson.safePut(json, EKMessage.MessageKeys.Type, type);
        uu.toolbox.core.UUJson.safePut(json, EKMessage.MessageKeys.Subject, subject);
        uu.toolbox.core.UUJson.safePut(json, EKMessage.MessageKeys.Content, content);
        uu.toolbox.core.UUJson.safePut(json, EKMessage.MessageKeys.CompactCreateDate, SPDate.formatCompactDate(timestamp));
        uu.toolbox.core.UUJson.safePut(json, EKMessage.MessageKeys.ek_DeletedByUser, isDeletedByUser);
        uu.toolbox.core.UUJson.safePut(json, EKMessage.MessageKeys.ek_HasBeenViewed, hasBeenViewed);
        return json;
    }

    /**
     * Overwrites every field, so an instance can be filled again from new JSON.
     */
    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        type = uu.toolbox.core.UUJson.safeGetString(json, EKMessage.MessageKeys.Type);
        subject = uu.toolbox.core.UUJson.safeGetString(json, EKMessage.MessageKeys.Subject);
        content = uu.toolbox.core.UUJson.safeGetString(json, EKMessage.MessageKeys.Content);
        timestamp = SPJson.getCompactServerDate(json, EKMessage.MessageKeys.CompactCreateDate);
        isDeletedByUser = uu.toolbox.core.UUJson.safeGetBool(json, EKMessage.MessageKeys.ek_DeletedByUser);
        hasBeenViewed = uu.toolbox.core.UUJson.safeGetBool(json, EKMessage.MessageKeys.ek_HasBeenViewed);
    }

    /**
     * The parcel carries the JSON form, so only the fields that toJsonObject writes survive being
     * passed between components.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeJsonToParcel(dest, flags);
    }

    /**
     * Android rebuilds parcelled messages through this creator, which calls the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<EKMessage> CREATOR = new Parcelable.Creator<EKMessage>()
    {
        public EKMessage createFromParcel(Parcel source)
        {
            return new EKMessage(source);
        }

        public EKMessage[] newArray(int size)
        {
            return new EKMessage[size];
        }
    };

    @SuppressWarnings("UnusedDeclaration")
    public EKMessage()
    {
        super();
    }

    /**
     * Reverses writeToParcel by reading the JSON form back and filling the fields from it.
     */
    private EKMessage(Parcel parcel)
    {
        super();
        fillJsonFromParcel(parcel);
    }

    /**
     * Returns zero because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * SQL statements.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class Sql
    {

        // The temp table is dropped before it is created, so a table left over from an earlier run
        // does not make CREATE fail. The lines must run in list order.
        public static ArrayList<String> saveReadStatusSqlLines()
        {
            final String DATABASE_TABLE = "ek_message_read_status_temp";
            final ArrayList<String> lines = new ArrayList<>();
            // Drop temp table
            lines.add("DROP TABLE IF EXISTS " + DATABASE_TABLE +";");
            // CREATE temp table;
            lines.add("CREATE TABLE " + DATABASE_TABLE
                    + " (type TEXT, subject TEXT, content TEXT, has_been_viewed INTEGER(1));");
            // COPY to temp table;
            lines.add("INSERT INTO " + DATABASE_TABLE
                    + " (type, subject, content, has_been_viewed) "
                    + "SELECT type, subject, content, has_been_viewed FROM ekmessage;");
            return lines;
        }

        // The correlated subquery sets has_been_viewed to NULL on any ekmessage row with no
        // matching temp row. That happens, for example, when a message's content has changed since
        // the save.
        public static ArrayList<String> restoreReadStatusSqlLines()
        {
            final String DATABASE_TABLE = "ek_message_read_status_temp";
            // Copy has_been_viewed values to ekmessage table
            final ArrayList<String> lines = new ArrayList<>();
            lines.add("UPDATE ekmessage " +
                    "SET has_been_viewed = (SELECT has_been_viewed FROM " +
                    DATABASE_TABLE + "  WHERE " +
                    DATABASE_TABLE + ".type = ekmessage.type AND " +
                    DATABASE_TABLE +".subject = ekmessage.subject AND " +
                    DATABASE_TABLE + ".content = ekmessage.content);");
            // Drop temp table
            lines.add("DROP TABLE IF EXISTS " +  DATABASE_TABLE + ";");
            return lines;
        }

        // Counts both NULL and 0 as unread, which includes the rows that the restore step left
        // without a matching saved flag.
        public static String queryUnreadMessagesSql = "SELECT COUNT(*) " +
                "FROM ekmessage "+
                "WHERE has_been_viewed IS NULL OR has_been_viewed = 0;";
    }

    /**
     * JSON keys.
     */
    private enum MessageKeys
    {
        Type,
        Subject,
        CompactCreateDate,
        Content,
        ek_DeletedByUser,
        ek_HasBeenViewed
    }
}
