/*
 * Adapts a sync summary to the support log row. It supplies the sync start time as the timestamp,
 * the formatted sync duration as the info text, the sync type's enum name as the action, and the
 * exit code as the error code, where 0 shows as success.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;

public class EKSyncSupportLogSummaryItem extends EKSupportLogSummaryItem {

    private final EKSyncSummary summary;

    public EKSyncSupportLogSummaryItem(@NonNull EKSyncSummary summary, @Nullable Runnable listener) {
        super(listener);
        this.summary = summary;
    }

    @Override
    long getTimestamp() {
        return summary.getStartTime();
    }

    @NonNull
    @Override
    String getInfoText() {
        return EKStrings.formatDuration(summary.syncDuration());
    }

    @NonNull
    @Override
    String getActionText() {
        // name() gives the enum constant's identifier exactly as declared, with no translation.
        return summary.getSyncType().name();
    }

    @Override
    int getErrorCode() {
        return summary.getExitCode();
    }

}
