/*
 * Debug log entry that adds one integer upload_state column after every column of TRDebugLogV1.
 * Each schema method appends its part after the parent's, so the last column name, type and
 * content value all describe the upload state. Entries begin at 0 through resetUploadState and
 * move to 1 through markPendingUpload.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * A debug log entry with an additional upload state column.
 */
@SuppressWarnings("WeakerAccess")
class DebugLogWithUploadState extends TRDebugLogV1 {

    /**
     * Upload state for an entry that is not waiting for upload.
     */
    private static final int NOT_UPLOADED = 0;

    /**
     * Stays null until a setter or loadFromCursor fills it.
     */
    private Integer uploadState;

    private static final String COLUMN_UPLOAD_STATE = "upload_state";

    public DebugLogWithUploadState() {
        super();
    }

    public void setUploadState(final Integer uploadState) {
        this.uploadState = uploadState;
    }

    @Override
    public String[] getColumnTypes() {
        // Copies the parent's types and appends one, so this list has one more entry than the
        // parent's and matches getColumnNames position by position.
        String[] superTypes = super.getColumnTypes();
        ArrayList<String> columnTypes = new ArrayList<>();
        for (String type : superTypes)
            columnTypes.add(type);
        columnTypes.add("INTEGER(4)");

        String[] result = new String[columnTypes.size()];
        for (int i=0;i<result.length;i++)
            result[i] = columnTypes.get(i);
        return result;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = super.toContentValues();
        // The parent fills its columns first; this adds upload_state on top.
        ContentValuesUtils.put(values, COLUMN_UPLOAD_STATE, getUploadState());
        return values;
    }

    @Override
    public String[] getColumnNames() {
        // Appends upload_state last, the same place getColumnTypes puts INTEGER(4).
        String[] superColumns = super.getColumnNames();
        ArrayList<String> columnNames = new ArrayList<>();
        for (String col : superColumns)
            columnNames.add(col);

        columnNames.add(COLUMN_UPLOAD_STATE);

        String[] result = new String[columnNames.size()];
        for (int i=0;i<result.length;i++)
            result[i] = columnNames.get(i);
        return result;
    }

    public Integer getUploadState() {
        return uploadState;
    }

    public void resetUploadState() {
        setUploadState(NOT_UPLOADED);
    }

    /**
     * One marks an entry as waiting for upload; getPendingDebugLogs selects these.
     */
    public void markPendingUpload() {
        setUploadState(1);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        super.loadFromCursor(cursor);
        // Runs after the parent has loaded its columns, and needs the cursor to contain
        // upload_state.
        setUploadState(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_STATE)));
    }
}
