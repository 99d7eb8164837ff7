package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;

import java.util.Vector;

/**
 * The DiagnosticHeartbeatLogDetailViewActivity is used to display a
 * HeartbeatSummary to the user.
 */
public class DiagnosticHeartbeatLogDetailViewActivity extends
		DiagnosticDetailViewActivity 
{	   
    /**
     * Retrieves the content groups taken from the HeartbeatSummary data given.
     */
	protected Vector<DetailListGroup> getContentGroups( Object object )
	{
		// Get the heartbeat summary data source
		HeartbeatSummary summary = (HeartbeatSummary)object;
				
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		DetailListGroup g ;
		
		// First Section
		g = new DetailListGroup( "Summary" );
		// The object must be a HeartbeatSummary or the cast above throws. The records must be
		// String[] label and value pairs, because addLabelValueRecords casts each one.
		addLabelValueRecords( g, UiTools.getHeartbeatSummaryInfo( summary ) );
		
		list.add( g );

		// This view always shows exactly one group.
		return list;
	}
	
	
    /**
     * Returns the view title of this view.
     */
	protected String getViewTitle()
	{
	    return "Heartbeat Summary";
	}

}
