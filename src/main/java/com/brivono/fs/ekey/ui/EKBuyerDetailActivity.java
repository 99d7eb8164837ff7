/*
 * Shows one buyer, read from the launching intent, as a list: a header, contact rows that start an
 * email or a phone call, the buyer's notes, then a tab header that switches between
 * saved-and-rated homes and recommendations. setupContent reads the buyer and finishes the screen
 * if there is none, then builds the list and adds a recommend button in the footer. Each tab's
 * summaries are fetched once through EKFramework and cached in a field, so switching back to a tab
 * reuses them without a new query. Results from the edit screen set dataChanged, which finish()
 * turns into result code 5 for the caller.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingRatingSummary;
import com.brivono.fs.ekey.ui.core.EKBuyerDetailHeaderItem;
import com.brivono.fs.ekey.ui.core.EKBuyerDetailHomesHeaderItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueLinkItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKListingRatingSummaryItem;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUError;
import uu.toolbox.logging.UULog;

public class EKBuyerDetailActivity extends EKListViewActivity implements EKBuyerDetailHeaderItem.Listener {
    private EKBuyer buyer;
    /**
     * The first list build loads this tab's content.
     */
    private EKBuyerDetailHomesHeaderItem.Tab selectedTab = EKBuyerDetailHomesHeaderItem.Tab.SavedAndRated;
    private Button recommendButton;
    /**
     * Null means the tab has not loaded yet, and buildTableContent then starts a query. An empty
     * list counts as loaded, so it is shown as no rows and is not queried again.
     */
    private ArrayList<EKListingRatingSummary> savedAndRatedSummaries = null;
    private ArrayList<EKListingRatingSummary> recommendationSummaries = null;
    /**
     * Set only by onEditBuyerResult, for result codes 2 and 3, and read by finish().
     */
    private boolean dataChanged = false;

    private void selectTab(EKBuyerDetailHomesHeaderItem.Tab tab) {
        // The list is cleared and rebuilt only when the tab actually changes, so tapping the tab
        // that is already shown does nothing.
        if (selectedTab != tab) {
            // change the U/I to reflect the change, then load content from either the data store or remotely
            selectedTab = tab;
            buildTableContent();
        }
    }

    /**
     * Appends after the header rows and does not clear first, so the caller must have just rebuilt
     * the list. Each summary adds a row and a divider, so 4 summaries add 8 items.
     */
    private void showSummaries(@NonNull ArrayList<EKListingRatingSummary> summaryList) {
        for (EKListingRatingSummary summary : summaryList) {
            listData.add(new EKListingRatingSummaryItem(summary, () -> onSummaryTapped(summary)));
            listData.add(new EKListDividerItem());
        }
        listAdapter.notifyDataSetChanged();
    }

    private void onSummaryTapped(EKListingRatingSummary summary) {
        openListingForSummary(summary);
    }

    private void openListingForSummary(@NonNull EKListingRatingSummary summary) {
        // The lookup is asynchronous and takes the MLS id and the buyer's row id. The detail
        // screen opens only from the callback.
        EKFramework.sharedInstance().getListing(
                summary.getMlsId(),
                buyer.getRowId(),
                listing -> openListingDetail(listing)
        );
    }

    private void emailBuyer() {
        sendEmail(buyer.getEmail(), "");
    }

    private void callCellPhone() {
        callPhoneNumber(buyer.getCellPhone());
    }

    private void callWorkPhone() {
        callPhoneNumber(buyer.getWorkPhone());
    }

    /**
     * Clears the list and adds the fixed buyer rows, then fills the selected tab from its cache or
     * starts an asynchronous query. With a null buyer the list stays empty and nothing is loaded.
     */
    private void buildTableContent() {
        listData.clear();
        if (buyer != null) {
            listData.add(new EKBuyerDetailHeaderItem(buyer, this));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueLinkItem(R.string.email, buyer.getEmail(), () -> emailBuyer()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueLinkItem(R.string.cell_phone, buyer.getCellPhone(), () -> callCellPhone()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueLinkItem(R.string.work_phone, buyer.getWorkPhone(), () -> callWorkPhone()));
            listData.add(new EKListDividerItem());
            listData.add(new EKListSectionHeaderItem(R.string.notes));
            listData.add(new EKListDividerItem());
            listData.add(new EKListItem(R.layout.list_multiline_label_item, buyer.getNotes(), null));
            listData.add(new EKListDividerItem());
            listData.add(new EKListDividerItem());
            // A tap on a tab goes to selectTab, which rebuilds the whole list with the new tab's
            // content.
            listData.add(new EKBuyerDetailHomesHeaderItem(selectedTab, new EKBuyerDetailHomesHeaderItem.Listener() {
                @Override
                public void onTabChanged(EKBuyerDetailHomesHeaderItem.Tab tab) {
                    selectTab(tab);
                }
            }));
            listData.add(new EKListDividerItem(resources.getDimensionPixelSize(R.dimen.buyer_detail_tab_bottom_divider_height)));
        } else {
            // Returning here skips the switch below, whose queries pass the buyer.
            return;
        }

        switch (selectedTab) {
            case SavedAndRated: {
                if (savedAndRatedSummaries != null) {
                    showSummaries(savedAndRatedSummaries);
                } else {
                    SPQueryPageRequest pageRequest = new SPQueryPageRequest();
                    pageRequest.setOffset(0);
                    // An offset of 0 with an Integer.MAX_VALUE limit asks for every row in one
                    // page, sorted by price ascending.
                    pageRequest.setLimit(Integer.MAX_VALUE);
                    pageRequest.setSingleSortBy("price", true);
                    EKFramework.sharedInstance().listSavedAndRatedHomes(
                            pageRequest,
                            buyer,
                            result -> onSavedAndRatedLoaded(result)
                    );
                }
                break;
            }
            case MyRecommendations: {
                if (recommendationSummaries != null) {
                    showSummaries(recommendationSummaries);
                } else {
                    SPQueryPageRequest pageRequest = new SPQueryPageRequest();
                    pageRequest.setOffset(0);
                    pageRequest.setLimit(Integer.MAX_VALUE);
                    pageRequest.setSingleSortBy("price", true);
                    EKFramework.sharedInstance().listRecommendations(
                            pageRequest,
                            buyer,
                            result -> onRecommendationsLoaded(result)
                    );
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The result is cached even if the user has changed tabs since, but it is shown only while its
     * tab is still selected, so rows are not added under the other tab. A null result leaves the
     * cache null, so the next build queries again.
     */
    private void onSavedAndRatedLoaded(SPQueryPageResult result) {
        if (result != null) {
            savedAndRatedSummaries = result.getPageResult();
            if (selectedTab == EKBuyerDetailHomesHeaderItem.Tab.SavedAndRated) {
                showSummaries(savedAndRatedSummaries);
            }
        }
    }

    private void onRecommendationsLoaded(SPQueryPageResult result) {
        if (result != null) {
            recommendationSummaries = result.getPageResult();
            if (selectedTab == EKBuyerDetailHomesHeaderItem.Tab.MyRecommendations) {
                showSummaries(recommendationSummaries);
            }
        }
    }

    /**
     * Only RESULT_OK shows the confirmation; any other code leaves the status bar unchanged.
     */
    private void onRecommendationResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Show the result status
            updateStatusMessage(R.string.recommendation_sent, EKStatusBar.StatusMessageType.Success);
            hideStatusContainerAfterDelay();
        }
    }

    private void openListingDetail(EKListing listing) {
        Bundle launchExtras = new Bundle();
        launchExtras.putParcelable(EKExtra.LISTING, listing);
        launchActivityPush(EKListingDetailActivity.class, launchExtras);
    }

    /**
     * Code 2 finishes this screen at once. Code 3 flags a reload and replaces the intent with the
     * returned data, so the next setupContent reads the buyer from that data. Any other code
     * changes nothing.
     */
    private void onEditBuyerResult(int resultCode, Intent data) {
        if (resultCode == 2) {
            dataChanged = true;
            finish();
        } else if (resultCode == 3) {
            dataChanged = true;
            contentNeedsReload = true;
            setIntent(data);
        }
    }

    @Override
    public void finish() {
        // If we've received delete or save results, make sure we pass that back as the result
        if (dataChanged) {
            // 5 is the code EKBuyerListActivity checks before it clears its filter and reloads.
            setResult(5);
        }
        super.finish();
    }

    /**
     * A null error means the invite was resent; otherwise the error itself is shown as the
     * message.
     */
    private void onInviteResult(UUError error) {
        // Show the result status
        if (error == null) {
            updateStatusMessage(R.string.invite_confirmation, EKStatusBar.StatusMessageType.Success);
            hideStatusContainerAfterDelay();
        } else {
            updateStatusMessage(error, EKStatusBar.StatusMessageType.Error);
            hideStatusContainerAfterDelay();
        }
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.my_buyers_title;
    }

    @Override
    public void onEditBuyer() {
        Bundle launchExtras = new Bundle();
        launchExtras.putParcelable(EKExtra.BUYER, buyer);
        // The result goes to onEditBuyerResult.
        launchActivityPushForResult(EKEditBuyerActivity.class, launchExtras, 10002, (resultCode, data) -> onEditBuyerResult(resultCode, data));
    }

    @Override
    public void onResendBuyerInvite() {
        EKFramework.sharedInstance().resendInvite(buyer, error -> onInviteResult(error));
    }

    private void onRecommendClicked(View view) {
        openRecommendFlow();
    }

    private void openRecommendFlow() {
        // If the buyer has saved searches, the recommend screen opens and its result is handled.
        // Otherwise the listing search opens and no result is handled.
        if (EKFramework.sharedInstance().haveSavedSearchesForBuyer(buyer)) {
            Bundle launchExtras = new Bundle();
            launchExtras.putParcelable(EKExtra.BUYER, buyer);
            launchActivityPushForResult(EKRecommendListingsActivity.class, launchExtras, 10001, (resultCode, data) -> onRecommendationResult(resultCode, data));
        } else {
            launchActivityPush(EKListingSearchActivity.class);
        }
    }

    private void updateRecommendButton() {
        // A deleted buyer gets a dimmed button, and no click listener is attached here, so the new
        // footer button does not respond.
        if (buyer.isDeleted()) {
            recommendButton.setAlpha(0.3f);
        } else {
            recommendButton.setAlpha(1.0f);
            recommendButton.setOnClickListener(view -> onRecommendClicked(view));
        }
    }

    @Override
    public void setupContent() {
        // Add the button toolbar to the footer, replacing the one of an earlier run
        listViewFooter.removeAllViews();
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        listViewFooter.addView(buttonToolbar);

        // See if we're passing in the selected item, else we have a problem
        this.buyer = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.BUYER)) {
                this.buyer = intent.getParcelableExtra(EKExtra.BUYER);
            }
        }

        // If we don't have a valid object, we have a problem
        if (this.buyer == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
            finish();
            return;
        }

        // The null check above guarantees a buyer for the list and for updateRecommendButton.
        buildTableContent();

        // Add button to the footer
        recommendButton = buttonToolbar.addButton(R.string.recommend_homes);
        // Must come after recommendButton is assigned, since the method uses it.
        updateRecommendButton();
    }
}
