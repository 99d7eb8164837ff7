/*
 * Shows the details of one showing passed in the launch intent and lets the user delete it.
 * setupContent attaches the delete footer, reads the showing, reports it as viewed to the
 * framework, sets the header and agent bar, and builds the rows. The rows cover the listing header
 * when the showing has a listing, the keybox serial number, the date and times, and a feedback
 * section when feedback exists. Deleting goes from the footer button to a yes/no question, then
 * the framework delete, then navigation back.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKShowing;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKHotsheetHeaderCell;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueIconItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKListingDetailItem;
import com.brivono.fs.ekey.ui.core.EKListingHeaderCell;
import com.brivono.fs.ekey.ui.core.EKPhotoCell;
import com.brivono.fs.ekey.ui.widgets.EKDeviceActivityDetailFooter;

import supra.framework.core.SPDate;
import supra.framework.db.SPListing;

import uu.toolbox.logging.UULog;

public class EKShowingNotificationDetailActivity extends EKListViewActivity {


    // -- Inner Classes --

    private static class ShowingTimeItem extends EKListLabelValueIconItem {
        ShowingTimeItem(@DrawableRes int iconResId, @StringRes int labelResId, long dateTime) {
            super(R.layout.showing_time_item, labelResId, SPDate.formatTimeOnlyFromCompactDate(dateTime), iconResId, null);
        }
    }



    // -- Private ---

    private EKShowing showing;
    private EKDeviceActivityDetailFooter footer;



    // -- Private --

    private void onDeleteConfirmed(boolean confirmed) {
        // A "no" answer leaves the showing in place and keeps the screen open.
        if (confirmed) {
            EKFramework.sharedInstance().deleteShowing(showing, this::onDeleteComplete);
        }
    }

    private void onDeleteComplete(EKError error) {
        // Navigates back when the framework invokes the delete completion.
        onNavBack();
    }

    private void openKeyboxSnapshot() {
        Bundle extras = new Bundle();
        // The snapshot screen receives the keybox serial number as a long extra.
        extras.putLong(EKExtra.DEVICE_SERIAL_NUMBER, showing.getKeyboxSerialNumber());
        this.launchActivityPush(EKViewKeyboxSnapshotActivity.class, extras);
    }

    private void onFooterDeleteClicked(View view) {
        handleDeleteClicked();
    }

    private void populateListData() {

        // The listing may be null. In that case the hotsheet, photo and listing header rows are
        // all skipped, and the list starts at the serial number row.
        EKListing listing = showing.getListing();
        listData.clear();

        if (listing != null) {
            if (listing.isHotsheet()) {
                listData.add(new EKHotsheetHeaderCell(listing));
            }
            if (listing.hasPhotoAvailable()) {
                listData.add(new EKPhotoCell(listing, null, false));
            }
            listData.add(new EKListingHeaderCell(this, listing));
            listData.add(new EKListDividerItem());
        }

        // This row uses the blue-value layout, and tapping it opens the keybox snapshot for the
        // serial number.
        listData.add(new EKListingDetailItem(R.layout.listing_detail_item_blue_value, R.string.keybox_serial_number, String.valueOf(showing.getKeyboxSerialNumber()), this::openKeyboxSnapshot));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListingDetailItem(R.string.showing_date, SPDate.formatDateOnlyFromCompactDate(showing.getShowingStart())));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new ShowingTimeItem(R.drawable.start_of_showing_blue, R.string.start_of_showing_caps, showing.getShowingStart()));

        // An end row appears only after the showing has ended. A timed-out showing gets the
        // timeout icon and label, and any other ended showing gets the end-of-showing ones; both
        // use the recorded end time.
        if (showing.hasShowingEnded()) {
            if (showing.isShowingTimedOut()) {
                listData.add(new EKIndentedListDividerItem());
                listData.add(new ShowingTimeItem(R.drawable.end_showing_blue_icon, R.string.showing_timeout_caps, showing.getShowingEnd()));
            } else {
                listData.add(new EKIndentedListDividerItem());
                listData.add(new ShowingTimeItem(R.drawable.end_of_showing_blue, R.string.end_of_showing_caps, showing.getShowingEnd()));
            }
        }
        listData.add(new EKListDividerItem());


        // Interest, source and price come first. The free-text notes follow in a multiline row
        // under their own header.
        if (showing.hasFeedback()) {
            listData.add(new EKListSectionHeaderItem(R.string.feedback));
            listData.add(new EKListDividerItem());

            listData.add(new EKListingDetailItem(R.string.interest, showing.getFeedbackInterest()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListingDetailItem(R.string.source, showing.getFeedbackSource()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListingDetailItem(R.string.price, showing.getFeedbackPrice()));
            listData.add(new EKListDividerItem());

            listData.add(new EKListSectionHeaderItem(R.string.notes));
            listData.add(new EKListDividerItem());

            listData.add(new EKListItem(R.layout.list_multiline_label_item, showing.getFeedbackNotes(), null));
            listData.add(new EKListDividerItem());
        }

        listAdapter.notifyDataSetChanged();
    }

    private void handleDeleteClicked() {
        askYesNoQuestion(R.string.delete_showing_confirmation_question, this::onDeleteConfirmed);
    }



    // -- Public Overrides --

    protected int getTitleResourceId() {
        // No title resource is used here; setupContent writes the title text directly from the
        // showing.
        return -1;
    }



    // -- SPActivity Overrides --

    public void setupContent() {

        // The footer is added before the intent is checked, so it is present even on the path that
        // finishes early.
        footer = new EKDeviceActivityDetailFooter(this, this::onFooterDeleteClicked);
        listViewFooter.addView(footer);

        // Parse extras...
        showing = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.SHOWING)) {
                showing = intent.getParcelableExtra(EKExtra.SHOWING);
            }
        }

        // Verify...
        if (showing == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
            finish();
            return;
        }

        // The showing is reported to the framework only after it is known to be non-null.
        EKFramework.sharedInstance().viewShowing(showing);

        // The serial number is the fallback title. It is replaced below by the listing address
        // when the showing has a listing.
        navHeader.setTitle(String.valueOf(showing.getKeyboxSerialNumber()));
        // The agent image stays hidden. The agent info bar is shown only when the showing has an
        // agent, whose branding then fills the bar.
        footer.toggleAgentImageVisibility(false);
        EKAgent showingAgent = showing.getShowingAgent();
        footer.setAgentInfoBarVisibility((showingAgent == null ? View.GONE : View.VISIBLE));
        if (showingAgent != null) {
            footer.updateAgent(showingAgent.getAgentBranding());
        }
        populateListData();

        SPListing foundListing = showing.getListing();
        if (foundListing != null) {
            navHeader.setTitle(foundListing.getAddress());
        }
    }
}
