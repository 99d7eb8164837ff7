/*
 * Holds one agent record and converts it between a SQLite row (cursor in, ContentValues out), a
 * JSON object and a Parcel, with the Parcel side going through the JSON helpers. The static
 * JSON-key-to-column map lets getColumns turn a list of incoming JSON keys into the column names
 * to use, and the nested Sql class generates FTS5 statements that mirror the ekagent table into a
 * full-text index kept current by triggers. Names arrive as a single "Last,First" Username that is
 * split into separate first and last fields, which the display helpers then recombine in either
 * order.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUContentValues;
import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@SuppressWarnings("unused")
@UUSqlTable(tableName = EKAgent.TABLE_NAME)
public class EKAgent implements UUDataModel, UUJsonConvertible, Parcelable {
    public static final String AGENT_ID_COLUMN = "agent_id";
    public static final String FIRST_NAME_COLUMN = "first_name";
    public static final String LAST_NAME_COLUMN = "last_name";
    public static final String OFFICE_NAME_COLUMN = "office_name";
    public static final String OFFICE_PHONE_COLUMN = "office_phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String PHONE_COLUMN = "phone_number";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String TABLE_NAME = "ekagent";
    public static final String TABLE_NAME_FTS = TABLE_NAME + "_fts";
    public static final String TABLE_NAME_SEARCH = TABLE_NAME + "_search";

    /**
     * Constant names are the literal JSON keys, case included; jsonToColumnMap is keyed by name(),
     * so renaming a constant changes which incoming key getColumns matches.
     */
    public enum JsonKeys {
        email,
        LagId,
        Officename,
        Officephone,
        Phone,
        Username,
        UpdatedAt
    }

    /**
     * Covers five of the seven JsonKeys: Username and UpdatedAt have no entry, so getColumns skips
     * them and appends the name and timestamp columns itself.
     */
    private static HashMap<String, String> jsonToColumnMap = new HashMap<>();

    static {
        jsonToColumnMap.clear();
        jsonToColumnMap.put(JsonKeys.email.name(), EMAIL_COLUMN);
        jsonToColumnMap.put(JsonKeys.LagId.name(), AGENT_ID_COLUMN);
        jsonToColumnMap.put(JsonKeys.Officename.name(), OFFICE_NAME_COLUMN);
        jsonToColumnMap.put(JsonKeys.Officephone.name(), OFFICE_PHONE_COLUMN);
        jsonToColumnMap.put(JsonKeys.Phone.name(), PHONE_COLUMN);
    }

    /**
     * Translates JSON keys to column names in input order, dropping keys with no mapping, then
     * always appends first_name, last_name and updated_at. For example ["Phone", "Username", "x"]
     * gives [phone_number, first_name, last_name, updated_at]. Duplicate keys yield duplicate
     * columns, and an empty list still returns the three fixed columns.
     */
    public static ArrayList<Object> getColumns(@NonNull ArrayList<String> jsonKeys) {
        ArrayList<Object> result = new ArrayList<>();
        for (String jsonKey : jsonKeys) {
            String dbColumnName = jsonToColumnMap.get(jsonKey);
            if (dbColumnName != null) {
                result.add(dbColumnName);
            }
        }

        result.add(FIRST_NAME_COLUMN);
        result.add(LAST_NAME_COLUMN);
        result.add(UPDATED_AT_COLUMN);
        return result;
    }

    /**
     * Primary key of the table; null after the no-argument constructor until filled from a cursor
     * or JSON.
     */
    @UUSqlColumn(name = AGENT_ID_COLUMN, primaryKey = true)
    private String agentId;

    @UUSqlColumn(name = EMAIL_COLUMN)
    private String email;

    @UUSqlColumn(name = FIRST_NAME_COLUMN)
    private String firstName;

    @UUSqlColumn(name = LAST_NAME_COLUMN)
    private String lastName;

    @UUSqlColumn(name = OFFICE_NAME_COLUMN)
    private String officeName;

    @UUSqlColumn(name = OFFICE_PHONE_COLUMN)
    private String officePhone;

    @UUSqlColumn(name = PHONE_COLUMN)
    private String phoneNumber;

    /**
     * Handled as a long in every form (cursor, ContentValues, JSON); 0 until set.
     */
    @UUSqlColumn(name = UPDATED_AT_COLUMN)
    private long updatedAt;

    public EKAgent() {
    }

    /**
     * Sets only the id; every other string stays null and updatedAt stays 0.
     */
    public EKAgent(@NonNull String agentId) {
        this.agentId = agentId;
    }

    /**
     * Used by CREATOR; it reads back with fillJsonFromParcel what writeToParcel wrote with
     * writeJsonToParcel, so the two must stay a matching pair.
     */
    private EKAgent(@NonNull Parcel in) {
        fillJsonFromParcel(in);
    }

    /**
     * Looks each column up by name rather than by position, using the same constants that
     * getContentValues writes under.
     */
    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        agentId = UUCursor.safeGetString(cursor, AGENT_ID_COLUMN);
        firstName = UUCursor.safeGetString(cursor, FIRST_NAME_COLUMN);
        lastName = UUCursor.safeGetString(cursor, LAST_NAME_COLUMN);
        officeName = UUCursor.safeGetString(cursor, OFFICE_NAME_COLUMN);
        officePhone = UUCursor.safeGetString(cursor, OFFICE_PHONE_COLUMN);
        email = UUCursor.safeGetString(cursor, EMAIL_COLUMN);
        phoneNumber = UUCursor.safeGetString(cursor, PHONE_COLUMN);
        updatedAt = UUCursor.safeGetLong(cursor, UPDATED_AT_COLUMN);
    }

    /**
     * Both names start as empty strings, not null, so when the Username lookup yields null the
     * agent ends with two empty names. The value is split on every comma with no trimming:
     * "Smith,Jane" gives last Smith and first Jane, ",Jane" gives an empty last name, "Smith,
     * Jane" keeps the leading space in " Jane", and a value that does not split into exactly two
     * parts, such as "Jane" or "A,B,C", goes whole into firstName.
     */
    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject) {
        agentId = UUJson.safeGetString(jsonObject, JsonKeys.LagId);
        firstName = "";
        lastName = "";
        // Username is sent as "Last,First"
        String name = UUJson.safeGetString(jsonObject, JsonKeys.Username);
        if (name != null) {
            String[] parts = name.split(",");
            if (parts.length == 2) {
                lastName = parts[0];
                firstName = parts[1];
            } else {
                firstName = name;
            }
        }

        officeName = UUJson.safeGetString(jsonObject, JsonKeys.Officename);
        officePhone = UUJson.safeGetString(jsonObject, JsonKeys.Officephone);
        email = UUJson.safeGetString(jsonObject, JsonKeys.email);
        phoneNumber = UUJson.safeGetString(jsonObject, JsonKeys.Phone);
        updatedAt = UUJson.safeGetLong(jsonObject, JsonKeys.UpdatedAt);
    }

    /**
     * Builds a new branding object on each call from this agent's fields; city, state and photo
     * URL are always empty strings because this record carries none of them.
     */
    public SPAgentBranding getAgentBranding() {
        SPAgentBranding agentBranding = new SPAgentBranding();
        agentBranding.setFirstName(firstName);
        agentBranding.setLastName(lastName);
        agentBranding.setEmail(email);
        agentBranding.setPhone(phoneNumber);

        // Overrides the phone set just above, so the branding shows the office phone when the
        // agent's own number is empty, and an empty phone only when both are empty.
        if (UUString.isEmpty(phoneNumber)) {
            agentBranding.setPhone(officePhone);
        }

        agentBranding.setOfficeName(officeName);
        agentBranding.setCity("");
        agentBranding.setState("");
        agentBranding.setPhotoUrl("");

        return agentBranding;
    }

    public String getAgentId() {
        return agentId;
    }

    /**
     * requestCode is not used; all eight columns are written on every call.
     */
    @NonNull
    @Override
    public ContentValues getContentValues(int requestCode) {
        ContentValues cv = new ContentValues();
        UUContentValues.putString(cv, AGENT_ID_COLUMN, agentId);
        UUContentValues.putString(cv, FIRST_NAME_COLUMN, firstName);
        UUContentValues.putString(cv, LAST_NAME_COLUMN, lastName);
        UUContentValues.putString(cv, OFFICE_NAME_COLUMN, officeName);
        UUContentValues.putString(cv, OFFICE_PHONE_COLUMN, officePhone);
        UUContentValues.putString(cv, EMAIL_COLUMN, email);
        UUContentValues.putString(cv, PHONE_COLUMN, phoneNumber);
        UUContentValues.putLong(cv, UPDATED_AT_COLUMN, updatedAt);
        return cv;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Null names become empty strings first so the join never receives null; the order is first
     * name then last name, separated by a space.
     */
    public String getFullName() {
        String f = "";
        String l = "";

        if (UUString.isNotEmpty(firstName)) {
            f = firstName;
        }

        if (UUString.isNotEmpty(lastName)) {
            l = lastName;
        }

        return UUString.componentsJoinedByString(new String[]{f, l}, " ");
    }

    /**
     * Returns the uppercased first character of the "Last, First" form, for grouping agents by
     * initial; e.g. last name "smith" gives "S". toUpperCase uses the device's default locale. An
     * empty joined name gives an empty string.
     */
    public String getGroupName() {
        String name = getNameLastFirstCommaSeparated();
        if (name.length() > 0) {
            return name.substring(0, 1).toUpperCase();
        }

        return "";
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Same null-to-empty handling as getFullName, but joined last-then-first with ", ";
     * getGroupName depends on the last name leading.
     */
    public String getNameLastFirstCommaSeparated() {
        String f = "";
        String l = "";

        if (UUString.isNotEmpty(lastName)) {
            l = lastName;
        }

        if (UUString.isNotEmpty(firstName)) {
            f = firstName;
        }

        return UUString.componentsJoinedByString(new String[]{l, f}, ", ");
    }

    public String getOfficeName() {
        return officeName;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Writes the same JsonKeys that fillFromJson reads, with updatedAt as a long.
     */
    @Override
    @NonNull
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        UUJson.safePut(jsonObject, JsonKeys.LagId, agentId);
        // Written back as "Last,First" so fillFromJson can split it into the same two fields. With
        // neither name set it is left out, so fillFromJson leaves both names empty.
        if (lastName != null || firstName != null) {
            UUJson.safePut(jsonObject, JsonKeys.Username, (lastName != null ? lastName : "") + "," + (firstName != null ? firstName : ""));
        }
        UUJson.safePut(jsonObject, JsonKeys.Officename, officeName);
        UUJson.safePut(jsonObject, JsonKeys.Officephone, officePhone);
        UUJson.safePut(jsonObject, JsonKeys.email, email);
        UUJson.safePut(jsonObject, JsonKeys.Phone, phoneNumber);
        UUJson.safePut(jsonObject, JsonKeys.UpdatedAt, updatedAt);
        return jsonObject;
    }

    //region parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates to writeJsonToParcel rather than writing fields one by one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeJsonToParcel(dest, flags);
    }

    /**
     * Required by Parcelable; createFromParcel goes through the private Parcel constructor.
     */
    public static final Creator<EKAgent> CREATOR = new Creator<EKAgent>() {
        @Override
        public EKAgent createFromParcel(Parcel in) {
            return new EKAgent(in);
        }

        @Override
        public EKAgent[] newArray(int size) {
            return new EKAgent[size];
        }
    };

    //endregion

    public static class Sql {
        /**
         * Returns four SQL statements meant to run in order: an external-content FTS5 table over
         * ekagent, then insert, delete and update triggers that keep it in step. The plain,
         * new.-prefixed and old.-prefixed column lists all come from the same cols array, so their
         * positions line up. For columns [agent_id, email] the insert trigger's values become
         * new.rowid,new.agent_id,new.email.
         */
        @NonNull
        public static ArrayList<String> buildCreateFtsTableAndTriggersLines(int requestCode) {
            EKAgent row = new EKAgent();
            Object[] cols = row.getColumnMap(requestCode).keySet().toArray();
            String commaColumnNames = UUString.componentsJoinedByString(cols, ",");

            String[] colNames = new String[cols.length];
            // Key-set elements come back as Objects; each is cast to String, so the column-map
            // keys must be column-name strings.
            for (int i = 0; i < cols.length; i++) {
                colNames[i] = (String)cols[i];
            }

            String commaColumnNamesNewPrefix = UUString.componentsJoinedByString(
                    UUString.tranform(colNames, Sql::withNewPrefix), ",");

            String commaColumnNamesOldPrefix = UUString.componentsJoinedByString(
                    UUString.tranform(colNames, Sql::withOldPrefix), ",");

            ArrayList<String> lines = new ArrayList<>();
            // content= makes this an external-content FTS5 table: it stores only the index and
            // reads column text from ekagent by rowid, which is why the triggers below must feed
            // it every change.
            lines.add(String.format(Locale.US,
                "CREATE VIRTUAL TABLE %s USING %s (%s, content=%s);",
                TABLE_NAME_FTS, "FTS5", commaColumnNames, TABLE_NAME));

            lines.add(String.format(Locale.US,
                "CREATE TRIGGER %s_ai AFTER INSERT ON %s BEGIN INSERT INTO %s(rowid,%s) VALUES (new.rowid,%s); END;",
                TABLE_NAME_FTS, TABLE_NAME, TABLE_NAME_FTS, commaColumnNames, commaColumnNamesNewPrefix));

            // FTS5 removes an external-content row through the special 'delete' command, written
            // as an insert whose first column is the hidden one named after the table, passing the
            // old values the index was built from.
            lines.add(String.format(Locale.US,
                "CREATE TRIGGER %s_ad AFTER DELETE ON %s BEGIN INSERT INTO %s(%s, rowid, %s) VALUES('delete', old.rowid, %s); END;",
                TABLE_NAME_FTS, TABLE_NAME, TABLE_NAME_FTS, TABLE_NAME_FTS, commaColumnNames, commaColumnNamesOldPrefix));

            // An update is applied as a delete of the old values followed by an insert of the new
            // ones, in that order, so tokens from the old values are dropped before the new ones
            // are indexed.
            lines.add(String.format(Locale.US,
                "CREATE TRIGGER %s_au AFTER UPDATE ON %s BEGIN INSERT INTO %s(%s, rowid, %s) VALUES('delete', old.rowid, %s); " +
                    "INSERT INTO %s(rowid,%s) VALUES (new.rowid,%s); END;",
                    TABLE_NAME_FTS, TABLE_NAME, TABLE_NAME_FTS, TABLE_NAME_FTS, commaColumnNames, commaColumnNamesOldPrefix,
                        TABLE_NAME_FTS, commaColumnNames, commaColumnNamesNewPrefix));

            return lines;
        }

        /**
         * Used through UUString.tranform to build new.<column> references for the insert and
         * update triggers.
         */
        @NonNull
        private static String withNewPrefix(@NonNull String s) {
            return "new." + s;
        }

        /**
         * Builds old.<column> references for the delete and update triggers.
         */
        @NonNull
        private static String withOldPrefix(@NonNull String s) {
            return "old." + s;
        }
    }
}
