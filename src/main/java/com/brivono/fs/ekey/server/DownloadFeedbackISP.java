/*
 * Replaces locally stored downloaded feedback with the rows in the download. parseDownloadData
 * deletes all stored download feedback and then calls parseDSHeaderData, and each row that reaches
 * processDsHeaderRow is mapped into one Feedback and added to the database.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.database.LocalDatabase;

import org.kxml2.kdom.Element;

/**
 * Reply Info Source Provider, parses FEEDBACK as it arrives from server
 * 
 * 
 * 
 */
public class DownloadFeedbackISP extends InfoSourceProvider {

	private final static int KEYBOX_SERIAL_NUMBER_INDEX = 0;
	private final static int TRANSACTION_DATE_INDEX = 1;
	private final static int INTEREST_INDEX = 2;
	private final static int PRICE_INDEX = 3;
	
	/**
	 * Row positions 4 and 5 are not read.
	 */
	private final static int NOTES_INDEX = 6;
	private final static int SOURCE_INDEX = 7;
	
	
	public DownloadFeedbackISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 42);
	}
	
	public void parseDownloadData(Element request) {
		
		localDatabase.deleteAllDownloadFeedback();
		
		parseDSHeaderData(request);
	}
	
	protected void processDsHeaderRow(Object[] fields, boolean isAdd, boolean isDelete) {

		Feedback feedback = new Feedback();
		feedback.interest = getString(fields, INTEREST_INDEX);
		// The serial number must be base-10 digits; Long.parseLong throws on null or any other
		// text.
		feedback.keyboxSerialNumber = Long.parseLong(getString(fields, KEYBOX_SERIAL_NUMBER_INDEX), 10);
		feedback.notes = getString(fields, NOTES_INDEX);
		feedback.price = getString(fields, PRICE_INDEX);
		feedback.source = getString(fields, SOURCE_INDEX);
		feedback.timeStamp = Feedback.parseDate(getString(fields, TRANSACTION_DATE_INDEX));

		
		//persist download feedback to local storage
		int returnCode = localDatabase.addDownloadFeedback(feedback);
		// The failure is logged rather than thrown, so later rows are still processed.
		if (returnCode != 0) {
			logger.error("processDsHeaderRow", "Failed saving download feedback to local storage!");
		}
	}
}
