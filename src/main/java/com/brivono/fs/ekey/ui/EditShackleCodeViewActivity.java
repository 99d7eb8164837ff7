/*
 * Lets the user enter a shackle code twice, as masked numeric input of up to four characters, and
 * returns it to the calling activity. getContentGroups builds the two entry boxes, a help text and
 * a Save/Cancel row. Save goes through okToSave and, when the entries match, sets RESULT_OK with
 * the code in an intent extra. Cancel and the back button just finish without setting a result.
 * finish hides the soft keyboard through the first box, so getContentGroups must have created the
 * boxes first.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.ekey.R;

import java.util.Vector;

public class EditShackleCodeViewActivity extends DetailListViewActivity { 

	private EditTextDetailListItem shackleOneBox;
	private EditTextDetailListItem shackleTwoBox;
	
	protected String getViewTitle () {
		return UiTools.EDIT_KEYBOX_SNAPSHOT_TITLE;
	}
	
	protected String getHelpFile () {
		return null; // No help support currently.
	}
	
	protected boolean handleHardwareBackButton () {
		finish();
		return true;
	}
	
	protected ViewController getViewController () {
		return new ViewController(34, 
				this.getClass(), 
				factory);
	}
	
	public void finish () {
		hideSoftKeyboard(shackleOneBox.getEditTextView());
		super.finish();
	}
	
	/**
	 * Accepts only when both entries are non-null, at least four characters long and equal.
	 * Combined with the four-character limit, "1234" and "1234" pass, while "123" twice or "1234"
	 * and "1243" fail.
	 */
	private boolean okToSave () {
		String shackle1 = shackleOneBox.getEditText();
		String shackle2 = shackleTwoBox.getEditText();
		if (shackle1 != null && shackle2 != null 
				&& shackle1.length() >= 4 && shackle2.length() >= 4) {
			return shackle1.equals(shackle2);
		} else {
			return false;
		}
	}
	
	private void finishSave () {
		if (okToSave()) {
			// The caller reads the code under this extra key. The first box is used because both
			// boxes are equal at this point.
			Intent resultIntent = new Intent("");
			resultIntent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA", shackleOneBox.getEditText());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else {
			// Every rejection shows this same message, including an entry that is too short.
			Toast.makeText(this, "Shackle codes do not match!", Toast.LENGTH_LONG).show();
		}
	}
	
	protected Vector<DetailListGroup> getContentGroups (Object data) {
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		DetailListGroup g = new DetailListGroup(UiTools.EDIT_SHACKLE_GROUP_HEADER_LABEL);
		g.transparentBackground = true;
		shackleOneBox = new EditTextDetailListItem(this, "", 
				4, null, 
				InputType.TYPE_CLASS_NUMBER, true);
		shackleTwoBox = new EditTextDetailListItem(this, "", 
				4, null, 
				InputType.TYPE_CLASS_NUMBER, true);
		g.items.add(shackleOneBox);
		g.items.add(shackleTwoBox);
		list.add(g);
		
		g = new DetailListGroup("");
		g.transparentBackground = true;
		g.hideHeader = true;
		g.items.add(new MultilineTextDetailListItem(this, UiTools.EDIT_SHACKLE_HELP_TEXT, 
				null, 1));
		
		g.items.add(new DetailListItem(this, R.layout.save_cancel_table_row_item, null) {
			
			protected void populateRowData () {
				View v = rowLayout.findViewById(R.id.SaveButton);
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick (View v) {
						EditShackleCodeViewActivity.this.finishSave();
					}
				});
				v = rowLayout.findViewById(R.id.CancelButton);
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick (View v) {
						EditShackleCodeViewActivity.this.finish();
					}
				});
			}
		});
		
		list.add(g);
		
		return list;
	}
}
