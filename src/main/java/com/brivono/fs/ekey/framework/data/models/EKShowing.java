/*
 * Models one keybox showing as a row of the ekshowing table, as JSON and as a Parcelable, and its
 * nested Sql class holds the statement text run against that table and its helper tables.
 * fillFromJson loads server JSON, trims the ids and derives the feedback flag; toJsonObject writes
 * the same keys back, and parceling hands off to writeJsonToParcel and fillJsonFromParcel. Sql
 * finds listing and agent ids that have no local record and were not retried within an expiry
 * window, and stamps fetch attempts. It also copies the viewed and deleted flags into a temporary
 * table so they can be written back later.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.data.models.derived.EKShowingSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

import supra.framework.core.SPDate;
import supra.framework.core.SPJson;

import uu.toolbox.core.UUInteger;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * Three columns are marked primaryKey: keybox serial, showing start and agent serial. The same
 * keybox and start time can therefore hold one row per agent, and readStatusJoinCondition matches
 * on exactly these three columns.
 */
@UUSqlTable(tableName = EKShowing.TABLE_NAME)
public class EKShowing implements Parcelable, UUDataModel, UUJsonConvertible
{
    /**
     * The Sql strings spell ekshowing literally in several places, so a change to this name must
     * be repeated there.
     */
    public static final String TABLE_NAME = "ekshowing";

    public static final String KEYBOX_SERIAL_NUMBER_COLUMN = "keybox_serial_number";
    public static final String SHOWING_START_COLUMN = "showing_start";
    public static final String SHOWING_END_COLUMN = "showing_end";
    public static final String SHOWING_AGENT_SERIAL_NUMBER_COLUMN = "showing_agent_serial_number";
    public static final String HAS_BEEN_VIEWED_COLUMN = "has_been_viewed";
    public static final String HAS_BEEN_DELETED_COLUMN = "has_been_deleted";
    public static final String HAS_FEEDBACK_COLUMN = "has_feedback";

    @UUSqlColumn(primaryKey = true, name = KEYBOX_SERIAL_NUMBER_COLUMN)
    private long keyboxSerialNumber;

    @UUSqlColumn(primaryKey = true, name = SHOWING_START_COLUMN)
    private long showingStart;

    @UUSqlColumn(name = SHOWING_END_COLUMN)
    private long showingEnd;

    /**
     * Compared in Sql with splisting.mls_id and ekmissing_listing.listing_id to find listings that
     * have no local record.
     */
    @UUSqlColumn(name = LISTING_ID_COLUMN)
    private String listId;

    public static final String LISTING_ID_COLUMN = "list_id";

    public static final String SHOWING_AGENT_ID_COLUMN = "showing_agent_id";

    /**
     * Compared in Sql with ekagent.agent_id and ekmissing_roster.lag_id to find agents that have
     * no local record.
     */
    @UUSqlColumn(name = SHOWING_AGENT_ID_COLUMN)
    private String showingAgentId;

    @UUSqlColumn(primaryKey = true, name = SHOWING_AGENT_SERIAL_NUMBER_COLUMN)
    private long showingAgentSerialNumber;

    public static final String EOS_CODE_COLUMN = "eos_code";

    /**
     * Zero means the showing has not ended (see hasShowingEnded). Stored as an int but carried in
     * JSON as hex text.
     */
    @UUSqlColumn(name = EOS_CODE_COLUMN)
    private int eosCode;

    /**
     * When no agent object is attached, getShowingAgent builds one from this name.
     */
    @UUSqlColumn()
    private String showingAgentName;

    @UUSqlColumn()
    private String feedbackInterest;

    @UUSqlColumn()
    private String feedbackSource;

    @UUSqlColumn()
    private String feedbackPrice;

    @UUSqlColumn()
    private String feedbackNotes;

    @UUSqlColumn(name = HAS_BEEN_VIEWED_COLUMN)
    private boolean hasBeenViewed;

