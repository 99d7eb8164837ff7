/*
 * Lists showing notifications with a notification count in the title. reloadList clears the rows,
 * sets the title from the framework count, and asks the framework for the summaries;
 * populateShowings then appends them under a header row. Choosing a summary fetches the full
 * showing and opens its detail screen for a result. On return, the summary is marked viewed and
 * the list is rebuilt through setupContent.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKShowing;
import com.brivono.fs.ekey.framework.data.models.derived.EKShowingSummary;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKShowingSummaryItem;

import java.util.ArrayList;

public class EKShowingNotificationListActivity extends EKListViewActivity {


    // -- Private --

    private void openShowing(@NonNull EKShowingSummary showingSummary) {
        EKFramework.sharedInstance().getShowing(showingSummary, (showing) -> launchShowingDetail(showingSummary, showing));
    }

    private void launchShowingDetail(EKShowingSummary showingSummary, EKShowing showing) {
        Bundle extras = new Bundle();
        extras.putParcelable(EKExtra.SHOWING, showing);
        // Request code 1000 tags this launch. The callback closes over the chosen summary, so the
        // result handler knows which summary was opened.
        this.launchActivityPushForResult(EKShowingNotificationDetailActivity.class, extras, 1000, (resultCode, data) -> onShowingDetailResult(showingSummary, resultCode, data));
    }

    private void onShowingSelected(EKShowingSummary showingSummary) {
        openShowing(showingSummary);
    }

    private void onShowingDetailResult(EKShowingSummary showingSummary, int resultCode, Intent data) {
        // Whatever the result code, the summary is marked viewed before the list and the title
        // count are rebuilt.
        showingSummary.setHasBeenViewed(true);
        setupContent();
    }

    private void populateShowings(ArrayList<EKShowingSummary> showingSummaries) {
        // Does not clear the list; it relies on reloadList having cleared it before the request. A
        // divider follows each summary.
        listData.add(new EKListItem(R.layout.showing_notification_list_header, -1, null));
        for (EKShowingSummary showingSummary : showingSummaries) {
            listData.add(new EKShowingSummaryItem(showingSummary, () -> onShowingSelected(showingSummary)));
            listData.add(new EKListDividerItem());
        }
        listAdapter.notifyDataSetChanged();
    }

    private void reloadList() {
        listData.clear();
        updateTitleWithCount();
        EKFramework framework = EKFramework.sharedInstance();

        framework.listShowings(this::populateShowings);
    }

    private void updateTitleWithCount() {
        EKFramework framework = EKFramework.sharedInstance();
        int notificationCount = framework.getShowingNotificationCount();
        // For example, a count of 3 fills the format string with "3". A count of zero or less uses
        // the plain title.
        if (notificationCount > 0) {
            navHeader.setTitle(resources.getString(R.string.showing_notification_list_title_format, String.valueOf(notificationCount)));
        } else {
            navHeader.setTitle(R.string.showing_notification_list_title);
        }
    }


    // -- Public Overrides --

    protected int getTitleResourceId() {
        return R.string.showing_notification_list_title;
    }




    // -- SPActivity Overrides --

    @Override
    public void setupContent() {
        reloadList();
    }



}
