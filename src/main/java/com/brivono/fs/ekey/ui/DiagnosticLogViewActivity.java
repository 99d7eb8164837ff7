/*
 * Common base for the diagnostic log tables. refreshView takes the record Vector passed to the
 * view, counts it, fills the table and sets the header. createTableRow inflates the shared row
 * layout and lets each subclass fill it through fillRow.
 */
package com.brivono.fs.ekey.ui;

import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EventCode;

import java.util.Vector;

public abstract class DiagnosticLogViewActivity extends TableViewActivity {
	
	protected String getHelpFile () {
		return null;
	}
	
	protected String getHeaderText () {
		return UiTools.formatGenericListTableHeader(totalRecordCount);
	}
	
	protected int getRowClickEventCode () {
		// Row clicks are not routed through this code; each subclass's fillRow assigns its own
		// event to the row button.
		return EventCode.NO_EVENT; // n/a
	}
	
	// Abstract Methods ====================================
	
	protected abstract void fillRow (RelativeLayout rowLayout, Object rowData);
	
	// =====================================================

	protected void refreshView () {
		// A null argument leaves the count at zero and is still passed on to populateTable.
		Vector records = (Vector)viewController.beginInitViewArgs;
		
		// Clear out the record count
		totalRecordCount = 0;
		
		// Populate the records.
		if (records != null) totalRecordCount = records.size();
		
		populateTable(records);
		
		setText(R.id.TableHeaderText, getHeaderText());
	}
	
	protected RelativeLayout createTableRow (Object rowData, int recordIndex) {
		RelativeLayout tr = (RelativeLayout)getLayoutInflater().inflate(R.layout.diagnostic_log_table_row, null);
		
		fillRow(tr, rowData);
		
		return tr;
	}

}
