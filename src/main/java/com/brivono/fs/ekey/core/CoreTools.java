package com.brivono.fs.ekey.core;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.framework.core.EKCbsCodeParser;
import com.brivono.fs.ekey.framework.core.EKCoreTools;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.CryptoTools;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.ui.UiTools;

/**
 * Core helpers of the key: character sets, server names, folders, token crypto, CBS packing,
 * heartbeat back-off, auto-sync scheduling and search helpers. Where the newer framework already
 * holds a helper (EKCoreTools, EKStrings, EKCbsCodeParser) this class hands on to it.
 */
public final class CoreTools
{
	public static final long JAN_01_2000_MILLIS = EKCoreTools.JAN_01_2000_MILLIS;

	public static final String VALID_ALPHA_NUM_CHARS = EKCoreTools.VALID_ALPHA_NUM_CHARS;
	public static final String VALID_ASCII_CHARS = EKCoreTools.VALID_ASCII_CHARS;
	public static final String VALID_ASCII_CHARS_CRLF = EKCoreTools.VALID_ASCII_CHARS_CRLF;

	/**
	 * Name of the server (host[:port], at most KeyConfig.DNS_LENGTH characters) that a new key
	 * talks to: its DS sync, heartbeat and market-area services. It is a setting, read from the
	 * system property "ekey.dns" (default "localhost"), so a run points it at its own machine.
	 */
	public static final String RWC_POD_1_DNS = System.getProperty("ekey.dns", "localhost");
	public static final String RWC_POD_2_DNS = System.getProperty("ekey.dns.pod2", RWC_POD_1_DNS);

	/**
	 * Environments offered by the hidden Edit DNS screen, with the server name of each per pod.
	 */
	public static final String[] ENVIRONMENT_LIST = { "Default", "Local" };
	public static final String[] POD_1_URLS = { RWC_POD_1_DNS, "localhost" };
	public static final String[] POD_2_URLS = { RWC_POD_2_DNS, "localhost" };

	// Sub folders of the application folder.
	public static final String SAVED_SYNC_FOLDER = "SavedSync";
	public static final String SAVED_SESSION_FOLDER = "SavedSession";
	public static final String SAVED_HEARTBEAT_FOLDER = "SavedHeartbeat";
	public static final String SAVED_CONFIG_MARKET_AREA_FOLDER = "SavedConfigMarketArea";
	public static final String SYNC_FILES_FOLDER = "SyncFiles";

	/**
	 * Name of the file, downloaded by sync into SYNC_FILES_FOLDER, whose text is the address of
	 * an application update.
	 */
	public static final String OTA_UPDATE_FILE_NAME = "OtaUpdate.txt";

	/** Minutes between heartbeats after 1, 2, 3... failures in a row; past the end they stop. */
	private static final int[] HEARTBEAT_FAILURE_DELAYS = { 1, 5, 10, 30, 60 };

	/** Auto syncs are spread over this many minutes after AUTO_SYNC_START_HOUR by key serial. */
	private static final int AUTO_SYNC_WINDOW_MINUTES = 4 * 60;
	private static final int AUTO_SYNC_START_HOUR = 1;

	/** Draws token identifiers, which are also their AES keys, so it is a secure generator. */
	private static final Random random = new SecureRandom();

	private CoreTools()
	{
	}

	//=========================================
	//              Tokens
	//=========================================

