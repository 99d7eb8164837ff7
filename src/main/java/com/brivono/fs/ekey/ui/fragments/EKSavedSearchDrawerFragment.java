/*
 * Drives a drawer with two modes that share one list. With no listingSearch it lists the saved
 * searches for the buyer given to newInstance. Once a search is picked, it pages through that
 * search's listings, with a header and an add-to-buyers footer. selectSearch and onSearchSaved
 * switch modes by setting or clearing listingSearch and then calling loadFirstPage, which either
 * rebuilds the saved-search list or hands paging to the base class, whose loadPage and
 * handlePageResults fill listData. A search with no buyer can be linked to buyers through a
 * chooser activity, which deletes the old record and saves a new one.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSavedSearchSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.ui.EKEditSavedSearchActivity;
import com.brivono.fs.ekey.ui.EKSaveSearchBuyerChooserActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListBlankItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListingSavedSearchSummaryItem;
import com.brivono.fs.ekey.ui.core.EKListItems;
import com.brivono.fs.ekey.ui.core.EKSavedSearchListItem;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

public class EKSavedSearchDrawerFragment extends EKPagedListingSummaryFragment<EKListingSavedSearchSummary> implements EKListingSearchResultsHeaderFragment.Listener
{
	// Static Functions

	public static EKSavedSearchDrawerFragment newInstance(@Nullable EKBuyer buyer)
	{
		EKSavedSearchDrawerFragment instance = new EKSavedSearchDrawerFragment();

		Bundle bundle = new Bundle();
		// The buyer may be null; onCreateView reads it back from the arguments, and
		// reloadSavedSearches passes it as it is to listSavedSearches.
		bundle.putParcelable(EKExtra.BUYER, buyer);

		instance.setArguments(bundle);

		return(instance);
	}

	// Private Variables

	private		EKBuyer							buyer = null;
	/**
	 * Null means the saved-search list is showing, and non-null means that search's listings are
	 * showing; loadFirstPage, loadPage and the button logic all branch on it.
	 */
	private		EKListingSearch					listingSearch = null;
	/**
	 * Sort used by loadPage; the header fragment is created with the same value, and changes come
	 * back through onSortOptionChanged.
	 */
	private		EKListingSortOption				sortOption = EKListingSortOption.PriceLowToHigh;

	private		EKSavedSearchResultsHeaderFragment	headerFragment;

	private		AppCompatButton					addToBuyersButton;

	// Private Functions

	private void onSearchSaved()
	{
		// Let the user know
		updateStatusMessage(R.string.search_saved, EKStatusBar.StatusMessageType.Success);
		hideStatusContainerAfterDelay();

		// Clear search results and go back to the list
		listingSearch = null;

		// With listingSearch cleared, loadFirstPage takes its reloadSavedSearches branch and the
		// drawer returns to the saved-search list.
		loadFirstPage();
	}

	private void onEditSearchResult(int resultCode, Intent intent)
	{
		reloadSavedSearches();
	}

	private void onMigrateChoice(EKListingSearch search, boolean isLink)
	{
		// isLink is the answer from the migrate dialog: the link button sends the search to the
		// buyer chooser, and the delete button removes it. Either way the list is reloaded at
		// once; a linked search is only replaced later, in onBuyerChosenForSearch.
		if (isLink)
			chooseBuyerForSearch(search);
		else
			EKFramework.sharedInstance().deleteListingSearch(search);

		reloadSavedSearches();
	}

	private void onBuyerChosenForSearch(EKListingSearch search, int resultCode, Intent intent)
	{
		// Any other result code, or a missing intent, leaves the search exactly as it was.
		if (resultCode == Activity.RESULT_OK && intent != null)
		{
			// These buyers become the search's buyers when it is saved again below; once that save
			// completes, onSearchSaved shows a status message and returns to the list.
			final ArrayList<EKBuyer> buyers = intent.getParcelableArrayListExtra(EKExtra.BUYER_LIST);

			// Kill the old one
			EKFramework.sharedInstance().deleteListingSearch(search);

			// Force a new id
			search.setSearchId(0L);

			// Save it
			EKFramework.sharedInstance().saveListingSearch(search, buyers, () -> onSearchSaved());
		}
	}

	private void openSavedSearch(EKListingSearch search)
	{
		// Allow editing of saved search
		if (EKFramework.sharedInstance().isBuyerModuleEnabled())
		{
			Bundle bundle = new Bundle();
			bundle.putParcelable(EKExtra.LISTING_SEARCH, search);

			// A search already tied to a buyer opens straight in the editor; one with no buyer
			// first asks whether to link it to buyers or delete it.
			if (search.getBuyer() != null)
			{
				launchActivityPushForResult(EKEditSavedSearchActivity.class, 1234, bundle,
					(resultCode, intent) -> onEditSearchResult(resultCode, intent));
			}
			else
			{
				if (getActivity() != null)
				{
					EKQuestionDialog questionDialog = EKQuestionDialog.newInstance(R.layout.dialog_question, -1,
						R.string.alert_saved_search_migrate_title,
						R.string.alert_saved_search_migrate_link_button,
						R.string.alert_saved_search_migrate_delete_button,
						(isLink) -> onMigrateChoice(search, isLink));

					// The negative button here deletes the search, so a cancel must not be routed
					// to the negative callback.
					questionDialog.setInvokeNegativeOnCancel(false);

					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					// Any earlier dialog under the same tag is removed first, so at most one
					// migrate question is shown.
					Fragment existingFragment = fragmentManager.findFragmentByTag("QuestionDialog");
					if (existingFragment != null)
						fragmentTransaction.remove(existingFragment);

					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

					questionDialog.show(fragmentManager, "QuestionDialog");
				}
			}
		}
		else
		{
			// Without the buyer module, every search opens in the editor, and the list is reloaded
			// when it returns, whatever the result code.
			Bundle bundle = new Bundle();
			bundle.putParcelable(EKExtra.LISTING_SEARCH, search);

			launchActivityPushForResult(EKEditSavedSearchActivity.class, 1234, bundle,
				(resultCode, intent) -> onEditResult(resultCode, intent));
		}
	}

	private void onEditResult(int resultCode, Intent intent)
	{
		reloadSavedSearches();
	}

	private void onSearchClicked(EKListingSearch search)
	{
		selectSearch(search);
	}

	private void selectSearch(@NonNull EKListingSearch search)
	{
		listingSearch = search;

		loadFirstPage();
	}

	private void onAddToBuyersClicked(View view)
	{
		recommendCheckedListings();
	}

	/**
	 * Runs only from the footer button, and the footer is visible only while a search's listings
	 * are shown. For a search tied to a buyer it sends the checked listings to that buyer;
	 * otherwise the button acts as the link action and opens the buyer chooser.
	 */
	private void recommendCheckedListings()
	{
		// Is this a buyer-associated search?
		if (listingSearch.getBuyer() != null)
		{
			// Gather the mls ids of the checked listings
			final ArrayList<String> mlsIds = getCheckedMlsIds();

			// Send the listings
			if (mlsIds.size() > 0)
			{
				EKFramework.sharedInstance().recommendListingsToBuyer(listingSearch.getBuyer(), mlsIds);

				// Let the user know
				updateStatusMessage(R.string.recommendation_sent, EKStatusBar.StatusMessageType.Success);
				hideStatusContainerAfterDelay();

				// Reset the state of the buttons
				saveItemChanges();
				// After the items save their changes, the adapter redraws them and
				// updateAddButtonState checks the button again against the new item values.
				listAdapter.notifyDataSetChanged();

				updateAddButtonState();
			}
		}
		else
			chooseBuyerForSearch(listingSearch);
	}

	/**
	 * Only summary items are inspected, so the blank spacer and divider rows are skipped; an item
	 * counts when getValue is true, and the result is empty if none are.
	 */
	private @NonNull ArrayList<String> getCheckedMlsIds()
	{
		ArrayList<String> mlsIds = new ArrayList<>();

		for (EKListingSavedSearchSummaryItem item : EKListItem.getListItemsOfType(EKListingSavedSearchSummaryItem.class, listData))
		{
			if (item.getValue())
				mlsIds.add(item.getMlsId());
		}

		return(mlsIds);
	}

	private void chooseBuyerForSearch(@NonNull EKListingSearch search)
	{
		launchActivityPushForResult(EKSaveSearchBuyerChooserActivity.class, 10000,
			(resultCode, intent) -> onBuyerChosenForSearch(search, resultCode, intent));
	}

	private void saveItemChanges()
	{
		// Ask the items to save their changes
		for (EKListingSavedSearchSummaryItem item : EKListItem.getListItemsOfType(EKListingSavedSearchSummaryItem.class, listData))
			item.saveChanges();
	}

	private void onItemCheckChanged(@SuppressWarnings("unused") Boolean value)
	{
		updateAddButtonState();
	}

	/**
	 * For a search tied to a buyer, the button is enabled only when some item value has changed.
	 * For a search with no buyer, or in list mode, the button is the link action and stays
	 * enabled.
	 */
	private void updateAddButtonState()
	{
		// Show disabled state if we don't have any changes
		if ((listingSearch != null) && (listingSearch.getBuyer() != null))
			addToBuyersButton.setEnabled(isAnyItemChecked());
		else
			addToBuyersButton.setEnabled(true);
	}

	private boolean isAnyItemChecked()
	{
		// Delegates to EKListItems.hasAnyValueChanged over every row of listData.
		return(EKListItems.hasAnyValueChanged(listData));
	}

	private void populateSavedSearches(ArrayList<EKListingSearch> searches)
	{
		// Each row gets two callbacks: a click selects the search and shows its listings, and the
		// other action opens it through openSavedSearch.
		for (final EKListingSearch search : searches)
			listData.add(new EKSavedSearchListItem(search,
							() -> onSearchClicked(search),
							() -> openSavedSearch(search)));

		listAdapter.notifyDataSetChanged();

		updateAddButtonState();
	}

	/**
	 * The spacer row goes in at once, and the search rows are added only when listSavedSearches
	 * delivers them to populateSavedSearches.
	 */
	private void reloadSavedSearches()
	{
		// Make sure these are hidden if applicable
		listViewHeader.setVisibility(View.GONE);
		listViewFooter.setVisibility(View.GONE);

		// Clear out existing items
		listData.clear();

		// Indent for the header - and scrolling
		listData.add(new EKListBlankItem(R.dimen.saved_search_list_top_space));

		// Ask for results
		EKFramework.sharedInstance().listSavedSearches(buyer, searches -> populateSavedSearches(searches));
	}

	@Override
	protected @Nullable AppCompatTextView getCountLabel()
	{
		// Null until onCreateView creates the header fragment.
		return((headerFragment != null) ? headerFragment.getCountLabel() : null);
	}

	@Override
	protected int handlePageResults(@NonNull ArrayList<EKListingSavedSearchSummary> pageResults)
	{
		// items collects the raw summaries for notifyPageLoaded, while listData gets two rows per
		// result, the summary item and a divider. For example, 20 results add 40 rows, and 20 is
		// returned as the page's result count.
		ArrayList<EKListingSummary> items = new ArrayList<>();

		// Loop thru and add results
		for (EKListingSavedSearchSummary result : pageResults)
		{
			// Add for data binding
			items.add(result);

			// Create a slightly more specialized list item
			EKListingSavedSearchSummaryItem item = new EKListingSavedSearchSummaryItem(result, (value) -> onItemCheckChanged(value));
			// Checkboxes are shown only when the search has a buyer to recommend the listings to.
			item.setCheckboxVisible((listingSearch.getBuyer() != null));

			listData.add(item);

			// Separate items with a divider
			listData.add(new EKListDividerItem());
		}

		notifyPageLoaded(items);

		return(pageResults.size());
	}

	@Override
	protected void loadFirstPage()
	{
		// Did we have a previous search?
		if (listingSearch != null)
		{
			// Reset state
			listData.clear();
			listAdapter.notifyDataSetChanged();

			// Actually display these
			listViewHeader.setVisibility(View.VISIBLE);
			listViewFooter.setVisibility(View.VISIBLE);

			// The header gets the search before paging starts, so its labels match the listings
			// below it.
			headerFragment.setListingSearch(listingSearch);

			// Change button depending on association to buyer or not
			if (listingSearch.getBuyer() != null)
				addToBuyersButton.setText(R.string.add_to_buyers_app_caps);
			else
				addToBuyersButton.setText(R.string.alert_saved_search_migrate_link_button);

			// Paging of the selected search is left to the base class from here on.
			super.loadFirstPage();
		}
		else
			reloadSavedSearches();
	}

	/**
	 * When listingSearch is null, no query is made and resultDelegate is never called. The sort
	 * applied to pageRequest is read from sortOption on each call, so a changed sort applies from
	 * the next request.
	 */
	@Override
	protected void loadPage(@NonNull SPQueryPageRequest request, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingSavedSearchSummary>> resultDelegate)
	{
		// Function should only be called when listingSearch is not null
		if (listingSearch != null)
		{
			// Prepare request
			pageRequest.setSingleSortBy(sortOption.columnName(), sortOption.isSortAscending());

			// Request
			EKFramework.sharedInstance().querySavedSearch(pageRequest, listingSearch, resultDelegate);
		}
	}

	// Override Functions

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		Bundle arguments = getArguments();
		// buyer stays null when no arguments were set.
		if (arguments != null)
			buyer = arguments.getParcelable(EKExtra.BUYER);

		// Add to buyers button
		EKButtonToolbar buttonToolbar = new EKButtonToolbar(getContext());
		// The toolbar sits inside listViewFooter, so the button shows and hides with the footer as
		// the drawer switches modes.
		listViewFooter.addView(buttonToolbar);

		addToBuyersButton = buttonToolbar.addButton(R.string.add_to_buyers_app_caps);
		addToBuyersButton.setOnClickListener(button -> onAddToBuyersClicked(button));

		// Light grey in the remains
		listView.setBackgroundColor(getResources().getColor(R.color.pale_grey_two));

		// No search, just list
		listingSearch = null;

		// Create the header for the list
		headerFragment = EKSavedSearchResultsHeaderFragment.newInstance(sortOption);

		// The header is added as a child fragment in the listViewHeader container, so it follows
		// this fragment's lifecycle.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.listViewHeader, headerFragment, "ListViewHeaderFragment");
		transaction.commit();

		return(view);
	}

	@Override
	public void onSortOptionChanged(@NonNull EKListingSortOption sortOption)
	{
		// Picking the sort already in use does nothing; otherwise the new value is stored for
		// loadPage, and forceReloadOnResume is raised for the base class.
		if (this.sortOption != sortOption)
		{
			this.sortOption = sortOption;

			forceReloadOnResume = true;
		}
	}
}
