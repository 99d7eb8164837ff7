/*
 * Wraps a labeled drop-down as a detail-list row: the constructor stores the label with its colon
 * stripped, the choices, an optional starting index and an optional selection listener, and
 * populateRowData later binds them to the Spinner in the row layout. The spinner field stays null
 * until populateRowData runs, so getSelectedIndex, setSelectedIndex and getSpinner depend on that
 * call having happened first.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brivono.fs.ekey.R;

class SpinnerDetailListItem extends DetailListItem
{
	private String label;
	private String [] items;
	private Spinner spinner;
	private int selectedItemIndex;
	private AdapterView.OnItemSelectedListener itemSelectedHandler;
	
	public SpinnerDetailListItem(Activity activity, String label, String [] items)
	{
		// Passing -1 and null means no initial selection is forced and no listener is attached.
		this(activity, label, items, -1, null);
	}
	
	public SpinnerDetailListItem(Activity activity, String label, String [] items, int selectedItemIndex, AdapterView.OnItemSelectedListener itemSelectedHandler)
	{
		super(activity, R.layout.spinner_table_row, null);
		this.label = AndroidUiTools.stripColon(label);
		this.items = items;
		this.selectedItemIndex = selectedItemIndex;
		this.itemSelectedHandler = itemSelectedHandler;
	}
	
	@Override
	protected void populateRowData()
	{
		setText(R.id.LabelText, label);
		spinner = (Spinner)rowLayout.findViewById(R.id.Spinner);
		spinner.setPrompt(label);
		ArrayAdapter<CharSequence> adapter;
		adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (selectedItemIndex != -1)
			spinner.setSelection(selectedItemIndex);
		if (itemSelectedHandler != null)
			spinner.setOnItemSelectedListener(itemSelectedHandler);
	}

	/**
	 * Reads the live widget position, not the index stored by the constructor.
	 */
	protected int getSelectedIndex()
	{
		return spinner.getSelectedItemPosition();
	}
	
	protected void setSelectedIndex(int selectedIndex)	
	{
		spinner.setSelection(selectedIndex);
	}

	public Spinner getSpinner() {
		return spinner;
	}
}
