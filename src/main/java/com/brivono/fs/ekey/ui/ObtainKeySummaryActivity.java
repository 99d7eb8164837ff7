/*
 * Builds the detail list shown after a keybox session ends, taking a KeyboxSessionSummary as the
 * init argument. getContentGroups turns the summary snapshot's business card fields, agent note
 * and listing flyer into labeled groups, then attaches a Done button row whose click posts the
 * same event that getEscapeEvent returns. Phone and email rows are clickable, but they only dial
 * or open email when the local database does not report the demo service level; in demo mode they
 * show a toast instead.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;
import com.brivono.fs.ekey.tools.DeviceTools;

import java.util.Vector;

/**
 * Displays a summary of a completed keybox session.
 */
public class ObtainKeySummaryActivity extends DetailListViewActivity {

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getViewTitle()
	 */
	@Override
	protected String getViewTitle() {
		return UiTools.HOME_MENU_OBTAIN_KEY;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getContentGroups(java.lang.Object)
	 */
	@Override
	protected Vector<DetailListGroup> getContentGroups(Object initArg) {
		// initArg must be a KeyboxSessionSummary or the cast throws ClassCastException; summary
		// and activity are final so the anonymous click listeners below can capture them.
		final KeyboxSessionSummary summary = (KeyboxSessionSummary) initArg;
		final Activity activity = this;
		Vector<DetailListGroup> result = new Vector<DetailListGroup>();
		
		DetailListGroup g;
		
		// build the business card group
		g = new DetailListGroup(UiTools.OBTAIN_KEY_SUMMARY_LABEL_BUSINESS_CARD_FULL);
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_NAME, summary.snapshot.businessCard.name);
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_ADDRESSS, summary.snapshot.businessCard.address);
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_OFFICE, summary.snapshot.businessCard.office);
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_CITY, summary.snapshot.businessCard.city);
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_STATE, summary.snapshot.businessCard.state);
		// Demo status is read once while the list is built, so both listeners keep that value for
		// the life of this list.
		final boolean isDemo = localDatabase.isServiceLevelDemo();
		// The row shows the formatted number, while the click handler dials the raw phone string
		// from the summary.
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_PHONE, CoreTools.formatPhoneNumber(summary.snapshot.businessCard.phone), new View.OnClickListener() {

            public void onClick(View v) {
        		if (!isDemo) {
        			DeviceTools.makePhoneCall(summary.snapshot.businessCard.phone);
        		} else {
                	showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
        		}
            }});
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_FAX, summary.snapshot.businessCard.fax);
		addLabelValueIfNotEmpty(g, UiTools.OBTAIN_KEY_SUMMARY_LABEL_BC_EMAIL, summary.snapshot.businessCard.email,
                new View.OnClickListener() {
                public void onClick(View v) {
                	if (!isDemo) {
                		AndroidDeviceTools.launchEmail(activity, summary.snapshot.businessCard.email, "", "");
                	} else {
                    	showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
                	}
                }});
		// The group is kept only if at least one business card row was added, so a card with every
		// field empty yields no group at all.
		if (g.items.size() > 0) {
			result.add(g);
		}
		
		// build the agent note group if necessary
		if (summary.snapshot.agentNote != null && summary.snapshot.agentNote.length() > 0) {
			g = new DetailListGroup(UiTools.OBTAIN_KEY_SUMMARY_LABEL_AGENT_NOTE);
			g.items.add(new MultilineTextDetailListItem(this, summary.snapshot.agentNote));
			result.add(g);
		}
		
		// build listing flyer group if necessary
		if (summary.snapshot.listingFlyer != null && summary.snapshot.listingFlyer.length() > 0) {
			g = new DetailListGroup(UiTools.OBTAIN_KEY_SUMMARY_LABEL_LISTING_FLYER);
			g.items.add(new MultilineTextDetailListItem(this, summary.snapshot.listingFlyer));
			result.add(g);
		}
		
		// build done button box
		RelativeLayout buttonRow = (RelativeLayout)getLayoutInflater().inflate(R.layout.obtain_key_summary_button_row, null);
		View v = buttonRow.findViewById(R.id.DoneButton);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eventListener.postEvent(getEscapeEvent());
			}
		});
		addButtonRow(buttonRow);
		
		return result;
	}
	
    /* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getEscapeEvent()
     */
    @Override
    protected Event getEscapeEvent() {
    	return new Event(EventCode.OBTAIN_KEY_SUMMARY_DONE, getViewController());
    }

    /* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getHelpFile()
     */
	@Override
	protected String getHelpFile() {
		// Returns null because this screen has no help page.
		return null;
	}
}
