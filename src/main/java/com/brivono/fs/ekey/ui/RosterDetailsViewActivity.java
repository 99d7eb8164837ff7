/*
 * Shows a roster entry's agent and office contact details as a detail list. initView stores the
 * Roster init argument before handing off to the base class. getContentGroups builds an agent
 * group and, when office data exists, an office group, skipping fields that are blank after
 * trimming. Phone and email rows are clickable: when the stored KeyConfig service level is 'I', a
 * click shows a toast and then posts a call event or launches email; for any other level it shows
 * the demo-mode toast.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.Roster;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;

import java.util.Vector;

/**
 * Displays detailed information about a particular listing agent.
 */
public class RosterDetailsViewActivity extends DetailListViewActivity {
    /**
     * Set by initView and read by getContentGroups and the click listeners; it is null until
     * initView runs.
     */
    Roster agent;
    /**
     * Self reference used as the Context for toasts and email inside the anonymous listeners,
     * where this would mean the listener.
     */
    Activity rosterActivity;
    
    String title = UiTools.ROSTER_DETAIL_CONTEXT;

    /* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getViewTitle()
	 */
	@Override
	protected String getViewTitle() {
		return title;
	}

	/* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.DetailListViewActivity#initView(java.lang.Object)
     */
    @Override
    protected void initView(Object initArg) {
        // Assigned before super.initView so that agent is already set if the base class builds the
        // content groups during that call.
        this.agent = (Roster)initArg;
        super.initView(initArg);
    }

    /* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getContentGroups(java.lang.Object)
     */
    @Override
    protected Vector<DetailListGroup> getContentGroups(Object initArg) {
        rosterActivity = this;
        Vector<DetailListGroup> result = new Vector<DetailListGroup>();
        
        DetailListGroup g;
        
        // build the agent group
        final KeyConfig config = new KeyConfig();
        localDatabase.getKeyConfig(config);
        g = new DetailListGroup(UiTools.ROSTER_CONTEXT_SINGULAR);
        // The agent group is always added, even when all three fields are blank and the group ends
        // up empty; userName, phone and email must be non-null because trim is called on them.
        if (agent.userName.trim().length() != 0) {
	        g.items.add(new LabelValueDetailListItem(this, "Agent Name", agent.userName.trim()));
        }
        if (agent.phone.trim().length() != 0) {
	        g.items.add(new LabelValueDetailListItem(this, UiTools.ROSTER_DETAIL_LABEL_AGENT_PHONE, CoreTools.formatPhoneNumber(agent.phone.trim()), new View.OnClickListener() {

                public void onClick(View v) {
                	if (config.serviceLevel != 'I') {
                    	showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
                	} else {
	                    Toast.makeText(rosterActivity, "Calling agent at " + agent.phone.trim(), Toast.LENGTH_SHORT).show(); 
	                    // The toast shows the raw trimmed number while the row displays the
	                    // formatted one; ROSTER_CALL_AGENT carries the raw number to the event
	                    // listener.
	                    eventListener.postEvent(new Event(EventCode.ROSTER_CALL_AGENT, agent.phone.trim()));
                	}
                }}));
        }
        if (agent.email.trim().length() != 0) {
            g.items.add(new LabelValueDetailListItem(this, UiTools.ROSTER_DETAIL_LABEL_AGENT_EMAIL, agent.email.trim(),
                    new View.OnClickListener() {

                public void onClick(View v) {
                	if (config.serviceLevel != 'I') {
                    	showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
                	} else {
	                    Toast.makeText(rosterActivity, "Emailing agent at " + agent.email.trim(), Toast.LENGTH_SHORT).show(); 
	                    AndroidDeviceTools.launchEmail(rosterActivity, agent.email.trim(), "", "");
                	}
                }}));
        }
        result.add(g);

        // build the group for the agent's office
        if (!(agent.officeName.trim().length() == 0 && agent.officePhone.trim().length() == 0)) {
            g = new DetailListGroup(UiTools.ROSTER_DETAIL_LABEL_OFFICE_SUB_HEADER);
            if (agent.officeName.trim().length() != 0) {
                g.items.add(new LabelValueDetailListItem(this, UiTools.ROSTER_DETAIL_LABEL_OFFICE_NAME, agent.officeName.trim()));
            }
            if (agent.officePhone.trim().length() != 0) {
                g.items.add(new LabelValueDetailListItem(this, UiTools.ROSTER_DETAIL_LABEL_OFFICE_PHONE, CoreTools.formatPhoneNumber(agent.officePhone.trim()), new View.OnClickListener() {

                    public void onClick(View v) {
                    	if (config.serviceLevel != 'I') {
                        	showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
                    	} else {
                            Toast.makeText(rosterActivity, "Calling agent office at " + agent.officePhone.trim(), Toast.LENGTH_SHORT).show(); 
                            eventListener.postEvent(new Event(EventCode.ROSTER_CALL_OFFICE, agent.officePhone.trim()));                		
                    	}
                    }}));
            }
            result.add(g);
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getEscapeEvent()
     */
    @Override
    protected Event getEscapeEvent() {
        // The escape event carries viewController as its argument.
        int oldState = 65536;
        return new Event(oldState, viewController);
    }

    /* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.DetailListViewActivity#getHelpFile()
     */
	@Override
	protected String getHelpFile() {
		// The help page is loaded from the app's bundled assets.
		return "file:///android_asset/roster_details_help.htm";
	}

	
}
