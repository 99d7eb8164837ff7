/*
 * Shows one showing as grouped detail rows: keybox, address and date first, then the agent's name
 * and phone, then any downloaded feedback. initView takes the Showing from the third slot of the
 * passed Object array and keeps the activity in a field, which the phone row uses as its Toast
 * context. getContentGroups reads that showing to build the groups and wires taps on the keybox,
 * agent and phone rows to events posted through eventListener. The feedback group is looked up per
 * showing and appears only when the lookup returns 0.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.core.Roster;
import com.brivono.fs.ekey.core.Showing;

import java.util.Vector;

public class ShowingsDetailsViewActivity extends DetailListViewActivity {
	
	private Showing showing;
	
	private String title = UiTools.SHOWING_DETAIL_CONTEXT;
	
	@Override
	protected String getViewTitle() {
		return title;
	}

	@Override
	protected void initView(Object data) {
		showingActivity = this;
		// data must be an Object array with at least three elements and a Showing at index 2, or
		// the cast or index throws.
		Object[] o = (Object[]) data;
		
		// getContentGroups dereferences showing on every field, so it has to be set before any
		// call that builds the groups.
		showing = (Showing)o[2];
		
		super.initView(data);

	}
			  
			  /**
			   * Inside the click listeners 'this' is the listener, so the Toast needs this field
			   * as its context; it is set at the start of initView.
			   */
			  Activity showingActivity;

	@Override
	protected Vector<DetailListGroup> getContentGroups(Object data) {
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		final DetailListGroup g = new DetailListGroup(UiTools.SHOWING_CONTEXT_SINGULAR);
		// A null field or one that is blank after trimming gets no row, and shown values are
		// trimmed, for example "  ABC " shows as "ABC".
		if (showing.keyboxSerialNumber != null && showing.keyboxSerialNumber.trim().length() > 0)
			g.items.add(new LabelValueDetailListItem(this, UiTools.SHOWING_DETAIL_LABEL_KEYBOX, showing.keyboxSerialNumber.trim(),new View.OnClickListener() {
			    public void onClick(View v) {
			    	 eventListener.postEvent(new Event(EventCode.SHOWINGDETAIL_ACTIVATE_KEYBOXSERIAL, showing));
			     
			    }
			  }));
		if (showing.address != null && showing.address.trim().length() > 0)
			g.items.add(new LabelValueDetailListItem(this, UiTools.SHOWING_DETAIL_LABEL_ADDRESS, showing.address.trim()));
		if (showing.timeStamp != null && showing.timeStamp.trim().length() > 0)
			g.items.add(new LabelValueDetailListItem(this, UiTools.SHOWING_DETAIL_LABEL_DATE, showing.timeStamp.trim()));
		// This group, like the agent group, is added even when none of its rows were.
		list.add(g);
		
		final DetailListGroup g1 = new DetailListGroup(UiTools.ROSTER_CONTEXT_SINGULAR);
		if (showing.name != null && showing.name.trim().length() > 0)
			g1.items.add(new LabelValueDetailListItem(this, UiTools.SHOWING_DETAIL_LABEL_AGENT, showing.name.trim(), new View.OnClickListener() {
			    public void onClick(View v) {
			    	Roster agent = new Roster();
					// 0 opens the agent with the same event as a roster row click. -2 posts EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME
					// with the agent id. Any other code posts ROSTER_NO_RECORDS_FOUND, the same event as an empty
					// roster.
					int returnCode = localDatabase.getRosterByExactAgentId(agent, showing.name.trim());
					if (returnCode == 0) {
						  eventListener.postEvent(new Event(EventCode.ROSTER_DETAILS_ACTIVATE, agent));
				      } else if (returnCode == -2) {
				    	  eventListener.postEvent(new Event(EventCode.EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME, showing.name.trim()));
				      } else { 
				    	  eventListener.postEvent(new Event(EventCode.ROSTER_NO_RECORDS_FOUND));
				      }
			     
			    }
			  }));
		if (showing.phone != null && showing.phone.trim().length() > 0)
			g1.items.add(new LabelValueDetailListItem(this, UiTools.SHOWING_DETAIL_LABEL_PHONE, CoreTools.formatPhoneNumber(showing.phone.trim()), new View.OnClickListener() {
			    public void onClick(View v) {
			    	// In the demo service level only a toast appears and no call event is posted.
			    	if (localDatabase.isServiceLevelDemo()) 
			    		showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
				    else {
					    Toast.makeText(showingActivity, "Calling agent at " + CoreTools.formatPhoneNumber(showing.phone.trim()), Toast.LENGTH_SHORT).show();
					    eventListener.postEvent(new Event(EventCode.ROSTER_CALL_AGENT, showing.phone.trim()));
				      }
 		 			
			    }
			  }));
		list.add(g1);
		
		Feedback feedback = new Feedback();
		// Feedback is matched by the showing's keybox serial and its timestamp as a long; only
		// return code 0 is treated as a filled record.
		int returnCode = localDatabase.getDownloadFeedback(feedback, showing.getKeyboxSerialNumber(), showing.getTimeStampAsLong());
		if (returnCode == 0) {
			final DetailListGroup g2 = new DetailListGroup(UiTools.FEEDBACK_CONTEXT);
			if (feedback.interest != null && feedback.interest.trim().length() > 0)
				g2.items.add(new LabelValueDetailListItem(this, UiTools.FEEDBACK_INTEREST_LABEL,
						feedback.interest.trim()));
			if (feedback.source != null && feedback.source.trim().length() > 0)
				g2.items.add(new LabelValueDetailListItem(this, UiTools.FEEDBACK_SOURCE_LABEL,
						feedback.source.trim()));
			if (feedback.price != null && feedback.price.trim().length() > 0)
				g2.items.add(new LabelValueDetailListItem(this, UiTools.FEEDBACK_PRICE_LABEL, 
						feedback.price.trim()));
			// Added whenever the lookup succeeds, even if interest, source and price are all
			// blank; non-blank notes get their own multiline group.
			list.add(g2);
			if (feedback.notes != null && feedback.notes.trim().length() > 0) {
				final DetailListGroup g3 = new DetailListGroup(UiTools.FEEDBACK_NOTES_LABEL);
				g3.items.add(new MultilineTextDetailListItem(this, feedback.notes.trim()));
				list.add(g3);
			}		
		}
		
		return list;
	}
	
	@Override
	protected String getHelpFile(){
		 return "file:///android_asset/showings_details_help.htm";
}

}
