package com.brivono.fs.ekey.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLngBounds;
import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.ui.EKListingDetailActivity;
import com.brivono.fs.ekey.ui.EKRecommendHomesBuyerChooserActivity;
import com.brivono.fs.ekey.ui.EKSaveSearchBuyerChooserActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListingSearchResultItem;
import com.brivono.fs.ekey.ui.listings.EKListingSearchInputsCoordinator;
import com.brivono.fs.ekey.ui.widgets.EKAlert;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;

/**
 * Main content portion of Search Listings screen.
 */
public class EKListingSearchDrawerFragment extends EKPagedListingSummaryFragment<EKListingSummary> implements
        EKListingSearchResultsHeaderFragment.Listener,
        EKListingSearchInputsCoordinator.Listener,
        EKListingSearchInputsCoordinator.MapBoundsProvider {

    /**
     * Non-null means list mode, where results are shown and paging is allowed. Null means input
     * mode, where the search inputs are shown instead.
     */
    private EKListingSearch activeListingSearch = null;     // Indicates we have an active search, and are in list mode and not draw mode
    private EKListingSortOption sortOption = EKListingSortOption.PriceLowToHigh;
    private EKListingSearchResultsHeaderFragment resultsHeaderFragment;             // Header to show when we are in list mode and have had results
    private AppCompatButton saveSearchButton;
    private AppCompatButton clearAllButton;
    private AppCompatButton searchButton;
    private AppCompatTextView searchInputHintLabel;

    /**
     * Both fields are static, so they outlive any one fragment instance. A new instance, for
     * example after switching items in the nav drawer, finds the existing coordinator and the
     * previous mode.
     */
    private static EKListingSearchInputsCoordinator searchInputsCoordinator = null;
    private static boolean hasActiveSearch = false;


    /**
     *
     * @return A new instance of EKListingSearchDrawerFragment
     */
    public static EKListingSearchDrawerFragment newInstance() {
        EKListingSearchDrawerFragment fragment = new EKListingSearchDrawerFragment();
        return fragment;
    }

    /* ----------------------------------------------------
        LIFECYCLE
    ---------------------------------------------------- */

    @Override
    public void onDetach() {
        super.onDetach();
        // The coordinator is static and would otherwise keep a reference to this detached
        // fragment.
        if (searchInputsCoordinator != null) {
            // Prevent leaks of the Activity
            searchInputsCoordinator.setMapBoundsProvider(null);
            searchInputsCoordinator.setListViewFragment(null);
            searchInputsCoordinator.setListener(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The coordinator is only re-bound here if it already exists. A first-time coordinator
        // receives this fragment through its constructor in setupSearchInputs.
        if (searchInputsCoordinator != null) {
            // Provide this Fragment to the parent, so it can get the current map bounds
            searchInputsCoordinator.setMapBoundsProvider(this);
            searchInputsCoordinator.setListViewFragment(this);
            searchInputsCoordinator.setListener(this);
        }
    }

    /**
     * Create our view and setup the default state.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views.
     * @param container If non-null, this is the parent view that the fragment's
     *                  UI should be attached to.  The fragment should not add the view itself,
     *                  but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     *
     * @return the generated view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Add our buttons to our footer
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(getContext());
        listViewFooter.addView(buttonToolbar);
        saveSearchButton = buttonToolbar.addButton(R.string.save);
        // Enabled states for all three buttons are set later by updateSearchButtons whenever the
        // inputs change.
        saveSearchButton.setOnClickListener(this::onSaveSearchClicked);
        clearAllButton = buttonToolbar.addButton(R.string.clear_all_caps);
        clearAllButton.setOnClickListener(this::onClearAllClicked);
        searchButton = buttonToolbar.addButton(R.string.search_caps);
        searchButton.setOnClickListener(this::onSearchClicked);

        // Put our header into this fragment
        resultsHeaderFragment = EKListingSearchResultsHeaderFragment.newInstance(sortOption, EKListingSortOption.listingSortOptions());
        if (getActivity() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The replace uses a fixed tag, so recreating this view swaps out the old header
            // instead of stacking a second one.
            transaction.replace(R.id.listViewHeader, resultsHeaderFragment, "ListViewHeaderFragment");
            transaction.commit();
        }

        // Get some reusable views
        if (view != null) {
            searchInputHintLabel = view.findViewById(R.id.listingSearchInputHint);
        }

        // Relies on the static hasActiveSearch set by the last loadFirstPage. The static
        // coordinator still holds the inputs that search was built from.
        if (hasActiveSearch && searchInputsCoordinator != null) {
            // Try to retain our search state between switching items in the Nav Drawer
            activeListingSearch = searchInputsCoordinator.getListingSearch();
        } else {
            activeListingSearch = null;
        }

        return view;
    }

    /**
     * Loads the appropriate layout resource for the list view we are using.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_listing_search_view;
    }

    /**
     * Callback from the Framework when search inputs change.
     *
     * @param enableSearch true if the search inputs have enough info run a search (ex: have a search area and valid price range)
     */
    @Override
    public void onSearchInputsChanged(boolean enableSearch) {
        updateSearchButtons(enableSearch);
    }

    /* ----------------------------------------------------
        HEADER METHODS
    ---------------------------------------------------- */

    /**
     * Get the label the header results fragment is using to show a result count.
     *
     * @see EKListingSearchResultsHeaderFragment#getCountLabel()
     */
    @Override
    @Nullable
    protected AppCompatTextView getCountLabel() {
        return resultsHeaderFragment != null ? resultsHeaderFragment.getCountLabel() : null;
    }

    /**
     * Callback from our header fragment, called when the sort option is changed.
     *
     * @param option The updated sort option.
     * @see EKListingSearchResultsHeaderFragment.Listener#onSortOptionChanged(EKListingSortOption)
     */
    @Override
    public void onSortOptionChanged(@NonNull EKListingSortOption option) {
        // Make sure the sort option we have saved matches whatever the header has and force a reload
        if (sortOption != option) {
            sortOption = option;
            // Next resume will load
            forceReloadOnResume = true;
        }
    }

    /* ----------------------------------------------------
        PAGING AND PAGE LOADING METHODS
    ---------------------------------------------------- */

    /**
     * Load the first page of data in our query page request.
     *
     * If we have a search already, display the header and load search results.
     * If not, show the search inputs fragment.
     */
    @Override
    protected void loadFirstPage() {
        // Stored statically so the next instance's onCreateView can restore list mode.
        hasActiveSearch = activeListingSearch != null;     // Indicate if we have an active search
        if (activeListingSearch != null) {
            // Old rows are cleared before the base class loads, so a new search or sort never
            // shows stale results above the first page.
            listData.clear();
            listAdapter.notifyDataSetChanged();

            // We have a region, so show the header and search
            listViewHeader.setVisibility(View.VISIBLE);
            // The header stores the search, and its summary label is filled in whenever the
            // header's view becomes available.
            resultsHeaderFragment.setListingSearch(activeListingSearch);
            searchInputHintLabel.setVisibility(View.GONE);
            super.loadFirstPage();
        } else {
            // No saved search yet, show the inputs fragment
            setupSearchInputFragment();
        }
    }

    /**
     * Load the next page of data in our query page request.
     *
     * We only want to do this if there is an active search.
     */
    @Override
    protected void loadNextPage() {
        // In input mode there is no search to page, so scrolling to the end must not request more.
        if (activeListingSearch != null) {
            super.loadNextPage();
        }
    }

    /**
     * Override to handle listing results.
     *
     * @see EKPagedListingSummaryFragment#loadPage(SPQueryPageRequest, UUObjectDelegate)
     */
    @Override
    protected void loadPage(@NonNull SPQueryPageRequest request, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingSummary>> onPagedResult) {
        // Sort is reapplied on every request, so a sort change picked up on the next resume
        // reloads with the new column and direction.
        pageRequest.setSingleSortBy(sortOption.columnName(), sortOption.isSortAscending());
        EKFramework.sharedInstance().searchListings(pageRequest, activeListingSearch, onPagedResult);
    }

    /**
     * Override to handle results from loadPage().
     */
    @Override
    protected int handlePageResults(@NonNull ArrayList<EKListingSummary> pageResults) {
        // Put our results into our list adapter
        ArrayList<EKListingSummary> added = new ArrayList<>();
        for (EKListingSummary listingSummary : pageResults) {
            added.add(listingSummary);      // Store that we added this item
            // Each summary adds two rows, the result and a divider. For example, 25 results add 50
            // rows to listData.
            listData.add(new EKListingSearchResultItem(listingSummary, ()->this.onListingClicked(listingSummary), this::showRecommendBuyerChooser));
            listData.add(new EKListDividerItem());
        }
        notifyPageLoaded(added);

        // Only on the first page, at offset 0, so paging deeper into a capped result set does not
        // repeat the toast. The toast is posted to the main thread because Toast needs a Looper
        // thread.
        if (pageRequest.getOffset() == 0 && lastPageResult.getTotalRecords() >= 1000) {
            // Show a toast saying results were limited
            UUThread.runOnMainThread(this::showListingLimitToast);
        }

        // Counts summaries, not rows. With dividers, listData grows by twice this number.
        return pageResults.size();
    }

    /**
     * Override to clear all our search data, since we didn't find anything.
     */
    @Override
    protected void noResultsTapped() {
        // Clear all the search results from the inputs fragment
        activeListingSearch = null;
        // Unlike Clear All, this keeps the coordinator's inputs, so the user returns to input mode
        // with the previous criteria intact.
        loadFirstPage();
    }

    /**
     * @see EKPagedListingSummaryFragment#getNoResultsMessageResourceId()
     */
    @Override
    protected int getNoResultsMessageResourceId() {
        return R.string.error_message_no_results_found;
    }

    /* ----------------------------------------------------
        UI METHODS
    ---------------------------------------------------- */

    /**
     * Adds our search inputs fragment to an activity so it renders in our content area on the main activity.
     */
    private void setupSearchInputFragment() {
        // Without an activity, the inputs cannot be shown. The header is left as it was.
        if (getActivity() == null) {
            UULog.error(getClass(), "setupSearchInputContent", "ERROR! No activity for search input fragment!");
            return;
        }

        // Hide the search header, since we're not in result mode
        listViewHeader.setVisibility(View.GONE);

        // The first time through, the inputs are fetched asynchronously and the coordinator is
        // built in the callback. Later, the static coordinator may have been created by an earlier
        // instance, so it is re-bound to this one before setupContent.
        if (searchInputsCoordinator == null) {
            // Collect search inputs before setting up our coordinator
            EKFramework.sharedInstance().getListingSearchInputs(this::setupSearchInputs);
        } else {
            searchInputsCoordinator.setListViewFragment(this);
            searchInputsCoordinator.setListener(this);
            searchInputsCoordinator.setupContent();
        }
    }

    /**
     * Setup the coordinator, which will setup all the search inputs within this fragment.
     *
     * @param searchInputs the list of all the possible search inputs
     */
    private void setupSearchInputs(ArrayList searchInputs) {
        // Each new coordinator starts from an empty search holding every available input.
        EKListingSearch listingSearch = new EKListingSearch();
        listingSearch.setInputs(searchInputs);
        searchInputsCoordinator = new EKListingSearchInputsCoordinator(this, listingSearch, this, this);
        searchInputsCoordinator.setupContent();
    }

    /**
     * Get the current listing search that has been configured by the user in the search input fragment.
     *
     * @return the current (in-progress) listing search.
     */
    @NonNull
    private EKListingSearch currentListingSearch() {
        // Requires the coordinator to exist. It stays null until getListingSearchInputs has called
        // back.
        EKListingSearch listingSearch = searchInputsCoordinator.getListingSearch();
        return listingSearch;
    }

    /**
     * Respond to the current state of the search inputs.
     *
     * @param canSearch true if we have enough search info to continue
     */
    private void updateSearchButtons(boolean canSearch) {
        // Save and Search need both valid inputs and a region. Clear All needs only valid inputs.
        // The hint stays visible until a region is chosen.
        boolean haveRegion = searchInputsCoordinator.canExecuteSearch();
        saveSearchButton.setEnabled(canSearch && haveRegion);
        clearAllButton.setEnabled(canSearch);
        searchButton.setEnabled(canSearch && haveRegion);
        searchInputHintLabel.setVisibility(haveRegion ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears the active search and all search inputs, then reloads.
     *
     * @param view - unused
     */
    private void onClearAllClicked(View view) {
        // Clear all the search results from the inputs fragment
        activeListingSearch = null;
        // The coordinator can still be null if the inputs callback has not arrived yet.
        if (searchInputsCoordinator != null) {
            searchInputsCoordinator.clearAll();
        }
        loadFirstPage();
    }

    /**
     * Fetch the listing and show the listing detail activity
     *
     * @param listingSummary The partial listing data to fetch.
     */
    private void fetchListing(@NonNull EKListingSummary listingSummary) {
        // The summary only carries partial data, so the full listing is fetched by its MLS id
        // before the detail screen opens.
        EKFramework.sharedInstance().getListing(listingSummary.getMlsId(), null, listing -> openListingDetail(listing));
    }

    /**
     * Display the Listing Detail Activity.
     *
     * @param listing The full listing data to open.
     */
    private void openListingDetail(EKListing listing) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EKExtra.LISTING, listing);
        bundle.putBoolean(EKExtra.SHOW_STATUS, true);
        this.launchActivityPush(EKListingDetailActivity.class, bundle);
    }

    /**
     * Kick off a save search when clicked, if possible.
     *
     * @param view - the button that was clicked, ignored.
     */
    private void onSaveSearchClicked(View view) {
        // Request codes 10000 here and 10001 for recommendations are distinct, so each result
        // reaches its own handler. Without the buyer module, only a search name is asked for.
        if (searchInputsCoordinator == null) {
            return;
        }
        if (EKFramework.sharedInstance().isBuyerModuleEnabled()) {
            this.launchActivityPushForResult(
                    EKSaveSearchBuyerChooserActivity.class,
                    10000,
                    this::handleSaveSearchResult);
        } else {
            if (getActivity() != null) {
                EKAlert.showEnterSaveSearchNoBuyerNameDialog(getActivity(), this::saveSearchWithoutBuyer);
            }
        }
    }

    /**
     * Save a search without a buyer, just a name.
     *
     * @param error - If there was a failure, this will be non-null. If null, then no error occurred.
     * @param searchName - The name to use for the search.
     */
    private void saveSearchWithoutBuyer(UUError error, String searchName) {

        // Cancel reports neither an error nor a name.
        if (error != null || searchName == null) {
            return;
        }

        // Get the name and create the search here
        EKListingSearch listingSearch = currentListingSearch();
        // The name is set on the object returned by the coordinator.
        listingSearch.setLegacyName(searchName);

        EKFramework.sharedInstance().saveListingSearchNoBuyer(listingSearch, this::onSearchSavedWithoutBuyer);
    }

    /**
     * Marks the Save Search business task as complete, and notifies the user.
     */
    private void onSearchSavedWithoutBuyer() {
        updateStatusMessage(R.string.search_saved, EKStatusBar.StatusMessageType.Success);
        hideStatusContainerAfterDelay();
    }

    /**
     * Callback with the selected buyers. Submit them to the Framework.
     *
     * @param resultCode The result of the picker.
     * @param data The intent that contains information about what was selected.
     */
    private void handleSaveSearchResult(int resultCode, Intent data) {

        // Check our result code to see if we canceled or we should save the search
        if (resultCode != Activity.RESULT_OK || data == null) {
            // Cancelling the picker, or receiving no data, saves nothing.
            return;
        }

        // Get our array of selected buyers
        ArrayList selectedBuyers = data.getParcelableArrayListExtra(EKExtra.BUYER_LIST);
        // Saves the inputs as they are when the picker returns. These can differ from
        // activeListingSearch if the user edited them after searching.
        EKFramework.sharedInstance().saveListingSearch(currentListingSearch(), selectedBuyers, this::onSearchSaved);
    }

    /**
     * Marks the Save Search business task as complete, and notifies the user.
     */
    private void onSearchSaved() {
        updateStatusMessage(R.string.search_saved, EKStatusBar.StatusMessageType.Success);
        hideStatusContainerAfterDelay();
    }

    /**
     * Runs a search with the current search inputs.
     *
     * @param view unused.
     */
    private void onSearchClicked(View view) {
        if (searchInputsCoordinator == null) {
            return;
        }
        // Convert the current search inputs into a search object so we can use it to search
        activeListingSearch = currentListingSearch();
        // loadFirstPage now takes the list-mode branch, because activeListingSearch is set.
        loadFirstPage();
    }

    /**
     * Handler when a listing is clicked in the list.
     *
     * @param listing The listing summary object that was clicked.
     */
    private void onListingClicked(EKListingSummary listing) {
        fetchListing(listing);
    }

    /**
     * Shows a toast indicating the user just ran a search that hit the limit.
     */
    private void showListingLimitToast() {
        Toast.makeText(getContext(), R.string.listing_limit_reached, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the recommend to buyers activity using an intent.
     *
     * Code will use our request code to correctly handle the result.
     *
     * @param listingFavorite The listing data.
     */
    private void showRecommendBuyerChooser(@Nullable EKListingSummary listingFavorite) {
        // A null summary opens nothing.
        if (listingFavorite != null) {
            Bundle bundle = new Bundle();
            bundle.putString(EKExtra.LISTING_ID, listingFavorite.getMlsId());
            this.launchActivityPushForResult(
                    EKRecommendHomesBuyerChooserActivity.class,
                    10001,
                    bundle,
                    (resultCode, data) -> handleRecommendResult(listingFavorite, resultCode, data));
        }
    }

    /**
     * Callback with the selected buyer(s). Submit to the Framework.
     *
     * @param listingSummary The listing to recommend.
     * @param resultCode The result of the recommend.
     * @param data The intent that contains information about what was selected.
     */
    private void handleRecommendResult(EKListingSummary listingSummary, int resultCode, Intent data) {

        // Check our result code to see if we canceled or we should send the recommendation
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // The activity returns an array of selected buyers
        ArrayList selectedBuyers = data.getParcelableArrayListExtra(EKExtra.BUYER_LIST);
        // No completion callback is passed, so the success status is shown as soon as the request
        // is handed off.
        EKFramework.sharedInstance().recommendListingToBuyers(listingSummary.getMlsId(), selectedBuyers);
        updateStatusMessage(R.string.recommendation_sent, EKStatusBar.StatusMessageType.Success);
        hideStatusContainerAfterDelay();
    }

    /* ----------------------------------------------------
        MAP GETTERS
    ---------------------------------------------------- */

    @Override
    @Nullable
    public LatLngBounds getMapBounds() {
        // Just ask the parent
        Context parent = getContext();
        // This fragment has no map itself and only forwards to a hosting Activity that provides
        // one. Otherwise it returns null.
        if (parent != null && parent instanceof EKListingSearchInputsCoordinator.MapBoundsProvider) {
            return ((EKListingSearchInputsCoordinator.MapBoundsProvider) parent).getMapBounds();
        }
        return null;
    }
}
