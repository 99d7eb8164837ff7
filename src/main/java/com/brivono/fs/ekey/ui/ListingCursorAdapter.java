/*
 * Binds listing rows from a cursor. The constructor loads the market area lists and field headers
 * from the local database once. bindView then shows or hides the hotsheet icon, formats the area,
 * address, status and price columns, and aligns the first two depending on the icon.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.MarketAreaField;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.StringTools;

/*
 * Builds custom view for the listing view
 */
class ListingCursorAdapter extends SimpleCursorAdapter
{
	private LocalDatabase localDB;
	/**
	 * mFrom and mTo are parallel: mFrom[i] names the cursor column whose text goes into the view
	 * with id mTo[i].
	 */
	private String[] mFrom;
	private int[] mTo;	
	private FieldHeader[] headers;
	private MarketAreaField[] areaList;
	private MarketAreaField[] statusList;
	
	public ListingCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, AndroidLocalDatabase localDatabase)
	{
		super(context, layout, c, from, to);
		mFrom = from;
		mTo = to;
		localDB = localDatabase;
		MarketArea ma = new MarketArea();
		localDB.getMarketArea(ma);
		// bindView uses header 1 to format the area column and header 3 to format the status
		// column.
		headers = localDB.getAllFieldHeaders();
		areaList = ma.areaList;
		statusList = ma.statusList;
	}
	
	@Override  
	public void bindView(View view, Context context, Cursor cursor)
	{
		// shows the hotsheet icon when the HSHEET column is A, S, or P
		ImageView hotsheet = (ImageView) view.findViewById(R.id.listingHotsheetIcon);
		// The HSHEET column is matched against A, S or P without regard to case.
		boolean isHotsheet = ((cursor.getString(cursor.getColumnIndex("HSHEET")).equalsIgnoreCase("A") || 
							  cursor.getString(cursor.getColumnIndex("HSHEET")).equalsIgnoreCase("S") || 
							  cursor.getString(cursor.getColumnIndex("HSHEET")).equalsIgnoreCase("P")) ? true : false);
		
		// 0 is View.VISIBLE and 8 is View.GONE.
		if(isHotsheet)
			hotsheet.setVisibility(0);
		else
			hotsheet.setVisibility(8);
		
		//binds the text to the corresponding fields
		for(int i = 0; i < mTo.length; i++)
		{
			TextView tv = (TextView) view.findViewById(mTo[i]);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams(); 
			
			if(mFrom[i] == "Area")
			{
				// The area code is formatted with header 1, then passed with areaList to
				// Listing.getMarketAreaString for display.
				tv.setText(Listing.getMarketAreaString(Listing.formatString(cursor.getString(cursor.getColumnIndex(mFrom[i])), headers[1], 1), areaList));
				// -1 is RelativeLayout.TRUE and pins the text to the parent's left edge when there
				// is no icon, while 0 removes the rule. Setting it in both branches keeps a
				// recycled row from keeping the alignment of its earlier listing.
				if(!isHotsheet)
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				else
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				tv.setLayoutParams(lp);
			}
			else if(mFrom[i] == "Addr")
			{
				tv.setText(cursor.getString(cursor.getColumnIndex(mFrom[i])));		
				if(!isHotsheet)
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				else
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				tv.setLayoutParams(lp);
				
			}
			else if(mFrom[i] == "Stat")
			{
				// The status is formatted with header 3 and mapped through statusList. The
				// left-alignment rule is always removed here.
				tv.setText(Listing.getMarketAreaString(Listing.formatString(cursor.getString(cursor.getColumnIndex(mFrom[i])), headers[3], 3), statusList));
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				tv.setLayoutParams(lp);
			}
			else if(mFrom[i] == "LPrice")
			{
				// The raw price string is passed to StringTools.formatCurrency for display.
				tv.setText(StringTools.formatCurrency(cursor.getString(cursor.getColumnIndex(mFrom[i]))));						
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				tv.setLayoutParams(lp);
			}
		}
	}
}
