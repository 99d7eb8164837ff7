/*
 * Reads a listing summary together with one buyer feedback entry's rating data. SELECT_SQL joins
 * ekbuyer_feedback to splisting on the feedback listing id matching the listing mls_id. It selects
 * every key from getColumnMap, so the base listing columns come first and the rating columns
 * follow. fillFromCursor reads the same names back, including the aliases given to computed
 * expressions. Any column added to getColumnMap must also be read in fillFromCursor under the same
 * name or alias.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;

import java.util.HashMap;
import java.util.Locale;

import uu.toolbox.core.UUString;
import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUSqlColumn;

/**
 * The object stores a summary of listing and rating information retrieved from the
 * ekbuyer_feedback and splisting tables for a rating summary.
 */
public class EKListingRatingSummary extends EKListingSummary {
    /**
     * Alias shared by the select expression and the cursor read, so both must keep the same value.
     */
    private static final String HAS_BEEN_VIEWED_COLUMN = "ek_has_been_viewed";
    public static final String OVERALL_RATING_COLUMN = "ek_overall_rating";
    public static class Sql {
        /**
         * The SQL is built once, when the class is first loaded, by creating a summary and joining
         * its column keys with commas.
         */
        public static final String SELECT_SQL = String.format(Locale.US,"SELECT %s FROM %s JOIN %s ON (%s = %s)",
                columnNames(),
                "ekbuyer_feedback",
                "splisting",
                "ekbuyer_feedback.listing_id",
                "splisting.mls_id");

        /**
         * Only the keys are used; the column types in the map play no part in the SQL text.
         */
        private static String columnNames() {
            return UUString.componentsJoinedByString(new EKListingRatingSummary()
                                                             .getColumnMap(1).keySet().toArray(), ",");
        }
    }

    private float overallRating;
    private String nickname;
    private long modifiedDate;
    private boolean hasRatings;
    private boolean hasRatingComments;
    private boolean hasBeenViewed;
    private boolean isRejected;

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getNickname() {
        return nickname;
    }

    public float getOverallRating() {
        return overallRating;
    }

    public boolean hasBeenViewed() {
        return hasBeenViewed;
    }

    public boolean hasRatingComments() {
        return hasRatingComments;
    }

    public void setHasBeenViewed(boolean hasBeenViewed) {
        this.hasBeenViewed = hasBeenViewed;
    }

    public boolean hasRatings() {
        return hasRatings;
    }

    public boolean isRejected() {
        return isRejected;
    }

    // region UUDataModel Methods

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        // The base listing fields are filled first from the same row.
        super.fillFromCursor(cursor);

        this.hasRatings = UUCursor.safeGetBoolean(cursor, "has_ratings");
        this.hasRatingComments = UUCursor.safeGetBoolean(cursor, "has_comments");
        this.hasBeenViewed = UUCursor.safeGetBoolean(cursor, HAS_BEEN_VIEWED_COLUMN);
        this.isRejected = UUCursor.safeGetBoolean(cursor, "is_rejected");

        // The rating is read by its alias, because the value comes from a CASE expression and not
        // from a stored column.
        this.overallRating = UUCursor.safeGetFloat(cursor, OVERALL_RATING_COLUMN);
        this.modifiedDate = UUCursor.safeGetLong(cursor, "modified_date");
        this.nickname = UUCursor.safeGetString(cursor, "label");
    }

    @NonNull
    @Override
    public HashMap<Object, Object> getColumnMap(int operation) {
        HashMap<Object, Object> columnMap = super.getColumnMap(operation);
        // When fixed_overall_rating is -1, the rating is the average of the category ratings that
        // share the feedback's rating_id; for example, category ratings of 4 and 5 give 4.5. Any
        // other value is used as it is.
        columnMap.put("CASE ekbuyer_feedback.fixed_overall_rating WHEN -1 THEN (" +
                              " SELECT AVG(rating) FROM " +
                              "eklisting_category_rating" +
                              " WHERE eklisting_category_rating.rating_id = " +
                              "ekbuyer_feedback" + '.' + "rating_id" +
                              " GROUP BY(rating_id)) " +
                              "ELSE ekbuyer_feedback.fixed_overall_rating END AS " +
                              OVERALL_RATING_COLUMN,
                      UUSqlColumn.Type.REAL);
        columnMap.put("has_ratings", UUSqlColumn.Type.INT_8);
        columnMap.put("has_comments", UUSqlColumn.Type.INT_8);
        // The viewed expression is aliased to HAS_BEEN_VIEWED_COLUMN so that fillFromCursor can
        // find its result by name.
        columnMap.put(EKBuyerFeedback.Sql.HAS_BEEN_VIEWED_SQL + " AS " + HAS_BEEN_VIEWED_COLUMN,
                      UUSqlColumn.Type.INTEGER);
        columnMap.put("is_rejected", UUSqlColumn.Type.INT_8);

        // These two columns supply modifiedDate and nickname in fillFromCursor.
        columnMap.put("modified_date", UUSqlColumn.Type.INT_64);
        columnMap.put("label", UUSqlColumn.Type.TEXT);
        return columnMap;
    }

    // endregion

}
