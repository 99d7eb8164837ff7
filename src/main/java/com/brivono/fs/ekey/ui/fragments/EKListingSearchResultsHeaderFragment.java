package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.ui.EKSortOptionsPickerActivity;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;
import com.brivono.fs.ekey.ui.core.EKExtra;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

/**
 * Header for the listing results that shows some context information and allows the user to update.
 */
public class EKListingSearchResultsHeaderFragment extends EKBaseFragment {

    /**
     * This must be implemented by an activity and/or framework hosting the fragment.
     */
    public interface Listener {
        /**
         * Called when our current sort option has changed.
         * @param sortOption the new sort option
         */
        void onSortOptionChanged(@NonNull EKListingSortOption sortOption);
    }

    /**
     * Set in onAttach and cleared in onDetach. It is only valid while attached.
     */
    @Nullable protected Listener listener;
    protected AppCompatTextView sortLabel;
    protected AppCompatTextView countLabel;
    protected AppCompatTextView summaryLabel;
    /**
     * Filled from the arguments or saved state in onCreate, not at construction.
     */
    @NonNull protected EKListingSortOption sortOption;
    @Nullable protected EKListingSearch listingSearch;

    /**
     * Final and refilled in place. onCreate clears it first, so recreation never duplicates
     * options.
     */
    private final ArrayList<EKListingSortOption> availableSortOptions = new ArrayList<>();

    /**
     * Creates a new instance of the fragment.
     *
     * @param sortOption The default sort option.
     * @param sortOptions The list of available sort options (one of which should be the default/given sort option).
     * @return A new instance of EKListingSearchResultsHeaderFragment
     */
    public static EKListingSearchResultsHeaderFragment newInstance(@NonNull EKListingSortOption sortOption, @NonNull ArrayList<EKListingSortOption> sortOptions) {

        EKListingSearchResultsHeaderFragment fragment = new EKListingSearchResultsHeaderFragment();
        // Values go into the fragment arguments so they survive recreation by the FragmentManager.
        fragment.setBundleArgs(sortOption, sortOptions);
        return fragment;
    }

    /* ----------------------------------------------------
        LIFECYCLE
    ---------------------------------------------------- */

