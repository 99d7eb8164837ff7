/*
 * Loads a list in pages as the user scrolls. setupContent starts the first page when
 * forceReloadOnResume is set, which onCreateView does for each new view. requestPage marks
 * loading, clears the rows when the offset is 0, and hands the shared pageRequest to the
 * subclass's loadPage. The callback arrives in onPageResult, which updates the totals, appends
 * rows through handlePageResults, may add a no-results row, refreshes the adapter and clears
 * loading. onScroll near the bottom calls loadNextPage, which moves the offset by one limit only
 * while more records exist and no load is in flight.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.ui.core.EKListItem;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.logging.UULog;

public abstract class EKPagedListViewFragment<T extends UUDataModel> extends EKListViewFragment implements AbsListView.OnScrollListener
{
	private boolean loading;
	protected boolean forceReloadOnResume;
	protected int totalRecordsAvailable;
	protected int totalRecordsLoaded;
	protected EKPagedListingSummaryFragment.Listener pagedResultsListener;
	protected SPQueryPageResult<T> lastPageResult;
	protected SPQueryPageRequest pageRequest;

	/**
	 * Subclasses add the page's items to listData and return how many they added. The count is
	 * summed into totalRecordsLoaded, which drives hasMorePages, the spinner check and the
	 * no-results row.
	 */
	protected abstract int handlePageResults(@NonNull ArrayList<T> pageResults);

	/**
	 * onComplete must eventually be called, even with null, because only onPageResult clears the
	 * loading flag; until then loadNextPage does nothing.
	 */
	protected abstract void loadPage(@NonNull SPQueryPageRequest request, @NonNull UUObjectDelegate<SPQueryPageResult<T>> onComplete);

	@Nullable
	protected abstract AppCompatTextView getCountLabel();

	@StringRes
	protected int getNoResultsMessageResourceId()
	{
		// -1 is the "none" value that onPageResult checks; with it, no no-results row is added.
		return -1;
	}

	@StringRes
	protected int getProgressTextResourceId()
	{
		return -1;
	}

	protected boolean shouldShowProgressSpinner()
	{
		return true;
	}

	protected void noResultsTapped()
	{
	}

	protected void loadFirstPage()
	{
		ensurePageRequest();
		pageRequest.setOffset(0);
		lastPageResult = null;
		totalRecordsLoaded = 0;
		totalRecordsAvailable = 0;
		requestPage();
	}

	protected void loadNextPage()
	{
		if (hasMorePages())
		{
			int offset = pageRequest.getOffset();
			int limit = pageRequest.getLimit();
			// Example: offset 50 with limit 50 asks for offset 100. The hasMorePages guard keeps
			// the same page from being requested twice while one is loading.
			pageRequest.setOffset(offset + limit);
			requestPage();
		}
	}

	protected int getPageSize()
	{
		return 50;
	}

	private boolean hasMorePages()
	{
		// Example: 120 available and 100 loaded while idle gives true. Once 120 are loaded, or if
		// no total was ever reported and it stays 0, no more pages are requested.
		return this.totalRecordsAvailable > this.totalRecordsLoaded && !isLoading();
	}

	private void ensurePageRequest()
	{
		// Created once, so a getPageSize override sets the limit, and later reloads reuse the same
		// request and its sort settings.
		if (pageRequest == null)
		{
			pageRequest = new SPQueryPageRequest();
			pageRequest.setLimit(getPageSize());
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A new view needs its first page; setupContent consumes this flag.
		forceReloadOnResume = true;
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
		listView.setOnScrollListener(this);
		return fragmentView;
	}

	private synchronized boolean isLoading()
	{
		return loading;
	}

	private void onPageResult(SPQueryPageResult pageResult)
	{
		lastPageResult = pageResult;
		if (pageResult != null)
		{
			int totalRecords = pageResult.getTotalRecords();
			// -1 means the total is unknown, so the previous total is kept.
			if (totalRecords != -1)
			{
				totalRecordsAvailable = totalRecords;
			}
			ArrayList<T> pagedResults = pageResult.getPageResult();
			if (pagedResults != null)
			{
				totalRecordsLoaded += handlePageResults(pagedResults);
				updateCountLabel();
			}
		}
		int noResultsMessageId = getNoResultsMessageResourceId();
		// This also runs when pageResult is null, so a first page that returns nothing shows the
		// message when one is configured.
		if (noResultsMessageId != -1)
		{
			if (totalRecordsLoaded == 0)
			{
				listData.add(new EKListItem(R.layout.list_centered_label, noResultsMessageId, this::noResultsTapped));
			}
		}
		// The adapter refresh and clearing of loading happen on every callback, including null
		// results, so a failed load does not block later pages.
		listAdapter.notifyDataSetChanged();
		setLoading(false);
	}

	private void requestPage()
	{
		setLoading(true);
		int offset = pageRequest.getOffset();
		// Offset 0 means a fresh load: old rows are removed and the list scrolls back to the top
		// before the request goes out.
		if (offset == 0)
		{
			listData.clear();
			listAdapter.notifyDataSetChanged();
			listView.setSelectionAfterHeaderView();
		}
		UULog.debug(getClass(), "loadPage", "Loading page, offset: " + pageRequest.getOffset() + ", limit: " + pageRequest.getLimit() + ", sortBy: " + pageRequest.getSortBy());
		loadPage(pageRequest, this::onPageResult);
	}

	private synchronized void setLoading(boolean isLoading)
	{
		// loading is read and written only through these synchronized methods.
		loading = isLoading;
		if (isLoading)
		{
			showProgressSpinnerIfNeeded();
		}
		else
		{
			hideLoadingSpinner();
		}
	}

	protected void showProgressSpinnerIfNeeded()
	{
		// The spinner appears only while nothing is loaded yet, so later pages load without
		// covering rows that are already shown.
		if (totalRecordsLoaded <= 0)
		{
			if (shouldShowProgressSpinner())
			{
				showLoadingSpinner(getProgressTextResourceId());
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// A list whose rows all fit on screen reports firstVisibleItem 0 and so never loads more
		// on its own. Example: 50 rows, first visible 42, 8 visible gives 42 + 8 >= 50, so the
		// next page loads.
		if (firstVisibleItem > 0)
		{
			if (firstVisibleItem + visibleItemCount >= totalItemCount)
			{
				loadNextPage();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{
		UULog.debug(getClass(), "onScrollStateChanged", "scrollState: " + scrollState);
	}

	private void updateCountLabel()
	{
		TextView countLabel = getCountLabel();
		if (countLabel != null)
		{
			String text = EKStrings.formatPagesResultsSummary(totalRecordsLoaded, totalRecordsAvailable);
			UULog.debug(getClass(), "updateCountLabel", "text: " + text);
			countLabel.setText(text);
		}
	}

	@Override
	protected void setupContent()
	{
		if (forceReloadOnResume)
		{
			// The flag is cleared first, so later setupContent calls keep the current list instead
			// of reloading.
			forceReloadOnResume = false;
			loadFirstPage();
		}

	}
}