	/**
	 * The AES key of a token is its identifier, repeated over the 16 key bytes.
	 */
	private static byte[] getTokenKey(long identifier)
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i += 4)
		{
			BitConverter.putUInt32(1, key, i, identifier);
		}
		return key;
	}

	/**
	 * Encrypts a 16-byte token into outEncrypted and returns the identifier (a positive 32-bit
	 * value) that decryptToken needs to get it back.
	 */
	public static int encryptToken(byte[] plain, byte[] outEncrypted)
	{
		int identifier;
		synchronized (random)
		{
			identifier = random.nextInt(Integer.MAX_VALUE - 1) + 1;
		}
		byte[] encrypted = CryptoTools.aesEncryptCfb128(getTokenKey(identifier), new byte[16], plain);
		System.arraycopy(encrypted, 0, outEncrypted, 0, Math.min(encrypted.length, outEncrypted.length));
		return identifier;
	}

	public static byte[] decryptToken(byte[] encrypted, long identifier)
	{
		return CryptoTools.aesDecryptCfb128(getTokenKey(identifier), new byte[16], encrypted);
	}

	//=========================================
	//              Codes and texts
	//=========================================

	public static void packCbsCode(String cbsCode, byte[] outPacked)
	{
		byte[] packed = EKCbsCodeParser.packCbsCode(cbsCode);
		System.arraycopy(packed, 0, outPacked, 0, packed.length);
	}

	public static String unpackCbsCode(byte[] packed)
	{
		return EKCbsCodeParser.unpackCbsCode(packed);
	}

	public static String formatPhoneNumber(String phoneNumber)
	{
		return EKStrings.formatPhoneNumber(phoneNumber);
	}

	/**
	 * Brings a server date ("MM/DD/YY H:MMPM") to the padded form that DateTools.parseSqlDate reads
	 * back ("MM/DD/YY HH:MMPM", as Showing.getTime does); text in any other form is returned as is.
	 */
	public static String normalizeSqlDate(String date)
	{
		long time = DateTools.parseSqlDate(date);
		return (time == 0) ? date : DateTools.formatSqlDate(time).replace(" AM", "AM").replace(" PM", "PM");
	}

	//=========================================
	//              Heartbeat, OTA, auto sync
	//=========================================

	/**
	 * Minutes until the next heartbeat after the given number of failures in a row, or -1 to stop.
	 */
	public static int getHeartbeatFailureDelay(int failureCount)
	{
		if ((failureCount < 1) || (failureCount > HEARTBEAT_FAILURE_DELAYS.length))
		{
			return -1;
		}
		return HEARTBEAT_FAILURE_DELAYS[failureCount - 1];
	}

	private static String getOtaUpdateFilePath()
	{
		return FileTools.getApplicationFolderPath() + SYNC_FILES_FOLDER + "/" + OTA_UPDATE_FILE_NAME;
	}

	/**
	 * The update address that the last sync delivered, or null when there is none.
	 */
	public static String getOtaUpdateFileUrl()
	{
		String path = getOtaUpdateFilePath();
		if (!FileTools.doesFileExist(path))
		{
			return null;
		}
		byte[] data = FileTools.readEntireFile(path);
		if (data == null)
		{
			return null;
		}
		String url = new String(data).trim();
		return (url.length() > 0) ? url : null;
	}

	public static void deleteOtaUpdateFile()
	{
		FileTools.delete(getOtaUpdateFilePath());
	}

	/**
	 * Next daily auto-sync time after now: AUTO_SYNC_START_HOUR plus a minute offset taken from the
	 * key serial number, so keys do not all sync at once.
	 */
	public static long calculateAutoSyncTime(long keySerialNumber)
	{
		int offsetMinutes = (int) (Math.abs(keySerialNumber) % AUTO_SYNC_WINDOW_MINUTES);
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, AUTO_SYNC_START_HOUR + (offsetMinutes / 60));
		cal.set(Calendar.MINUTE, offsetMinutes % 60);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() <= now)
		{
			cal.add(Calendar.DATE, 1);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Schedules the next auto sync for an initialized key with auto sync enabled; otherwise
	 * cancels any scheduled one.
	 */
	public static void scheduleAutoSync(LocalDatabase localDatabase)
	{
		KeyConfig keyConfig = new KeyConfig();
		KeyIDCookie keyIdCookie = new KeyIDCookie();
		if (!localDatabase.isKeyInitialized()
			|| (localDatabase.getKeyConfig(keyConfig) != 0)
			|| keyConfig.disableAutoSync
			|| (localDatabase.getCookie(keyIdCookie) != 0))
		{
			cancelAutoSync();
			return;
		}
		long nextSyncTime = calculateAutoSyncTime(keyIdCookie.serialNumber);
		DeviceTools.scheduleApplication(nextSyncTime, new String[] { UiTools.LAUNCH_ARGS_AUTO_SYNC, "" + nextSyncTime });
	}

	public static void cancelAutoSync()
	{
		DeviceTools.cancelScheduleApplication(new String[] { UiTools.LAUNCH_ARGS_AUTO_SYNC });
	}

	/**
	 * Index of the given server name in the Edit DNS lists, 0 when it is in none.
	 */
	public static int indexOfSyncDns(String dns)
	{
		for (int i = 0; i < ENVIRONMENT_LIST.length; i++)
		{
			if (POD_1_URLS[i].equalsIgnoreCase(dns) || POD_2_URLS[i].equalsIgnoreCase(dns))
			{
				return i;
			}
		}
		return 0;
	}

	//=========================================
	//              Search helpers
	//=========================================

	/**
	 * Drops each criterion that no field header backs, and enumeration values the header no
	 * longer has; a value set left empty drops its criterion.
	 */
	public static void verifyAndCleanSearchCriteria(FieldHeader[] fieldHeaders, SearchCriteria[] criteria)
	{
		if (criteria == null)
		{
			return;
		}
		for (int i = 0; i < criteria.length; i++)
		{
			SearchCriteria c = criteria[i];
			if (c == null)
			{
				continue;
			}
			if ((fieldHeaders == null) || (c.fieldIndex < 0) || (c.fieldIndex >= fieldHeaders.length)
				|| (fieldHeaders[c.fieldIndex] == null))
			{
				criteria[i] = null;
				continue;
			}
			FieldHeader fh = fieldHeaders[c.fieldIndex];
			if ((c.compareType == SearchCriteria.COMPARE_INT_NUMBER_SET) && (fh.fieldType == FieldHeader.TYPE_ENUMERATION))
			{
				int count = (fh.enumValues != null) ? fh.enumValues.length : 0;
				int kept = 0;
				int[] values = (c.compareIntArrayValue != null) ? c.compareIntArrayValue : new int[0];
				for (int v = 0; v < values.length; v++)
				{
					if ((values[v] >= 0) && (values[v] < count))
					{
						kept++;
					}
				}
				if (kept == 0)
				{
					criteria[i] = null;
				}
				else if (kept != values.length)
				{
					int[] cleaned = new int[kept];
					kept = 0;
					for (int v = 0; v < values.length; v++)
					{
						if ((values[v] >= 0) && (values[v] < count))
						{
							cleaned[kept++] = values[v];
						}
					}
					c.compareIntArrayValue = cleaned;
				}
			}
		}
	}

	/**
	 * Sets the market area's area, status and class selections and its price range from the
	 * criteria of those fields (1, 3, 5 and 4).
	 */
	public static void populateMarketAreaFromSearchCriteria(MarketArea marketArea, SearchCriteria[] criteria)
	{
		clearMarketAreaSelections(marketArea);
		if (criteria == null)
		{
			return;
		}
		for (int i = 0; i < criteria.length; i++)
		{
			SearchCriteria c = criteria[i];
			if (c == null)
			{
				continue;
			}
			MarketAreaField[] fields = marketArea.getFields(c.fieldIndex);
			if ((fields != null) && (c.compareType == SearchCriteria.COMPARE_INT_NUMBER_SET) && (c.compareIntArrayValue != null))
			{
				for (int v = 0; v < c.compareIntArrayValue.length; v++)
				{
					int index = c.compareIntArrayValue[v];
					if ((index >= 0) && (index < fields.length))
					{
						fields[index].selected = true;
					}
				}
			}
			else if ((c.fieldIndex == 4) && (c.compareType == SearchCriteria.COMPARE_INT_RANGE_INCLUSIVE)
				&& (c.compareIntArrayValue != null) && (c.compareIntArrayValue.length >= 2))
			{
				marketArea.minPrice = c.compareIntArrayValue[0];
				marketArea.maxPrice = c.compareIntArrayValue[1];
			}
		}
	}

	/**
	 * Unselects every area, status and class, and opens the price range fully.
	 */
	public static void clearMarketAreaSelections(MarketArea marketArea)
	{
		MarketAreaField[][] lists = { marketArea.areaList, marketArea.statusList, marketArea.classList };
		for (int l = 0; l < lists.length; l++)
		{
			if (lists[l] != null)
			{
				for (int i = 0; i < lists[l].length; i++)
				{
					lists[l][i].selected = false;
				}
			}
		}
		marketArea.minPrice = 0;
		marketArea.maxPrice = 99999999;
	}
}
