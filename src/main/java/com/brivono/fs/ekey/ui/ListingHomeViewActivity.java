package com.brivono.fs.ekey.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;

import java.util.Vector;

/**
 *  This class shows the home view for the listings menu
 */
public class ListingHomeViewActivity extends ViewActivityBase
{
	private AndroidLocalDatabase localDB;
	private ListingHomeCursorAdapter mAdapter;
	private Vector<SearchCriteria[]> searchCriterias =
			new Vector<SearchCriteria[]>();
	/**
	 * Static, so these cursors are shared by every instance of this activity.
	 */
	private static Cursor homeCursor;
	private static Cursor searchCursor;
	private MarketArea marketArea = new MarketArea();

	// setting maximum number of records to be retrieved from the database
	// maxRows
	public static final int maxRows = 500;

	private ListView list;

	// variable to automatically go to hotsheets.
	private boolean jumpToHotsheets = false;

	@Override
	protected String getViewTitle()
	{
		return UiTools.LISTING_CONTEXT_PLURAL;
	}

	@Override
	protected void initView(Object initObject)
	{
		// When given, initObject must be a Boolean. null leaves jumpToHotsheets false.
		if (initObject != null)
			jumpToHotsheets = (Boolean) initObject;

		setContentView(R.layout.listing_home_view);

		// localDatabase must be an AndroidLocalDatabase. The home cursor query fills
		// searchCriterias in row order, and both the adapter and the click handler index it by
		// position minus 5.
		localDB = (AndroidLocalDatabase) localDatabase;

		// obtain the market area fields
		localDB.getMarketArea(marketArea);

		// obtain only user defined searches, pass searchCriterias vector that
		// will be filled with SearchCriteria's values.
		homeCursor = localDB.getListingHomeCursor(searchCriterias);

		// create a custom adapter for the cursor
		mAdapter = new ListingHomeCursorAdapter(
				this,
				R.layout.listing_home_row_view, // listing at listing_home_row_view.xml
				homeCursor, // Give the cursor to the list adapter
				new String[] { "Title", "Notes" }, // columns from cursor that
													// fills
				// the list where
				new int[] { R.id.listingHomeProfileSearches, R.id.listingHomeNotes }, // ids
																					// of
																					// views
																					// to
																					// place
																					// the
																					// text
				localDB,
				marketArea,
				searchCriterias,
				eventListener // listener to events
				);

		// assign the list view
		list = (ListView) findViewById(R.id.listingHomeList);

		// Set the data adapter for this listview
		list.setAdapter(mAdapter);

		// listener to handle click on list item
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				// Handle list item click
				public void onItemClick(
						AdapterView<?> parent,
						View v,
						int position,
						long id)
				{
					// Position 4 is the saved-searches header and matches no branch, so clicking
					// it does nothing.
					if (position == 0)
					{
						// Quick Search
						eventListener
								.postEvent(new Event(EventCode.EDATA_ACTIVATE_LISTING_SEARCH));
					} else if (position == 1)
					{
						// Advanced Search
						eventListener
								.postEvent(new Event(
										EventCode.EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH));
					} else if (position == 2)
					{
						// Hotsheets
						// obtain the records for hotsheets
						searchCursor = localDB.getListingCursor(
								null,
								maxRows,
								true,
								false,
								false,
								null,
								null);
						// The result event carries a six-element array whose last entry is the
						// title. The fifth entry is true only for My Listings.
						eventListener
								.postEvent(new Event(
										EventCode.LISTINGS_SHOW_RESULTS,
										new Object[] {
												searchCursor,
												null,
												null,
												false,
												false,
												UiTools.LISTING_SEARCH_MENU_HOTSHEETS }));
					} else if (position == 3)
					{
						// My Listings
						// obtain the records for my listings
						searchCursor = localDB.getListingCursor(
								null,
								maxRows,
								false,
								true,
								false,
								null,
								null);
						eventListener
								.postEvent(new Event(
										EventCode.LISTINGS_SHOW_RESULTS,
										new Object[] {
												searchCursor,
												null,
												null,
												false,
												true,
												UiTools.LISTING_SEARCH_MENU_MY_LISTINGS }));
					} else if (position > 4)
					{
						// User defined profiles. Profile position 0 is located
						// on position number 5 (last default search
						// position is 3)

						// ** Verify and clean search criterias

						FieldHeader[] fh = localDB.getAllFieldHeaders();
						// Criteria are cleaned first, so the market area below is derived from the
						// cleaned criteria and the query runs with them. Position 5 maps to index
						// 0.
						CoreTools.verifyAndCleanSearchCriteria(
								fh,
								searchCriterias.get(position - 5));

						// ** Calculate the proper market area state based on
						// the criterias chosen

						CoreTools.populateMarketAreaFromSearchCriteria(
								marketArea,
								searchCriterias.get(position - 5));

						// marketArea is the same object handed to the adapter, so this click also
						// changes what the adapter passes on for saved searches.
						searchCursor = localDB.getListingCursor(
								null,
								maxRows, // maximum number of records
								false,
								false,
								true,
								marketArea,
								searchCriterias.get(position - 5));

						eventListener
								.postEvent(new Event(
										EventCode.LISTINGS_SHOW_RESULTS,
										new Object[] {
												searchCursor,
												null,
												null,
												false,
												false,
												UiTools.LISTING_SEARCH_MENU_SAVED_SEARCH }));
					}
				} // END OnItemClick()
			});

		// Posted straight from initView so the view opens on hotsheets without a click.
		if (jumpToHotsheets)
		{
			// obtain the records for hotsheets
			searchCursor = localDB.getListingCursor(
					null,
					maxRows,
					true,
					false,
					false,
					null,
					null);
			eventListener
					.postEvent(new Event(
							EventCode.LISTINGS_SHOW_RESULTS,
							new Object[] {
									searchCursor,
									null,
									null,
									false,
									false,
									UiTools.LISTING_SEARCH_MENU_HOTSHEETS }));
		}
	}

	@Override
	protected Event getEscapeEvent()
	{
		return new Event(EventCode.VIEW_DONE, viewController);
	}

	@Override
	protected String getHelpFile()
	{
		return "file:///android_asset/listing_home_help.htm";
	}

	protected void onDestroy()
	{
		localDB.endRosterListingCursor();
		super.onDestroy();
	}

	public void refreshView()
	{
		// The first refresh after a jump to hotsheets only clears the flag and keeps the current
		// cursor. Later refreshes requery.
		if (!jumpToHotsheets)
		{

			// refresh the list
			searchCriterias.clear();

			// Update the cursor by requerying it
			homeCursor = localDB.getListingHomeCursor(searchCriterias);
			// changeCursor closes the previous cursor. The criteria vector was cleared first
			// because the query refills it, and leftover entries would misalign the position minus
			// 5 lookups.
			mAdapter.changeCursor(homeCursor);
		} else
		{
			jumpToHotsheets = false;
		}
	}
}
