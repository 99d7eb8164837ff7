/*
 * Lists buyer feedback under two tabs: grouped by buyer, where each buyer header is followed by
 * one rating row per listing, or grouped by listing, where each listing header is followed by one
 * row per buyer. Each tab's groups are fetched through EKFramework with the filter text and that
 * tab's sort option, then cached. A search, a sort change or a tab change drops both caches
 * through reloadContent. Tapping a row fetches its listing and opens the detail screen; on return
 * the row is marked viewed and the unread count in the title is refreshed.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerFeedbackGroup;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingFeedbackGroup;
import com.brivono.fs.ekey.ui.core.EKBuyerRatingSummaryItem;
import com.brivono.fs.ekey.ui.core.EKBuyerSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKListingRatingSummaryItem;
import com.brivono.fs.ekey.ui.core.EKListingSummaryHeaderItem;
import com.brivono.fs.ekey.ui.fragments.EKBuyerFeedbackListHeaderFragment;
import com.brivono.fs.ekey.ui.fragments.EKListingSearchResultsHeaderFragment;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

public class EKBuyerFeedbackListActivity extends EKListViewActivity implements EKListingSearchResultsHeaderFragment.Listener, EKBuyerFeedbackListHeaderFragment.Listener {
    private EKBuyerFeedbackListHeaderFragment headerFragment;
    /**
     * Each tab keeps its own sort; onSortOptionChanged updates only the sort of the tab that is
     * selected.
     */
    private EKListingSortOption buyerSortOption = EKListingSortOption.DateMostRecent;
    private EKListingSortOption listingSortOption = EKListingSortOption.DateMostRecent;
    private EKBuyerFeedbackListHeaderFragment.Tab selectedTab = EKBuyerFeedbackListHeaderFragment.Tab.Buyers;
    /**
     * Null means not loaded, so loadContent queries again instead of using the cache.
     */
    private ArrayList<EKBuyerFeedbackGroup> buyerGroups = null;
    private ArrayList<EKListingFeedbackGroup> listingGroups = null;

    /**
     * Appends without clearing. Each group adds one header plus one row per summary, so groups
     * holding 3 and 1 summaries add 6 items.
     */
    private void showBuyerGroups(@NonNull ArrayList<EKBuyerFeedbackGroup> buyerGroups) {
        for (EKBuyerFeedbackGroup group : buyerGroups) {
            // Put a section header with the buyer name, then list out details for the various listings
            listData.add(new EKBuyerSectionHeaderItem(group.getBuyer()));
            for(EKBuyerRatingSummary summary : group.getRatingSummaries()) {
                listData.add(new EKListingRatingSummaryItem(summary, () -> onBuyerSummaryTapped(summary)));
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    private void showListingGroups(@NonNull ArrayList<EKListingFeedbackGroup> listingGroups) {
        for (EKListingFeedbackGroup group : listingGroups) {
            // Put a section header with the listing info, then list out details for the various buyers
            listData.add(new EKListingSummaryHeaderItem(group.getListing()));
            for(EKBuyerRatingSummary summary : group.getRatingSummaries()) {
                listData.add(new EKBuyerRatingSummaryItem(summary, () -> onListingSummaryTapped(summary)));
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Both caches are dropped, not only the selected tab's, so after a filter or sort change
     * neither tab shows stale groups. The flag and refreshUi pass the reload to the base class.
     */
    private void reloadContent() {
        buyerGroups = null;
        listingGroups = null;
        contentNeedsReload = true;
        refreshUi();
    }

    private void openListingForSummary(@NonNull EKBuyerRatingSummary summary) {
        // The fetch is asynchronous, and the summary is carried into the callback so the right row
        // can be marked viewed later.
        EKFramework.sharedInstance().getListing(
                summary.getMlsId(),
                summary.getBuyerRowId(),
                false,
                false,
                listing -> openListing(summary, listing)
        );
    }

    private void onBuyerSummaryTapped(EKBuyerRatingSummary summary) {
        openListingForSummary(summary);
    }

    private void onListingSummaryTapped(EKBuyerRatingSummary summary) {
        openListingForSummary(summary);
    }

    private void openListing(EKBuyerRatingSummary summary, EKListing listing) {
        Bundle launchExtras = new Bundle();
        launchExtras.putParcelable(EKExtra.LISTING, listing);
        launchActivityPushForResult(EKListingDetailActivity.class, launchExtras, 1000, (resultCode, data) -> onListingViewed(summary, resultCode, data));
    }

    /**
     * The row is marked viewed whatever resultCode is returned, so every return from the detail
     * screen counts as a view.
     */
    private void onListingViewed(EKBuyerRatingSummary summary, int resultCode, Intent data) {
        summary.setHasBeenViewed(true);
        listAdapter.notifyDataSetChanged();
        updateTitleCount();
    }

    /**
     * The local list hides the field of the same name. The field is reset first, so a null result
     * or page leaves the tab unloaded and the next loadContent queries again.
     */
    private void onBuyerGroupsLoaded(SPQueryPageResult result) {
        buyerGroups = null;
        if (result != null) {
            ArrayList<EKBuyerFeedbackGroup> buyerGroups = result.getPageResult();
            if (buyerGroups != null) {
                this.buyerGroups = buyerGroups;
                showBuyerGroups(this.buyerGroups);
            }
        }
    }

    private void onListingGroupsLoaded(SPQueryPageResult result) {
        listingGroups = null;
        if (result != null) {
            ArrayList<EKListingFeedbackGroup> listingGroups = result.getPageResult();
            if (listingGroups != null) {
                this.listingGroups = listingGroups;
                showListingGroups(this.listingGroups);
            }
        }
    }

    /**
     * Clears the list and refreshes the title before adding rows. Cached groups appear at once;
     * otherwise rows appear when the query callback arrives.
     */
    private void loadContent() {
        listData.clear();
        updateTitleCount();

        switch (selectedTab) {
            case Buyers: {
                if (buyerGroups != null) {
                    showBuyerGroups(buyerGroups);
                } else {
                    SPQueryPageRequest pageRequest = new SPQueryPageRequest();
                    pageRequest.setOffset(0);
                    // An offset of 0 with an Integer.MAX_VALUE limit asks for every group in one
                    // page.
                    pageRequest.setLimit(Integer.MAX_VALUE);
                    pageRequest.setSingleSortBy(buyerSortOption.columnName(), buyerSortOption.isSortAscending());
                    EKFramework.sharedInstance().queryBuyerFeedbackGroupedByBuyer(pageRequest, filterText,
                            result -> onBuyerGroupsLoaded(result));
                }
                break;
            }
            case Listings: {
                if (listingGroups != null) {
                    showListingGroups(listingGroups);
                } else {
                    SPQueryPageRequest pageRequest = new SPQueryPageRequest();
                    pageRequest.setOffset(0);
                    pageRequest.setLimit(Integer.MAX_VALUE);
                    pageRequest.setSingleSortBy(listingSortOption.columnName(), listingSortOption.isSortAscending());
                    EKFramework.sharedInstance().queryBuyerFeedbackGroupedByListing(pageRequest, filterText,
                            result -> onListingGroupsLoaded(result));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The count is queried again on every call. With 3 unread items the format string receives
     * "3"; with 0 the plain title is used.
     */
    private void updateTitleCount() {
        // Update the label to include the count
        int unviewedCount = EKFramework.sharedInstance().countUnreadBuyerFeedback();
        if (unviewedCount > 0) {
            navHeader.setTitle(resources.getString(R.string.buyer_feedback_list_title_format, String.valueOf(unviewedCount)));
        } else {
            navHeader.setTitle(R.string.buyer_feedback_list_title);
        }
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.buyer_feedback_list_title;
    }

    // region EKListingSearchResultsHeaderFragment.Listener

    @Override
    public void onSearchTapped(@NonNull String text) {
        // After the base handling, both cached groupings are dropped and a reload is requested.
        super.onSearchTapped(text);
        reloadContent();
    }

    @Override
    public void onSearchTextChanged(@NonNull String text) {
        super.onSearchTextChanged(text);
        reloadContent();
    }

    @Override
    public void onSortOptionChanged(@NonNull EKListingSortOption option) {

        // A sort change applies only to the tab that is shown, and choosing the option already in
        // use triggers no reload.
        switch (selectedTab) {
            case Buyers: {
                if (buyerSortOption != option) {
                    buyerSortOption = option;
                    reloadContent();
                }
                break;
            }
            case Listings: {
                if (listingSortOption != option) {
                    listingSortOption = option;
                    reloadContent();
                }
                break;
            }
            default:
                break;
        }
    }

    // endregion

    // region EKBuyerFeedbackListHeaderFragment.Listener

    @Override
    public void onTabChanged(EKBuyerFeedbackListHeaderFragment.Tab tab) {
        // reloadContent also drops the other tab's cache, so both tabs query again when next
        // shown.
        if (selectedTab != tab) {
            selectedTab = tab;
            reloadContent();
        }
    }

    // endregion

    // region EKListViewActivity

    @Override
    public void setContentView(int layoutResID) {

        // This call will construct our content view, and we can then use resource lookups to get more components
        super.setContentView(layoutResID);

        // Set the background color for the list
        listView.setBackgroundColor(resources.getColor(R.color.pale_grey_two));

        // Display the header with the current sort option and tab
        headerFragment = EKBuyerFeedbackListHeaderFragment.newInstance(buyerSortOption, selectedTab);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the header container instead of stacking a
        // second one.
        ft.replace(R.id.listViewHeader, headerFragment, "ListViewHeaderFragment");

        // complete the changes added above
        ft.commit();
    }

    @Override
    public void setupContent() {
        // Runs the cached-or-query load for the selected tab.
        loadContent();
    }

    // endregion
}
