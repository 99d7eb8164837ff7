package com.brivono.fs.ekey.ui.fragments;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;

/**
 * Displays the header for a Hotsheet list view.
 */
public class EKHotsheetListHeaderFragment extends EKSearchableListingSearchResultsHeaderFragment
{
    /**
     * Creates a search results header and returns a fragment to display it after
     * it has been configured with the given parameters.
     * @param initialSortOption The initially selected sort option.
     * @return The fully configured EKHotsheetListHeaderFragment.
     */
    public static EKHotsheetListHeaderFragment newInstance(@NonNull EKListingSortOption initialSortOption)
    {
        // The sort options offered are always the Hotsheet set. The initial option should be one
        // of them.
        EKHotsheetListHeaderFragment fragment = new EKHotsheetListHeaderFragment();
        fragment.setBundleArgs(initialSortOption, EKListingSortOption.hotsheetSortOptions());
        return fragment;
    }

    @Override
    protected int getLayoutResourceId()
    {
        // The subclass only changes the layout. Sorting behavior comes from the base header
        // fragment.
        return R.layout.fragment_hotsheet_list_header;
    }
}
