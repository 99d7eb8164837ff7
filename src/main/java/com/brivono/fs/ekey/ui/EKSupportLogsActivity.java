/*
 * Builds the support logs screen. setupContent shows a spinner and calls loadLogs, which asks the
 * framework for up to MAX_ENTRIES keybox sessions, then sync summaries, then app log entries. Each
 * request starts from the previous one's callback, and the last callback hands all three lists to
 * buildTableContent. That method builds one section per log, with a header, then one row and a
 * divider per entry, and then notifies the adapter. Only keybox rows act on a tap: they push the
 * detail screen with that session's summary.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.core.EKAppLogSummaryItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKKeyboxSupportLogSummaryItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKSyncSupportLogSummaryItem;

import java.util.ArrayList;

import supra.framework.db.SPLogEntry;

/**
 * Support logs: the most recent keybox sessions, syncs and app log entries, newest first as the
 * framework lists them. A keybox row opens its detail screen.
 */
public class EKSupportLogsActivity extends EKListViewActivity {

    /**
     * How many entries of each log are shown.
     */
    private static final int MAX_ENTRIES = 100;

    /**
     * The whole summary goes to the pushed detail screen under the DEVICE_SESSION_SUMMARY extra.
     */
    private void openKeyboxLog(@NonNull EKDeviceSessionSummary summary) {
        Bundle extras = new Bundle();
        extras.putParcelable(EKExtra.DEVICE_SESSION_SUMMARY, summary);
        launchActivityPush(EKKeyboxSupportLogDetailActivity.class, extras);
    }

    /**
     * The three logs are read one after another, so the sections always come in the same order.
     */
    private void loadLogs() {
        EKFramework framework = EKFramework.sharedInstance();
        // The nesting also means that if a callback never arrives, the later logs are not
        // requested and the spinner stays up.
        framework.listKeyboxLog(0, MAX_ENTRIES, keyboxLogs ->
                framework.listSyncLog(0, MAX_ENTRIES, syncLogs ->
                        framework.listDebugLogs(0, MAX_ENTRIES, appLogs -> buildTableContent(keyboxLogs, syncLogs, appLogs))));
    }

    private void buildTableContent(ArrayList<EKDeviceSessionSummary> keyboxLogs, ArrayList<EKSyncSummary> syncLogs, ArrayList<SPLogEntry> appLogs) {
        // The spinner is hidden before the rows are built. A null list from any of the three calls
        // still gets its section header, which then has no rows under it.
        hideLoadingSpinner();
        listData.clear();

        listData.add(new EKListSectionHeaderItem(R.string.ek_support_logs_keybox));
        if (keyboxLogs != null) {
            for (EKDeviceSessionSummary summary : keyboxLogs) {
                listData.add(new EKKeyboxSupportLogSummaryItem(summary, () -> openKeyboxLog(summary)));
                listData.add(new EKListDividerItem());
            }
        }

        listData.add(new EKListSectionHeaderItem(R.string.ek_support_logs_sync));
        if (syncLogs != null) {
            for (EKSyncSummary summary : syncLogs) {
                // Sync rows and app log rows are built with no tap action, unlike keybox rows.
                listData.add(new EKSyncSupportLogSummaryItem(summary, null));
                listData.add(new EKListDividerItem());
            }
        }

        listData.add(new EKListSectionHeaderItem(R.string.ek_support_logs_app));
        if (appLogs != null) {
            for (SPLogEntry entry : appLogs) {
                listData.add(new EKAppLogSummaryItem(entry, null));
                listData.add(new EKListDividerItem());
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.about_item_view_support_logs;
    }

    @Override
    public void setupContent() {
        // The -1 is handed to showLoadingSpinner unchanged. The list stays empty under the spinner
        // until the chained callbacks reach buildTableContent.
        showLoadingSpinner(-1);
        loadLogs();
    }
}
