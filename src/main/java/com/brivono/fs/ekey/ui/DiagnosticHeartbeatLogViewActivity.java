/*
 * Shows the heartbeat history as a table. The shared log base inflates each row and passes it a
 * HeartbeatSummary, and this class fills in the start time, the exit code text and a click event
 * that carries that summary.
 */
package com.brivono.fs.ekey.ui;

import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.heartbeat.HBErrorCode;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.tools.DateTools;

public class DiagnosticHeartbeatLogViewActivity extends DiagnosticLogViewActivity {
	
	protected String getViewTitle () {
		return "Heartbeat Log";
	}

	/**
	 * rowData must be a HeartbeatSummary, or the cast throws ClassCastException.
	 */
	protected void fillRow (RelativeLayout rowLayout, Object rowData) {
		HeartbeatSummary summary = (HeartbeatSummary)rowData;
		
		setText(rowLayout, R.id.TimeStampLabel, DateTools.formatUnitedStates(DateTools.toCalendar(summary.startTime)));
		setText(rowLayout, R.id.ExitCodeLabel, HBErrorCode.toString(summary.exitCode));
		setText(rowLayout, R.id.ActionLabel, "");
		
		// Set to the heartbeat row click event.
		assignClickEvent(rowLayout, R.id.TableRowButton, 
				new Event(EventCode.DEVELOPER_TOOLS_HEARTBEAT_LOG_ROW_ACTIVATED, summary));
	}

}
