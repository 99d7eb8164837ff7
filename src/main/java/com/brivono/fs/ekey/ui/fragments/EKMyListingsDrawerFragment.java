/*
 * Lists the user's own listings as a paged list with a search bar in the header and a divider
 * after each row. The base paging class calls loadPage, which queries personal listings with the
 * current search text and sort option. Each page then goes to handlePageResults, which appends
 * rows to listData and reports the page's summaries. Tapping a row fetches the full listing by its
 * MLS id and opens the detail screen with it. Editing or submitting the search text stores it in
 * searchQuery and reruns content setup.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingAggregateRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.ui.EKListingDetailActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListingAggregateRatingSummaryItem;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

public class EKMyListingsDrawerFragment extends EKPagedListingSummaryFragment<EKListingAggregateRatingSummary> implements EKSearchBar.Listener {

    /**
     * null means no search filter. Both search bar callbacks replace it.
     */
    private String searchQuery = null;
    /**
     * The sort applied to every page request; it starts with the lowest price first.
     */
    private EKListingSortOption sortOption = EKListingSortOption.PriceLowToHigh;

    public static EKMyListingsDrawerFragment newInstance() {
        return new EKMyListingsDrawerFragment();
    }

    @Nullable
    @Override
    protected AppCompatTextView getCountLabel() {
        return null;
    }

    @Override
    protected int handlePageResults(@NonNull ArrayList<EKListingAggregateRatingSummary> data) {
        ArrayList<EKListingSummary> models = new ArrayList<>();
        for(final EKListingAggregateRatingSummary listing : data) {
            models.add(listing);
            // Each row's tap handler captures its own listing, because the loop variable is a
            // fresh final per iteration.
            listData.add(new EKListingAggregateRatingSummaryItem(listing, () -> onListingTapped(listing)));
            listData.add(new EKListDividerItem());
        }
        // The summaries are collected as EKListingSummary, so this notification gets the same
        // records the rows were built from.
        notifyPageLoaded(models);

        // Returns the number of records, not rows added. A page of 10 listings adds 20 items to
        // listData because of the dividers but returns 10.
        return data.size();
    }

    @Override
    protected void loadPage(@NonNull SPQueryPageRequest request, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingAggregateRatingSummary>> delegate) {
		pageRequest.setSingleSortBy(sortOption.columnName(), sortOption.isSortAscending());
        EKFramework.sharedInstance().queryPersonalListings(request, searchQuery, delegate);
    }

    private void onListingTapped(EKListingAggregateRatingSummary record) {
        fetchListingAndOpen(record);
    }

    private void launchListingDetail(EKListing listing) {
        Bundle args = new Bundle();
        args.putParcelable(EKExtra.LISTING, listing);
        launchActivityPush(EKListingDetailActivity.class, args);
    }

    private void fetchListingAndOpen(@NonNull EKListingAggregateRatingSummary listing) {
        // The summary row does not carry the full listing, so it is fetched first. The detail
        // activity then receives it as a parcelable under EKExtra.LISTING.
        EKFramework.sharedInstance().getListing(listing.getMlsId(), null, true, true, data -> launchListingDetail(data));
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		EKSearchBar searchBar = new EKSearchBar(getContext());
		// The search bar sits in the list header, so it is added after the base view, and with it
		// listViewHeader, has been created.
		listViewHeader.addView(searchBar);
		searchBar.setListener(this);

        return v;
	}

	@Override
	public void onSearchTapped(@NonNull String query) {
        this.searchQuery = query;
		setupContent();
	}

	@Override
	public void onSearchTextChanged(@NonNull String query) {
		this.searchQuery = query;
		  // Unlike a submitted search, live text changes also set forceReloadOnResume before
		  // content setup reruns.
		  forceReloadOnResume = true;
		setupContent();
	}
}
