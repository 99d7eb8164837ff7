/*
 * A screen for editing a single string. getContentGroups reads the title, starting text, label,
 * maximum length, allowed characters, input type and minimum length from the launching intent. It
 * then builds a list with a text-entry row and a save/cancel row. Save checks the minimum length
 * and returns the text under RETURN_DATA_EXTRA with RESULT_OK. getContentGroups assigns the fields
 * that finish, finishSave and getViewTitle rely on, including editTextItem, so it has to have run
 * before any of them is used.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.ekey.R;

import java.util.Vector;

public class EditTextViewActivity extends DetailListViewActivity {
	
	private String viewTitle;
	private String original;
	private String label;
	/**
	 * -1, the intent default, means no minimum length is enforced.
	 */
	private int minLength;
	private EditTextDetailListItem editTextItem;
	
	public static final String VIEW_TITLE_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA";
	public static final String ORIGINAL_STRING_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA";
	public static final String LABEL_EXTRA = "com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA";
	public static final String RETURN_DATA_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA";
	public static final String MAX_LENGTH_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA";
	public static final String MIN_LENGTH_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA";
	public static final String VALID_CHARS_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA";
	public static final String INPUT_TYPE_EXTRA = "com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA";

	@Override
	protected String getHelpFile() {
		return null;
	}

	@Override
	protected String getViewTitle() {
		return this.viewTitle;
	}

	@Override
	protected ViewController getViewController() {
		return new ViewController(64, this
						.getClass(), factory);
	}

	@Override
	protected boolean handleHardwareBackButton() {
		// Back closes the screen without calling setResult, so the caller receives Android's
		// default RESULT_CANCELED, just as Cancel does.
		finish();
		return true;
	}

	@Override
	public void finish() {
		// Dereferences editTextItem, so this needs getContentGroups to have run already.
		hideSoftKeyboard(editTextItem.getEditTextView());
		super.finish();
	}

	private void finishSave() {
		boolean okToSave = true;
		// Only a lower bound is checked here; for example, minLength 4 with text "abc" (length 3)
		// fails, and "abcd" or anything longer passes.
		if (minLength != -1) {
			if (editTextItem.getEditText().length() >= minLength) {
				okToSave = true;
			} else {
				okToSave = false;
			}
		}
		
		if (okToSave) {
			saveAndFinish();	
		} else {
			// With label "Code" and minLength 4 the message reads "Code must be 4 characters." and
			// the screen stays open.
			Toast.makeText(this, label + " must be " + minLength + " characters.", Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Returns getEditText rather than reading the row directly, so an override of getEditText
	 * changes what the caller receives.
	 */
	protected void saveAndFinish() {
		// Send the result back to the caller
		Intent resultIntent = new Intent("");
		// The intent has an empty action and serves only to carry the extra back to the caller.
		resultIntent.putExtra(RETURN_DATA_EXTRA, getEditText());
		setResult(RESULT_OK, resultIntent);
		finish();		
	}
	
	protected String getEditText() {
		return editTextItem.getEditText();
	}

	@Override
	protected Vector<DetailListGroup> getContentGroups(Object dataObject) {

		// Retrieve information from the intent
		Intent callingIntent = getIntent();
		viewTitle = callingIntent.getStringExtra(VIEW_TITLE_EXTRA);
		original = callingIntent.getStringExtra(ORIGINAL_STRING_EXTRA);
		label = callingIntent.getStringExtra(LABEL_EXTRA);
		// Absent extras fall back to maxLength 255, inputType -1 and minLength -1.
		int maxLength = callingIntent.getIntExtra(MAX_LENGTH_EXTRA, 255);
		String validChars = callingIntent.getStringExtra(VALID_CHARS_EXTRA);
		int inputType = callingIntent.getIntExtra(INPUT_TYPE_EXTRA, -1);
		minLength = callingIntent.getIntExtra(MIN_LENGTH_EXTRA, -1);

		Vector<DetailListGroup> groups = new Vector<DetailListGroup>();
		
		// Create normal item section
		DetailListGroup group = new DetailListGroup(label);
		group.transparentBackground = true;
		// The row starts from the original string and owns the text being edited; getEditText
		// reads it back from here.
		editTextItem = new EditTextDetailListItem(this, original, maxLength, validChars, inputType);
		group.items.add(editTextItem);
		groups.add(group);

		// Create save / cancel button group
		group = new DetailListGroup("");
		group.transparentBackground = true;
		group.hideHeader = true;
		// A row with no data object whose populateRowData wires the layout's buttons: Save goes
		// through finishSave validation, and Cancel finishes without a result.
		group.items.add(new DetailListItem(this,
				R.layout.save_cancel_table_row_item, null) {
			@Override
			protected void populateRowData() {
				View view = rowLayout.findViewById(R.id.SaveButton);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finishSave();
					}
				});

				view = rowLayout.findViewById(R.id.CancelButton);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditTextViewActivity.this.finish();
					}
				});
			}
		});
		groups.add(group);

		// Return the groups
		return groups;
	}
}
