package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;

import java.util.Vector;

/**
 * This custom cursor adapter is used to manage the list of default and saved
 * searches data from the cursor returned by the database query.
 */
class ListingHomeCursorAdapter extends SimpleCursorAdapter
{
	private AndroidLocalDatabase	localDatabase;
	private IEventListener			eventListener;

	// variables to save search criteria saved in the user database
	private Vector<SearchCriteria[]>	searchCriterias;

	// array of field headers for advance search
	private FieldHeader[]			fh;

	// variable to access market area fields
	private MarketArea				marketArea;

	public ListingHomeCursorAdapter(
			Context context,
			int layout,
			Cursor c,
			String[] from,
			int[] to,
			AndroidLocalDatabase localDB,
			MarketArea ma,
			Vector<SearchCriteria[]> searchCriteria,
			IEventListener listener)
	{
		super(context, layout, c, from, to);
		localDatabase = localDB;
		searchCriterias = searchCriteria;
		marketArea = ma;
		eventListener = listener;

		// fill the array with all field headers including the predefined fields
		fh = localDatabase.getAllFieldHeaders();
	}

	/**
	 * Row views are recycled, so every branch sets visibility, text size, colour, height and
	 * background again. Leaving one out would carry the previous row's look into this one.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// cursor positions
		final int position = cursor.getInt(0); // row position
		final String name = cursor.getString(1); // profile name
		final String notes = cursor.getString(2); // description
		final String date = cursor.getString(3); // date created

		TextView tvDefaultName = (TextView) view
				.findViewById(R.id.listingHomeDefaultSearches);
		TextView tvProfileName = (TextView) view
				.findViewById(R.id.listingHomeProfileSearches);
		TextView tvProfileNotes = (TextView) view
				.findViewById(R.id.listingHomeNotes);
		ImageView leftImage = (ImageView) view
				.findViewById(R.id.listingHomeLeftIcon);
		ImageView rightImage = (ImageView) view
				.findViewById(R.id.listingHomeRightIcon);
		ViewGroup.LayoutParams lp = view.getLayoutParams();

		// check if position is equal or less than 3; less than 4 includes the
		// default
		// search options
		if (position < 4)
		{
			// check each of the resources for the row view
			// set the icon for that row
			switch (position)
			{
				case 0:
					leftImage.setImageResource(R.drawable.listing_quick_search);
					break;
				case 1:
					leftImage.setImageResource(R.drawable.listing_advanced_search);
					break;
				case 2:
					leftImage.setImageResource(R.drawable.listing_hotsheet);
					break;
				case 3:
					leftImage
							.setImageResource(R.drawable.listing_personal_listings);
					break;
			}

			tvDefaultName.setVisibility(View.VISIBLE);
			tvDefaultName.setTextSize(22f);
			tvDefaultName.setTextColor(Color.BLACK);
			tvProfileName.setVisibility(View.GONE);
			tvProfileNotes.setVisibility(View.GONE);
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.INVISIBLE);
			// Layout heights are in pixels: 50 for normal rows, 30 for the header.
			lp.height = 50;
			tvDefaultName.setText(name);
			view.setBackgroundResource(0);
		} else // position is 4 it is the header
		if (position == 4)
		{
			tvDefaultName.setVisibility(View.VISIBLE);
			tvDefaultName.setTextColor(Color.WHITE);
			tvDefaultName.setTextSize(16f);
			tvProfileName.setVisibility(View.GONE);
			tvProfileNotes.setVisibility(View.GONE);
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.INVISIBLE);
			lp.height = 30;
			view.setBackgroundColor(Color.BLACK);
			tvDefaultName.setText(UiTools.LISTING_SEARCH_MENU_SAVED_SEARCHES);
		} else // position is greater than 4 (the actual saved searches)
		{
			tvDefaultName.setVisibility(View.GONE);
			tvDefaultName.setTextSize(22f);
			tvDefaultName.setTextColor(Color.BLACK);
			tvProfileName.setVisibility(View.VISIBLE);
			tvProfileNotes.setVisibility(View.VISIBLE);
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
			lp.height = 50;
			tvProfileName.setText(name);
			tvProfileNotes.setText(notes);
			view.setBackgroundResource(0);

			// Only saved-search rows get this listener, and only they show the right icon. Default
			// rows and the header hide it.
			rightImage.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Object content[] = new Object[7];
						content[0] = fh;
						// Saved searches start at position 5, so position 5 maps to
						// searchCriterias index 0. The vector must stay in step with the cursor
						// rows.
						content[1] = searchCriterias.get(position - 5);
						content[2] = name;
						content[3] = notes;
						content[4] = date;
						content[5] = true;
						content[6] = marketArea;

						Object content2[] = new Object[3];
						// sort order made invalid on purpose to choose sort
						// order of default
						int[] so =
						{ -1, -1 };
						boolean[] s =
						{ false, false };
						content2[0] = so;
						content2[1] = s;
						content2[2] = content;

						// The event carries {sort order, sort flags, content}. content holds the
						// field headers, criteria, name, notes, date, true and the market area, in
						// that order.
						eventListener.postEvent(new Event(
								EventCode.ADD_CLIENT_PROFILE_WITH_CRITERIA,
								content2));
					}
				});
		}
		view.setLayoutParams(lp);
	}
}
