/*
 * Replaces the stored hotsheet with downloaded data: the stored hotsheet is deleted,
 * parseDSHeaderData runs, and compressed data reaching processCompressedRecords is written in one
 * call.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;

import org.kxml2.kdom.Element;

/**
 * Reply Info Source Provider
 * 
 */
public class DownloadHotsheetISP extends InfoSourceProvider {

	public DownloadHotsheetISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 40);
	}
	
	public void parseDownloadData(Element request) {
		
		localDatabase.deleteAllHotsheet();
		
		parseDSHeaderData(request);
	}
	
	/**
	 * The return value of writeFullHotsheets becomes recordsProcessed, and dsHeaderNumRecords is
	 * passed along with the progress event code.
	 */
	protected void processCompressedRecords(String data, boolean isAdd, boolean isDelete) {

		//persist hotsheet to local storage
		recordsProcessed =  
			localDatabase.writeFullHotsheets(data, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100, dsHeaderNumRecords);
	}
}