    @UUSqlColumn(name = HAS_BEEN_DELETED_COLUMN)
    private boolean hasBeenDeleted;

    /**
     * Set only by fillFromJson. The summary constructor and the setters leave it unchanged, and
     * toJsonObject checks it before writing feedback.
     */
    @UUSqlColumn(name = HAS_FEEDBACK_COLUMN)
    private boolean hasFeedback;

    // Not persisted; only carried in JSON
    private EKListing listing;
    private EKAgent showingAgent;

    public EKShowing() {}

    /**
     * Copies only the key columns and the agent id. Every other field keeps its default, so
     * eosCode is 0, hasShowingEnded returns false and hasFeedback is false.
     */
    public EKShowing(@NonNull EKShowingSummary showingSummary)
    {
        showingStart = showingSummary.getShowingStart();
        keyboxSerialNumber = showingSummary.getKeyboxSerialNumber();
        showingAgentId = showingSummary.getShowingAgentLagId();
        showingAgentSerialNumber = showingSummary.getShowingAgentSerialNumber();
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        keyboxSerialNumber = UUJson.safeGetLong(json, EKShowingJsonKey.KeyboxSerialNumber);
        showingStart = SPJson.getCompactServerDate(json, EKShowingJsonKey.CompactTrandate);
        showingEnd = SPJson.getCompactServerDate(json, EKShowingJsonKey.CompactEndOfShowingDate);
        listId = UUJson.safeGetString(json, EKShowingJsonKey.ListID);
        showingAgentId = UUJson.safeGetString(json, EKShowingJsonKey.ShowingAgentLAGID);
        showingAgentSerialNumber = UUJson.safeGetLong(json, EKShowingJsonKey.ShowingAgentKeyNumber);
        showingAgentName = UUJson.safeGetString(json, EKShowingJsonKey.ShowingAgentName);

        // The end of showing code is sent as hex text
        String eosCodeValue = UUJson.safeGetString(json, EKShowingJsonKey.EndOfShowingCode);
        // The text is parsed in base 16, so "1A" gives 26, which isShowingTimedOut matches, and
        // "05" gives 5. The third argument, 0, is passed as the fallback, and hasShowingEnded
        // reads 0 as not ended.
        eosCode = UUInteger.safeParse(eosCodeValue, 16, 0);

        {
            // If the nested feedback object is absent, the four feedback fields are not reset and
            // keep their previous values, which is null on a fresh instance.
            EKShowingFeedback feedback = UUJson.safeGetObject(EKShowingFeedback.class, json, EKShowingJsonKey.AgentFeedback);
            if (feedback != null )
            {
                feedbackInterest = feedback.getInterest();
                feedbackPrice = feedback.getPrice();
                feedbackNotes = feedback.getNotes();
                feedbackSource = feedback.getSource();
            }
        }

        // Trim surrounding whitespace from the ids
        if (listId != null)
        {
            // The trimmed values are the ones persisted and later compared in the Sql joins and
            // NOT IN checks.
            this.listId = listId.trim();
        }

        if (showingAgentId != null)
        {
            this.showingAgentId = showingAgentId.trim();
        }

        hasBeenViewed = UUJson.safeGetBool(json, EKShowingJsonKey.ek_HasBeenViewed);
        hasBeenDeleted = UUJson.safeGetBool(json, EKShowingJsonKey.ek_HasBeenDeleted);
        // True when any of the four feedback strings is non-empty. For example, notes "ok" with
        // the rest null gives true, while all null or empty gives false, and toJsonObject then
        // omits AgentFeedback.
        hasFeedback = UUString.isNotEmpty(feedbackInterest) || UUString.isNotEmpty(feedbackSource) || UUString.isNotEmpty(feedbackPrice) || UUString.isNotEmpty(feedbackNotes);

        // The agent and the listing come from nested objects under the ek_ keys, which
        // toJsonObject writes for local state.
        showingAgent = UUJson.parseJsonObject(EKAgent.class, UUJson.safeGetJsonObject(json, EKShowingJsonKey.ek_Agent));

        listing = UUJson.parseJsonObject(EKListing.class, UUJson.safeGetJsonObject(json, EKShowingJsonKey.ek_Listing));
    }

