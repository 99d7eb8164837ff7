/*
 * Builds the grouped detail list for one keybox session summary passed in as data. In verbose mode
 * it shows one Session group with the full info. Otherwise it shows Session, then an Error Details
 * group only when the exit code is non-zero, then Keybox, in that order.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;

import java.util.Vector;

public class DiagnosticKeyboxLogDetailViewActivity extends DiagnosticDetailViewActivity {

	protected String getViewTitle () {
		return "Keybox Summary";
	}

	protected Vector<DetailListGroup> getContentGroups (Object data) {
		KeyboxSessionSummary summary = (KeyboxSessionSummary)data;
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		DetailListGroup g = new DetailListGroup("Session");
		if (verboseOutput) {
			addLabelValueRecords(g, UiTools.getKeyboxSummaryInfo(summary));
			list.add(g);
		} else {
			addLabelValueRecords(g, UiTools.getKeyboxSummarySessionInfoNonVerbose(summary));
			list.add(g);
			
			// A zero exit code counts as success, matching the ok icon in the log table, so no
			// error group is added.
			if (summary.exitCode != 0) {
				g = new DetailListGroup("Error Details");
				StringBuffer error = new StringBuffer();
				StringBuffer txtA = new StringBuffer();
				StringBuffer txtB = new StringBuffer();
				StringBuffer resolution = new StringBuffer();
				
				UiTools.getKeyboxSummaryText(summary, error, txtA, txtB, resolution);
				
				// Placeholders keep both rows from being blank when getKeyboxSummaryText leaves a
				// buffer empty.
				if (error.length() <= 0) error.append("No Error Text");
				if (resolution.length() <= 0) resolution.append("No Resolution Text");
				
				g.items.add(new LabelValueDetailListItem(this, "Error", error.toString())); 
				g.items.add(new LabelValueDetailListItem(this, "Resolution", resolution.toString()));
				
				list.add(g);
			}
			
			g = new DetailListGroup("Keybox");
			addLabelValueRecords(g, UiTools.getKeyboxSummaryKeyboxInfoNonVerbose(summary));
			list.add(g);
		}
		return list;
	}
	
}
