/*
 * Base for paged list screens: refreshView reads the controller's startup arguments, an Object
 * array holding an int pair {startIndex, totalRecordCount} at 0 and a Vector of row items at 2,
 * rebuilds the table and sets the header. Subclasses supply each row's view, the click event code
 * and the header text, while populateTable adds the alternating backgrounds, separators and click
 * wiring.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

import java.util.Vector;

public abstract class TableViewActivity extends ViewActivityBase
{
	protected LinearLayout table;
	protected int startIndex;
	protected int totalRecordCount;
	
	@Override
	protected void initView(Object startupData)
	{
		// show the layout
		setContentView(R.layout.list_view);
		table = (LinearLayout)findViewById(R.id.ContentTable);
		refreshView();
	}
	
	@Override
	protected void refreshView()
	{
		super.refreshView();
		
		Object [] startupData = (Object [])viewController.beginInitViewArgs;
		int [] viewParams = (int [])startupData[0];
		
		startIndex = viewParams[0];
		totalRecordCount = viewParams[1];
		boolean [] activeMenus = (boolean [])startupData[1];
		
		Vector items = (Vector)startupData[2];
		
		populateTable(items);
		
		setText(R.id.TableHeaderText, getHeaderText());
	}
	
	protected void populateTable(Vector items)
	{
		// remove everything from the table
		table.removeAllViews();
		if (items != null)
		{
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				// Rows carry absolute record numbers: with startIndex 20 the third item (i = 2)
				// gets recordIndex 22 but the even background, since striping uses the
				// page-relative i.
				final int recordIndex = startIndex + i;
				Object obj = items.elementAt(i);
				// create the row itself
				RelativeLayout tr = createTableRow(obj, recordIndex);
				tr.setBackgroundResource(i % 2 == 0 ? R.drawable.table_row_even : R.drawable.table_row_odd);
				
				final int eventCode = getRowClickEventCode(); 
				// With NO_EVENT, or when a row has no TableRowButton, the row gets no click
				// handler.
				if (eventCode != EventCode.NO_EVENT)
				{
					View rowButton = tr.findViewById(R.id.TableRowButton);
					if (rowButton != null)
					{
						rowButton.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									eventListener.postEvent(new Event(eventCode, new Integer(recordIndex)));
								}
							});
					}
				}
				
				// add the row to the table
				table.addView(tr);
				
				// add a separator view
				View separator = new View(this);
				// A one-pixel full-width separator follows every row, including the last.
				separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
				separator.setBackgroundResource(R.color.TableRowSeparator);
				table.addView(separator);
			}
		}
	}
	
	protected abstract int getRowClickEventCode();
	protected abstract String getHeaderText();
	
	protected abstract RelativeLayout createTableRow(Object obj, int rowIndex);
}
