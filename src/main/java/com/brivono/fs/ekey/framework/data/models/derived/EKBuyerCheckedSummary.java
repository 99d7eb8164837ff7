/*
 * Extends the buyer summary with a checked flag for each row, taken from an optional extra select
 * expression. getColumnMap builds the select list in insertion order. It aliases the buyer id and
 * rowid to the names the parent's fillFromCursor reads. fillFromCursor then adds the flag from the
 * ek_is_checked column. setIsCheckedColumnSelect has to be called before getColumnMap for the flag
 * column to be selected at all.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedHashMap;

import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUSqlColumn;

public class EKBuyerCheckedSummary extends EKBuyerSummary
{
    //==================================================================================================================
    // region Inherited Members

    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        super.fillFromCursor( cursor );
        // Read after the parent call, so the buyer fields are filled before the flag.
        isChecked = UUCursor.safeGetBoolean( cursor, IS_CHECKED_ALIAS_COLUMN );
    }

    @NonNull
    @Override
    public HashMap<Object,Object> getColumnMap( int includedColumns )
    {
        // A LinkedHashMap keeps the columns in the order they are put in, so a select list built
        // from its keys has a fixed order.
        HashMap<Object,Object> columnsMap = new LinkedHashMap<>();

        // Aliased to buyer_id and ek_buyer_rowid because those are the column names
        // EKBuyerSummary.fillFromCursor looks up.
        columnsMap.put( "ekbuyer.id AS buyer_id", UUSqlColumn.Type.INT_64 );
        columnsMap.put( "ekbuyer.rowid AS ek_buyer_rowid", UUSqlColumn.Type.INT_64 );
        columnsMap.put( "first_name", UUSqlColumn.Type.TEXT );
        columnsMap.put( "last_name", UUSqlColumn.Type.TEXT );

        // Optional select expression that yields the checked flag
        if ( isCheckedColumnSelect != null )
            columnsMap.put( isCheckedColumnSelect, UUSqlColumn.Type.INT_8 );

        return columnsMap;
    }

    @NonNull
    @Override
    public String getTableName()
    {
        return "ekbuyer";
    }

    // endregion

    //==================================================================================================================
    // region Public Members

    public boolean isChecked()
    {
        return isChecked;
    }

    public void setChecked( boolean isChecked )
    {
        this.isChecked = isChecked;
    }

    /**
     * fillFromCursor reads the flag only from the column named by IS_CHECKED_ALIAS_COLUMN, so the
     * expression needs that alias. A null value leaves the column out of getColumnMap.
     */
    public void setIsCheckedColumnSelect( String isCheckedColumnSelect )
    {
        this.isCheckedColumnSelect = isCheckedColumnSelect;
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private boolean isChecked;
    private String isCheckedColumnSelect;

    // endregion

    //==================================================================================================================
    // region Constants

    public static final String IS_CHECKED_ALIAS_COLUMN = "ek_is_checked";

    // endregion
}
