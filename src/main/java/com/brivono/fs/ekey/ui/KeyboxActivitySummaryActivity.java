/*
 * Lists the activity records of one keybox, one table row per record, each showing the agent name
 * and the transaction time. The header is built from the first record that gets a row plus the
 * total record count. Tapping a row posts KEYBOX_ACTIVITY_ROW_ACTIVATED. The escape event and the
 * delete-all payload both come from KeyboxActivitySummaryController, which holds the keybox serial
 * number, so viewController must be of that type.
 */
package com.brivono.fs.ekey.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyboxActivity;

public class KeyboxActivitySummaryActivity extends TableViewActivity {
	
	/**
	 * Set by the first createTableRow call and never replaced after that. Until a row is created
	 * it stays null, and the header then leaves out the read-date line.
	 */
	private KeyboxActivity firstShowing;
	
	protected String getHeaderText() {
		StringBuffer sb = new StringBuffer();
		// Example: with a first record present and three records in total, the header is the line
		// "Read Date: …", a newline, and then the formatted count header for three.
		if (firstShowing != null) {
			sb.append("Read Date: ");
			sb.append(firstShowing.readTime.toUSString());
			sb.append("\n");
		}
		sb.append(UiTools.formatKeyboxActivityHeader(totalRecordCount));
		return sb.toString();		
	}
	
	protected String getViewTitle() {
		return UiTools.KEYBOX_ACTIVITY_CONTEXT;
	}

	protected RelativeLayout createTableRow(Object obj, int index) {
		
		KeyboxActivity showing = (KeyboxActivity)obj;
		
		if (firstShowing == null) {
			firstShowing = showing;
		}
		
		RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.keybox_activity_row_item, null);
		TextView label = (TextView)rl.findViewById(R.id.AgentNameLabel);
		label.setText(showing.getAgentName());
		label = (TextView)rl.findViewById(R.id.DateLabel);
		label.setText(showing.transactionTime.toUSString());
		return rl;
				
	}

	protected final int getRowClickEventCode() {
		return EventCode.KEYBOX_ACTIVITY_ROW_ACTIVATED;
	}
	
	protected Event getEscapeEvent() {
		// The cast fails unless this activity was opened by a KeyboxActivitySummaryController.
		KeyboxActivitySummaryController ksc = (KeyboxActivitySummaryController)viewController;
		return ksc.getEscapeEvent();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		//spawn the menu from xml
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.keybox_activity_menu, menu);
		return true; //display menu
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.DeleteAllActivityMenuItem:
			// The payload is the keybox serial number boxed as a Long, not a record, so the
			// receiver can delete every record for that keybox.
			eventListener.postEvent(new Event(EventCode.KEYBOX_ACTIVITY_SUMMARY_DELETE_ALL, 
					new Long(((KeyboxActivitySummaryController)viewController).getKeyboxSerialNumber())));
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	
	protected String getHelpFile() {
		return "file:///android_asset/keybox_activity_help.htm";
	}

}
