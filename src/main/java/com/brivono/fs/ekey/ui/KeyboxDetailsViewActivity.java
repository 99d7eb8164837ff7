/*
 * Shows every detail of one keybox snapshot as grouped label/value rows, followed by a row of
 * buttons to view activity, edit, or delete the keybox. initView stores the snapshot from the
 * extra array, lets the superclass build the list, and then appends the button row.
 * getContentGroups ignores its argument and reads the stored snapshot. It always adds the summary,
 * settings and listing groups. The access-hours, business-card, agent-note and listing-flyer
 * groups are added only when their data is present. The buttons and the menu post events that
 * carry the snapshot's serial number. Edit is the exception: it starts EditKeyboxViewActivity
 * directly for a result.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.tools.DateTools;

import java.util.Vector;

public class KeyboxDetailsViewActivity extends DetailListViewActivity {

	private KeyboxSnapshot snapshot;
	
	protected String getViewTitle() {
		return "Keybox Details";
	}
	
	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailListViewActivity#initView(java.lang.Object)
	 */
	@Override
	protected void initView(Object extra) {
		
		// Same extra layout as the other detail screens: element 0 is an int[] holding index and
		// count, element 1 is a boolean[] of move flags, and element 2 is the KeyboxSnapshot.
		Object[] args = (Object[]) extra;
		int[] recordInfo = (int[]) args[0];
		int index = recordInfo[0];
		int totalCount = recordInfo[1];
		boolean[] moveEnabled = (boolean[]) args[1];
		// Assigned before super.initView runs, because getContentGroups reads only this field.
		snapshot = (KeyboxSnapshot) args[2];

		super.initView(extra);
		
		RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.keybox_details_button_row, null);
		
		// Posts the same event and serial payload as the View Activity menu item.
		View v = rl.findViewById(R.id.ActivityButton);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eventListener.postEvent(new Event(
						EventCode.KEYBOX_SNAPSHOT_VIEW_ACTIVITY, 
						new Long(snapshot.serialNumber)));
			}
		});
		v = rl.findViewById(R.id.EditButton);
		// Captured so the anonymous listener can build the Intent and start the edit screen from
		// this activity.
		final Activity activity = this;
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same value, 63, is used both as the view ID extra and as the request code.
				// The keybox serial goes along as a long extra.
				Intent intent = new Intent(activity, EditKeyboxViewActivity.class);
				intent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 63);
				intent.putExtra("com.uts.fc.ekey.ViewController.KEYBOX_SERIAL_NUMBER_EXTRA", snapshot.serialNumber);		
				activity.startActivityForResult(intent, 63);
			}
		});
		v = rl.findViewById(R.id.DeleteButton);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eventListener.postEvent(new Event(
						EventCode.KEYBOX_SNAPSHOT_DELETE, 
						new Long(snapshot.serialNumber)));
			}
		});		
		
		addButtonRow(rl);
		// Activity.finishActivity closes any activity this one had started with request code 63,
		// which is the code the Edit button uses.
		finishActivity(63);
	}


	protected Vector<DetailListGroup> getContentGroups(Object extra) {		

		
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();

		//create the summary information group
		DetailListGroup g = new DetailListGroup(
				UiTools.KEYBOX_SNAPSHOT_LABEL_SUMMARY_SECTION_HEADER);
		// The serial row is always shown. The date row appears only when the time stamp is not
		// blank, and it is formatted from the stamp's year, month and day.
		g.items.add(new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_KEYBOX_SERIAL_LABEL, 
				String.valueOf(snapshot.serialNumber)));		
		if (!snapshot.timeStamp.isBlank()) {
			g.items.add(new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_STAMP, 
					DateTools.formatUnitedStates(snapshot.timeStamp.year, snapshot.timeStamp.month, snapshot.timeStamp.day)));
		}
		// The battery level is shown as a percentage by appending "%".
		g.items.add(new LabelValueDetailListItem(this, 
				UiTools.KEYBOX_SNAPSHOT_LABEL_BATTERY, 
				snapshot.getRemainingBatteryLevel() + "%"));
		list.add(g);
		
		//create the settings group
		g = new DetailListGroup(
				UiTools.KEYBOX_SNAPSHOT_LABEL_SETTINGS_SECTION_HEADER);
		// The shackle code is always shown masked; no value is read from the snapshot.
		g.items.add(new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_LABEL_SHACKLE_CODE, "****"));
		g.items.add(new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_LABEL_FEEDBACK_REQUIRED, 
				(snapshot.isFeedbackRequired()) ? UiTools.COMMON_LABEL_YES : UiTools.COMMON_LABEL_NO));
		g.items.add(new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_LABEL_CBS_REQUIRED, 
				(snapshot.isCbsRequired()) ? UiTools.COMMON_LABEL_YES : UiTools.COMMON_LABEL_NO));
		// The CBS code row appears only when CBS is required, directly after the yes/no row.
		if (snapshot.isCbsRequired()) {
			g.items.add(new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_LABEL_CBS_CODE, snapshot.cbsCode));
		}
		
		g.items.add(new LabelValueDetailListItem(this, 
				UiTools.KEYBOX_SNAPSHOT_LABEL_TIMED_ACCESS_SECTION_HEADER, 
				(snapshot.isTimedAccessEnabled()) ? 
						"Enabled" : UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_ACCESS_CHOICE_DISABLED));
		list.add(g);
		
		//create time access group if timed access is enabled
		if (snapshot.isTimedAccessEnabled()) {
			g = new DetailListGroup(
					UiTools.KEYBOX_SNAPSHOT_LABEL_ACCESS_HOURS_SECTION_HEADER);
			boolean daylightSavingsEnabled = false;
			int daylightSavingsOffset = 0;
			KeyConfig config = new KeyConfig();
			// The key configuration's daylight-saving values are copied only when getKeyConfig
			// returns 0. Any other result leaves daylight saving off with an offset of 0 when the
			// time slots are formatted.
			if (localDatabase.getKeyConfig(config) == 0) {
				daylightSavingsEnabled = config.daylightSavingsEnabled;
				daylightSavingsOffset = config.daylightSavingsOffset;
			}
			// timeAccess1, timeAccess2 and timeAccess3 map, in that order, to the weekday,
			// Saturday and Sunday rows.
			g.items.add(new LabelValueDetailListItem(this, 
					UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_WEEKDAY, 
					snapshot.timeAccess1.formatTimeSummary(daylightSavingsEnabled, daylightSavingsOffset)));
			g.items.add(new LabelValueDetailListItem(this, 
					UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_SATURDAY, 
					snapshot.timeAccess2.formatTimeSummary(daylightSavingsEnabled, daylightSavingsOffset)));
			g.items.add(new LabelValueDetailListItem(this, 
					UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_SUNDAY, 
					snapshot.timeAccess3.formatTimeSummary(daylightSavingsEnabled, daylightSavingsOffset)));
			list.add(g);
		}
		
		g = new DetailListGroup(
				UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_INFO_SECTION_HEADER);
		// The listing ID row and the listing group are always added. The other listing fields go
		// through addLabelValueIfNotEmpty.
		g.items.add(new LabelValueDetailListItem(this, 
				UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_ID, snapshot.listingID));
		String formattedDate = snapshot.formatListingDate();
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_DATE, formattedDate);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_ADDRESS, snapshot.listingAddress);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_MLS, snapshot.mlsName);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_CLIENT, snapshot.clientName);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_OCCUPANT, snapshot.occupantName);
		list.add(g);						
	
		g = new DetailListGroup(
				UiTools.KEYBOX_SNAPSHOT_LABEL_BUSINESS_CARD_SECTION_HEADER);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_NAME, snapshot.businessCard.name);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_OFFICE, snapshot.businessCard.office);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_ADDRESS, snapshot.businessCard.address);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_CITY, snapshot.businessCard.city);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_STATE, snapshot.businessCard.state);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_PHONE, snapshot.businessCard.phone);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_FAX, snapshot.businessCard.fax);
		addLabelValueIfNotEmpty(g, UiTools.KEYBOX_SNAPSHOT_LABEL_BC_EMAIL, snapshot.businessCard.email);
		// The business-card group is added only if at least one field produced a row, so an empty
		// card shows no bare header.
		if (g.items.size() > 0) {
			list.add(g);			
		}
		
		// The agent note and the listing flyer each get their own group, titled with the label
		// minus its colon. Each group holds a single multiline item and is added only when its
		// text is non-null and non-empty.
		if (snapshot.agentNote != null && snapshot.agentNote.length() > 0) {
			g = new DetailListGroup(AndroidUiTools.stripColon(
					UiTools.KEYBOX_SNAPSHOT_LABEL_AGENT_NOTE));
			g.items.add(new MultilineTextDetailListItem(this, snapshot.agentNote));
			list.add(g);
		}
		
		if (snapshot.listingFlyer != null && snapshot.listingFlyer.length() > 0) {
			g = new DetailListGroup(AndroidUiTools.stripColon(
					UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_FLYER));
			g.items.add(new MultilineTextDetailListItem(this, snapshot.listingFlyer));
			list.add(g);
		}
	
		return list;		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		//spawn the menu from xml
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.keybox_details_menu, menu);
		return true; //display menu
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.ViewActivityMenuItem:
			eventListener.postEvent(new Event(EventCode.KEYBOX_SNAPSHOT_VIEW_ACTIVITY, new Long(snapshot.serialNumber)));
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	protected Event getEscapeEvent() {
		// Escape posts event KEYBOX_SNAPSHOT_DONE with a Boolean false payload.
		return new Event(EventCode.KEYBOX_SNAPSHOT_DONE, new Boolean(false));
	}


	/**
	 * Help page bundled in the app's assets folder.
	 */
	protected String getHelpFile() {
		return "file:///android_asset/keybox_details_help.htm";
	}
	
	
}
