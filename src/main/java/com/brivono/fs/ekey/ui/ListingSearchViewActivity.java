/*
 * Shows listings from the local database and, when opened with no data, lets the user search them
 * as they type. When opened with an argument array, it shows the cursor in slot 0, takes the
 * personals flag from slot 4 and the title from slot 5, and hides the search box and listing
 * count. Otherwise it loads up to listingMax listings for an empty query and keeps the list hidden
 * until text is entered. Typing calls searchDB, which queries on a background thread and posts the
 * result back through the Handler. The searching flag and userSearchText let only one query run at
 * a time and rerun it with the latest text when it finishes. Tapping a row loads that listing and
 * posts an event that opens its details.
 */
package com.brivono.fs.ekey.ui;

import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;

public class ListingSearchViewActivity extends ViewActivityBase {

	private ListView list;
	/**
	 * Each cursor column name is shown in the row view whose id sits at the same position in `to`,
	 * so both arrays must keep the same length and order.
	 */
	private final String[] columns = { "Area", "Addr", "Stat", "LPrice" };
	private final int[] to = { R.id.listingArea, R.id.listingAddress, R.id.listingStatus, R.id.listingPrice };
	private AndroidLocalDatabase localDB;
	private Handler handler;
	private ListingCursorAdapter mAdapter;
	private ProgressBar pBar;
	/**
	 * True from the start of searchDB until its result is applied on the UI thread; while it is
	 * set, text changes only update userSearchText.
	 */
	private boolean searching;
	/**
	 * Starts empty, so the first non-empty text typed always differs from it and starts a search.
	 */
	private String userSearchText = "";
	private TextView searchHelp;
	private TextView footerDivider;
	private static Toast warning;
	/**
	 * Caps the rows of every query; a result that reaches this count shows the warning toast.
	 */
	private static final int listingMax = 500;
	private static final int minCharCount = 1;
	/**
	 * Static, like warning and title, so the value is shared by every instance of this activity.
	 */
	private static Cursor searchCursor;
	private FieldHeader[] headers;
	private MarketArea marketArea;
	private static String title;
	private boolean personals;
	private TextView listingCountText;

	@Override
	protected String getViewTitle() {
		return title;
	}

	@Override
	protected void initView(Object data) {
		setContentView(R.layout.listing_quick_search_view);
		warning = Toast.makeText(getApplicationContext(), "Only showing top " + String.valueOf(listingMax) + " listings, please refine search", Toast.LENGTH_SHORT); // TODO:
																																					// use
																																					// static
																																					// string
		localDB = (AndroidLocalDatabase) this.localDatabase;
		// The Handler is bound to the thread running initView, so runnables posted from the search
		// thread run on that thread.
		handler = new Handler();
		pBar = (ProgressBar) this.findViewById(R.id.listingProgressBar);
		pBar.setVisibility(View.GONE);
		searchHelp = (TextView) findViewById(R.id.listingHelpText);
		footerDivider = (TextView) findViewById(R.id.listingListFooter);

		// data must be an Object array; only slots 0, 4 and 5 are read, and slot 4 must hold a
		// non-null Boolean to unbox.
		if (data != null) {
			Object[] args = (Object[]) data;
			searchCursor = (Cursor) args[0];
			this.personals = (Boolean) args[4];// 5th parameter is the personals
												// flag
			title = (String) args[5]; // 6th parameter is title for context of
										// where the search took place
			searchHelp.setVisibility(View.GONE);
		} else {
			searchCursor = localDB.getListingCursor("", listingMax, false, false, false, null, null);
			title = UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH;
		}

		// An empty cursor leaves nothing to show, so the view closes and LISTING_NO_RECORDS_FOUND
		// is posted instead.
		if (searchCursor.moveToFirst()) {

			// Headers and market area are loaded once here and reused by every row click.
			headers = localDB.getAllFieldHeaders();
			marketArea = new MarketArea();
			localDB.getMarketArea(marketArea);
			mAdapter = new ListingCursorAdapter(this, R.layout.listing_row_view, searchCursor, columns, to, localDB);

			list = (ListView) this.findViewById(R.id.listingList);

			list.setAdapter(mAdapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Listing l = new Listing(headers, marketArea);
					// The row id from the adapter is cast to int and used as the listing index,
					// with personals choosing which set is read.
					localDB.getListingAtIndex(personals, l, (int) id);
					eventListener.postEvent(new Event(EventCode.LISTING_DETAILS_ACTIVATE, l));
				}
			});

			if (data == null) { // if a saved/custom search was entered, don't
								// hide these initially
				list.setVisibility(View.INVISIBLE);
				footerDivider.setVisibility(View.INVISIBLE);
			}

