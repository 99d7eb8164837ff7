package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

/**
 * An extension of DetailListItem that represents an item with a multiline text value.  The
 * value can be an unlimited amount of text.  <b>Important:</b> provided value text is cleaned up
 * (see <code>AndroidUiTools.cleanUpText()</code>) prior to display.
 */
class MultilineTextDetailListItem extends DetailListItem {
    private TextView valueTextView;
    private String original;
    private int textGravity;
    private boolean startSingleLine;
    
    /**
     * Simple constructor.
     * 
     * @param activity The owning Activity.
     * @param value The text to display on the screen.
     */
    public MultilineTextDetailListItem(Activity activity, String value) {
        this(activity, value, null, Gravity.LEFT);
    }
    
    /**
     * Preferred constructor.
     * 
     * @param activity The owning Activity.
     * @param value The text to display on the screen.
     * @param clickHandler Handles a click event on the item.
     */
    public MultilineTextDetailListItem(Activity activity, String value, View.OnClickListener clickHandler) {
        this(activity, value, clickHandler, Gravity.LEFT);
    }
    
    /**
     * Left alignment is fixed here. startSingleLine is set after the delegated constructor returns
     * and is read only in populateRowData.
     */
    public MultilineTextDetailListItem(Activity activity, String value, View.OnClickListener clickHandler, boolean startSingleLine) {
    	this(activity, value, clickHandler, Gravity.LEFT);
    	this.startSingleLine = startSingleLine;
    }
    
    /**
     * Preferred constructor.
     * 
     * @param activity The owning Activity.
     * @param value The text to display on the screen.
     * @param clickHandler Handles a click event on the item.
     * @param textGravity How the text should align on the screen (e.g. left, center, right).
     */
    public MultilineTextDetailListItem(Activity activity, String value, View.OnClickListener clickHandler, int textGravity) {
        super(activity, R.layout.multiline_text_table_row_item, clickHandler);
        
        // The watcher compares edits against this cleaned text, so a value equal to it counts as
        // unchanged.
        original = AndroidUiTools.cleanUpText(value);
        this.textGravity = textGravity;
    }
   
    protected void populateRowData() {
        setText(R.id.MultilineText, original);
        setTextColor(R.id.MultilineText, isClickable() ? Color.BLUE : Color.BLACK);
        // valueTextView stays null until this runs. setValueText does nothing before then, and
        // setSingleLine needs this to have run first.
        valueTextView = (TextView) rowLayout.findViewById(R.id.MultilineText);
        valueTextView.setGravity(textGravity);
        if (startSingleLine) {
            valueTextView.setMaxLines(1);
        }
        valueTextView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // Dirty state is recomputed on every change, so editing back to the original text
                // clears it again.
                boolean isDirty = !original.equals(newText);
                toggleFieldDirty(isDirty);
            }
            
        });
    }
    
    public void setValueText(String val) {
    	if (valueTextView != null) {
    		valueTextView.setText(val);
    	}
    }
    
    /**
     * Call only after populateRowData, because valueTextView is used without a null check.
     */
    public void setSingleLine(boolean singleLine) {
    	if (singleLine) {
    		valueTextView.setMaxLines(1);
    	} else {
    		// Integer.MAX_VALUE lifts the line limit set by single-line mode.
    		valueTextView.setMaxLines(Integer.MAX_VALUE);
    	}
    }
}
