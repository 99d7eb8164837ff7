/*
 * Adds a recommended flag to the listing summary. getColumnMap appends the is_recommended column
 * after the base columns, and fillFromCursor reads it after the base fields.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.HashMap;

import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUSqlColumn;

/**
 * This class adds additional listing information to what is returned from
 * {@link EKListingSummary}
 */
public class EKListingSavedSearchSummary extends EKListingSummary {
    private boolean isRecommended;

    public boolean isRecommended() {
        return isRecommended;
    }

    // region UUDataModel Methods

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        super.fillFromCursor(cursor);

        this.isRecommended = UUCursor.safeGetBoolean(cursor, "is_recommended");
    }

    @NonNull
    @Override
    public HashMap<Object, Object> getColumnMap(int operation) {
        HashMap<Object, Object> columnMap = super.getColumnMap(operation);
        // Stored as an 8-bit integer and read back as a boolean through safeGetBoolean.
        columnMap.put("is_recommended", UUSqlColumn.Type.INT_8);
        return columnMap;
    }

    // endregion
}
