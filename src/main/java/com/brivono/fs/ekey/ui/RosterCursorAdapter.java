/*
 * Binds each cursor row by hand. from and to are kept so bindView can copy every column named in
 * from into the TextView whose ID sits at the same index in to. It then reads the UserPhone and
 * Email columns, which the cursor must contain even when from does not name them.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.IEventListener;

import java.util.Hashtable;

/**
 * SimpleCursorAdapter for roster rows; appends ", " to the second column and shows the phone
 * and email icons only when the entry has a phone number or email address.
 */
class RosterCursorAdapter extends SimpleCursorAdapter {

	Hashtable<String,String> firstLetters;
	private int[] mTo;
	private String[] mFrom;
    
    public RosterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, IEventListener eventListener) {
        super(context, layout, c, from, to);
        mFrom = from;
        mTo = to;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	// The loop runs over mTo, so from needs at least as many entries as to, and every ID must
    	// resolve to a TextView in the row.
    	for (int i=0; i<mTo.length; i++) {
        	TextView tv = (TextView)(view.findViewById(mTo[i]));
        	// Only index 1 gets the suffix, and only when its text is non-empty, so an empty
        	// column shows nothing rather than a lone ", ".
        	if (i == 1 && cursor.getString(cursor.getColumnIndex(mFrom[i])).length() > 0) {
	        	tv.setText(cursor.getString(cursor.getColumnIndex(mFrom[i])) + ", ");
        	} else {
	        	tv.setText(cursor.getString(cursor.getColumnIndex(mFrom[i])));
        	}
    	}
    	
        String phoneNumber = cursor.getString(cursor.getColumnIndex("UserPhone"));
        View v = view.findViewById(R.id.rosterPhoneIcon);
        // Whitespace-only values count as missing, and INVISIBLE keeps the icon's space so the row
        // layout does not shift.
        if (phoneNumber == null || phoneNumber.trim().length() == 0) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        
        String email = cursor.getString(cursor.getColumnIndex("Email"));
        v = view.findViewById(R.id.rosterEmailIcon);
        if (email == null || email.trim().length() == 0) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }
}