    /**
     * Called when the fragment is first attached a context.
     *
     * For this fragment, this just ensures our context or parent implements the Listener interface.
     *
     * @param context The context managing this fragment.
     */
    @Override
    public void onAttach(Context context) {
        // A hosting Activity takes precedence over the parent fragment. If neither implements
        // Listener, attaching fails immediately instead of failing later on a sort change.
        super.onAttach(context);

        // Handle listener's response
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        } else if (getParentFragment() != null && getParentFragment() instanceof  Listener) {
            this.listener = (Listener) getParentFragment();
        } else {
            throw new RuntimeException("Must implement " + Listener.class);
        }
    }

    /**
     * Initialize the fragment.
     *
     * Our onCreate method means the fragment is being started for the first time.
     *
     * We may have been recreated during configuration change and have been given
     * a saved instance state that we should apply.
     *
     * @param savedInstanceState if the fragment has been recreated, its prior state as supplied here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // When saved state is present, it is read with the same keys in place of the original
        // arguments.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        }

        // Cleared before the arguments are read, so a missing list leaves no options rather than
        // stale ones.
        availableSortOptions.clear();
        if (args != null) {
            // Setup for our initial sort option
            this.sortOption = args.getParcelable("SortOption");

            // Add all the available sort options
            ArrayList<EKListingSortOption> sortOptions = args.getParcelableArrayList("AvailableSortOptions");
            if (sortOptions != null) {
                availableSortOptions.addAll(sortOptions);
            }
        }
    }

    /**
     * Create our view and setup the default header state.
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
        View fragmentView = inflater.inflate(getLayoutResourceId(), container, false);

        // Setup our ui controls
        sortLabel = fragmentView.findViewById(R.id.sortLabel);
        countLabel = fragmentView.findViewById(R.id.countLabel);
        summaryLabel = fragmentView.findViewById(R.id.searchSummary);
        // Labels exist only from here on. The update methods below depend on them.
        sortLabel.setOnClickListener(this::onSortLabelClicked);

        // Setup the label to match our current sort option
        updateSortOptionLabel();
        // Applies a search that was given through setListingSearch before this view existed.
        updateSummaryLabel();

        return fragmentView;
    }

    /**
     * Get the layout resource id to use.
     *
     * Subclasses may override to use their own resource.
     *
     * @return the layout resource Id used to inflate the view.
     */
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.fragment_listing_search_results_header;
    }

    /**
     * Called when the fragment is no longer in use.
     *
     * This is called after onDestroyView() and is our cue to clean up everything else.
     *
     * For this fragment, we simply remove our listener here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("SortOption", sortOption);
        outState.putParcelableArrayList("AvailableSortOptions", availableSortOptions);
    }

    /* ----------------------------------------------------
        UI METHODS
    ---------------------------------------------------- */

    /**
     * Show the sort option picker so the user can choose a new sort option.
     *
     * @param view unused.
     */
    private void onSortLabelClicked(View view) {
        Bundle bundle = new Bundle();
        // The picker receives the full option list and the current selection. Request code 1001
        // routes its result to handleSortPickerResult.
        bundle.putParcelableArrayList(EKExtra.SORT_BY_OPTIONS, availableSortOptions);
        bundle.putParcelable(EKExtra.SORT_BY_SELECTED, sortOption);
        launchActivityPushForResult(
                EKSortOptionsPickerActivity.class,
                1001,
                bundle,
                (resultCode, data) -> handleSortPickerResult(resultCode, data));
    }

    /**
     * Update the label with the currently selected sort option.
     */
    protected void updateSortOptionLabel() {
        sortLabel.setText(EKStrings.getSortByTextVerbose(sortOption));
    }

    /**
     * Update the summary label with the currently selected search inputs.
     */
    private void updateSummaryLabel() {
        // Both may be null: the search before setListingSearch, the label before onCreateView.
        // Whichever happens second fills in the text.
        if(listingSearch != null && summaryLabel != null) {
            summaryLabel.setText(EKStrings.formatListingSearchSummary(listingSearch));
        }
    }

    /**
     * Update the sort option stored in our fragment.
     *
     * @param newSortOption optional sort option.
     */
    protected void changeSortOption(@Nullable EKListingSortOption newSortOption) {

        UULog.debug(getClass(), "changeSortOption", "Sort picker is done, selection: " + newSortOption);

        // Store the new option
        this.sortOption = newSortOption;
    }

    /**
     * Handle sort option selected from the picker.
     *
     * @param resultCode The result of the picker.
     * @param data The intent that contains information about what was selected.
     */
    private void handleSortPickerResult(int resultCode, Intent data) {

        // Get the selected sort option
        if (data != null) {
            EKListingSortOption selectedSortOption = data.getParcelableExtra(EKExtra.SORT_BY_SELECTED);
            if (selectedSortOption != null) {
                changeSortOption(selectedSortOption);

                // Make sure that we update our label and trigger a re-sort
                updateSortOptionLabel();
                // The label is updated before notifying. The listener compares against its own
                // copy and schedules a reload only on a real change.
                listener.onSortOptionChanged(sortOption);
            }
        }
    }

    /* ----------------------------------------------------
        GETTERS
    ---------------------------------------------------- */

    /**
     * Get the label that shows the count of listing items found.
     *
     * Allows the parent class that hosts the header to update this as the results get updated.
     */
    public AppCompatTextView getCountLabel() {
        // Null until onCreateView has run.
        return countLabel;
    }

    /* ----------------------------------------------------
        SETTERS
    ---------------------------------------------------- */

    /**
     * Store the available sort options for later use and display in the sort option picker.
     *
     * @param sortOptions the list of options our picker can show.
     */
    protected void setAvailableSortOptions(@NonNull ArrayList<EKListingSortOption> sortOptions) {
        // Cleared first, so the list is replaced rather than appended to.
        availableSortOptions.clear();
        availableSortOptions.addAll(sortOptions);
    }

    /**
     * Store bundle args for later processing.
     *
     * @param defaultSortOption the default sort option to start with
     * @param sortOptions the list of available options to show in the sort by picker.
     */
    protected void setBundleArgs(@NonNull EKListingSortOption defaultSortOption, @NonNull ArrayList<EKListingSortOption> sortOptions) {
        // Existing arguments are reused so other keys are kept. The key names must match those
        // read in onCreate.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("SortOption", defaultSortOption);
        bundle.putParcelableArrayList("AvailableSortOptions", sortOptions);
        setArguments(bundle);
    }

    /**
     * Set the listing search criteria that we should show on the header summary label
     *
     * @param listingSearch the search inputs
     */
    public void setListingSearch(@NonNull EKListingSearch listingSearch) {
        // Safe to call before the view exists. The label is then filled in onCreateView.
        this.listingSearch = listingSearch;
        updateSummaryLabel();
    }
}
