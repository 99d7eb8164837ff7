/*
 * Replaces stored keybox assignments with those in the download, read directly from
 * CKSKeyboxAssignment child elements instead of through parseDSHeaderData. Every stored assignment
 * is deleted first. Each element holding all four tags kbserno, shackle, report and showing
 * becomes one KeyboxAssignment, and a progress event is posted after each save.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.KeyboxAssignment;

import org.kxml2.kdom.Element;

/**
 * Reply Info Source Provider
 * 
 */
public class DownloadKeyboxAssignmentISP extends InfoSourceProvider {

	
	public DownloadKeyboxAssignmentISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 48);
	}
	
	public void parseDownloadData(Element request) {

		//first delete all keybox assignments currently stored locally
		localDatabase.deleteAllKeyboxAssignments();
		
		recordsProcessed = 0;

		int childCount = request.getChildCount();
		for (int i=0; i<childCount; i++) {
			//<CKSKeyboxAssignment>
			Element child = request.getElement(i);
			
			if (child != null && "CKSKeyboxAssignment".equals(child.getName())) {
				int index = child.indexOf(null, "kbserno", 0);
				// A missing tag skips the whole element after logging, so no partial assignment is
				// stored and recordsProcessed is not incremented.
				if (index == -1) {
					logger.error("parseDownloadData", "kbserno tag not present! Skipping this node");
					continue;
				}
				String kbsernoStr = (String)child.getElement(index).getChild(0);
				
				
				index = child.indexOf(null, "shackle", 0);
				if (index == -1) {
					logger.error("parseDownloadData", "shackle tag not present! Skipping this node");
					continue;
				}
				String shackle = (String)child.getElement(index).getChild(0);

				
				index = child.indexOf(null, "report", 0);				
				if (index == -1) {
					logger.error("parseDownloadData", "report tag not present! Skipping this node");
					continue;
				}
				String report = (String)child.getElement(index).getChild(0);
				
				
				index = child.indexOf(null, "showing", 0);
				if (index == -1) {
					logger.error("parseDownloadData", "showing tag not present! Skipping this node");
					continue;
				}
				String showing = (String)child.getElement(index).getChild(0);

				KeyboxAssignment keyboxAssignment = new KeyboxAssignment();
				// kbserno must be base-10 digits or Long.parseLong throws.
				keyboxAssignment.serialNumber = Long.parseLong(kbsernoStr, 10);
				keyboxAssignment.shackleCode = shackle;
				// Only the exact text Y sets a flag true; y, N or anything else gives false.
				keyboxAssignment.showingsOnWeb = report.equals("Y");
				keyboxAssignment.showingsOnHandheld = showing.equals("Y");
				
				localDatabase.updateKeyboxAssignment(keyboxAssignment, false);
				recordsProcessed++;
				
				// Progress is the child index over the total child count, so skipped and
				// non-matching children still count toward it.
				postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, new int[]{i, childCount}));
			}
		}
	}
}