    @Nullable
    public String getFeedbackInterest()
    {
        return feedbackInterest;
    }

    @Nullable
    public String getFeedbackNotes()
    {
        return feedbackNotes;
    }

    @Nullable
    public String getFeedbackPrice()
    {
        return feedbackPrice;
    }

    @Nullable
    public String getFeedbackSource()
    {
        return feedbackSource;
    }

    public long getKeyboxSerialNumber()
    {
        return keyboxSerialNumber;
    }

    @Nullable
    public String getListId()
    {
        return listId;
    }

    @Nullable
    public EKListing getListing()
    {
        return listing;
    }

    @Nullable
    public EKAgent getShowingAgent()
    {
        // With no attached agent but a non-empty name, a new agent carrying only the first name is
        // built on every call. It is not stored, so repeated calls return different instances and
        // the field stays null.
        if (showingAgent == null && UUString.isNotEmpty(showingAgentName))
        {
            EKAgent agent = new EKAgent();
            agent.setFirstName(showingAgentName);
            return agent;
        }

        return showingAgent;
    }

    @Nullable
    public String getShowingAgentId()
    {
        return showingAgentId;
    }

    public long getShowingEnd()
    {
        return showingEnd;
    }

    public long getShowingStart()
    {
        return showingStart;
    }

    public boolean hasBeenViewed()
    {
        return hasBeenViewed;
    }

    public boolean hasFeedback()
    {
        return hasFeedback;
    }

    public boolean hasShowingEnded()
    {
        // Any non-zero end-of-showing code counts as ended, including 26.
        return this.eosCode != 0;
    }

    public boolean isShowingTimedOut()
    {
        // Matches only the value 26, which is "1A" in the hex text.
        return this.eosCode == 26;
    }

    /**
     * The two flag setters change only this object. Writing them to the table is left to the
     * caller.
     */
    public void setHasBeenDeleted(boolean hasBeenDeleted)
    {
        this.hasBeenDeleted = hasBeenDeleted;
    }

    public void setHasBeenViewed(boolean hasBeenViewed)
    {
        this.hasBeenViewed = hasBeenViewed;
    }

    public void setListing(@Nullable EKListing listing)
    {
        this.listing = listing;
    }

    public void setShowingAgent(@Nullable EKAgent showingAgent)
    {
        this.showingAgent = showingAgent;
    }

