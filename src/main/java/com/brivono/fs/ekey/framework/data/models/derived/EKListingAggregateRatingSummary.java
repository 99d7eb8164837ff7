/*
 * Extends the listing summary with the listing's aggregate feedback row, meaning its rowid and
 * average overall rating. getColumnMap adds both columns, aliased to ek_rating_id and
 * ek_overall_rating. fillFromCursor reads them back by those aliases after the parent has filled
 * its own fields. hasRating reports whether a usable aggregate rating was read.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;

import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUSqlColumn;

public class EKListingAggregateRatingSummary extends EKListingSummary
{
    //==================================================================================================================
    // region Inherited Members

    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        super.fillFromCursor( cursor );

        ratingId = UUCursor.safeGetLongObject( cursor, RATING_ID_COLUMN );
        overallRating = UUCursor.safeGetFloat( cursor, OVERALL_RATING_COLUMN );
    }

    @NonNull
    @Override
    public HashMap<Object,Object> getColumnMap( int includedColumns )
    {
        HashMap<Object,Object> columnsMap = super.getColumnMap( includedColumns );

        // formatAs produces, for example, eklisting_aggregate_feedback.rowid AS [ek_rating_id];
        // the square brackets quote the alias in SQLite.
        columnsMap.put( formatAs( "eklisting_aggregate_feedback", "rowid", RATING_ID_COLUMN ), UUSqlColumn.Type.INTEGER );
        columnsMap.put( formatAs( "eklisting_aggregate_feedback", "average_overall_rating", OVERALL_RATING_COLUMN ), UUSqlColumn.Type.REAL );

        return columnsMap;
    }

    // endregion

    //==================================================================================================================
    // region Public Members

    public boolean hasRating()
    {
        // Needs both a rating row id and a positive average: a null id gives false, and so does an
        // id whose average is 0.
        return ( ratingId != null ) && ( overallRating > 0 );
    }

    public float getOverallRating()
    {
        return overallRating;
    }

    public Long getRatingId()
    {
        return ratingId;
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private float overallRating;
    private Long ratingId;

    /**
     * Qualifies the field with its table so it cannot clash with same-named columns from the
     * parent's tables in a join.
     */
    private String formatAs( @NonNull String tableName, @NonNull String fieldName, @NonNull String alias )
    {
        return String.format( Locale.US, "%s.%s AS [%s]", tableName, fieldName, alias );
    }

    // endregion

    //==================================================================================================================
    // region Constants

    private static final String RATING_ID_COLUMN = "ek_rating_id";
    private static final String OVERALL_RATING_COLUMN = "ek_overall_rating";

    // endregion
}
