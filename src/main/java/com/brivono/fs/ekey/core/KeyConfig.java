/*
 * Holds the device's configuration settings and converts them to and from a fixed 75-byte record.
 * put and get walk the same field sequence, each advancing a running index by the size of the
 * field just handled, so the byte layout is defined only by the call order in those two methods.
 * The constructor applies setToDefaults, and get then overwrites every serialized field, mapping a
 * stored font size of 0 to medium. The dns field also feeds the URL builders, and the static
 * helpers convert font size ids to and from display text.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class KeyConfig implements IBitConvertible
{
	/**
	 * Font size ids are stored as one byte; 0 can only arrive through get, which replaces it with
	 * FONT_SIZE_MEDIUM.
	 */
	public static final int FONT_SIZE_UNDEFINED		= 0;
	public static final int FONT_SIZE_SMALL			= 1;
	public static final int FONT_SIZE_MEDIUM		= 2;
	public static final int FONT_SIZE_LARGE			= 3;
	
	/**
	 * These texts are not final, so changing one changes both what fontSizeToString returns and
	 * what stringToFontSize accepts.
	 */
	public static String FONT_SIZE_SMALL_TEXT 		= "Small";
	public static String FONT_SIZE_MEDIUM_TEXT		= "Medium";
	public static String FONT_SIZE_LARGE_TEXT		= "Large";

	/**
	 * Service level codes are written through putUInt8 as one byte and read back by casting that
	 * byte to char.
	 */
	public static final char SERVICE_LEVEL_ACCESS		= 'A';
	public static final char SERVICE_LEVEL_DEMO			= 'D';
	public static final char SERVICE_LEVEL_INFORMATION	= 'I';
	
	public int pod;
	public String dns;
	public int extraShowingsCount;
	public char serviceLevel;
	
	// SYNC SETTINGS
	// Stores the date of the last update code processed.
	// Note: time is ignored for most operations, only date is considered.
	public long updateCodeTimeStamp;
	public boolean uploadFakeRegistration;
	public boolean disableAutoSync;

	// Date of the keybox assignment list.
	// Note: time is ignored for most operations, only date is considered.
	public long keyboxAssignmentListDate;

	// DST settings
	public boolean daylightSavingsEnabled;
	public int daylightSavingsOffset;

	// Sounds and notifications settings
	public boolean disableNotifications;
	public boolean disableAudioFeedback;
	public boolean disableVibrateFeedback;

	// Training Mode
	public boolean enableTrainingMode;
	
	public boolean downloadListing;
	public boolean downloadRoster;

	// UI settings
	public int fontSize;

	// Secure Key settings
	public boolean secureKeyEnabled;
	public long secureKeySequenceCounter;

	// Extras
	public boolean ignoreListingLimit;

	// Set if this installation should be used as a Keybox Server.
	public boolean keyboxServerMode = false;

	/**
	 * Fixed byte widths that put and get both use for the dns and macFilter strings; if one side
	 * changes, every later field shifts.
	 */
	public static final int DNS_LENGTH = 26;
	public static final int MAC_FILTER_LENGTH = 12;

	public String macFilter;	

	/** Size of the serialized structure in bytes. */
	public static final int BYTE_SIZE = 75;

	/** Zero based order of update code time stamp value. */
	public static final int UPDATE_CODE_TIME_STAMP_ORDER = 0;
	/** Offset of update code time stamp value in bytes from beginning of structure. */
	public static final int UPDATE_CODE_TIME_STAMP_OFFSET = 29;
	/** Zero based order of keybox assignment list date. */
	public static final int KEYBOX_ASSIGNMENT_LIST_TIME_STAMP_ORDER = 0;
	/** Offset of keybox assignment list date. */
	public static final int KEYBOX_ASSIGNMENT_LIST_TIME_STAMP_OFFSET = 39;

	/**
	 * Setting defaults here means an instance that is never filled from bytes still has usable
	 * values, such as pod 1 and medium font size.
	 */
	public KeyConfig()
	{
		setToDefaults();
	}

	public IBitConvertible create()
	{
		return new KeyConfig();
	}
	
	public int getByteSize()
	{
		return BYTE_SIZE;		
	}
	
	/**
	 * Writes the fields in a fixed order and returns the bytes written, 75 when each helper writes
	 * its nominal width: pod takes byte 0, dns bytes 1 to 26, and updateCodeTimeStamp starts at
	 * 29, matching UPDATE_CODE_TIME_STAMP_OFFSET. The caller must supply at least BYTE_SIZE bytes
	 * from startIndex.
	 */
	public int put(byte[] bytes, int startIndex)
	{
		int index = 0;
		index += BitConverter.putUInt8(bytes, startIndex + index, pod);
		index += BitConverter.putAsciiString(bytes, startIndex + index, dns, DNS_LENGTH);
		index += BitConverter.putUInt8(bytes, startIndex + index, extraShowingsCount);
		index += BitConverter.putUInt8(bytes, startIndex + index, serviceLevel);
		index += BitConverter.putInt64(KeyConfig.UPDATE_CODE_TIME_STAMP_ORDER, bytes, startIndex + index, updateCodeTimeStamp);
		index += BitConverter.putBoolean(bytes, startIndex + index, uploadFakeRegistration);
		index += BitConverter.putBoolean(bytes, startIndex + index, disableAutoSync);
		index += BitConverter.putInt64(KeyConfig.KEYBOX_ASSIGNMENT_LIST_TIME_STAMP_ORDER, bytes, startIndex + index, keyboxAssignmentListDate);
		index += BitConverter.putBoolean(bytes, startIndex + index, daylightSavingsEnabled);
		index += BitConverter.putUInt8(bytes, startIndex + index, daylightSavingsOffset);
		index += BitConverter.putBoolean(bytes, startIndex + index, disableNotifications);
		index += BitConverter.putBoolean(bytes, startIndex + index, disableAudioFeedback);
		index += BitConverter.putBoolean(bytes, startIndex + index, enableTrainingMode);
		index += BitConverter.putBoolean(bytes, startIndex + index, downloadListing);
		index += BitConverter.putBoolean(bytes, startIndex + index, downloadRoster);
		index += BitConverter.putUInt8(bytes, startIndex + index, fontSize);
		index += BitConverter.putBoolean(bytes, startIndex + index, secureKeyEnabled);
		// The counter is written as four bytes with order 0, the same order get uses to read it
		// back.
		index += BitConverter.putUInt32(0, bytes, startIndex + index, secureKeySequenceCounter);
		index += BitConverter.putBoolean(bytes, startIndex + index, ignoreListingLimit);
		index += BitConverter.putBoolean(bytes, startIndex + index, keyboxServerMode);
		// disableVibrateFeedback is stored after keyboxServerMode, not beside the other feedback
		// flags; a new field must take the same position in both put and get.
		index += BitConverter.putBoolean(bytes, startIndex + index, disableVibrateFeedback);
		index += BitConverter.putAsciiString(bytes, startIndex + index, macFilter, MAC_FILTER_LENGTH);
		return index;
	}

	/**
	 * Reads the fields in the order put writes them, but advances index by hard-coded widths (1
	 * for bytes and booleans, 8 for time stamps, 4 for the counter) rather than by helper return
	 * values, so any width change in put must be mirrored here. Returns the bytes consumed, 75.
	 */
	public int get(byte[] bytes, int startIndex)
	{
		int index = 0;
		pod = BitConverter.getUInt8(bytes, startIndex + index);
		index += 1;
		dns = BitConverter.getAsciiString(bytes, startIndex + index, DNS_LENGTH);
		index += DNS_LENGTH;
		extraShowingsCount = BitConverter.getUInt8(bytes, startIndex + index);
		index += 1;
		serviceLevel = (char) BitConverter.getUInt8(bytes, startIndex + index);
		index += 1;
		updateCodeTimeStamp = BitConverter.getInt64(KeyConfig.UPDATE_CODE_TIME_STAMP_ORDER, bytes, startIndex + index);
		index += 8;
		uploadFakeRegistration = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		disableAutoSync = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		keyboxAssignmentListDate = BitConverter.getInt64(KeyConfig.KEYBOX_ASSIGNMENT_LIST_TIME_STAMP_ORDER, bytes, startIndex + index);
		index += 8;
		daylightSavingsEnabled = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		daylightSavingsOffset = BitConverter.getUInt8(bytes, startIndex + index);
		index += 1;
		disableNotifications = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		disableAudioFeedback = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		enableTrainingMode = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		downloadListing = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		downloadRoster = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		fontSize = BitConverter.getUInt8(bytes, startIndex + index);
		index += 1;

		// Existing user data might have a font size of 0 (undefined).
		if (fontSize == KeyConfig.FONT_SIZE_UNDEFINED)
		{
			fontSize = KeyConfig.FONT_SIZE_MEDIUM;
		}

		secureKeyEnabled = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		secureKeySequenceCounter = BitConverter.getUInt32(0, bytes, startIndex + index);
		index += 4;
		ignoreListingLimit = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		keyboxServerMode = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		disableVibrateFeedback = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1;
		macFilter = BitConverter.getAsciiString(bytes, startIndex + index, MAC_FILTER_LENGTH);
		index += MAC_FILTER_LENGTH;
		return index;
	}

	/**
	 * Resets every field that put serializes and is called by the constructor;
	 * uploadFakeRegistration, downloadListing and downloadRoster default to true.
	 */
	public void setToDefaults()
	{
		// POD configuration
		pod = 1;
		dns = "";
		extraShowingsCount = 3;
		serviceLevel = SERVICE_LEVEL_INFORMATION;

		// Sync Settings
		updateCodeTimeStamp = 0;
		uploadFakeRegistration = true;
		disableAutoSync = false;
		keyboxAssignmentListDate = 0;

		// Daylight Savings Settings
		daylightSavingsEnabled = false;
		daylightSavingsOffset = 0;

		// Sound and Notification Settings
		disableNotifications = false;
		disableAudioFeedback = false;
		enableTrainingMode = false;

		downloadListing = true;
		downloadRoster = true;

		// UI settings
		fontSize = KeyConfig.FONT_SIZE_MEDIUM;

		// Secure Key Settings
		secureKeyEnabled = false;
		secureKeySequenceCounter = 0;

		// Extras
		ignoreListingLimit = false;
		keyboxServerMode = false;

		disableVibrateFeedback = false;

		macFilter = "";
	}
		
	/**
	 * Get Data Services URL with appended Web Service Path.
	 * 
	 * @return URL for DSSyncServer.
	 */
	public String getDataServicesUrl()
	{
		// Each URL builder joins dns as the host with a fixed service path, so dns must hold a
		// bare host name without a scheme or path.
		return "https://" + dns + "/DSSyncServer/DSSyncServer.asmx";
	}

	public String getHeartbeatUrl()
	{
		return "http://" + dns + "/ekeystatus/ekeystatus.ashx";
	}
	
	/**
	 * Get Config Market Area URL with appended Web Service Path.
	 * 
	 * @return URL for ConfigMktArea service.
	 */
	public String getConfigMarketAreaUrl()
	{
		return "https://" + dns + "/ConfigMktAreaService/ConfigMktArea.asmx";
	}

	public boolean hasUpdateCodeForToday()
	{
		// True when updateCodeTimeStamp falls on the same day as the current time, as judged by
		// DateTools.isSameDay.
		return DateTools.isSameDay(System.currentTimeMillis(), updateCodeTimeStamp);
	}

	public static final String fontSizeToString(int id)
	{
		// Ids with no display text, including FONT_SIZE_UNDEFINED, fall to the default branch and
		// come back as the number itself, so 0 yields "0".
		String ret = "";
		switch (id)
		{
			case FONT_SIZE_SMALL :
				ret = FONT_SIZE_SMALL_TEXT;
				break;
			case FONT_SIZE_MEDIUM :
				ret = FONT_SIZE_MEDIUM_TEXT;
				break;
			case FONT_SIZE_LARGE :
				ret = FONT_SIZE_LARGE_TEXT;
				break;
			default :
				// shouldn't happen...
				ret = String.valueOf(id);
				break;
		}
		return ret;
	}

	public static final int stringToFontSize(String c)
	{
		// Anything other than the small or large text maps to FONT_SIZE_MEDIUM, including the
		// medium text and unknown strings; the comparison is case-sensitive and c must not be
		// null.
		int ret = FONT_SIZE_MEDIUM;

        if ( c.equals(FONT_SIZE_SMALL_TEXT)) 
        {
            ret = FONT_SIZE_SMALL;
        }
        else if ( c.equals(FONT_SIZE_LARGE_TEXT)) 
        {
        	ret = FONT_SIZE_LARGE;
        }
		return ret;
	}
}
