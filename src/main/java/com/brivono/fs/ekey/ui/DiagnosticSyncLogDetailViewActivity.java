/*
 * Builds the detail list for one sync summary. It always adds a Details group, with full or short
 * info depending on verbose mode. It adds an Error Details group only when the exit code is
 * non-zero. It always ends with an Info Sources group that lists the result of each named info
 * source.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.server.InfoSourceProvider;
import com.brivono.fs.ekey.server.ProcessInfoSourceSummary;
import com.brivono.fs.ekey.server.SyncSummary;

import java.util.Vector;

public class DiagnosticSyncLogDetailViewActivity extends DiagnosticDetailViewActivity {

	protected String getViewTitle () {
		return "Sync Summary";
	}

	protected Vector<DetailListGroup> getContentGroups (Object data) {
		SyncSummary summary = (SyncSummary)data;
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		DetailListGroup g = new DetailListGroup("Details");

		if (verboseOutput) {
			addLabelValueRecords(g, UiTools.getSyncSummaryInfo(summary));
		} else {
			addLabelValueRecords(g, UiTools.getSyncSummaryInfoNonVerbose(summary));
		}
		
		list.add(g);
		
		if (summary.exitCode != 0) {
			g = new DetailListGroup("Error Details");
			StringBuffer error = new StringBuffer();
			StringBuffer resolution = new StringBuffer();
			
			UiTools.getSyncSummaryText(summary, error, resolution);
			
			// Placeholders keep both rows from being blank when getSyncSummaryText leaves a buffer
			// empty.
			if (error.length() <= 0) error.append("No Error Text");
			if (resolution.length() <= 0) resolution.append("No Resolution Text");
			
			g.items.add(new LabelValueDetailListItem(this, "Error", error.toString()));
			g.items.add(new LabelValueDetailListItem(this, "Resolution", resolution.toString()));
			
			list.add(g);
		}

		g = new DetailListGroup("Info Sources");
		// Ids 0 through 63 are probed. ispResultCodes is indexed by the same id, so it needs an
		// entry for every id that idToName gives a non-empty name.
		int count = 64;
		for (int idx = 0; idx < count; idx++) {
			String name = InfoSourceProvider.idToName(idx);

			if (!"".equals(name)) {
				StringBuffer sb = new StringBuffer();
				// Codes 0, 1 and 2 map to Not Synced, OK and Error. Any other code leaves the
				// status text empty, though a sync error line may still be appended after it.
				switch (summary.ispResultCodes[idx]) {
				case 0:
					sb.append("Not Synced");
					break;
				case 1:
					sb.append("OK");
					break;
				case 2:
					sb.append("Error");
					break;
				default:
					break;
				}
				ProcessInfoSourceSummary processSummary = summary.getDetailedSummary(name);
				if (processSummary != null) {
					if (processSummary.dsSyncError != null) {
						sb.append("\r\n " + processSummary.dsSyncError);
					}
				}
				g.items.add(new LabelValueDetailListItem(this, name, sb.toString()));
			}
		}

		list.add(g);
		
		return list;
	}
	
}
