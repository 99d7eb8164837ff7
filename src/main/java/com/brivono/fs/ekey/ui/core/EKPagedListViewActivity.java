/*
 * Adds offset-based paging to a list activity. setupContent loads from offset zero. Whenever the
 * list is scrolled to its end and more records are known to exist, the offset moves on by the page
 * limit and the subclass's loadPage is asked for the next page. Results return through
 * onPageLoaded, which records the reported total, hands the rows to handlePageResults, adds its
 * returned count to the loaded total, updates the count label and clears the loading flag. That
 * flag, read and written under the activity's lock, blocks a second request while one is in flight
 * and drives the progress spinner.
 */
package com.brivono.fs.ekey.ui.core;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.logging.UULog;

public abstract class EKPagedListViewActivity<T extends UUDataModel> extends EKListViewActivity implements AbsListView.OnScrollListener, EKSearchBar.Listener
{
    /**
     * Set true in requestPage and cleared only in onPageLoaded. It stays true until the loadPage
     * callback runs.
     */
    private boolean loading;
    protected SPQueryPageResult<T> lastPageResult;
    protected SPQueryPageRequest pageRequest;
    protected int totalRecordsLoaded;
    protected int totalRecordsAvailable;

    private boolean hasMorePages()
    {
        // False while a page is loading, so scroll events during a request do not move the offset.
        // For example, with 120 available and 100 loaded another page is allowed; at 120 of 120 it
        // is not.
        return (totalRecordsAvailable > totalRecordsLoaded && !isLoading());
    }

    private void ensurePageRequest()
    {
        // Created once and then reused; later calls change only its offset. getPageSize is
        // therefore read only at first use.
        if (pageRequest == null) {
            this.pageRequest = new SPQueryPageRequest();
            this.pageRequest.setLimit(getPageSize());
        }
    }

    /**
     * Implementations must invoke the listener for each request, or the loading flag never clears.
     * A null result is accepted by onPageLoaded.
     */
    protected abstract void loadPage(@NonNull SPQueryPageRequest pageRequest, @NonNull UUObjectDelegate<SPQueryPageResult<T>> allowedListener);

    private synchronized boolean isLoading() {
        return this.loading;
    }

    private void onPageLoaded(SPQueryPageResult result)
    {
        this.lastPageResult = result;

        // A null result still reaches the adapter notification and the loading reset below.
        if (result != null) {
            // -1 means the total record count was not reported
            if (result.getTotalRecords() != -1) {
                this.totalRecordsAvailable = result.getTotalRecords();
            }

            ArrayList<T> pageResult = result.getPageResult();

            if (pageResult != null) {
                // The count returned by handlePageResults, not the page's length, is what advances
                // totalRecordsLoaded.
                this.totalRecordsLoaded += handlePageResults(pageResult);
                updateCountLabel();
            }
        }
        this.listAdapter.notifyDataSetChanged();
        setLoading(false);
    }

    private void loadNextPage()
    {
        if (hasMorePages()) {
            // With a limit of 50 the offset goes 0, 50, 100 and so on. It is stored on the shared
            // request before requestPage reads it.
            int nextOffset = (this.pageRequest.getOffset() + this.pageRequest.getLimit());
            this.pageRequest.setOffset(nextOffset);
            requestPage();
        }
    }

    //--------------------------------------------------------------------------
    // ## Private
    //--------------------------------------------------------------------------

    private void requestPage()
    {
        // Set first so hasMorePages turns false at once, and a scroll event that arrives during
        // the request cannot start another.
        setLoading(true);

        // Only a load from offset zero clears the existing rows. Later pages keep the earlier rows
        // in listData.
        if (this.pageRequest.getOffset() == 0) {
            this.listData.clear();
            this.listAdapter.notifyDataSetChanged();
        }

        String logMessage = "Loading page, offset: " + this.pageRequest.getOffset() + ", limit: " + this.pageRequest.getLimit() + ", sortBy: " + this.pageRequest.getSortBy();
        UULog.debug(getClass(), "loadPage", logMessage);

        loadPage(this.pageRequest, (pageResult) -> {
            onPageLoaded(pageResult);
        });
    }

    /**
     * Synchronized with isLoading so the flag is read and written under the same lock. The spinner
     * calls run while that lock is held.
     */
    private synchronized void setLoading(boolean loading)
    {
        this.loading = loading;
        if (loading) {
            this.showProgressSpinnerIfNeeded();
        } else {
            this.hideLoadingSpinner();
        }
    }

    private void updateCountLabel()
    {
        TextView countLabel = getCountLabel();
        if (countLabel != null) {
            // For example, 50 loaded out of 120 available passes 50 and 120 to
            // formatPagesResultsSummary.
            String text = EKStrings.formatPagesResultsSummary(this.totalRecordsLoaded, this.totalRecordsAvailable);
            UULog.debug(getClass(), "updateCountLabel", "text: " + text);
            countLabel.setText(text);
        }
    }

    @Nullable
    protected abstract AppCompatTextView getCountLabel();

    protected int getPageSize() {
        // Default page limit. Subclasses may override it; it is read once, when the page request
        // is first created.
        return 50;
    }

    /**
     * @param pageResults pageResults cannot be null
     */
    protected abstract int handlePageResults(@NonNull ArrayList<T> pageResults);

    protected boolean shouldShowProgressSpinner() {
        return true;
    }

    @StringRes
    protected int getProgressTextResourceId()
    {
        // -1 is the default resource id given to showLoadingSpinner when a subclass supplies no
        // progress text.
        return -1;
    }

    protected void showProgressSpinnerIfNeeded()
    {
        // The spinner appears only while nothing has loaded yet, so fetching later pages on scroll
        // does not cover rows already shown.
        if (this.totalRecordsLoaded <= 0 && shouldShowProgressSpinner()) {
            this.showLoadingSpinner(getProgressTextResourceId());
        }
    }

    //--------------------------------------------------------------------------
    // ## Overrides / Implementations
    //--------------------------------------------------------------------------

    protected void loadFirstPage()
    {
        ensurePageRequest();

        // Resets the offset and both counters so totals from an earlier load do not carry over.
        // The request object itself, with its limit and sort settings, is kept.
        this.pageRequest.setOffset(0);
        this.lastPageResult = null;
        this.totalRecordsLoaded = 0;
        this.totalRecordsAvailable = 0;

        requestPage();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity listens to its own list's scrolling to trigger paging.
        listView.setOnScrollListener(this);
    }

    //--------------------------------------------------------------------------
    // ## AbsListView.OnScrollListener Interface Implementation
    //--------------------------------------------------------------------------

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // firstVisibleItem > 0 requires the list to have scrolled, so a first page that fits on
        // screen does not trigger a load at once. For example, first 40, 10 visible and 50 total
        // gives 50 >= 50 and triggers.
        boolean isTriggerPosition = (
                firstVisibleItem > 0 &&
                        ((firstVisibleItem + visibleItemCount) >= totalItemCount));

        if (isTriggerPosition) {
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        UULog.debug(getClass(), "onScrollStateChanged", "scrollState: " + scrollState);
    }

    @Override
    protected void setupContent()
    {
        super.setupContent();
        // Paging starts during content setup, right after super.setupContent.
        loadFirstPage();
    }

}