			// The warning shows only for the three search titles and only when the count reached
			// the cap, e.g. a quick search returning 500 rows.
			if ((title.equalsIgnoreCase(UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH) || title.equalsIgnoreCase(UiTools.LISTING_SEARCH_MENU_SAVED_SEARCH) || title
					.equalsIgnoreCase(UiTools.LISTING_SEARCH_MENU_CUSTOM_SEARCH)) && (searchCursor.getCount() >= listingMax)) {
				warning.show();
			}

			listingCountText = (TextView) findViewById(R.id.listingCountText);

			if (data == null) { // is quick search
				// This is the total listing count in the local database, not the count of the
				// current result.
				listingCountText.setText(UiTools.formatContextText(localDB.getListingCount(), "Listing", "Listings"));
			} else { // custom or saved search results, don't show listing count
				listingCountText.setVisibility(View.GONE);
			}

			EditText search = (EditText) this.findViewById(R.id.listingSearchText);
			if (data == null) {
				search.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						// The comparison ignores case, so changing "abc" to "ABC" starts no new
						// search.
						if (!userSearchText.equalsIgnoreCase(s.toString())) {
							userSearchText = s.toString();

							// While a search runs the text is only recorded; the completion code
							// in searchDB picks it up.
							if (!searching) {
								// With a minimum of 1, any non-empty text searches and clearing
								// the box returns to the help state.
								if (userSearchText.length() >= minCharCount) {
									searchDB(userSearchText);
								} else {
									// TODO: use static string(s)
									searchHelp.setText("Enter MLS ID, ZIP Code or Street Address to begin searching...");
									searchHelp.setVisibility(View.VISIBLE);
									list.setVisibility(View.INVISIBLE);
									footerDivider.setVisibility(View.INVISIBLE);
									listingCountText.setVisibility(View.VISIBLE);
								}
							}
						}

					}

				});
				showSoftKeyboard();
			} else {
				search.setVisibility(View.GONE);
			}

		} else {
			eventListener.postEvent(new Event(EventCode.VIEW_DONE, viewController));
			// if this is basic quick search, refresh listing cursor
			eventListener.postEvent(new Event(EventCode.LISTING_NO_RECORDS_FOUND));
		}

	}

	/**
	 * Needs mAdapter, list and listingCountText, which initView sets only when the first cursor
	 * had rows.
	 */
	protected void searchDB(final String searchText) {
		pBar.setVisibility(View.VISIBLE);
		searching = true;
		Thread thread = new Thread() {
			public void run() {
				// Runs on the worker thread; the cursor reaches the UI only through handler.post.
				final Cursor cursor = localDB.getListingCursor(searchText, listingMax, false, false, false, null, null);
				handler.post(new Runnable() {
					public void run() {
						searchCursor = cursor;
						mAdapter.changeCursor(searchCursor);
						// A search that the database could not run gives no cursor and no results.
						if (searchCursor == null || searchCursor.getCount() == 0) {
							searchHelp.setText("No results.");
							searchHelp.setVisibility(View.VISIBLE);
							footerDivider.setVisibility(View.INVISIBLE);
						} else {
							listingCountText.setVisibility(View.GONE);
							searchHelp.setVisibility(View.GONE);
							footerDivider.setVisibility(View.VISIBLE);
						}
						// The list is made visible in both cases, so an empty result shows an
						// empty list under "No results.".
						list.setVisibility(View.VISIBLE);

						if (searchCursor != null && searchCursor.getCount() >= listingMax) {
							warning.show();
						}

						pBar.setVisibility(View.GONE);
						searching = false;

						// If the text changed while the query ran, the latest text is searched or
						// the help state restored; e.g. typing "123" during the search for "12"
						// reruns with "123".
						if (!userSearchText.equalsIgnoreCase(searchText)) {

							if (userSearchText.length() >= minCharCount) {
								searchDB(userSearchText);
							} else {
								// TODO: use static string(s)
								searchHelp.setText("Enter MLS ID, ZIP Code or Street Address to begin searching...");
								searchHelp.setVisibility(View.VISIBLE);
								list.setVisibility(View.INVISIBLE);
								footerDivider.setVisibility(View.INVISIBLE);
								listingCountText.setVisibility(View.VISIBLE);
							}
						}

					}
				});
			}
		};
		thread.start();
	}

	@Override
	protected Event getEscapeEvent() {
		return new Event(EventCode.VIEW_DONE, viewController);
	}

	@Override
	protected String getHelpFile() {
		return "file:///android_asset/listing_help.htm";
	}

	@Override
	protected void onDestroy() {
		this.localDB.endRosterListingCursor(); // clear cached roster listings
		// when leaving view
		super.onDestroy();
	}

}
