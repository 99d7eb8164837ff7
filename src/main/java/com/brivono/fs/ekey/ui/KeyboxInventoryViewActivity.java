/*
 * Lists the keybox snapshots in the inventory, one table row per snapshot, showing listing ID,
 * formatted listing address and keybox serial number. The header shows the total record count.
 * Tapping a row posts KEYBOX_INVENTORY_ROW_ACTIVATED. The options menu posts either an add-keybox
 * event or a read-activity event, neither with a payload. Any other menu item is handled by the
 * superclass.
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
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;

public class KeyboxInventoryViewActivity extends TableViewActivity {
		
	protected String getHeaderText() {
		return UiTools.formatKeyboxInventoryHeader(totalRecordCount);		
	}
	protected String getViewTitle() {
		return UiTools.KEYBOX_INVENTORY_CONTEXT;
	}
	
	protected RelativeLayout createTableRow(Object obj, int index) {
		
		// Every object handed to this table must be a KeyboxSnapshot, otherwise the cast fails.
		KeyboxSnapshot snapshot = (KeyboxSnapshot)obj;
		
		// Inflated with no parent, so the table code is left to attach the returned row.
		RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.keybox_inventory_row_item, null);
		TextView listingIdLabel = (TextView)rl.findViewById(R.id.ListingIdLabel);
		listingIdLabel.setText(snapshot.listingID);
		TextView listingAddressLabel = (TextView)rl.findViewById(R.id.ListingAddressLabel);
		// The raw listing address passes through AndroidUiTools.formatAddress before display. The
		// listing ID and serial are shown as they are.
		listingAddressLabel.setText(AndroidUiTools.formatAddress(snapshot.listingAddress));
		TextView keyboxIdLabel = (TextView)rl.findViewById(R.id.KeyboxIdLabel);
		keyboxIdLabel.setText(String.valueOf(snapshot.serialNumber));
		return rl;
				
	}
	
	/**
	 * Declared final so subclasses cannot change which event a row tap posts.
	 */
	protected final int getRowClickEventCode() {
		return EventCode.KEYBOX_INVENTORY_ROW_ACTIVATED;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		//spawn the menu from xml
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.keybox_inventory_menu, menu);
		return true; //display menu
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.AddKeyboxMenuItem:
				// Both inventory menu events carry no payload; the receiver needs no snapshot to
				// act on them.
				eventListener.postEvent(new Event(EventCode.KEYBOX_INVENTORY_ADD_KEYBOX));
				consumed = true;
				break;
			case R.id.ReadActivityMenuItem:
				eventListener.postEvent(new Event(EventCode.KEYBOX_INVENTORY_READ_ACTIVITY));
				consumed = true;
				break;				
			default:
				// Items not handled here go to the superclass, and its result becomes the return
				// value.
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}
	
	

	protected String getHelpFile() {
		return  "file:///android_asset/inventory_help.htm";
	}
}
