/*
 * Shows one keybox activity record as a single labelled group of label/value rows, and lets the
 * user delete that record from the options menu. getContentGroups unpacks the extra array and
 * stores the record in showing. The phone row's click listener and the delete menu handler both
 * read showing later, so getContentGroups must have run before either is used. Each row is added
 * only when its text is non-null and non-empty. The phone row dials the agent unless the local
 * database reports the demo service level.
 */
package com.brivono.fs.ekey.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyboxActivity;
import com.brivono.fs.ekey.tools.DeviceTools;

import java.util.Vector;

public class KeyboxActivityDetailActivity extends DetailListViewActivity {

	/**
	 * The record being shown. It is assigned in getContentGroups and read again at click time by
	 * the phone listener and the delete menu item.
	 */
	private KeyboxActivity showing;

	protected String getViewTitle() {
		return UiTools.KEYBOX_ACTIVITY_DETAIL_CONTEXT;
	}

	protected Vector<DetailListGroup> getContentGroups(Object extra) {

		// Expected layout of extra: element 0 is an int[] holding the record index and total
		// count, element 1 is a boolean[] of move flags, and element 2 is the KeyboxActivity
		// itself.
		Object[] args = (Object[]) extra;
		int[] recordInfo = (int[]) args[0];
		int index = recordInfo[0];
		int totalCount = recordInfo[1];
		boolean[] moveEnabled = (boolean[]) args[1];
		showing = (KeyboxActivity) args[2];

		Vector<DetailListGroup> list = new Vector<DetailListGroup>();

		DetailListGroup g = new DetailListGroup(
				UiTools.KEYBOX_ACTIVITY_DETAIL_SUMMARY_HEADER_LABEL);

		String tempString = showing.transactionTime.toShortUSString("");
		if (tempString != null && tempString.length() > 0) {
			g.items.add(new LabelValueDetailListItem(this,
					UiTools.KEYBOX_ACTIVITY_DETAIL_LABEL_TIMESTAMP, tempString));
		}
		tempString = String.valueOf(showing.keyboxSerialNumber);
		if (tempString != null && tempString.length() > 0) {
			g.items.add(new LabelValueDetailListItem(this,
					UiTools.KEYBOX_ACTIVITY_DETAIL_LABEL_KEYBOX, tempString));
		}
		tempString = String.valueOf(showing.keySerialNumber);
		if (tempString != null && tempString.length() > 0) {
			g.items.add(new LabelValueDetailListItem(this,
					UiTools.KEYBOX_ACTIVITY_DETAIL_LABEL_KEY, tempString));
		}
		tempString = showing.getAgentName();
		if (tempString != null && tempString.length() > 0) {
			g.items.add(new LabelValueDetailListItem(this,
					UiTools.KEYBOX_ACTIVITY_DETAIL_LABEL_AGENT, tempString));
		}
		// The demo flag is read once, when the groups are built, and captured as a final local. A
		// click therefore acts on the flag as it stood at build time, not on its value at click
		// time.
		final boolean isDemo = localDatabase.isServiceLevelDemo();

		tempString = showing.getAgentPhoneNumber();
		if (tempString != null && tempString.length() > 0) {
			// The row displays the formatted number. The click handler dials the unformatted
			// number, fetched again from showing.
			g.items.add(new LabelValueDetailListItem(this,
					UiTools.KEYBOX_ACTIVITY_DETAIL_LABEL_PHONE,
					CoreTools.formatPhoneNumber(tempString),
					new View.OnClickListener() {
						public void onClick(View v) {
							if (!isDemo) {
								DeviceTools.makePhoneCall(showing.getAgentPhoneNumber());
							}
							else {
								showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
							}
						}
					}));
		}

		list.add(g);

		return list;
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		//spawn the menu from xml
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.keybox_activity_details_menu, menu);
		return true; //display menu
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.DeleteActivityMenuItem:
			// Posts the shown record itself as the event payload. The receiver of event KEYBOX_ACTIVITY_SUMMARY_DELETE acts
			// on it.
			eventListener.postEvent(new Event(EventCode.KEYBOX_ACTIVITY_SUMMARY_DELETE, showing));
			consumed = true;
			break;
		default:
			// Any menu item other than delete is passed to the superclass, which sets the consumed
			// result.
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	

	protected String getHelpFile() {
		// Help page bundled in the app's assets folder, loaded by its file URL.
		return "file:///android_asset/keybox_activity_details_help.htm";
	}

}
