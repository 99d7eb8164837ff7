/*
 * Shows the sync history as a table with one SyncSummary per row. Each row has an ok or error icon
 * chosen by the exit code, the start time, the launch type as action text and a click event that
 * carries the summary.
 */
package com.brivono.fs.ekey.ui;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.StringTools;

public class DiagnosticSyncLogViewActivity extends DiagnosticLogViewActivity {
	protected String getViewTitle () {
		return "Sync Log";
	}

	/**
	 * rowData must be a SyncSummary, or the cast throws.
	 */
	protected void fillRow (RelativeLayout rowLayout, Object rowData) {
		SyncSummary summary = (SyncSummary)rowData;
		ImageView iv = (ImageView)rowLayout.findViewById(R.id.DiagnosticImage);
		if (summary.exitCode == 0) {
			iv.setImageResource(R.drawable.ok);
		} else {
			iv.setImageResource(R.drawable.error);
		}
		
		setText(rowLayout, R.id.TimeStampLabel, DateTools.formatUnitedStates(DateTools.toCalendar(summary.startTime)));
		setText(rowLayout, R.id.ActionLabel, DSClient.launchTypeToString(summary.launchType));
		// Only failures write the exit code column, as the hex text with its first four characters
		// dropped.
		if (summary.exitCode != 0) {
			setText(rowLayout, R.id.ExitCodeLabel, StringTools.toHex(summary.exitCode).substring(4));
		}
		
		// Set to the sync row click event.
		assignClickEvent(rowLayout, R.id.TableRowButton, 
				new Event(EventCode.DEVELOPER_TOOLS_SYNC_LOG_ROW_ACTIVATED, summary));
	}
}
