/*
 * A detail-list row that shows a label and a value and flags itself dirty when the shown value
 * differs from a stored original. Every constructor chains to the five-argument one, which strips
 * the colon from the label and keeps the value as the original. populateRowData fills the row,
 * picks the colours, and, unless ignoreDirty is set, attaches a watcher that calls
 * toggleFieldDirty on each text change.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

class LabelValueDetailListItem extends DetailListItem
{
	private String label;
	/**
	 * Baseline for the dirty check; only setValueText with updateOriginal set changes it after
	 * construction.
	 */
	private String original;
	private boolean ignoreDirty = false;
	private TextView valueTextView;
	private boolean centerAndBoldText = false;
	/**
	 * Zero means no override, leaving the blue or black colour chosen from clickability.
	 */
	private int textColor = 0;
	
	public LabelValueDetailListItem(Activity activity, String label, String value)
	{
		this(activity, label, value, null);
	}
	
	public LabelValueDetailListItem(Activity activity, String label, String value, View.OnClickListener clickHandler)
	{
		this(activity, label, value, clickHandler, false);
	}
	
	/**
	 * Chains with ignoreDirty false, then sets the colour and centring, which populateRowData
	 * applies later.
	 */
	public LabelValueDetailListItem(Activity activity, String label, String value, View.OnClickListener clickHandler, int textColor, boolean centerAndBoldText)
	{
		this(activity, label, value, clickHandler, false);
		this.centerAndBoldText = centerAndBoldText;
		this.textColor = textColor;
	}

	public LabelValueDetailListItem(Activity activity, String label, String value, View.OnClickListener clickHandler, boolean ignoreDirty)
	{
		super(activity, R.layout.label_value_table_row_item, clickHandler);
		this.label = AndroidUiTools.stripColon(label);
		this.ignoreDirty = ignoreDirty;
		this.original = value;
	}

	
	/**
	 * valueTextView is assigned only in populateRowData, so before that this call does nothing and
	 * getValueText cannot be used.
	 */
	public void setValueText(String value)
	{
		if (valueTextView != null) 
		{
			valueTextView.setText(value);
		}
	}
	
	/**
	 * Moving the baseline before setting the text makes the watcher compare against the new value.
	 * For example, with "5", the new original is "5", so the field is reported clean.
	 */
	public void setValueText(String value, boolean updateOriginal)
	{
		if (updateOriginal) original = value;
		setValueText(value);
	}
	
	public String getValueText()
	{
		return valueTextView.getText().toString();
	}
	
	@Override
	protected void populateRowData()
	{
		
		this.setText(R.id.LabelText, label);
		this.setText(R.id.ValueText, original);
		this.setTextColor(R.id.ValueText, this.isClickable() ? Color.BLUE : Color.BLACK);
		
		if (textColor != 0) {
			this.setTextColor(R.id.ValueText, textColor);
		}
		
		valueTextView = (TextView)rowLayout.findViewById(R.id.ValueText);
		
		if (!ignoreDirty)
		{
			valueTextView.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void afterTextChanged(Editable s) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) 
				{
					
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) 
				{
					String current = s.toString();
					// With original "12", typing "123" marks the field dirty, and deleting back to
					// "12" clears it.
					boolean dirty = !original.equals(current);
					toggleFieldDirty(dirty);
				}
			});
		}
		
		if (centerAndBoldText) {
			valueTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			valueTextView.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
}