    @NonNull
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, EKShowingJsonKey.KeyboxSerialNumber, keyboxSerialNumber);
        UUJson.safePut(json, EKShowingJsonKey.CompactTrandate, SPDate.formatCompactDate(showingStart));
        UUJson.safePut(json, EKShowingJsonKey.CompactEndOfShowingDate, SPDate.formatCompactDate(showingEnd));
        UUJson.safePut(json, EKShowingJsonKey.ListID, listId);
        UUJson.safePut(json, EKShowingJsonKey.ShowingAgentLAGID, showingAgentId);
        UUJson.safePut(json, EKShowingJsonKey.ShowingAgentKeyNumber, showingAgentSerialNumber);
        // Two-digit uppercase hex: 26 becomes "1A" and 5 becomes "05", the form fillFromJson
        // parses back with base 16.
        UUJson.safePut(json, EKShowingJsonKey.EndOfShowingCode, String.format(Locale.US, "%02X", eosCode));
        UUJson.safePut(json, EKShowingJsonKey.ShowingAgentName, showingAgentName);

        // Feedback goes out as a nested object only when hasFeedback is set, which matches how
        // fillFromJson derives the flag on the way back in.
        if (this.hasFeedback())
        {
            EKShowingFeedback feedback = new EKShowingFeedback();
            feedback.setInterest(feedbackInterest);
            feedback.setSource(feedbackSource);
            feedback.setPrice(feedbackPrice);
            feedback.setNotes(feedbackNotes);

            UUJson.safePut(json, EKShowingJsonKey.AgentFeedback, feedback.toJsonObject());
        }

        // Local read state and related objects
        UUJson.safePut(json, EKShowingJsonKey.ek_HasBeenViewed, hasBeenViewed);
        UUJson.safePut(json, EKShowingJsonKey.ek_HasBeenDeleted, hasBeenDeleted);
        // These put the stored fields directly. An agent that getShowingAgent synthesizes from the
        // name alone is not written; only showingAgentName is.
        UUJson.safePut(json, EKShowingJsonKey.ek_Listing, listing);
        UUJson.safePut(json, EKShowingJsonKey.ek_Agent, showingAgent);

        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel carries the JSON form, so any field missing from toJsonObject or fillFromJson
        // is lost across a parcel.
        writeJsonToParcel(dest, flags);
    }

    /**
     * Used only by CREATOR. It rebuilds the object from the JSON written by writeToParcel.
     */
    private EKShowing(Parcel in)
    {
        fillJsonFromParcel(in);
    }

    public static final Creator<EKShowing> CREATOR = new Creator<EKShowing>()
    {
        @Override
        public EKShowing createFromParcel(Parcel source)
        {
            return new EKShowing(source);
        }

        @Override
        public EKShowing[] newArray(int size)
        {
            return new EKShowing[size];
        }
    };

    /**
     * Each constant is both read in fillFromJson and written in toJsonObject, so a new field needs
     * entries in both methods.
     */
    private enum EKShowingJsonKey
    {
        KeyboxSerialNumber,
        CompactTrandate,
        CompactEndOfShowingDate,
        AgentFeedback,
        ShowingAgentLAGID,
        ListID,
        EndOfShowingCode,
        ShowingAgentKeyNumber,
        ShowingAgentName,
        ek_Listing,
        ek_Agent,
        ek_HasBeenViewed,
        ek_HasBeenDeleted
    }

    // SQL statements for showings, their read status and missing listing/roster records
    public static class Sql
    {
        /**
         * Shared FROM and WHERE fragment for the count query and the distinct query. It picks
         * showings whose non-null list_id has no splisting row, and whose listing was either never
         * attempted (the LEFT JOIN yields NULL) or last attempted more than expirationTime ms ago.
         * For example, with now at 1000000, a last attempt at 400000 and expiration 500000, the
         * gap is 600000, which is greater than 500000, so the row is included. The current time is
         * fixed into the string when it is built.
         */
        private static String missingListingFromSql(long expirationTime)
        {
            return String.format(Locale.US,
                    "FROM ekshowing s LEFT JOIN ekmissing_listing m ON s.list_id = m.listing_id " +
                            "WHERE s.list_id IS NOT NULL AND s.list_id NOT IN (SELECT mls_id FROM splisting) AND " +
                            "((m.last_fetch_attempt IS NULL) OR ((%d - m.last_fetch_attempt) > %d))",
                    System.currentTimeMillis(),
                    expirationTime);
        }

        private static String missingRosterFromSql(long expirationTime)
        {
            // Same pattern as the listing fragment, keyed on showing_agent_id against ekagent and
            // ekmissing_roster.
            return String.format(Locale.US,
                    "FROM ekshowing s LEFT JOIN ekmissing_roster m ON s.showing_agent_id = m.lag_id " +
                            "WHERE s.showing_agent_id NOT IN (SELECT agent_id FROM ekagent) AND " +
                            "((m.last_fetch_attempt IS NULL) OR ((%d - m.last_fetch_attempt) > %d))",
                    System.currentTimeMillis(),
                    expirationTime);
        }

        private static String qualifiedColumnName(@NonNull String table, @NonNull String column)
        {
            return String.format(Locale.US, "%s.%s", table, column);
        }

        // Column names and types of the temporary read status table, in insertion order
        private static HashMap<Object, Object> readStatusColumnTypes()
        {
            // A LinkedHashMap keeps insertion order, so the column order of the create statement
            // matches the array that readStatusColumnNames passes to the copy.
            HashMap<Object, Object> columns = new LinkedHashMap<>();
            columns.put(KEYBOX_SERIAL_NUMBER_COLUMN, UUSqlColumn.Type.INT_64);
            columns.put(SHOWING_START_COLUMN, UUSqlColumn.Type.INT_64);
            columns.put(SHOWING_AGENT_SERIAL_NUMBER_COLUMN, UUSqlColumn.Type.INT_64);
            columns.put(HAS_BEEN_VIEWED_COLUMN, UUSqlColumn.Type.INT_8);
            columns.put(HAS_BEEN_DELETED_COLUMN, UUSqlColumn.Type.INT_8);

            return columns;
        }

        private static Object[] readStatusColumnNames()
        {
            // Builds a fresh map each call. Its key order equals the create order, which keeps the
            // select-into copy aligned.
            return readStatusColumnTypes().keySet().toArray();
        }

        private static String restoreReadStatusColumnSql(@NonNull String columnName)
        {
            // A correlated subquery: each ekshowing row takes the temp table's value for the row
            // with the same three key columns. Rows with no match get NULL, which
            // queryUnreadShowingsSql treats as not viewed and not deleted.
            return String.format(Locale.US,
                    "UPDATE %s SET %s = (SELECT %s FROM %s WHERE %s)",
                    EKShowing.TABLE_NAME,
                    columnName,
                    columnName,
                    "ek_showing_read_status_temp",
                    readStatusJoinCondition());
        }

        private static String readStatusJoinCondition()
        {
            // Produces "ekshowing.keybox_serial_number =
            // ek_showing_read_status_temp.keybox_serial_number AND …" for the keybox serial,
            // showing start and agent serial columns.
            return String.format(Locale.US,
                    "%s = %s AND %s = %s AND %s = %s",
                    qualifiedColumnName(EKShowing.TABLE_NAME, KEYBOX_SERIAL_NUMBER_COLUMN),
                    qualifiedColumnName("ek_showing_read_status_temp", KEYBOX_SERIAL_NUMBER_COLUMN),
                    qualifiedColumnName(EKShowing.TABLE_NAME, SHOWING_START_COLUMN),
                    qualifiedColumnName("ek_showing_read_status_temp", SHOWING_START_COLUMN),
                    qualifiedColumnName(EKShowing.TABLE_NAME, SHOWING_AGENT_SERIAL_NUMBER_COLUMN),
                    qualifiedColumnName("ek_showing_read_status_temp", SHOWING_AGENT_SERIAL_NUMBER_COLUMN));
        }

        /**
         * Counts matching showing rows, not distinct ids, so several showings of one listing each
         * add to the count.
         */
        public static String queryHasMissingListingIdSql(long expirationTime)
        {
            return String.format(Locale.US, "SELECT COUNT(*) %s;", missingListingFromSql(expirationTime));
        }

        public static String queryHasMissingRosterIdSql(long expirationTime)
        {
            return String.format(Locale.US, "SELECT COUNT(*) %s;", missingRosterFromSql(expirationTime));
        }

        /**
         * DISTINCT collapses showings that share one listing id into a single id to fetch.
         */
        public static String queryMissingListingIdSql(long expirationTime)
        {
            return String.format(Locale.US, "SELECT DISTINCT list_id %s;", missingListingFromSql(expirationTime));
        }

        public static String queryMissingRosterIdSql(long expirationTime)
        {
            return String.format(Locale.US, "SELECT DISTINCT showing_agent_id %s;", missingRosterFromSql(expirationTime));
        }

        /**
         * Unread means neither viewed nor deleted, with NULL counted the same as 0 for both flags.
         */
        public static String queryUnreadShowingsSql = "SELECT COUNT(*) FROM ekshowing WHERE (has_been_viewed IS NULL OR has_been_viewed = 0) AND (has_been_deleted IS NULL OR has_been_deleted = 0);";

        /**
         * Both columns are restored before the temp table is dropped, so these lines must run
         * after saveReadStatusSqlLines and in list order.
         */
        public static ArrayList<String> restoreReadStatusSqlLines()
        {
            ArrayList<String> sql = new ArrayList<>();
            sql.add(restoreReadStatusColumnSql(HAS_BEEN_VIEWED_COLUMN));
            sql.add(restoreReadStatusColumnSql(HAS_BEEN_DELETED_COLUMN));
            sql.add(UUSql.buildDropTableSql("ek_showing_read_status_temp"));

            return sql;
        }

        /**
         * The temp table is dropped first, so a table left from an earlier run does not block the
         * create; it is then filled with a copy of the key and flag columns.
         */
        public static ArrayList<String> saveReadStatusSqlLines()
        {
            ArrayList<String> sql = new ArrayList<>();
            sql.add(UUSql.buildDropTableSql("ek_showing_read_status_temp"));
            sql.add(UUSql.buildCreateSql("ek_showing_read_status_temp", readStatusColumnTypes(), null));
            sql.add(UUSql.buildSelectIntoTableCopy(EKShowing.TABLE_NAME, "ek_showing_read_status_temp", readStatusColumnNames()));

            return sql;
        }

        public static UUSqlArgs updateLastListingFetchAttemptSql(@NonNull ArrayList<String> listIds)
        {
            UUSqlArgs sql = new UUSqlArgs();
            // Builds one group of two placeholders per id. The bind args below are interleaved as
            // id then timestamp in the same order, so two ids give four args.
            sql.where = String.format(Locale.US, "REPLACE INTO ekmissing_listing (listing_id, last_fetch_attempt) VALUES %s;", UUSql.buildMultiRecordParameterList(listIds.size(), 2));

            // One timestamp is shared by every id. The missing-listing queries later compare it
            // with the current time against expirationTime.
            Long timestamp = System.currentTimeMillis();

            ArrayList<Object> timestampedArgs = new ArrayList<>();
            for (String id : listIds)
            {
                timestampedArgs.add(id);
                timestampedArgs.add(timestamp);
            }

            sql.bindArgs = timestampedArgs.toArray(new Object[timestampedArgs.size()]);

            return sql;
        }

        public static UUSqlArgs updateLastRosterFetchAttemptSql(@NonNull ArrayList<String> rosterIds)
        {
            UUSqlArgs sql = new UUSqlArgs();
            // Same layout as the listing version: one two-placeholder group per roster id, keyed
            // by lag_id.
            sql.where = String.format(Locale.US, "REPLACE INTO ekmissing_roster (lag_id, last_fetch_attempt) VALUES %s;", UUSql.buildMultiRecordParameterList(rosterIds.size(), 2));

            Long timestamp = System.currentTimeMillis();

            ArrayList<Object> timestampedArgs = new ArrayList<>();
            for (String id : rosterIds)
            {
                timestampedArgs.add(id);
                timestampedArgs.add(timestamp);
            }

            sql.bindArgs = timestampedArgs.toArray(new Object[timestampedArgs.size()]);

            return sql;
        }

        public static String cleanupMissingListingsTableSql()
        {
            // Removes attempt records for listings that now have a splisting row, so they no
            // longer count as missing.
            return "DELETE FROM ekmissing_listing WHERE listing_id IN (SELECT mls_id FROM splisting);";
        }

        public static String cleanupMissingRosterTableSql()
        {
            // Removes attempt records for agents that now have an ekagent row.
            return "DELETE FROM ekmissing_roster WHERE lag_id IN (SELECT agent_id FROM ekagent);";
        }
    }
}
