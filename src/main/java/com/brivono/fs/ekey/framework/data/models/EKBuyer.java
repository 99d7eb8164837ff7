/*
 * Models a buyer record that is stored in the SQLite table "ekbuyer" through the UU toolbox column
 * annotations, converted to and from JSON, and passed between Android components as a Parcelable.
 * Parceling goes through the JSON helpers writeJsonToParcel and fillJsonFromParcel. The nested Sql
 * class builds UUSqlArgs for listing, joining and filtering buyers. Rows are located for update by
 * SQLite's rowid, while the server-side id is the annotated primary key column. displayName and
 * dbTempID are held in memory only and are not part of the table columns or the JSON.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@SuppressWarnings("unused")
@UUSqlTable(tableName = "ekbuyer")
public class EKBuyer implements UUDataModel, Parcelable, UUJsonConvertible
{
    /**
     * rowid is SQLite's implicit row id; the alias is the name a joined query selects it under, as
     * in FULL_ROWID_ALIAS_COLUMN, so it does not clash with another table's rowid.
     */
    public final static String
            ROWID_COLUMN = "rowid",
            ROWID_ALIAS_COLUMN = "ek_buyer_rowid";

    public final static String
            ID_COLUMN = "id",
            ID_ALIAS_COLUMN = "buyer_id";

    /**
     * Table-qualified names are for queries that join other tables, where a bare "id" or
     * "first_name" would be ambiguous.
     */
    public static final String FULL_BUYER_ID_COLUMN = "ekbuyer.id";
    public static final String FULL_ID_ALIAS_COLUMN = "ekbuyer.id AS buyer_id";
    private static final String FULL_ROW_ID_COLUMN = "ekbuyer.rowid";
    public final static String
            FULL_ROWID_ALIAS_COLUMN = "ekbuyer.rowid AS ek_buyer_rowid";

    public final static String
            FIRST_NAME_COLUMN = "first_name",
            LAST_NAME_COLUMN = "last_name",
            EMAIL_COLUMN = "email",
            DELETED_COLUMN = "deleted",
            PENDING_DELETE_COLUMN = "pending_delete";
    public final static String
            FULL_FIRST_NAME_COLUMN = "ekbuyer.first_name",
            FULL_LAST_NAME_COLUMN = "ekbuyer.last_name";

    /**
     * Maximum field lengths; this class does not enforce them, so any checking happens where they
     * are read.
     */
    public final static int
            FIRST_NAME_LENGTH = 20,
            LAST_NAME_LENGTH = 20,
            EMAIL_LENGTH = 40,
            PHONE_LENGTH = 20,
            NOTES_LENGTH = 250;

    /**
     * Allowed character sets for input fields; notes add carriage return and line feed so they may
     * span lines, and email reuses the name set unchanged.
     */
    public final static String
            VALID_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ",
            VALID_EMAIL_CHARS = VALID_NAME_CHARS,
            VALID_PHONE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789()-+ #*?.x",
            VALID_NOTES_CHARS = VALID_NAME_CHARS + "\r\n";

    public static final String TABLE_NAME = "ekbuyer";

    /**
     * Keys that toJsonObject and fillFromJson pass to UUJson; ek_row_id carries the local rowId
     * alongside the server ID.
     */
    @SuppressWarnings("SetJavaDocRefToExternal")
    public enum JsonKeys
    {
        /**
         * Use 'FULL_BUYER_ID_COLUMN' to get full table column string
         *
         * @see #FULL_BUYER_ID_COLUMN
         */
        ID,
        FirstName,
        LastName,
        Email,
        CellPhone,
        WorkPhone,
        Notes,
        IsDeleted,
        ek_row_id
    }

    /**
     * id is annotated as the primary key, yet getPrimaryKeyWhereClause matches on rowid, so
     * updates and deletes through UUDataModel target the local row.
     */
    @UUSqlColumn(name = ID_COLUMN, primaryKey = true)
    private Long id;

    @UUSqlColumn(name = ROWID_COLUMN)
    private Long rowId;

    @UUSqlColumn(name = FIRST_NAME_COLUMN)
    private String firstName;

    @UUSqlColumn(name = LAST_NAME_COLUMN)
    private String lastName;

    @UUSqlColumn(name = EMAIL_COLUMN)
    private String email;

    @UUSqlColumn()
    private String cellPhone;

    @UUSqlColumn()
    private String workPhone;

    @UUSqlColumn()
    private String notes;

    /**
     * deleted and pendingDelete are separate flags; filterSql tests pending_delete on every call
     * and deleted only on request.
     */
    @UUSqlColumn(name = DELETED_COLUMN)
    private boolean deleted;

    @UUSqlColumn(name = PENDING_DELETE_COLUMN)
    private boolean pendingDelete;

    /**
     * Stored in the table but never written to or read from JSON, and this class gives it only a
     * setter.
     */
    @UUSqlColumn()
    private Long localModifiedTime;

    //----------------------------------------------------------------------------------------------
    // Non-persisted state
    //----------------------------------------------------------------------------------------------

    private String displayName;

    /**
     * Not annotated, so it is neither stored nor written to JSON.
     */
    private Long dbTempID;

    public static class Sql
    {
        /**
         * Joins the keys of EKBuyerCheckedSummary's column map (called with argument 1) with
         * commas; with keys id and first_name the text is "SELECT id,first_name FROM ekbuyer". The
         * whole statement goes into where with no arguments, so callers must run it as a full
         * query.
         */
        public static UUSqlArgs listBuyerSummarySql()
        {
            String columns = UUString.componentsJoinedByString(new EKBuyerCheckedSummary().getColumnMap(1).keySet().toArray(), ",");

            UUSqlArgs sqlArgs = new UUSqlArgs();
            sqlArgs.where = String.format(Locale.US, "SELECT %s FROM %s", columns, EKBuyer.TABLE_NAME);
            return sqlArgs;
        }

        public static UUSqlArgs listFullBuyerSql()
        {
            // Same as listBuyerSummarySql but selects every column that EKBuyer's own column map
            // reports.
            String columns = UUString.componentsJoinedByString(new EKBuyer().getColumnMap(1).keySet().toArray(), ",");

            UUSqlArgs sqlArgs = new UUSqlArgs();
            sqlArgs.where = String.format(Locale.US, "SELECT %s FROM %s", columns, EKBuyer.TABLE_NAME);
            return sqlArgs;
        }

        /**
         * Lists all buyers and replaces the summary's checked column with is_recommended from the
         * feedback for one listing.
         */
        public static UUSqlArgs recommendedByListingSql(@NonNull String listingId)
        {
            EKBuyerCheckedSummary buyer = new EKBuyerCheckedSummary();
            buyer.setIsCheckedColumnSelect("ekbuyer_feedback.is_recommended AS ek_is_checked");
            String columns = UUString.componentsJoinedByString(buyer.getColumnMap(1).keySet().toArray(), ",");

            UUSqlArgs sqlArgs = new UUSqlArgs();
            // The listing test sits in the ON clause rather than a WHERE, so buyers without
            // feedback for that listing still appear with a NULL checked value. The result reads
            // "... LEFT JOIN ekbuyer_feedback ON (ekbuyer.rowid = ekbuyer_feedback.buyer_row_id
            // AND ekbuyer_feedback.listing_id = ?)".
            sqlArgs.where = String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s ON (%s.%s = %s AND %s.%s = ?)",
                    columns,
                    EKBuyer.TABLE_NAME,
                    "ekbuyer_feedback",
                    EKBuyer.TABLE_NAME, EKBuyer.ROWID_COLUMN,
                    "ekbuyer_feedback.buyer_row_id",
                    "ekbuyer_feedback", "listing_id");
            // listingId is bound to the single placeholder rather than formatted into the text.
            sqlArgs.whereArgs = new String[]{listingId};
            return sqlArgs;
        }

        /**
         * Builds one UUSqlArgs from up to three conditions joined by UUSql.combineWithAnd.
         */
        public static UUSqlArgs filterSql(boolean includePendingDelete, @Nullable String filterText)
        {
            ArrayList<UUSqlArgs> sqlArgsArrayList = new ArrayList<>();

            final UUSqlArgs pendingDeleteSqlArgs = new UUSqlArgs();
            pendingDeleteSqlArgs.where = String.format(Locale.US, "%s = 0", PENDING_DELETE_COLUMN);
            sqlArgsArrayList.add(pendingDeleteSqlArgs);

            // The deleted = 0 condition is added only when includePendingDelete is true.
            if (includePendingDelete)
            {
                final UUSqlArgs deletedSqlArgs = new UUSqlArgs();
                deletedSqlArgs.where = String.format(Locale.US, "%s = 0", DELETED_COLUMN);
                sqlArgsArrayList.add(deletedSqlArgs);
            }

            // A null or empty filter adds no name condition, so only the flag tests apply.
            if (UUString.isNotEmpty(filterText))
            {
                final UUSqlArgs filterSqlArgs = new UUSqlArgs();
                filterSqlArgs.where = String.format(Locale.US, " %s LIKE ? OR %s LIKE ?", FIRST_NAME_COLUMN, LAST_NAME_COLUMN);
                // Wraps the text for a substring match: "ann" becomes "%ann%", which matches a
                // first or last name such as "Joanne". Both placeholders get the same value.
                final String likeFilterText = "%" + filterText + "%";
                filterSqlArgs.whereArgs = new String[]{likeFilterText, likeFilterText};
                sqlArgsArrayList.add(filterSqlArgs);
            }

            return UUSql.combineWithAnd(sqlArgsArrayList);
        }
    }

    /**
     * Used only by CREATOR; the parcel's contents are read back through the JSON helper.
     */
    private EKBuyer(Parcel in)
    {
        fillJsonFromParcel(in);
    }

    public EKBuyer()
    {
    }

    /**
     * Matches on the server id column, unlike getPrimaryKeyWhereClause, which matches rowid.
     */
    @NonNull
    public static String idWhere()
    {
        return ID_COLUMN + " = ?";
    }

    @NonNull
    @Override
    public String getPrimaryKeyWhereClause()
    {
        return ROWID_COLUMN + " = ?";
    }

    @NonNull
    @Override
    public String[] getPrimaryKeyWhereArgs()
    {
        // String.valueOf turns a null rowId into the text "null", so a record not yet saved gives
        // a where argument that matches no real rowid.
        return new String[]{String.valueOf(rowId)};
    }

    @Override
    @NonNull
    public JSONObject toJsonObject()
    {
        // pendingDelete, localModifiedTime, displayName and dbTempID are not written, so they are
        // absent from the JSON.
        JSONObject jsonObject = new JSONObject();

        UUJson.safePut(jsonObject, JsonKeys.ID, id);
        UUJson.safePut(jsonObject, JsonKeys.ek_row_id, rowId);
        UUJson.safePut(jsonObject, JsonKeys.FirstName, firstName);
        UUJson.safePut(jsonObject, JsonKeys.LastName, lastName);
        UUJson.safePut(jsonObject, JsonKeys.Email, email);
        UUJson.safePut(jsonObject, JsonKeys.CellPhone, cellPhone);
        UUJson.safePut(jsonObject, JsonKeys.WorkPhone, workPhone);
        UUJson.safePut(jsonObject, JsonKeys.Notes, notes);
        UUJson.safePut(jsonObject, JsonKeys.IsDeleted, deleted);

        return jsonObject;
    }

    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject)
    {
        // Overwrites each JSON-backed field from the object; pendingDelete, localModifiedTime and
        // the in-memory fields keep their current values.
        id = UUJson.safeGetLongObject(jsonObject, JsonKeys.ID);
        rowId = UUJson.safeGetLongObject(jsonObject, JsonKeys.ek_row_id);
        firstName = UUJson.safeGetString(jsonObject, JsonKeys.FirstName);
        lastName = UUJson.safeGetString(jsonObject, JsonKeys.LastName);
        email = UUJson.safeGetString(jsonObject, JsonKeys.Email);
        cellPhone = UUJson.safeGetString(jsonObject, JsonKeys.CellPhone);
        workPhone = UUJson.safeGetString(jsonObject, JsonKeys.WorkPhone);
        notes = UUJson.safeGetString(jsonObject, JsonKeys.Notes);
        deleted = UUJson.safeGetBool(jsonObject, JsonKeys.IsDeleted);
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeJsonToParcel(dest, flags);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild EKBuyer instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<EKBuyer> CREATOR = new Parcelable.Creator<EKBuyer>()
    {
        @Override
        public EKBuyer createFromParcel(Parcel in)
        {
            return new EKBuyer(in);
        }

        @Override
        public EKBuyer[] newArray(int size)
        {
            return new EKBuyer[size];
        }
    };

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Long getRowId()
    {
        return rowId;
    }

    public void setRowId(Long rowId)
    {
        this.rowId = rowId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getCellPhone()
    {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone)
    {
        this.cellPhone = cellPhone;
    }

    public String getWorkPhone()
    {
        return workPhone;
    }

    public void setWorkPhone(String workPhone)
    {
        this.workPhone = workPhone;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public boolean isPendingDelete()
    {
        return pendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete)
    {
        this.pendingDelete = pendingDelete;
    }

    /**
     * Only set by callers; nothing in this class derives it from the first and last name.
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setDBTempID(Long dbTempID)
    {
        this.dbTempID = dbTempID;
    }

    /**
     * Only a setter exists here; the value is read back through the table column.
     */
    public void setLocalModifiedTime(Long localModifiedTime)
    {
        this.localModifiedTime = localModifiedTime;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Long getDBTempID()
    {
        return dbTempID;
    }
}
