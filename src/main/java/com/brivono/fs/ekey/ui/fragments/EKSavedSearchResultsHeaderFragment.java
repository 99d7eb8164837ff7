/*
 * Extends the listing-search results header for saved searches by adding a buyer label.
 * newInstance fills the base-class arguments with the starting sort and the full list of sort
 * options, and getLayoutResourceId swaps in the saved-search layout. The buyer label is rewritten
 * from the current listing search whenever either the search or the view arrives.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;

public class EKSavedSearchResultsHeaderFragment extends EKListingSearchResultsHeaderFragment
{
	// Static Functions

	public static EKSavedSearchResultsHeaderFragment newInstance(@NonNull EKListingSortOption sortOption)
	{
		// Saved Search header specific args
		EKSavedSearchResultsHeaderFragment instance = new EKSavedSearchResultsHeaderFragment();
		instance.setBundleArgs(sortOption, EKListingSortOption.listingSortOptions());

		return(instance);
	}

	// Private Variables

	private		AppCompatTextView		buyerLabelView;

	// Public Functions

	@Override
	public void setListingSearch(@NonNull EKListingSearch listingSearch)
	{
		// Call super
		super.setListingSearch(listingSearch);

		// Update display name
		updateDisplayName();
	}

	// Private Functions

	private void updateDisplayName()
	{
		// Either call can come first: before the view exists the label is null and nothing is
		// written, and onCreateView fills it in later. With no search yet, the label keeps its
		// layout text.
		if ((listingSearch != null) && (buyerLabelView != null))
			buyerLabelView.setText(EKStrings.formatDisplayName(listingSearch));
	}

	// Protected Functions

	@Override
	protected int getLayoutResourceId()
	{
		return(R.layout.fragment_saved_search_results_header);
	}

	// Override Functions

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null)
		{
			buyerLabelView = (AppCompatTextView) view.findViewById(R.id.buyerLabel);

			// Display name
			updateDisplayName();
		}

		// Return bound view
		return(view);
	}
}
