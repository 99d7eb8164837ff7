/*
 * Adds one showing's details to the listing summary: the keybox serial number, start and end
 * times, viewed and feedback flags, the showing agent's ids and an end-of-showing code.
 * getColumnMap appends these columns after the base listing columns. fillFromCursor reads the base
 * fields first and then these. The showing state is derived from the end-of-showing code rather
 * than from the end time.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.HashMap;

import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUSqlColumn;

public class EKShowingSummary extends EKListingSummary {
    private long    keyboxSerialNumber;
    private long    showingStart;
    private long    showingEnd;
    private boolean hasBeenViewed;
    private boolean hasFeedback;
    private String  showingAgentLagId;
    private long    showingAgentSerialNumber;
    private int     eosCode;

    public long getKeyboxSerialNumber() {
        return keyboxSerialNumber;
    }

    public long getShowingStart() {
        return showingStart;
    }

    public long getShowingEnd() {
        return showingEnd;
    }

    public boolean hasBeenViewed() {
        return hasBeenViewed;
    }

    /**
     * Lets the viewed flag change in memory without reading the row again.
     */
    public void setHasBeenViewed(boolean hasBeenViewed) {
        this.hasBeenViewed = hasBeenViewed;
    }

    public boolean hasFeedback() {
        return hasFeedback;
    }

    public boolean hasShowingEnded() {
        // Any nonzero end-of-showing code counts as ended, so a code of 26 reports both ended and
        // timed out.
        return eosCode != 0;
    }

    public boolean isShowingTimedOut() {
        // end-of-showing code reported for a timed-out showing
        return eosCode == 26;
    }

    public String getShowingAgentLagId() {
        return showingAgentLagId;
    }

    public long getShowingAgentSerialNumber() {
        return showingAgentSerialNumber;
    }

    // region UUDataModel Methods

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        super.fillFromCursor(cursor);

        keyboxSerialNumber = UUCursor.safeGetLong(cursor, "keybox_serial_number");
        showingStart = UUCursor.safeGetLong(cursor, "showing_start");
        showingEnd = UUCursor.safeGetLong(cursor, "showing_end");
        hasBeenViewed = UUCursor.safeGetBoolean(cursor, "has_been_viewed");
        hasFeedback = UUCursor.safeGetBoolean(cursor, "has_feedback");
        // The agent id is read from the showing_agent_id column.
        showingAgentLagId = UUCursor.safeGetString(cursor, "showing_agent_id");
        showingAgentSerialNumber = UUCursor.safeGetLong(cursor, "showing_agent_serial_number");
        // The code read here drives both hasShowingEnded and isShowingTimedOut.
        eosCode = UUCursor.safeGetInt(cursor, "eos_code");
    }

    @NonNull
    @Override
    public HashMap<Object, Object> getColumnMap(int operation) {
        HashMap<Object, Object> columnMap = super.getColumnMap(operation);
        columnMap.put("keybox_serial_number", UUSqlColumn.Type.INT_64);
        columnMap.put("showing_start", UUSqlColumn.Type.INT_64);
        columnMap.put("showing_end", UUSqlColumn.Type.INT_64);
        columnMap.put("has_been_viewed", UUSqlColumn.Type.INT_8);
        columnMap.put("has_feedback", UUSqlColumn.Type.INT_8);
        columnMap.put("showing_agent_id", UUSqlColumn.Type.TEXT);
        columnMap.put("showing_agent_serial_number", UUSqlColumn.Type.INT_64);
        // The end-of-showing code is stored as a 32-bit integer and read with safeGetInt.
        columnMap.put("eos_code", UUSqlColumn.Type.INT_32);
        return columnMap;
    }

    // endregion

}
