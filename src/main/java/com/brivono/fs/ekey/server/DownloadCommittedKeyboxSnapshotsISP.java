/*
 * Turns downloaded keybox snapshot rows into KeyboxSnapshot records in the local database.
 * parseDownloadData first deletes every committed snapshot stored locally, then calls the
 * inherited parseDSHeaderData, and each row reaches processDsHeaderRow as an Object array whose
 * positions are given by the index constants. processDsHeaderRow fills one snapshot field by
 * field, packs several booleans into operationalFlags and eFlags, and uses setTimeSlots to decode
 * each of the four time-access windows and shift it by the daylight savings offset from the stored
 * key configuration. The stored times therefore depend on whichever key configuration is in
 * storage when each row is handled.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.keybox.TimeAccess;
import com.brivono.fs.ekey.tools.BitConverter;

import org.kxml2.kdom.Element;

/**
 * Reply Info Source Provider
 * 
 */
public class DownloadCommittedKeyboxSnapshotsISP extends InfoSourceProvider {

	/**
	 * Positions of each value within a row's fields array; positions 20 to 22 and 30 are never
	 * read by this class.
	 */
	private static final int KEYBOX_SERIAL_NUMBER_INDEX = 0;
	private static final int LISTING_ID_INDEX = 1;
	private static final int PROGRAM_DATE_INDEX = 2;
	private static final int READ_DATE_INDEX = 3;
	private static final int SHACKLE_CODE_INDEX = 4;
	private static final int TIME_ACCESS_ENABLED_INDEX = 5;
	private static final int TIME_ACCESS_1_DAYS = 6;
	private static final int TIME_ACCESS_1_START = 7;
	private static final int TIME_ACCESS_1_END = 8;
	private static final int TIME_ACCESS_2_DAYS = 9;
	private static final int TIME_ACCESS_2_START = 10;
	private static final int TIME_ACCESS_2_END = 11;
	private static final int TIME_ACCESS_3_DAYS = 12;
	private static final int TIME_ACCESS_3_START = 13;
	private static final int TIME_ACCESS_3_END = 14;
	private static final int TIME_ACCESS_4_DAYS = 15;
	private static final int TIME_ACCESS_4_START = 16;
	private static final int TIME_ACCESS_4_END = 17;
	private static final int CBS_ENABLED_INDEX = 18;
	private static final int CBS_CODE_INDEX = 19;
	private static final int OWNER_SERIAL_NUMBER_INDEX = 23;
	
	private static final int AGENT_NOTE_INDEX = 44;
	private static final int LISTING_FLYER_INDEX = 45;
	private static final int BC_EMAIL_INDEX = 43;
	private static final int BC_FAX_INDEX = 42;
	private static final int BC_PHONE_INDEX = 41;
	private static final int BC_STATE_INDEX = 40;
	private static final int BC_CITY_INDEX = 39;
	private static final int BC_ADDRESS_INDEX = 38;
	private static final int BC_OFFICE_NAME_INDEX = 37;
	private static final int BC_AGENT_NAME_INDEX = 36;
	private static final int LISTING_ADDRESS_INDEX = 35;
	private static final int MLS_NAME_INDEX = 34;
	private static final int LISTING_DATE_INDEX = 33;
	private static final int OCCUPANT_NAME_INDEX = 32;
	private static final int CLIENT_NAME_INDEX = 31;
	
	/**
	 * Sources for the owner-check bits in operationalFlags, the two eFlags bits and the battery
	 * byte.
	 */
	private static final int CHECK_OWNER_FOR_PROGRAMMING_INDEX = 24;
	private static final int CHECK_OWNER_FOR_READ_INDEX = 25;
	private static final int CHECK_OWNER_FOR_RELEASE_SHACKLE_INDEX = 26;
	private static final int ASK_FOR_FEEDBACK_INDEX = 27;
	private static final int ASK_FOR_SOURCE_INDEX = 28;
	private static final int BATTERY_CAPACITY_INDEX = 29;
	
	
	
	public DownloadCommittedKeyboxSnapshotsISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 46);
	}
	
	public void parseDownloadData(Element request) {

		// Clearing first makes the download replace the local set instead of merging into it; each
		// row is saved on its own, so a failure partway leaves only the rows saved so far.
		localDatabase.deleteAllCommittedKeyboxSnapshots();
		
		parseDSHeaderData(request);
	}
	
	protected void processDsHeaderRow(Object[] fields, boolean isAdd, boolean isDelete) {

		KeyboxSnapshot snapshot = new KeyboxSnapshot();
		
		//first four fields are keybox serial number, listing id, program date, read date
		long tmpKeyboxSerialNumber = getUInt32(fields, KEYBOX_SERIAL_NUMBER_INDEX);
		
		snapshot.serialNumber = tmpKeyboxSerialNumber;
		
		//first try the program date
		boolean validDate = false;
		String programDate = getString(fields, PROGRAM_DATE_INDEX);
		// A date is used only when it is exactly 14 characters: 0-3 year, 4-5 month, 6-7 day, 8-9
		// hour, 10-11 minute, with 12-13 ignored; those characters must be digits or
		// Integer.parseInt throws.
		if (programDate != null && !programDate.equals("") && programDate.length() == 14) {
			snapshot.timeStamp.year = Integer.parseInt(programDate.substring(0, 4), 10);
			snapshot.timeStamp.month = Integer.parseInt(programDate.substring(4, 6));
			snapshot.timeStamp.day = Integer.parseInt(programDate.substring(6, 8));
			snapshot.timeStamp.hour = Integer.parseInt(programDate.substring(8, 10));
			snapshot.timeStamp.minute = Integer.parseInt(programDate.substring(10, 12));
			validDate = true;
		}
		// The read date is a fallback used only when the program date is missing or not 14
		// characters long; if neither fits, timeStamp keeps whatever values it had when the
		// snapshot was constructed.
		if (!validDate) {
			String readDate = getString(fields, READ_DATE_INDEX);
			if (readDate != null && !readDate.equals("") && readDate.length() == 14) {
				snapshot.timeStamp.year = Integer.parseInt(readDate.substring(0, 4), 10);
				snapshot.timeStamp.month = Integer.parseInt(readDate.substring(4, 6));
				snapshot.timeStamp.day = Integer.parseInt(readDate.substring(6, 8));
				snapshot.timeStamp.hour = Integer.parseInt(readDate.substring(8, 10));
				snapshot.timeStamp.minute = Integer.parseInt(readDate.substring(10, 12));
			}
		}		
		
		
		
		int remainingBattery = getUInt8(fields, BATTERY_CAPACITY_INDEX);
		// The battery value goes into byte 0 of rawBatteryStatus through putBCD8 instead of being
		// stored as a plain int.
		BitConverter.putBCD8(snapshot.rawBatteryStatus, 0, remainingBattery);
		
		
		snapshot.ownerSerialNumber = getUInt32(fields, OWNER_SERIAL_NUMBER_INDEX);
		
		snapshot.shackleCode = getString(fields, SHACKLE_CODE_INDEX);
		
		snapshot.cbsCode = getString(fields, CBS_CODE_INDEX);
		
		
		
		
		
		
		// Each enabled setting sets one bit: CBS 1, time access 2, owner check for read 4, for
		// programming 8, for releasing the shackle 16. The bit values do not follow the index
		// order, so keep them as written. For example, CBS enabled plus owner check for read gives
		// 1 | 4 = 5.
		snapshot.operationalFlags = 0;
		if (getBoolean(fields, CBS_ENABLED_INDEX)) {
			snapshot.operationalFlags = snapshot.operationalFlags | 1;
		}
		if (getBoolean(fields, TIME_ACCESS_ENABLED_INDEX)) {
			snapshot.operationalFlags = snapshot.operationalFlags | 2;
		}		
		if (getBoolean(fields, CHECK_OWNER_FOR_PROGRAMMING_INDEX)) {
			snapshot.operationalFlags = snapshot.operationalFlags | 8;
		}
		if (getBoolean(fields, CHECK_OWNER_FOR_READ_INDEX)) {
			snapshot.operationalFlags = snapshot.operationalFlags | 4;
		}
		if (getBoolean(fields, CHECK_OWNER_FOR_RELEASE_SHACKLE_INDEX)) {
			snapshot.operationalFlags = snapshot.operationalFlags | 16;
		}
		
		
		// Each window takes a day-flag byte plus start and end values that setTimeSlots decodes
		// and adjusts.
		snapshot.timeAccess1.setDayFlags(getUInt8(fields, TIME_ACCESS_1_DAYS));
		setTimeSlots(snapshot.timeAccess1, getUInt16(fields, TIME_ACCESS_1_START), getUInt16(fields, TIME_ACCESS_1_END));
		
		snapshot.timeAccess2.setDayFlags(getUInt8(fields, TIME_ACCESS_2_DAYS));
		setTimeSlots(snapshot.timeAccess2, getUInt16(fields, TIME_ACCESS_2_START), getUInt16(fields, TIME_ACCESS_2_END));
		
		snapshot.timeAccess3.setDayFlags(getUInt8(fields, TIME_ACCESS_3_DAYS));
		setTimeSlots(snapshot.timeAccess3, getUInt16(fields, TIME_ACCESS_3_START), getUInt16(fields, TIME_ACCESS_3_END));
		
		snapshot.timeAccess4.setDayFlags(getUInt8(fields, TIME_ACCESS_4_DAYS));
		setTimeSlots(snapshot.timeAccess4, getUInt16(fields, TIME_ACCESS_4_START), getUInt16(fields, TIME_ACCESS_4_END));
		
		
		// eFlags bits are ask for source 1 and ask for feedback 2, so both enabled gives 3.
		snapshot.eFlags = 0;
		if (getBoolean(fields, ASK_FOR_FEEDBACK_INDEX)) {
			snapshot.eFlags = snapshot.eFlags | 2;
		}
		if (getBoolean(fields, ASK_FOR_SOURCE_INDEX)) {
			snapshot.eFlags = snapshot.eFlags | 1;
		}
		
		
		
		snapshot.listingID = getString(fields, LISTING_ID_INDEX);
		
		snapshot.listingDate = getString(fields, LISTING_DATE_INDEX);
		
		snapshot.listingAddress = getString(fields, LISTING_ADDRESS_INDEX);
		
		snapshot.clientName = getString(fields, CLIENT_NAME_INDEX);
		
		snapshot.occupantName = getString(fields, OCCUPANT_NAME_INDEX);
		
		snapshot.mlsName = getString(fields, MLS_NAME_INDEX);
		
		
		snapshot.businessCard.name = getString(fields, BC_AGENT_NAME_INDEX);
		snapshot.businessCard.office = getString(fields, BC_OFFICE_NAME_INDEX);
		snapshot.businessCard.address = getString(fields, BC_ADDRESS_INDEX);
		snapshot.businessCard.city = getString(fields, BC_CITY_INDEX);
		snapshot.businessCard.state = getString(fields, BC_STATE_INDEX);
		snapshot.businessCard.phone = getString(fields, BC_PHONE_INDEX);
		snapshot.businessCard.fax = getString(fields, BC_FAX_INDEX);
		snapshot.businessCard.email = getString(fields, BC_EMAIL_INDEX);
	
		snapshot.agentNote = getString(fields, AGENT_NOTE_INDEX);
		
		snapshot.listingFlyer = getString(fields, LISTING_FLYER_INDEX);
				
		
		//finally persist the snapshot
		int returnCode = localDatabase.updateCommittedKeyboxSnapshot(snapshot);
		// A save failure is only logged; this row is lost and later rows are still processed.
		if (returnCode != 0) {
			logger.error("processDsHeaderRow", "Failed saving snapshot to local storage!");
		}
	}
	
	/**
	 * Converts two packed 16-bit time values into the long times TimeAccess stores. Each value is
	 * written as two bytes into tmp, the bytes are read back separately with getBCD8 and passed to
	 * TimeAccess.buildLongTime, and tmp is reused for the end time once the start time is built.
	 */
	private final void setTimeSlots(TimeAccess timeAccess, int bcdStartTime, int bcdEndTime) {
		
		byte[] tmp = new byte[2];
		BitConverter.putBCD16(tmp, 0, bcdStartTime);
		long startTime = TimeAccess.buildLongTime(BitConverter.getBCD8(tmp, 0), BitConverter.getBCD8(tmp, 1));
		BitConverter.putBCD16(tmp, 0, bcdEndTime);
		long endTime = TimeAccess.buildLongTime(BitConverter.getBCD8(tmp, 0), BitConverter.getBCD8(tmp, 1));
		
		//correct for the configured daylight savings offset (minutes)
		KeyConfig cfg = new KeyConfig();
		// The key configuration is read again on every call, four times per row; when the read
		// returns non-zero, the times are stored without adjustment.
		int ret = localDatabase.getKeyConfig(cfg);
		
		if (ret == 0 && cfg.daylightSavingsEnabled) {
			// The offset is in minutes and times are in milliseconds: an offset of 60 subtracts
			// 3,600,000 from both start and end.
			startTime = startTime - (cfg.daylightSavingsOffset * 60000);
			endTime = endTime - (cfg.daylightSavingsOffset * 60000);
		}
		
		timeAccess.setStartTime(startTime);
		timeAccess.setEndTime(endTime);
	}
}
