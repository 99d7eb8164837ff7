/*
 * Builds a two-line detail row whose header and detail TextViews start with the constructor's
 * texts, colored blue when the row is clickable and black otherwise. Text watchers on both views
 * keep the row's dirty flag set exactly while either view differs from its original text. With
 * hotsheetColoring the row gets a red background and yellow text, applied last so it overrides the
 * blue or black.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

class TwolineTextDetailListItem extends DetailListItem
{
	private String headerText;
	private String detailText;
	private boolean hotsheetColoring;
	private TextView headerTextView;
	private TextView detailTextView;
	
	public TwolineTextDetailListItem(Activity activity, String headerText, String detailText, boolean hotsheetColoring)
	{
		super(activity, R.layout.twoline_text_table_row_item, null);
		this.headerText = headerText;
		this.detailText = detailText;
		this.hotsheetColoring = hotsheetColoring;
	}
	
	@Override
	protected void populateRowData()
	{
		setText(R.id.TwolineHeaderText, headerText);
		setText(R.id.TwolineDetailText, detailText);
		setTextColor(R.id.TwolineHeaderText, isClickable() ? Color.BLUE : Color.BLACK);
		setTextColor(R.id.TwolineDetailText, isClickable() ? Color.BLUE : Color.BLACK);
		
		// create a text watcher to manage the printing of the modified icon
		// add a listener for modified indication onto the header text
		headerTextView = (TextView)rowLayout.findViewById(R.id.TwolineHeaderText);
		headerTextView.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s){}
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String text = s.toString();
					// Each watcher compares both fields with their originals. The dirty flag
					// therefore reflects the whole row.
					boolean modified = !TwolineTextDetailListItem.this.headerText.equals(text)
						|| !TwolineTextDetailListItem.this.detailText.equals(detailTextView.getText().toString());
					// Restoring both texts to their originals clears the flag again, e.g. editing
					// the header and then typing the old value back.
					toggleFieldDirty(modified);
				}
			});
		// add a listener for modified indication onto the detail text
		detailTextView = (TextView)rowLayout.findViewById(R.id.TwolineDetailText);
		// The detail watcher mirrors the header one with the roles swapped, reading the header's
		// current text from headerTextView.
		detailTextView.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s){}
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String text = s.toString();
					boolean modified = !TwolineTextDetailListItem.this.detailText.equals(text)
						|| !TwolineTextDetailListItem.this.headerText.equals(headerTextView.getText().toString());
					toggleFieldDirty(modified);
				}
			});
		if (hotsheetColoring)
		{
			rowLayout.setBackgroundResource(R.drawable.detail_list_group_inner_background_red);
			headerTextView.setTextColor(Color.YELLOW);
			detailTextView.setTextColor(Color.YELLOW);
		}
	}
	
	/**
	 * Does nothing before populateRowData has assigned headerTextView; after that the change fires
	 * the watcher and may mark the row dirty.
	 */
	public void setHeaderText(String text)
	{
		if (headerTextView != null)
			headerTextView.setText(text);
	}

	/**
	 * Same as setHeaderText, for the detail line.
	 */
	public void setDetailText(String text)
	{
		if (detailTextView != null)
			detailTextView.setText(text);
	}
}
