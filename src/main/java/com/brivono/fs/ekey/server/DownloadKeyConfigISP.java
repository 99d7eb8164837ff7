/*
 * Applies the downloaded key configuration on top of the one already stored. The row reaching
 * processDsHeaderRow is merged into a KeyConfig read from the database, so settings the row does
 * not carry keep their stored values, and the result is written back with setKeyConfig. Nothing is
 * deleted first because the configuration is kept as one record.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;

import org.kxml2.kdom.Element;

/**
 * Reply Info Source Provider
 * 
 */
public class DownloadKeyConfigISP extends InfoSourceProvider {

	/**
	 * Only these row positions are read; all others are ignored.
	 */
	private static final int DAYLIGHT_SAVINGS_ENABLED_INDEX 		= 2;
	private static final int DAYLIGHT_SAVINGS_OFFSET_INDEX 			= 3;
	private static final int EXTRA_SHOWINGS_INDEX 					= 4;
	private static final int KEYBOX_ASSIGNMENT_LIST_DATE_INDEX 		= 6;
	private static final int DNS_INDEX 								= 7;
	
	private static final int SERVICE_LEVEL_INDEX 					= 20;
	private static final int REGISTRATION_REQUIRED_INDEX 			= 22;
	private static final int REGISTRATION_STATUS_INDEX 				= 23;
	private static final int SECURE_KEY_INDEX 						= 26;
	private static final int SEQUENCE_COUNTER_INDEX 				= 27;
	
	
	
	public DownloadKeyConfigISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 44);
	}
	
	public void parseDownloadData(Element request) {
		
		//nothing to delete because of single record nature
		
		parseDSHeaderData(request);
	}
	
	protected void processDsHeaderRow(Object[] fields, boolean isAdd, boolean isDelete) {

		//get the key configuration
		KeyConfig config = new KeyConfig();
		int returnCode = localDatabase.getKeyConfig(config);
		// If the stored configuration cannot be read, the row is dropped entirely rather than
		// saved over empty defaults.
		if (returnCode != 0) {
			logger.error("parseDownloadData", "Could not read Key Config!");
		} else {
			//get and set the Key Config variables here
			
			config.daylightSavingsEnabled = getBoolean(fields, DAYLIGHT_SAVINGS_ENABLED_INDEX);
			// This offset in minutes is the value DownloadCommittedKeyboxSnapshotsISP subtracts
			// from keybox time windows when daylight savings is enabled.
			config.daylightSavingsOffset = getUInt8(fields, DAYLIGHT_SAVINGS_OFFSET_INDEX);
			config.dns = getString(fields, DNS_INDEX);
			config.extraShowingsCount = getUInt8(fields, EXTRA_SHOWINGS_INDEX);
			
			String tmpStr = getString(fields, KEYBOX_ASSIGNMENT_LIST_DATE_INDEX);
			// The assignment list date is set only from a 14-digit string laid out as year (4),
			// then month, day, hour, minute and second (2 each); any other length leaves the
			// stored date unchanged.
			if (tmpStr != null && !tmpStr.equals("") && tmpStr.length() == 14) {
				logger.debug("parseDownloadData", "KeyboxAssignmentListDate=" + tmpStr);
				int year = Integer.parseInt(tmpStr.substring(0, 4), 10);
				int month = Integer.parseInt(tmpStr.substring(4, 6));
				int day = Integer.parseInt(tmpStr.substring(6, 8));
				int hour = Integer.parseInt(tmpStr.substring(8, 10));
				int minute = Integer.parseInt(tmpStr.substring(10, 12));
				int second = Integer.parseInt(tmpStr.substring(12, 14));

				logger.debug("parseDownloadData", 
						"Year=" + year + ", Month=" + month + ", Day=" + day + 
						", Hour=" + hour + ", Minute=" + minute + ", Second=" + second);
				
				config.keyboxAssignmentListDate = DateTools.getDateMilliseconds(year, month, day, hour, minute, second);
				logger.debug("parseDownloadData", "config.keyboxAssignmentListDate (RAW)=" + config.keyboxAssignmentListDate);
				logger.debug("parseDownloadData", "config.keyboxAssignmentListDate=" + DateTools.formatCompressed(DateTools.toCalendar(config.keyboxAssignmentListDate)));
			}

			// The service level is the first character of the string at position 20, so that
			// string must be non-empty or charAt throws.
			config.serviceLevel = getString(fields, SERVICE_LEVEL_INDEX).charAt(0);
			
			boolean registrationRequired = getBoolean(fields, REGISTRATION_REQUIRED_INDEX);
			boolean registrationStatus = getBoolean(fields, REGISTRATION_STATUS_INDEX);
			// A fake registration is uploaded only when registration is required and not yet done:
			// required true with status false gives true, and every other pair gives false.
			config.uploadFakeRegistration = false;
			if (registrationRequired) {
				config.uploadFakeRegistration = !registrationStatus;
			}
			
			config.secureKeyEnabled = getBoolean(fields, SECURE_KEY_INDEX);
			config.secureKeySequenceCounter = getUInt32(fields, SEQUENCE_COUNTER_INDEX);

			//now that the config is "assembled" save it to local storage
			if (localDatabase.setKeyConfig(config) != 0) {
				logger.error("parseDownloadData", "Could not save Key Config!");
			}
		}
	}
}
