/*
 * A detail list row that holds a single-line EditText. Its text, hint, input type, password
 * masking and input filters are fixed at construction and applied when populateRowData binds the
 * row layout. getEditTextView and getEditText read the bound box, so they need populateRowData to
 * have run first.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.brivono.fs.ekey.R;

import java.util.Vector;

class EditTextDetailListItem extends DetailListItem {
	
	private String initialText;
	private int maxLength;
	private int inputType;
	private boolean isPassword;
	private String hintText;
	private EditText editBox;
	private char[] validChars;

	public EditTextDetailListItem (Activity activity, String initialText, 
			int maxLength, String validChars) {
		// An inputType of -1 means the box keeps the input type from its layout.
		this(activity, initialText, maxLength, validChars, -1);
	}
	
	public EditTextDetailListItem (Activity activity, String initialText, 
			int maxLength, String validChars, int inputType) {
		this(activity, initialText, maxLength, validChars, inputType, false);
	}
	
	public EditTextDetailListItem (Activity activity, String initialText, 
			int maxLength, String validChars, int inputType, boolean isPassword) {
		super(activity, R.layout.edit_single_line_text_row, null);
		this.initialText = initialText;
		this.maxLength = maxLength;
		this.inputType = inputType;
		this.isPassword = isPassword;
		// This constructor sets the hint to an empty string; the seven-argument constructor takes
		// the hint as a parameter.
		this.hintText = "";
		if (validChars != null) {
			this.validChars = validChars.toCharArray();
		}
	}
	
	public EditTextDetailListItem (Activity activity, String initialText, 
			int maxLength, String validChars, int inputType, boolean isPassword, String hintText) {
		super(activity, R.layout.edit_single_line_text_row, null);
		this.initialText = initialText;
		this.maxLength = maxLength;
		this.inputType = inputType;
		this.isPassword = isPassword;
		this.hintText = hintText;
		if (validChars != null) {
			this.validChars = validChars.toCharArray();
		}
	}
	
	public EditText getEditTextView () {
		return editBox;
	}
	
	public String getEditText () {
		// Returns an empty string instead of null when the box has no editable text.
		return (editBox.getEditableText() == null) ? "" : editBox.getEditableText().toString();
	}
	
	public void populateRowData () {
		editBox = (EditText)rowLayout.findViewById(R.id.EditText);
		editBox.setText(initialText);
		editBox.setHint(hintText);
		if (inputType != -1) editBox.setInputType(inputType);
		
		if (isPassword) {
			// Masking is applied after setInputType because setInputType can replace the
			// transformation method itself.
			editBox.setTransformationMethod(new PasswordTransformationMethod());
		}
		
		Vector<InputFilter> filters = new Vector<InputFilter>();
		// A zero or negative maxLength adds no length limit. EditShackleCodeViewActivity passes 4,
		// which caps entry at four characters.
		if (maxLength > 0) filters.add(new InputFilter.LengthFilter(maxLength));
		if (validChars != null) {
			// Used as a filter, DigitsKeyListener drops typed characters that getAcceptedChars
			// does not list. With validChars "0123456789", typing "12a" keeps "12".
			filters.add(new DigitsKeyListener() {

				protected char[] getAcceptedChars () {
					return EditTextDetailListItem.this.validChars;
				}
				
			});
		}
		
		InputFilter[] inputFilter = GetFilters(filters);
		// An empty filter list leaves the layout's own filters in place instead of clearing them.
		if (inputFilter != null && inputFilter.length > 0) {
			editBox.setFilters(inputFilter);
		}
	}

	private InputFilter[] GetFilters (Vector<InputFilter> filters) {
		InputFilter[] filterArray = null;
		if (filters != null) {
			filterArray = new InputFilter[filters.size()];
			for (int i = 0; i < filters.size(); i++) {
				filterArray[i] = filters.elementAt(i);
			}
		}
		return filterArray;
	}	
}
