/*
 * Lists hotsheet listing summaries one page at a time under a header fragment that offers sort
 * options. setContentView installs that header, built from the current sortOption, and
 * getCountLabel reads from it. So setContentView must run before the count label is needed.
 * loadPage applies the sort and asks the framework for a page filtered by filterText.
 * handlePageResults turns each summary into a tappable row. A tap fetches the full listing by MLS
 * id and pushes the detail screen.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListingHotsheetSummaryItem;
import com.brivono.fs.ekey.ui.core.EKPagedListViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKHotsheetListHeaderFragment;
import com.brivono.fs.ekey.ui.fragments.EKListingSearchResultsHeaderFragment;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

/**
 * Implementation of EKPagedListViewActivity to load/list/open a collection of EKListingSummary objects.
 */
public class EKHotsheetListActivity extends EKPagedListViewActivity<EKListingSummary> implements EKListingSearchResultsHeaderFragment.Listener {

    private EKHotsheetListHeaderFragment headerFragment;
    /**
     * Starts at most-recent-date sorting; the header fragment is created with this value, and it
     * is applied to every page load.
     */
    private EKListingSortOption sortOption = EKListingSortOption.DateMostRecent;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        headerFragment = EKHotsheetListHeaderFragment.newInstance(sortOption);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.listViewHeader, headerFragment, "ListViewHeaderFragment");
        transaction.commit();
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.hotsheets;
    }

    @Override
    @Nullable
    protected AppCompatTextView getCountLabel() {
        // headerFragment is assigned in setContentView, so this is only valid after that call.
        return headerFragment.getCountLabel();
    }

    @Override
    protected int handlePageResults(@NonNull ArrayList<EKListingSummary> pageResults) {

        for(final EKListingSummary listing : pageResults) {
            // Each summary becomes two list items, a row and a divider; the row's tap handler
            // captures its own summary.
            listData.add(new EKListingHotsheetSummaryItem(listing, () -> openListing(listing)));
            listData.add(new EKListDividerItem());
        }

        // Returns the number of summaries, not list items: 20 summaries add 40 items but return
        // 20.
        return pageResults.size();
    }

    private void openListing(EKListingSummary listingSummary) {
        fetchListingAndOpen(listingSummary);
    }

    private void fetchListingAndOpen(@NonNull EKListingSummary summary) {
        // The row holds only a summary, so the full listing is fetched by MLS id and the detail
        // screen opens from the callback.
        EKFramework.sharedInstance().getListing(summary.getMlsId(), null, listing -> openListingDetail(listing));
    }

    private void openListingDetail(EKListing listing) {
        Bundle extras = new Bundle();
        extras.putParcelable(EKExtra.LISTING, listing);
        launchActivityPush(EKListingDetailActivity.class, extras);
    }

    @Override
    protected void loadPage(@NonNull SPQueryPageRequest request, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingSummary>> resultDelegate) {

        // The sort column and direction come from sortOption as it stands when each page is
        // loaded.
        pageRequest.setSingleSortBy(sortOption.columnName(), sortOption.isSortAscending());

        EKFramework.sharedInstance().queryHotsheetListings(request, filterText, resultDelegate);
    }

    @Override
    public void onSortOptionChanged(@NonNull EKListingSortOption newSortOption) {

        // Reselecting the current option does nothing; only a real change flags the content for
        // reload.
        if(sortOption != newSortOption) {
            sortOption = newSortOption;
            contentNeedsReload = true;
        }
    }
}
