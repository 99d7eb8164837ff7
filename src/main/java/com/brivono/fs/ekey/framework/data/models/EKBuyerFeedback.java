/*
 * Stores a buyer's feedback on one listing (favorite, rejected or recommended flags, an overall
 * rating, a note, a label, per-category ratings and the time it was last viewed) as a row of
 * ekbuyer_feedback, a JSON object and a Parcel. fillFromJson is where hasRatings and hasComments
 * are derived, and getOverallRating prefers the server rating over an average of the category
 * ratings that it caches. The nested Sql class builds the statements that refresh the table
 * through two temp tables. saveReadStatusSqlLines runs before the new rows replace the old, and
 * moveFromTempLines runs after they are inserted into ek_buyer_feedback_temp, so that local view
 * times carry over.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import supra.framework.core.SPDate;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable(tableName = "ekbuyer_feedback")
public class EKBuyerFeedback implements UUDataModel, UUJsonConvertible, Parcelable
{
    /**
     * Local rowid of the buyer in ekbuyer. Together with listingId it forms the composite primary
     * key, so a buyer has one row per listing.
     */
    @UUSqlColumn(name = "buyer_row_id", primaryKey = true)
    private long buyerRowId;

    @UUSqlColumn(name = "listing_id", primaryKey = true)
    private String listingId;

    /**
     * Server id of the rating. A row built locally has none, and the read-status restore matches
     * on it.
     */
    @UUSqlColumn(name = "rating_id")
    private Long ratingId;

    /**
     * Server id of the buyer, read from HomeTourID. It stays null for rows made locally, which is
     * what PENDING_UPLOAD_SQL and PENDING_UPLOAD_WHERE_SQL select on.
     */
    @UUSqlColumn(name = "buyer_id")
    private Long buyerId;

    /**
     * Milliseconds at which the feedback was last viewed. 0 means never, and it is compared
     * against modifiedDate.
     */
    @UUSqlColumn(name = "viewed_on_date")
    private long viewedOnDate;

    @UUSqlColumn(name = "is_favorite")
    private boolean isFavorite;

    @UUSqlColumn(name = "is_rejected")
    private boolean isRejected;

    @UUSqlColumn(name = "is_recommended")
    private boolean isRecommended;

    @UUSqlColumn(name = "has_ratings")
    private boolean hasRatings;

    @UUSqlColumn(name = "has_comments")
    private boolean hasComments;

    @UUSqlColumn(name = "created_date")
    private long createdDate;

    @UUSqlColumn(name = "modified_date")
    private long modifiedDate;

    /**
     * -1 means the server sent no overall rating, and getOverallRating then averages the category
     * ratings instead.
     */
    @UUSqlColumn
    private int fixedOverallRating = -1;

    @UUSqlColumn
    private String generalNote;

    @UUSqlColumn
    private String label;

    /**
     * Cached result of calculateOverallRating. Null means it must be computed again, so every path
     * that replaces categoryRatings resets it.
     */
    private Float calculatedOverallRating;

    /**
     * Final and only refilled in place, so the list returned by getCategoryRatings stays the same
     * object.
     */
    private final ArrayList<EKListingCategoryRating> categoryRatings = new ArrayList<>();

    private EKBuyer buyer;

    /**
     * Mean of the category ratings that are not null, with null entries left out of the count.
     * Ratings 4, null and 5 give 9 / 2 = 4.5, and a list that is empty or all null gives 0.
     */
    private float calculateOverallRating()
    {
        int countOfAvgValues = 0;
        float sumOfAvgValues = 0;
        float overall = 0.0f;

        for (EKListingCategoryRating r : categoryRatings)
        {
            if (r.getRating() != null)
            {
                sumOfAvgValues += r.getRating();
                countOfAvgValues++;
            }
        }

        if (countOfAvgValues > 0)
        {
            overall = sumOfAvgValues / countOfAvgValues;
        }

        return overall;
    }

    /**
     * The SQL fragments mix unqualified names with names qualified by ekbuyer_feedback, and the
     * filters that name ekbuyer columns need that table joined into the query.
     */
    public static class Sql
    {
        public static final String INSERT_TEMP_TABLE_NAME = "ek_buyer_feedback_temp";

        /**
         * Gives each temp row the local rowid of the ekbuyer row whose server id equals its
         * buyer_id. A temp row with no matching buyer gets NULL.
         */
        private static final String updateBuyerRowIdSql =
                String.format(Locale.US, "UPDATE %s SET buyer_row_id = (SELECT rowid FROM ekbuyer WHERE id = %s.buyer_id);", INSERT_TEMP_TABLE_NAME, INSERT_TEMP_TABLE_NAME);

        /**
         * Joins to ekbuyer on the local row id to get the server buyer id for rows that have no
         * buyer_id of their own yet.
         */
        public static final String PENDING_UPLOAD_SQL = "SELECT bf.listing_id, b.id AS buyer_id, bf.created_date FROM ekbuyer_feedback bf"
                + " LEFT JOIN ekbuyer b ON (bf.buyer_row_id = b.rowid) WHERE bf.buyer_id IS NULL;";
        public static final String PENDING_UPLOAD_WHERE_SQL = String.format(Locale.US, "%s IS NULL", BUYER_ID_COLUMN);

        public static final String HAS_RATINGS_OR_COMMENTS = String.format(Locale.US, "%s = 1 OR %s = 1", FULL_HAS_RATINGS_COLUMN, FULL_HAS_COMMENTS_COLUMN);
        /**
         * Mirrors hasBeenViewed(): the feedback has ratings or comments and was viewed after its
         * last modification.
         */
        public static final String HAS_BEEN_VIEWED_SQL = String.format(Locale.US, "(%s) AND (%s > %s)", HAS_RATINGS_OR_COMMENTS, VIEWED_ON_DATE, MODIFIED_DATE);
        /**
         * The opposite case for feedback with content: it was never viewed (NULL) or it was
         * modified after the last view.
         */
        public static final String HAS_NOT_BEEN_VIEWED_SQL = String.format(
                Locale.US, "(%s) AND (%s IS NULL OR %s > %s)", HAS_RATINGS_OR_COMMENTS, VIEWED_ON_DATE, MODIFIED_DATE, VIEWED_ON_DATE);
        /**
         * The placeholder is bound to a server buyer id, and the row matches when it is a
         * favorite, has ratings or has comments.
         */
        public static final String SAVED_AND_RATED = String.format(
                Locale.US, "%s = ? AND (%s = 1 OR %s = 1 OR %s = 1)", FULL_BUYER_ID_COLUMN, FULL_IS_FAVORITE_COLUMN, FULL_HAS_RATINGS_COLUMN,
                FULL_HAS_COMMENTS_COLUMN);
        /**
         * Unlike SAVED_AND_RATED, the placeholder here is bound to the local buyer row id.
         */
        public static final String RECOMMENDED = String.format(
                Locale.US, "%s = ? AND %s = 1", FULL_BUYER_ROW_ID_COLUMN, FULL_IS_RECOMMNEDED_COLUMN);

        /**
         * Drops and recreates ek_buyer_feedback_temp with the columns this model maps for
         * columnOptions, so the temp table and the main table share one column set.
         */
        public static ArrayList<String> buildInsertTempTableLines(int columnOptions)
        {
            ArrayList<String> lines = new ArrayList<>();

            final EKBuyerFeedback feedback = new EKBuyerFeedback();
            final HashMap columnMap = feedback.getColumnMap(columnOptions);

            lines.add(UUSql.buildDropTableSql(INSERT_TEMP_TABLE_NAME));
            lines.add(UUSql.buildCreateSql(INSERT_TEMP_TABLE_NAME, columnMap, null));

            return lines;
        }

        private static String qualifyColumn(@NonNull String table, @NonNull String column)
        {
            return String.format(Locale.US, "%s.%s", table, column);
        }

        /**
         * Holds the listing_id, rating_id and viewed_on_date of the existing rows while the main
         * table is refilled.
         */
        private static final String READ_STATUS_TEMP_TABLE_NAME = "ek_buyer_feedback_read_status_temp";

        private static HashMap<Object, Object> getReadStatusColumnTypes()
        {
            HashMap<Object, Object> columnTypes = new HashMap<>();
            columnTypes.put(LISTING_ID_COLUMN, UUSqlColumn.Type.TEXT);
            columnTypes.put(RATING_ID_COLUMN, UUSqlColumn.Type.INT_64);
            columnTypes.put(VIEWED_ON_DATE, UUSqlColumn.Type.REAL);
            return columnTypes;
        }

        /**
         * Uses the keys of the same map as the create statement, so the copy names exactly the
         * columns that the temp table was created with.
         */
        private static Object[] getReadStatusColumnNames()
        {
            HashMap<Object, Object> columnTypes = getReadStatusColumnTypes();
            return columnTypes.keySet().toArray();
        }

        /**
         * Always keeps only feedback with ratings or comments. A non-empty query also requires a
         * substring match on the buyer's first or last name, so "ann" is bound as "%ann%" to both
         * placeholders.
         */
        public static UUSqlArgs filterSql(@Nullable String query)
        {
            final ArrayList<UUSqlArgs> args = new ArrayList<>();

            UUSqlArgs arg = new UUSqlArgs();
            arg.where = EKBuyerFeedback.Sql.HAS_RATINGS_OR_COMMENTS;
            args.add(arg);

            if (UUString.isNotEmpty(query))
            {
                arg = new UUSqlArgs();
                arg.where = String.format(Locale.US, " %s LIKE ? OR %s LIKE ?", "ekbuyer.first_name", "ekbuyer.last_name");
                final String queryWithWildcards = '%' + query + '%';
                arg.whereArgs = new String[] { queryWithWildcards, queryWithWildcards };
                args.add(arg);
            }

            return UUSql.combineWithAnd(args);
        }

        /**
         * The time is fixed into the SQL text when the string is built, not when it runs.
         */
        public static String formatMarkMissingListingsAsReadSql()
        {
            // When table is empty, will update all rows to have viewed_on_date

            return String.format(
                    Locale.US, "UPDATE %s SET %s = %d WHERE %s NOT IN (SELECT %s FROM %s);", TABLE_NAME, VIEWED_ON_DATE, System.currentTimeMillis(),
                    LISTING_ID_COLUMN, "mls_id", "splisting");
        }

        /**
         * Run before the main table is replaced, so that moveFromTempLines can restore view times
         * from these saved rows.
         */
        public static ArrayList<String> saveReadStatusSqlLines()
        {
            ArrayList<String> lines = new ArrayList<>();

            lines.add(UUSql.buildDropTableSql(READ_STATUS_TEMP_TABLE_NAME));
            lines.add(UUSql.buildCreateSql(READ_STATUS_TEMP_TABLE_NAME, getReadStatusColumnTypes(), null));
            lines.add(UUSql.buildSelectIntoTableCopy(TABLE_NAME, READ_STATUS_TEMP_TABLE_NAME, getReadStatusColumnNames()));

            return lines;
        }

        /**
         * Must run after the new rows are in ek_buyer_feedback_temp and after
         * saveReadStatusSqlLines. The read-status temp table is dropped here, so the order can't
         * be repeated without saving again.
         */
        public static ArrayList<String> moveFromTempLines(int columnOptions)
        {
            ArrayList<String> lines = new ArrayList<>();

            final EKBuyerFeedback feedback = new EKBuyerFeedback();
            final HashMap columnMap = feedback.getColumnMap(columnOptions);
            final Object[] columnNames = columnMap.keySet().toArray(new Object[0]);

            // Resolves local buyer row ids first, since the temp rows arrive with only server
            // buyer ids.
            lines.add(updateBuyerRowIdSql);
            // Restores viewed_on_date for each temp row by matching listing_id and rating_id
            // against the saved rows. With no match the scalar subquery yields NULL, and because =
            // never matches NULL, a row without a rating_id gets NULL too.
            lines.add(String.format(
                    Locale.US, "UPDATE %s SET %s = (SELECT %s FROM %s WHERE %s = %s AND %s = %s);", INSERT_TEMP_TABLE_NAME, VIEWED_ON_DATE,
                    VIEWED_ON_DATE, READ_STATUS_TEMP_TABLE_NAME, qualifyColumn(READ_STATUS_TEMP_TABLE_NAME, LISTING_ID_COLUMN),
                    qualifyColumn(INSERT_TEMP_TABLE_NAME, LISTING_ID_COLUMN), qualifyColumn(READ_STATUS_TEMP_TABLE_NAME, RATING_ID_COLUMN),
                    qualifyColumn(INSERT_TEMP_TABLE_NAME, RATING_ID_COLUMN)));
            lines.add(UUSql.buildDropTableSql(READ_STATUS_TEMP_TABLE_NAME));
            // Builds the select-into copy of every mapped column from ek_buyer_feedback_temp into
            // ekbuyer_feedback.
            lines.add(UUSql.buildSelectIntoTableCopy(INSERT_TEMP_TABLE_NAME, TABLE_NAME, columnNames));
            lines.add(UUSql.buildDropTableSql(INSERT_TEMP_TABLE_NAME));

            return lines;
        }
    }

    public enum JsonKeys
    {
        RatingID,
        BuyerRowId,
        HomeTourID,
        ListID,
        Note,
        OverallRating,
        CreatedDate,
        ModifiedDate,
        IsFavorite,
        IsRejected,
        IsRecommended,
        RatingDetails,
        Label,
        ek_ViewedOnDate,

        ek_buyer
    }

    /**
     * Builds a local row with no ratingId and no buyerId, so it matches the pending-upload
     * selections until server ids are filled in. The view time stays 0.
     */
    public static EKBuyerFeedback createRecommendation(@NonNull EKBuyer buyer, @NonNull String listingId)
    {
        EKBuyerFeedback rec = new EKBuyerFeedback();

        rec.buyerRowId = buyer.getRowId();
        rec.listingId = listingId;
        rec.isRecommended = true;
        rec.createdDate = System.currentTimeMillis();

        return rec;
    }

    /**
     * Replaces every field from the JSON. hasRatings and hasComments are not in the JSON and are
     * derived here from its content.
     */
    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject)
    {
        ratingId = UUJson.safeGetLongObject(jsonObject, JsonKeys.RatingID);
        buyerRowId = UUJson.safeGetLong(jsonObject, JsonKeys.BuyerRowId);
        buyerId = UUJson.safeGetLongObject(jsonObject, JsonKeys.HomeTourID);
        listingId = UUJson.safeGetString(jsonObject, JsonKeys.ListID);
        createdDate = SPDate.parseServerDate(jsonObject, JsonKeys.CreatedDate);
        modifiedDate = SPDate.parseServerDate(jsonObject, JsonKeys.ModifiedDate);
        // A missing OverallRating becomes -1, the marker for no fixed rating.
        fixedOverallRating = UUJson.safeGetInt(jsonObject, JsonKeys.OverallRating, -1);
        generalNote = UUJson.safeGetString(jsonObject, JsonKeys.Note);
        isFavorite = UUJson.safeGetBool(jsonObject, JsonKeys.IsFavorite);
        isRejected = UUJson.safeGetBool(jsonObject, JsonKeys.IsRejected);
        isRecommended = UUJson.safeGetBool(jsonObject, JsonKeys.IsRecommended);
        label = UUJson.safeGetString(jsonObject, JsonKeys.Label);
        viewedOnDate = UUJson.safeGetLong(jsonObject, JsonKeys.ek_ViewedOnDate);

        // Clears the old list and the cached average before the new details go in, so a reused
        // object can't keep stale ratings.
        categoryRatings.clear();
        calculatedOverallRating = null;
        ArrayList<EKListingCategoryRating> ratings = UUJson.safeGetArrayOfObjects(EKListingCategoryRating.class, jsonObject, JsonKeys.RatingDetails);
        if (ratings != null)
        {
            categoryRatings.addAll(ratings);
        }

        boolean serverHasCommentDetailsToShow = false;
        boolean serverHasRatingDetailsToShow = false;
        for (EKListingCategoryRating rating : categoryRatings)
        {
            if (rating.getRating() != null)
            {
                serverHasRatingDetailsToShow = true;
            }
            if (UUString.isNotEmpty(rating.getNote()))
            {
                serverHasCommentDetailsToShow = true;
            }
        }

        // Example: with no OverallRating (-1) and one category rating of 3, hasRatings is true. An
        // empty note with no category notes leaves hasComments false.
        hasRatings = fixedOverallRating != -1 || serverHasRatingDetailsToShow;
        hasComments = UUString.isNotEmpty(generalNote) || serverHasCommentDetailsToShow;

        buyer = UUJson.parseJsonObject(EKBuyer.class, UUJson.safeGetJsonObject(jsonObject, JsonKeys.ek_buyer));
    }

    /**
     * Writes the stored -1 marker when there is no fixed rating, not the computed average.
     * hasRatings and hasComments are left out and are derived again by fillFromJson.
     */
    @Override
    @NonNull
    public JSONObject toJsonObject()
    {
        JSONObject jsonObject = new JSONObject();

        UUJson.safePut(jsonObject, JsonKeys.RatingID, ratingId);
        UUJson.safePut(jsonObject, JsonKeys.BuyerRowId, buyerRowId);
        UUJson.safePut(jsonObject, JsonKeys.HomeTourID, buyerId);
        UUJson.safePut(jsonObject, JsonKeys.ListID, listingId);
        UUJson.safePut(jsonObject, JsonKeys.CreatedDate, SPDate.formatServerDate(createdDate));
        UUJson.safePut(jsonObject, JsonKeys.ModifiedDate, SPDate.formatServerDate(modifiedDate));
        UUJson.safePut(jsonObject, JsonKeys.OverallRating, fixedOverallRating);
        UUJson.safePut(jsonObject, JsonKeys.Note, generalNote);
        UUJson.safePut(jsonObject, JsonKeys.IsFavorite, isFavorite);
        UUJson.safePut(jsonObject, JsonKeys.IsRejected, isRejected);
        UUJson.safePut(jsonObject, JsonKeys.IsRecommended, isRecommended);
        UUJson.safePut(jsonObject, JsonKeys.Label, label);
        UUJson.safePutArray(jsonObject, JsonKeys.RatingDetails, categoryRatings);
        UUJson.safePut(jsonObject, JsonKeys.ek_ViewedOnDate, viewedOnDate);
        UUJson.safePut(jsonObject, JsonKeys.ek_buyer, buyer);

        return jsonObject;
    }

    /**
     * Sets the view time to now, which makes hasBeenViewed true unless modifiedDate lies in the
     * future.
     */
    public void markAsViewed()
    {
        viewedOnDate = System.currentTimeMillis();
    }

    public Long getRatingId()
    {
        return ratingId;
    }

    public Long getBuyerId()
    {
        return buyerId;
    }

    public long getCreatedDate()
    {
        return createdDate;
    }

    public String getGeneralNote()
    {
        return generalNote;
    }

    /**
     * The live list. Changing it directly does not clear calculatedOverallRating, so setRatings is
     * the way to replace the ratings.
     */
    public ArrayList<EKListingCategoryRating> getCategoryRatings()
    {
        return categoryRatings;
    }

    /**
     * Resets the cached average, but leaves hasRatings and hasComments as they were set by
     * fillFromJson.
     */
    public void setRatings(@NonNull ArrayList<EKListingCategoryRating> ratings)
    {
        calculatedOverallRating = null;
        categoryRatings.clear();
        categoryRatings.addAll(ratings);
    }

    public boolean isFavorite()
    {
        return isFavorite;
    }

    public boolean isRejected()
    {
        return isRejected;
    }

    public boolean isRecommended()
    {
        return isRecommended;
    }

    public String getListingId()
    {
        return listingId;
    }

    public boolean hasRatings()
    {
        return hasRatings;
    }

    public boolean hasComments()
    {
        return hasComments;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * A fixed rating from the server wins. Otherwise the average is computed on the first call and
     * the cached value is reused until the ratings are replaced.
     */
    public float getOverallRating()
    {
        if (fixedOverallRating != -1)
        {
            return fixedOverallRating;
        }

        if (calculatedOverallRating == null)
        {
            calculatedOverallRating = calculateOverallRating();
        }

        return calculatedOverallRating;
    }

    public EKBuyer getBuyer()
    {
        return buyer;
    }

    public void setBuyer(EKBuyer buyer)
    {
        this.buyer = buyer;
    }

    /**
     * Example: viewed at 0 and modified at 1000 gives false, and viewed at 2000 gives true. An
     * equal pair counts as not viewed.
     */
    public boolean hasBeenViewed()
    {
        return viewedOnDate > modifiedDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeJsonToParcel(dest, flags);
    }

    public EKBuyerFeedback() {}

    /**
     * Rebuilds the object from the JSON form that writeToParcel writes, so the Parcel holds the
     * same fields as toJsonObject.
     */
    private EKBuyerFeedback(Parcel in) { fillJsonFromParcel(in); }

    public static final Creator<EKBuyerFeedback> CREATOR = new Creator<EKBuyerFeedback>()
    {
        @Override
        public EKBuyerFeedback createFromParcel(Parcel in) { return new EKBuyerFeedback(in); }

        @Override
        public EKBuyerFeedback[] newArray(int size) { return new EKBuyerFeedback[size]; }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final String TABLE_NAME = "ekbuyer_feedback";

    private static final String CREATED_DATE_COLUMN = "created_date";
    public static final String MODIFIED_DATE = "modified_date";
    private static final String LISTING_ID_COLUMN = "listing_id";
    public static final String BUYER_ID_COLUMN = "buyer_id";
    private static final String BUYER_ROW_ID_COLUMN = "buyer_row_id";
    public static final String HAS_RATINGS_COLUMN = "has_ratings";
    public static final String HAS_COMMENTS_COLUMN = "has_comments";
    public static final String IS_RECOMMENDED_COLUMN = "is_recommended";
    private static final String RATING_ID_COLUMN = "rating_id";
    private static final String IS_FAVORITE_COLUMN = "is_favorite";
    private static final String VIEWED_ON_DATE = "viewed_on_date";

    public static final String IS_REJECTED_COLUMN = "is_rejected";
    public static final String LABEL_COLUMN = "label";

    public static final String FULL_MLS_ID_COLUMN = TABLE_NAME + "." + LISTING_ID_COLUMN;
    public static final String FULL_BUYER_ID_COLUMN = TABLE_NAME + "." + BUYER_ID_COLUMN;
    public static final String FULL_BUYER_ROW_ID_COLUMN = TABLE_NAME + "." + BUYER_ROW_ID_COLUMN;
    public static final String FULL_HAS_RATINGS_COLUMN = TABLE_NAME + "." + HAS_RATINGS_COLUMN;
    public static final String FULL_HAS_COMMENTS_COLUMN = TABLE_NAME + "." + HAS_COMMENTS_COLUMN;
    public static final String FULL_IS_FAVORITE_COLUMN = TABLE_NAME + "." + IS_FAVORITE_COLUMN;
    public static final String FULL_IS_RECOMMNEDED_COLUMN = TABLE_NAME + "." + IS_RECOMMENDED_COLUMN;
}
