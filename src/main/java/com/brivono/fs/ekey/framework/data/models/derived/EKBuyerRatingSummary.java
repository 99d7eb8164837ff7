/*
 * Combines a listing rating summary with the buyer who gave it, both filled from one joined row.
 * getColumnMap adds the buyer columns to the parent's columns. fillFromCursor lets both the parent
 * and the embedded EKBuyerSummary read the same cursor row. The nested Sql class builds a fixed
 * query over the feedback, listing and buyer tables from that same column map, plus a filter for
 * feedback that has ratings or comments.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import uu.toolbox.core.UUFloat;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUSqlColumn;

public class EKBuyerRatingSummary extends EKListingRatingSummary
{
    //==================================================================================================================
    // region Inherited Members

    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        super.fillFromCursor( cursor );
        // The embedded summary reads buyer_id, ek_buyer_rowid, first_name and last_name, which are
        // the names added in getColumnMap below.
        buyerSummary.fillFromCursor( cursor );
    }

    @NonNull
    @Override
    public HashMap<Object,Object> getColumnMap( int includedColumns )
    {
        HashMap<Object,Object> columnsMap = super.getColumnMap( includedColumns );

        columnsMap.put( "buyer_id", UUSqlColumn.Type.INT_64 );
        columnsMap.put( "ekbuyer.rowid AS ek_buyer_rowid", UUSqlColumn.Type.INT_64 );
        columnsMap.put( "first_name", UUSqlColumn.Type.TEXT );
        columnsMap.put( "last_name", UUSqlColumn.Type.TEXT );

        return columnsMap;
    }

    // endregion

    //==================================================================================================================
    // region Public Members

    public static Comparator<EKBuyerRatingSummary> ratingComparator()
    {
        // Arguments are swapped so higher overall ratings come first, for example 4.5 before 3.0.
        return ( o1, o2 ) -> UUFloat.compare( o2.getOverallRating(), o1.getOverallRating() );
    }

    public @Nullable Long getBuyerId()
    {
        return buyerSummary.getBuyerId();
    }

    public @Nullable Long getBuyerRowId()
    {
        return buyerSummary.getBuyerRowId();
    }

    public @NonNull EKBuyerSummary getBuyerSummary()
    {
        return buyerSummary;
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private final EKBuyerSummary buyerSummary = new EKBuyerSummary();

    // endregion

    //==================================================================================================================
    // region Sql Implementation

    public static class Sql
    {
        /**
         * Built once when Sql is first used, from a fresh instance's column map, so editing
         * getColumnMap here or in the parent changes this select list. The inner join drops
         * feedback whose listing_id matches no splisting.mls_id. The left join keeps feedback with
         * no buyer row and leaves its buyer name and rowid columns null.
         */
        public static final String SELECT_SQL = String.format(
            Locale.US,
            "SELECT %s FROM %s JOIN %s ON (%s = %s) LEFT JOIN %s ON (%s = %s)",
            Sql.selectColumns(),
            "ekbuyer_feedback",
            "splisting",
            "ekbuyer_feedback.listing_id",
            "splisting.mls_id",
            "ekbuyer",
            "ekbuyer_feedback.buyer_id",
            "ekbuyer.id"
        );

        /**
         * Kept apart from SELECT_SQL so the caller applies it; a row passes when either flag
         * equals 1.
         */
        public static final String WHERE_CLAUSE = String.format(
            Locale.US,
            "%s = 1 OR %s = 1",
            "ekbuyer_feedback.has_ratings",
            "ekbuyer_feedback.has_comments"
        );

        private static String selectColumns()
        {
            // Passes 1 as includedColumns and joins the map's keys with commas to form the select
            // list.
            HashMap<Object, Object> columnMap = new EKBuyerRatingSummary().getColumnMap(1);
            return UUString.componentsJoinedByString( columnMap.keySet().toArray(), "," );
        }
    }

    // endregion
}
