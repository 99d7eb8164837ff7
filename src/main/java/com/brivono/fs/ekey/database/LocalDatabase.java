package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.core.AuthorizationCode;
import com.brivono.fs.ekey.core.CalendarTime;
import com.brivono.fs.ekey.core.ClientProfile;
import com.brivono.fs.ekey.core.ConfigurationCookie;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Hotsheet;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.KeyboxActivity;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.Message;
import com.brivono.fs.ekey.core.Roster;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.core.Showing;
import com.brivono.fs.ekey.core.SystemCodeAuthenticationCookie;
import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.keybox.KeyboxAssignment;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.keybox.KeyboxSoftwareChange;
import com.brivono.fs.ekey.keybox.TimeAccess;
import com.brivono.fs.ekey.server.CheckVersionsISP;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.DownloadCommittedKeyboxSnapshotsISP;
import com.brivono.fs.ekey.server.DownloadCookiesISP;
import com.brivono.fs.ekey.server.DownloadFeedbackISP;
import com.brivono.fs.ekey.server.DownloadFieldHeaderISP;
import com.brivono.fs.ekey.server.DownloadHotsheetISP;
import com.brivono.fs.ekey.server.DownloadKeyConfigISP;
import com.brivono.fs.ekey.server.DownloadKeyboxAssignmentISP;
import com.brivono.fs.ekey.server.DownloadListingISP;
import com.brivono.fs.ekey.server.DownloadMessagesISP;
import com.brivono.fs.ekey.server.DownloadPersonalISP;
import com.brivono.fs.ekey.server.DownloadRosterISP;
import com.brivono.fs.ekey.server.DownloadShellConfigsISP;
import com.brivono.fs.ekey.server.DownloadShowingsISP;
import com.brivono.fs.ekey.server.DownloadSyncMessagesISP;
import com.brivono.fs.ekey.server.MarketAreaSummary;
import com.brivono.fs.ekey.server.MetaDataDefinition;
import com.brivono.fs.ekey.server.OneTimePasswordISP;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.server.UploadDeviceInfoISP;
import com.brivono.fs.ekey.server.UploadFeedbackISP;
import com.brivono.fs.ekey.server.UploadKeyConfigISP;
import com.brivono.fs.ekey.server.UploadKeyboxAssignmentISP;
import com.brivono.fs.ekey.server.UploadKeyboxSnapshotISP;
import com.brivono.fs.ekey.server.UploadPendingSWKeyboxISP;
import com.brivono.fs.ekey.server.UploadReadKeyboxISP;
import com.brivono.fs.ekey.server.UploadRegistrationISP;
import com.brivono.fs.ekey.server.UploadSyncInfoISP;
import com.brivono.fs.ekey.server.UploadTrackingISP;
import com.brivono.fs.ekey.server.UploadVersionsISP;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.IFile;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.LoggingConfig;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.ui.UiTools;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A subclass supplies the store primitives declared abstract at the end: the internal* methods,
 * hasRecord, getRecordCount, safeDeleteRecordStore and error-code mapping. Every typed accessor
 * here reaches them only through the protected wrappers (getFirstRecord, setFirstRecord, addRecord
 * and so on). Those wrappers measure each call and pass its exit code to logDatabaseAction, so a
 * new accessor should call the wrappers rather than the internal methods to stay visible in the
 * access log.
 */
public abstract class LocalDatabase
{
	// Action Types...
	public static final int ACTION_ADD_RECORD = 0;
	/**
	 * These action codes go into DatabaseAccessSummary.databaseAction in logDatabaseAction and
	 * come back as text through actionToString. getFirstRecordDynamic logs itself as
	 * ACTION_GET_FIRST_RECORD and deleteFirstRecord as ACTION_DELETE_RECORDS, so those two codes
	 * cover both the buffer and the dynamic or single-delete variants.
	 */
	public static final int ACTION_GET_RECORD_BY_ID = 1;
	public static final int ACTION_SET_RECORD_BY_ID = 2;
	public static final int ACTION_GET_FIRST_RECORD = 3;
	public static final int ACTION_SET_FIRST_RECORD = 4;
	public static final int ACTION_DELETE_RECORDS = 5;
	public static final int ACTION_GET_ALL_RECORDS = 6;
	public static final int ACTION_TRUNCATE_RECORDS = 7;
	public static final int ACTION_BULK_ADD = 8;

	// Database Logging Levels
	public static final int DATABASE_LOG_NONE = 0;
	/**
	 * Compared only in logDatabaseAction. NONE records nothing and ERRORS records only actions
	 * whose exit code is negative. ALL, or any other value besides 0 and 2, records every action.
	 */
	public static final int DATABASE_LOG_ALL = 1;
	public static final int DATABASE_LOG_ERRORS = 2;
	
	// DATABASE ID CONSTANTS...
	public final static int ID_DIAGNOSTIC_DATABASE_ACCESS_LOG	=  0; 
	/**
	 * Store IDs are also array positions in listRecordStoreNames and loop bounds there. They must
	 * therefore stay contiguous from 0, with TOTAL_DATABASE_COUNT one past the highest.
	 */
	public final static int ID_COOKIES 							=  1; 
	public final static int ID_CONFIG							=  2; 
	public final static int ID_SECURITY_TOKENS					=  3;
	public final static int ID_KEYBOX_ACTIVITY					=  4; 
	public final static int ID_TRACKINGS						=  5; 
	public final static int ID_COMMITTED_KEYBOX_SNAPSHOTS		=  6; 
	public final static int ID_PENDING_KEYBOX_SNAPSHOTS			=  7; 
	public final static int ID_PENDING_KEYBOX_SOFTWARE_CHANGES	=  8; 
	public final static int ID_KEYBOX_ASSIGNMENTS				=  9; 
	public final static int ID_MESSAGES							= 10; 
	public final static int ID_SYNC_MESSAGES					= 11; 
	public final static int ID_DIAGNOSTIC_SYNC_LOG				= 12; 
	public final static int ID_DIAGNOSTIC_KEYBOX_LOG			= 13; 
	public final static int ID_DIAGNOSTIC_HEARTBEAT_LOG			= 14; 
	public final static int ID_UPLOAD_FEEDBACK					= 15; 
	public final static int ID_STATUS							= 16; 
	public final static int ID_DOWNLOAD_FEEDBACK				= 17; 
	public final static int ID_SHOWINGS							= 18; 
	public final static int ID_HOTSHEET							= 19; 
	public final static int ID_FIELD_HEADER						= 20; 
	public final static int ID_ROSTER							= 21; 
	public final static int ID_LISTING							= 22; 
	public final static int ID_PERSONAL_LISTING					= 23; 
	public final static int ID_CLIENT_PROFILES					= 24; 
	public final static int ID_DIAGNOSTIC_MARKET_AREA_LOG		= 25; 
	public final static int ID_MARKET_AREA						= 26; 
	public final static int ID_SECURE_KEY_TOKENS				= 27; 
	public final static int ID_PENDING_SHOWING_UPLOADS			= 28; 
	/**
	 * A new store needs an ID above, a case in getName, this count raised by one, and a
	 * safeDeleteRecordStore line in resetKey if a key reset should wipe it.
	 */
	public final static int TOTAL_DATABASE_COUNT				= 29;

	/**
	 * In incoming feed text '^' separates fields and '|' ends a record. writeRawCData turns each
	 * '^' into a zero byte but keeps every '|' in the file, and processRecordChunk,
	 * buildRecordIndex and getListingAtIndex all split records on that byte.
	 */
	public static final byte FILE_DB_FIELD_DELIMITER = '^';
	public static final byte FILE_DB_RECORD_DELIMITER = '|';
	/**
	 * These names are appended with no separator to the application folder or memory card root by
	 * init, deleteFileDb and moveFileDb. They are static and non-final, so a change affects every
	 * instance, but the path fields only pick it up on the next init.
	 */
	public static String ROSTER_FILE_NAME = "Roster.dat";
	public static String LISTING_FILE_NAME = "Listing.dat";
	public static String PERSONAL_LISTING_FILE_NAME = "PersonalListing.dat";
	public static String HOTSHEET_FILE_NAME = "Hotsheet.dat";
	public static String ROSTER_RECORD_INDEX_FILE_NAME = "RosterRecordIndex.dat";
	public static String LISTING_RECORD_INDEX_FILE_NAME = "ListingRecordIndex.dat";
	public static String PERSONAL_LISTING_RECORD_INDEX_FILE_NAME = "PersonalListingRecordIndex.dat";
	public static String ROSTER_ID_INDEX_FILE_NAME = "RosterIdIndex.dat";
	public static String ROSTER_DELETES_TEMP_FILE_NAME = "RosterDeletes.dat";
	public static String ROSTER_ADDS_TEMP_FILE_NAME = "RosterAdds.dat";
	public static String LISTING_ID_INDEX_FILE_NAME = "ListingIdIndex.dat";
	public static String LISTING_DELETES_TEMP_FILE_NAME = "ListingDeletes.dat";
	public static String LISTING_ADDS_TEMP_FILE_NAME = "ListingAdds.dat";
	public static String PERSONAL_LISTING_ID_INDEX_FILE_NAME = "PersonalListingIdIndex.dat";
	/**
	 * writeRawCData writes this after the last field of each record, because that field ends at
	 * the record delimiter, which is not turned into a zero byte itself.
	 */
	protected static final byte[] ZERO_TERMINATOR = { 0 };
	/**
	 * Layout used by updateStatus and its three readers: int64 timestamp at byte 0, unsigned
	 * 16-bit showing count at byte 8, unsigned 16-bit message count at byte 10. The last four
	 * bytes stay zero.
	 */
	protected static final int STATUS_RECORD_LENGTH = 16;
	/**
	 * All four configuration kinds share the ID_CONFIG store. Byte 0 of each record holds one of
	 * these types, getConfigFilter selects on it, and the serialized config starts at byte 1.
	 */
	protected static final int CONFIG_TYPE_KEY = 0;
	protected static final int CONFIG_TYPE_LOGGING = 1;
	protected static final int CONFIG_TYPE_DATABASE = 2;
	protected static final int CONFIG_TYPE_DEVELOPER = 3;
	/**
	 * -1 serves as a marker: both file writers skip the size check when getMaxFileSize returns
	 * this value, so files on the memory card have no size cap.
	 */
	protected static final long MAX_SD_CARD_FILE_SIZE = -1;
	/**
	 * 2621440 bytes is 2.5 MiB, the cap for files in device memory. The writers compare the file
	 * size with it only at 20480-byte checkpoints, so a file can grow past it by up to one
	 * checkpoint's worth before writing stops.
	 */
	protected static final long MAX_DEVICE_MEMORY_FILE_SIZE = 2621440;
	/**
	 * 0x80000 is 524288 bytes (512 KiB). At each checkpoint the writers stop once the space
	 * reported free falls below this.
	 */
	protected static final long MIN_MEMORY_FREE_SIZE = 0x80000;
	protected static final long NO_FILE_SIZE_LIMIT = -1;
	/**
	 * The single ID_SECURITY_TOKENS record is 2 × 16 = 32 bytes. The token type picks the slot:
	 * SYNC (0) occupies bytes 0-15 and KPIN (1) bytes 16-31.
	 */
	public static final int SECURITY_TOKEN_SYNC = 0;
	public static final int SECURITY_TOKEN_KPIN = 1;
	public static final int SECURITY_TOKEN_SIZE = 0x10;
	/**
	 * addTracking truncates the pending-showing queue to this many records after every showing it
	 * queues.
	 */
	protected static final int SHOWING_UPLOAD_LIMIT = 10;

	/**
	 * Absolute paths of the flat-file databases and their side files. They are null until init
	 * runs and are recomputed on every init, so a storage-location change saved in DatabaseConfig
	 * redirects all flat-file reads and writes.
	 */
	protected String rosterDbFullPath;
	protected String rosterRecordIndexDbFullPath;
	protected String rosterIdIndexDbFullPath;
	protected String rosterDeletesFullPath;
	protected String rosterAddsFullPath;
	protected String listingDbFullPath;
	protected String listingRecordIndexDbFullPath;
	protected String listingIdIndexDbFullPath;
	protected String listingDeletesFullPath;
	protected String listingAddsFullPath;
	protected String personalListingDbFullPath;
	protected String personalListingRecordIndexDbFullPath;
	protected String personalListingIdIndexDbFullPath;
	protected String hotsheetDbFullPath;
	
	/**
	 * Returns the name for a store ID, or null for any value without a case here, such as
	 * TOTAL_DATABASE_COUNT or a negative number.
	 */
	public static final String getName(int recordStoreId)
	{
		String returnValue = null;

		switch (recordStoreId)
		{
			case ID_DIAGNOSTIC_DATABASE_ACCESS_LOG	: returnValue = "DiagnosticDatabaseAccessLog"	; break;
			case ID_COOKIES 						: returnValue = "Cookies"						; break;
			case ID_CONFIG							: returnValue = "Config"						; break;
			case ID_SECURITY_TOKENS					: returnValue = "SecurityTokens"				; break;
			case ID_KEYBOX_ACTIVITY					: returnValue = "KeyboxActivity"				; break;
			case ID_TRACKINGS						: returnValue = "Trackings"						; break;
			case ID_COMMITTED_KEYBOX_SNAPSHOTS		: returnValue = "CommittedKeyboxSnapshots"		; break;
			case ID_PENDING_KEYBOX_SNAPSHOTS		: returnValue = "PendingKeyboxSnapshots"		; break;
			case ID_PENDING_KEYBOX_SOFTWARE_CHANGES	: returnValue = "PendingKeyboxSWChanges"		; break;
			case ID_KEYBOX_ASSIGNMENTS				: returnValue = "KeyboxAssignments"				; break;
			case ID_MESSAGES						: returnValue = "Messages"						; break;
			case ID_SYNC_MESSAGES					: returnValue = "SyncMessages"					; break;
			case ID_DIAGNOSTIC_SYNC_LOG				: returnValue = "DiagnosticSyncLog"				; break;
			case ID_DIAGNOSTIC_KEYBOX_LOG			: returnValue = "DiagnosticKeyboxLog"			; break;
			case ID_DIAGNOSTIC_HEARTBEAT_LOG		: returnValue = "DiagnosticHeartbeatLog"		; break;
			case ID_UPLOAD_FEEDBACK					: returnValue = "UploadFeedback"				; break;
			case ID_STATUS							: returnValue = "Status"						; break;
			case ID_DOWNLOAD_FEEDBACK				: returnValue = "DownloadFeedback"				; break;
			case ID_SHOWINGS						: returnValue = "Showings"						; break;
			case ID_HOTSHEET						: returnValue = "Hotsheet"						; break;
			case ID_FIELD_HEADER					: returnValue = "FieldHeader"					; break;
			case ID_ROSTER							: returnValue = "Roster"						; break;
			case ID_LISTING							: returnValue = "Listing"						; break;
			case ID_PERSONAL_LISTING				: returnValue = "PersonalListing"				; break;
			case ID_CLIENT_PROFILES					: returnValue = "ClientProfiles"				; break;
			case ID_DIAGNOSTIC_MARKET_AREA_LOG		: returnValue = "DiagnosticMarketAreaLog"		; break;
			case ID_MARKET_AREA						: returnValue = "MarketArea"					; break;
			case ID_SECURE_KEY_TOKENS				: returnValue = "SecureKeyTokens"				; break;
			case ID_PENDING_SHOWING_UPLOADS			: returnValue = "PendingShowingUploads"			; break;
		}

		return returnValue;
	}

	/**
	 * names[i] is the name of store i. This holds only while the IDs run 0..TOTAL_DATABASE_COUNT-1
	 * with no gaps; a gap would leave a null entry.
	 */
	public static final String[] listRecordStoreNames()
	{
		String[] names = new String[ TOTAL_DATABASE_COUNT ];

		for (int i = 0; i < TOTAL_DATABASE_COUNT; ++i)
			names[ i ] = getName(i);

		return names;
	}

	/**
	 * Unknown codes fall back to their decimal text, so 42 yields "42" and a log display never
	 * receives null.
	 */
	public static final String actionToString(int action)
	{
		String returnValue;

		switch (action)
		{
			case ACTION_ADD_RECORD			: returnValue = "ACTION_ADD_RECORD"; break;
			case ACTION_GET_RECORD_BY_ID	: returnValue = "ACTION_GET_RECORD_BY_ID"; break;
			case ACTION_SET_RECORD_BY_ID	: returnValue = "ACTION_SET_RECORD_BY_ID"; break;
			case ACTION_GET_FIRST_RECORD	: returnValue = "ACTION_GET_FIRST_RECORD"; break;
			case ACTION_SET_FIRST_RECORD	: returnValue = "ACTION_SET_FIRST_RECORD"; break;
			case ACTION_DELETE_RECORDS		: returnValue = "ACTION_DELETE_RECORDS"; break;
			case ACTION_GET_ALL_RECORDS		: returnValue = "ACTION_GET_ALL_RECORDS"; break;
			case ACTION_TRUNCATE_RECORDS	: returnValue = "ACTION_TRUNCATE_RECORDS"; break;
			case ACTION_BULK_ADD			: returnValue = "ACTION_BULK_ADD"; break;
			default							: returnValue = String.valueOf(action); break;
		}

		return returnValue;
	}

	/**
	 * Receives progress and completion events from the file operations. postEvent tolerates a null
	 * listener, but getRecords posts its in-loop progress events directly on this field.
	 */
	protected final IEventListener eventListener;

	public LocalDatabase(IEventListener eventListener)
	{
		this.eventListener = eventListener;
	}

	/**
	 * Reads the stored DatabaseConfig and applies it. The read's return code is ignored, so with
	 * no stored record the defaults of a freshly built DatabaseConfig take effect.
	 */
	public final void init()
	{
		DatabaseConfig config = new DatabaseConfig();
		getDatabaseConfig(config);
		init(config);
	}

	/**
	 * Applies all log limits (each setter also truncates its log at once) and the access-logging
	 * level, then rebuilds every flat-file path. setDatabaseConfig calls this again after a
	 * successful save, so the paths always follow the saved storage choice.
	 */
	public void init(DatabaseConfig config)
	{
		setSyncLogLimit(config.diagnosticSyncLogLimit);
		setKeyboxLogLimit(config.diagnosticKeyboxLogLimit);
		setHeartbeatLogLimit(config.diagnosticHeartbeatLogLimit);
		setDatabaseAccessLogLimit(config.diagnosticDatabaseAccessLogLimit);
		setMarketAreaLogLimit(config.diagnosticMarketAreaLogLimit);
		setDatabaseLoggingLevel(config.databaseAccessLoggingLevel);
		
		// The default root is the application folder; each file name is concatenated onto it
		// directly.
		String rootMlsDataFolder = FileTools.getApplicationFolderPath();
		// Storage path 1 places the MLS data on the memory card when one is present
		if (config.mlsStoragePath == 1)
		{
        	// When no memory card path is available the application-folder root is kept, so
        	// storage setting 1 quietly falls back to device memory.
        	String tmp = FileTools.getMemoryCardPath();
        	if (tmp != null)
        		rootMlsDataFolder = tmp;
		}
		
		rosterDbFullPath = rootMlsDataFolder + ROSTER_FILE_NAME;
		rosterRecordIndexDbFullPath = rootMlsDataFolder + ROSTER_RECORD_INDEX_FILE_NAME;
		rosterIdIndexDbFullPath = rootMlsDataFolder + ROSTER_ID_INDEX_FILE_NAME;
		rosterDeletesFullPath = rootMlsDataFolder + ROSTER_DELETES_TEMP_FILE_NAME;
		rosterAddsFullPath = rootMlsDataFolder + ROSTER_ADDS_TEMP_FILE_NAME;
		listingDbFullPath = rootMlsDataFolder + LISTING_FILE_NAME;
		listingRecordIndexDbFullPath = rootMlsDataFolder + LISTING_RECORD_INDEX_FILE_NAME;
		listingIdIndexDbFullPath = rootMlsDataFolder + LISTING_ID_INDEX_FILE_NAME;
		listingDeletesFullPath = rootMlsDataFolder + LISTING_DELETES_TEMP_FILE_NAME;
		listingAddsFullPath = rootMlsDataFolder + LISTING_ADDS_TEMP_FILE_NAME;
		personalListingDbFullPath = rootMlsDataFolder + PERSONAL_LISTING_FILE_NAME;
		personalListingRecordIndexDbFullPath = rootMlsDataFolder + PERSONAL_LISTING_RECORD_INDEX_FILE_NAME;
		personalListingIdIndexDbFullPath = rootMlsDataFolder + PERSONAL_LISTING_ID_INDEX_FILE_NAME;
		hotsheetDbFullPath = rootMlsDataFolder + HOTSHEET_FILE_NAME;
	}

	/**
	 * Any exception from the listener is caught and logged, so a failing UI handler cannot abort a
	 * database operation midway. A null listener or null event is skipped.
	 */
	protected void postEvent(Event event)
	{
		try
		{
			if (eventListener != null && event != null)
				eventListener.postEvent(event);
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "postEvent", ex);
		}
	}

	/**
	 * The return code is ignored, so with no key config stored the default serviceLevel of a fresh
	 * KeyConfig decides the result. initializeKeyInDemoMode stores 'D' here.
	 */
	public boolean isServiceLevelDemo()
	{
		KeyConfig config = new KeyConfig();
		getKeyConfig(config);
		return (config.serviceLevel == 'D');
	}

	/**
	 * A key counts as initialized only when a key config record exists and a cookie of type 0 is
	 * stored. initializeKey writes exactly these two, the cookie first.
	 */
	public boolean isKeyInitialized()
	{
		boolean returnValue;
		KeyConfig kc = new KeyConfig();
		int returnCode = getKeyConfig(kc);

		if (returnCode == 0)
			returnValue = hasCookie(0);
		else
			returnValue = false;

		return returnValue;
	}

	/**
	 * The type-1 cookie is checked first. A missing cookie means not updated even if the key
	 * config holds today's update code. The key config is read only when the cookie exists but is
	 * not marked updated for today.
	 */
	public boolean isKeyUpdated()
	{
		boolean returnValue;

		ConfigurationCookie cookie = new ConfigurationCookie();
		int returnCode = getCookie(cookie);
		if (returnCode != 0)
			returnValue = false;
		else if (cookie.isUpdatedForToday() == true)
			returnValue = true;
		else
		{
			KeyConfig keyConfig = new KeyConfig();
			
			if (getKeyConfig(keyConfig) != 0)
				returnValue = false;
			else
				returnValue = keyConfig.hasUpdateCodeForToday();
		}
		
		return returnValue;
	}

	/**
	 * Factory hooks whose results initializeKey writes as the fresh defaults; a subclass can
	 * override them to seed other settings.
	 */
	protected DatabaseConfig getDefaultDatabaseConfig()
	{
		return new DatabaseConfig();
	}

	protected LoggingConfig getDefaultLoggingConfig()
	{
		return new LoggingConfig();
	}

	protected DeveloperConfig getDefaultDeveloperConfig()
	{
		return new DeveloperConfig();
	}

	protected KeyConfig getDefaultKeyConfig()
	{
		return new KeyConfig();
	}

	/**
	 * Order matters. resetKey first wipes every store and flat file. Default database, logging and
	 * developer configs are then written and init reloads paths and limits. The KeyID cookie is
	 * added next, and the key config is written only if that add returned 0. The result is the
	 * cookie add's failure code or setKeyConfig's code.
	 */
	public int initializeKey(AuthorizationCode authorizationCode)
	{
		int returnCode;

		resetKey();

		// Initialize Configuration...
		setDatabaseConfig( getDefaultDatabaseConfig() );
		setLoggingConfig( getDefaultLoggingConfig() );
		setDeveloperConfig( getDefaultDeveloperConfig() );
		// init() reads back the database config just saved, so paths and limits match it even if
		// the save inside setDatabaseConfig did not return 0.
		init();

		// Create the "KeyID" cookie.
		KeyIDCookie cookie = new KeyIDCookie(authorizationCode.keySerialNumber, authorizationCode.primarySystemCode);
		// The cookie is serialized into a buffer of its own declared length and stored as one
		// record through addCookie.
		byte[] buffer = new byte[ cookie.length ];
		cookie.put(buffer, 0);

		// Add the cookie to the database now.
		returnCode = addCookie(buffer);

		// Update the key configuration...
		if (returnCode == 0)
		{
			KeyConfig config = getDefaultKeyConfig();

			// Authorization pod 0 selects pod 1 and its DNS name. Every other value, not only 1,
			// selects pod 2.
			if (authorizationCode.pod == 0)
			{
				config.pod = 1;
				config.dns = CoreTools.RWC_POD_1_DNS;
			}
			else
			{
				config.pod = 2;
				config.dns = CoreTools.RWC_POD_2_DNS;
			}

			returnCode = setKeyConfig(config);
		}

		return returnCode;
	}

	/**
	 * Deletes every record store except ID_HOTSHEET, ID_ROSTER, ID_LISTING and
	 * ID_PERSONAL_LISTING, whose data lives in flat files that the deleteAll* calls below remove
	 * instead. The application log is then cleared.
	 */
	public void resetKey()
	{
		safeDeleteRecordStore(ID_DIAGNOSTIC_DATABASE_ACCESS_LOG);
		safeDeleteRecordStore(ID_COOKIES);
		safeDeleteRecordStore(ID_CONFIG);
		safeDeleteRecordStore(ID_SECURITY_TOKENS);
		safeDeleteRecordStore(ID_KEYBOX_ACTIVITY);
		safeDeleteRecordStore(ID_TRACKINGS);
		safeDeleteRecordStore(ID_COMMITTED_KEYBOX_SNAPSHOTS);
		safeDeleteRecordStore(ID_PENDING_KEYBOX_SNAPSHOTS);
		safeDeleteRecordStore(ID_KEYBOX_ASSIGNMENTS);
		safeDeleteRecordStore(ID_PENDING_KEYBOX_SOFTWARE_CHANGES);
		safeDeleteRecordStore(ID_MESSAGES);
		safeDeleteRecordStore(ID_SYNC_MESSAGES);
		safeDeleteRecordStore(ID_DIAGNOSTIC_SYNC_LOG);
		safeDeleteRecordStore(ID_DIAGNOSTIC_KEYBOX_LOG);
		safeDeleteRecordStore(ID_DIAGNOSTIC_HEARTBEAT_LOG);
		safeDeleteRecordStore(ID_UPLOAD_FEEDBACK);
		safeDeleteRecordStore(ID_STATUS);
		safeDeleteRecordStore(ID_DOWNLOAD_FEEDBACK);
		safeDeleteRecordStore(ID_SHOWINGS);
		safeDeleteRecordStore(ID_FIELD_HEADER);
		safeDeleteRecordStore(ID_CLIENT_PROFILES);
		safeDeleteRecordStore(ID_DIAGNOSTIC_MARKET_AREA_LOG);
		safeDeleteRecordStore(ID_MARKET_AREA);
		safeDeleteRecordStore(ID_SECURE_KEY_TOKENS);
		safeDeleteRecordStore(ID_PENDING_SHOWING_UPLOADS);
		// These file deletions also null the cached listing, personal-listing and roster ID
		// tables, so the next exact-ID lookup reloads them from whatever index files exist.
		deleteAllListings();
		deleteAllPersonalListing();
		deleteAllRoster();
		deleteAllHotsheet();

		AppLog.clearLog();
	}

	/**
	 * When no key config is stored this returns false, so auto sync is treated as enabled.
	 */
	public boolean autoSyncDisabled()
	{
		boolean autoSyncDisabled = false;

		KeyConfig config = new KeyConfig();
		int returnCode = getKeyConfig(config);
		if (returnCode == 0)
			autoSyncDisabled = config.disableAutoSync;

		return autoSyncDisabled;
	}

	/**
	 * With no key config stored, notifications count as enabled.
	 */
	public boolean notificationsDisabled()
	{
		boolean notificationsDisabled = false;

		KeyConfig config = new KeyConfig();
		int returnCode = getKeyConfig(config);
		if (returnCode == 0)
			notificationsDisabled = config.disableNotifications;

		return notificationsDisabled;
	}

	/**
	 * With no key config stored, audio feedback counts as enabled.
	 */
	public boolean audioFeedbackDisabled()
	{
		boolean audioFeedbackDisabled = false;

		KeyConfig config = new KeyConfig();
		int returnCode = getKeyConfig(config);
		if (returnCode == 0)
			audioFeedbackDisabled = config.disableAudioFeedback;

		return audioFeedbackDisabled;
	}

	/**
	 * Clears and rebuilds the provider list on every call, so repeated calls never duplicate
	 * providers. Which providers appear depends on the key config's serviceLevel and flags,
	 * launchType, the override hooks, a stored market area, and whether roster and listing files
	 * exist. Always returns 0.
	 */
	public int getMetaData(MetaDataDefinition metaData, KeyConfig config, int launchType)
	{
		metaData.setAppId("AE3Rev43");
		metaData.setMetaDataVersion("4.30");

		metaData.removeAllInfoSourceProviders();

		// Note: All Server "Download" InfoSourceProviders should be added last for proper sequencing
		// (Upload first, then Download)...
		metaData.addInfoSourceProvider(getUploadVersionsInfoSourceProvider());
		// The launch type also travels in the upload sync info, as text produced by
		// DSClient.syncTypeToString.
		UploadSyncInfoISP uploadSyncInfoIsp = new UploadSyncInfoISP(this);
		uploadSyncInfoIsp.setSyncType(DSClient.syncTypeToString(launchType));
		metaData.addInfoSourceProvider(uploadSyncInfoIsp);
		metaData.addInfoSourceProvider(new UploadDeviceInfoISP(this));
		// The registration upload is included only when the key config's uploadFakeRegistration
		// flag is set.
		if (config.uploadFakeRegistration == true)
			metaData.addInfoSourceProvider(new UploadRegistrationISP(this));
	
		metaData.addInfoSourceProvider(new UploadKeyConfigISP(this));
		metaData.addInfoSourceProvider(new UploadFeedbackISP(this));
		metaData.addInfoSourceProvider(new UploadTrackingISP(this));
		metaData.addInfoSourceProvider(new UploadReadKeyboxISP(this));
		metaData.addInfoSourceProvider(new UploadKeyboxAssignmentISP(this));
		metaData.addInfoSourceProvider(new UploadPendingSWKeyboxISP(this));
		metaData.addInfoSourceProvider(new UploadKeyboxSnapshotISP(this));
		metaData.addInfoSourceProvider(new DownloadCookiesISP(this));
		metaData.addInfoSourceProvider(new DownloadShellConfigsISP(this));
		metaData.addInfoSourceProvider(new DownloadMessagesISP(this));

		// Pro downloads need both the includeProInfoSources hook and serviceLevel 'I'. Any other
		// level, including the 'D' of demo mode, skips the showings, roster, listing, personal,
		// hotsheet and feedback downloads.
		if (includeProInfoSources() == true)
		{
			boolean enableProSync;
	
			if (config.serviceLevel == 'I')
				enableProSync = true;
			else
				enableProSync = false;
	
			if (enableProSync == true)
			{
				metaData.addInfoSourceProvider(new DownloadShowingsISP(this));
	
				// Roster is downloaded only for launch types 0, 1 and 2. The download is full when
				// Roster.dat is missing or launchType is 1, and incremental otherwise; for
				// example, launchType 2 with an existing file gives a download-all flag of false.
				if (config.downloadRoster == true && (launchType == 2 || launchType == 0 || launchType == 1))
				{
					boolean downloadAllRoster = false;
	
					if (doesRosterDbExist() == false)
						downloadAllRoster = true;
					else if (launchType == 1)
						downloadAllRoster = true;
	
					DownloadRosterISP downloadRosterIsp = new DownloadRosterISP(this);
					downloadRosterIsp.setDownloadAllFlag(downloadAllRoster);
					metaData.addInfoSourceProvider(downloadRosterIsp);
				}
				
				// Listing data additionally needs a stored market area, unless
				// eDataControllerAlwaysLoaded returns true, and it also accepts launch type 5. The
				// field header, listing, personal and hotsheet providers are always added
				// together, in that order.
				if ( config.downloadListing == true
				&&   (hasMarketArea() || eDataControllerAlwaysLoaded() == true)
				&&   (launchType == 2 || launchType == 1 || launchType == 0 || launchType == 5))
				{
					boolean downloadAllListing = false;

					if (doesListingDbExist() == false)
						downloadAllListing = true;
					else if (launchType == 1)
						downloadAllListing = true;
	
					metaData.addInfoSourceProvider(new DownloadFieldHeaderISP(this));
					DownloadListingISP downloadListingIsp = new DownloadListingISP(this);
					downloadListingIsp.setDownloadAllFlag(downloadAllListing);
					metaData.addInfoSourceProvider(downloadListingIsp);
					metaData.addInfoSourceProvider(new DownloadPersonalISP(this));
					metaData.addInfoSourceProvider(new DownloadHotsheetISP(this));
				}
	
				metaData.addInfoSourceProvider(new DownloadFeedbackISP(this));
			}
		}

		// These providers are added at every service level, after any pro downloads.
		metaData.addInfoSourceProvider(new CheckVersionsISP(this));
		metaData.addInfoSourceProvider(new DownloadKeyConfigISP(this));
		metaData.addInfoSourceProvider(new DownloadSyncMessagesISP(this));
		metaData.addInfoSourceProvider(new DownloadCommittedKeyboxSnapshotsISP(this));
		metaData.addInfoSourceProvider(new DownloadKeyboxAssignmentISP(this));

		// The one-time password provider depends only on the includeSafeMLSInfoSources hook, which
		// the base class leaves on.
		if (includeSafeMLSInfoSources() == true)
			metaData.addInfoSourceProvider(new OneTimePasswordISP(this));
		
		return 0;
	}

	/**
	 * Overridable switches for provider groups; the base class enables both.
	 */
	public boolean includeProInfoSources()
	{
		return true;
	}

	public boolean includeSafeMLSInfoSources()
	{
		return true;
	}

	/**
	 * Matches config records by their type byte at offset 0, which every config setter writes
	 * before the payload.
	 */
	protected IRecordFilter getConfigFilter(final int type)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				return (BitConverter.getUInt8(candidate, 0) == type);
			}
		};
	}

	/**
	 * Reads the type-0 config record into 76 bytes and deserializes it from byte 1. Any
	 * non-negative code from getFirstRecord counts as found and is normalized to 0. A negative
	 * code is passed through and leaves config untouched.
	 */
	public int getKeyConfig(KeyConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[76];

		returnCode = getFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_KEY), null, buffer, 0);

		if (returnCode >= 0)
		{
			config.get(buffer, 1);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Writes the type byte at 0 and the payload from byte 1. setFirstRecord replaces the first
	 * type-0 record or adds one, which keeps a single key config as long as every write comes
	 * through here.
	 */
	public int setKeyConfig(KeyConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[76];

		BitConverter.putUInt8(buffer, 0, CONFIG_TYPE_KEY);
		config.put(buffer, 1);

		returnCode = setFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_KEY), null, buffer, 0, buffer.length, true);

		return returnCode;
	}

	/**
	 * With no key config stored, the default disableVibrateFeedback of a fresh KeyConfig decides
	 * the result.
	 */
	public boolean isVibrateEnabled()
	{
		boolean returnValue;

		KeyConfig config = new KeyConfig();
		getKeyConfig(config);
		returnValue = !config.disableVibrateFeedback;

		return returnValue;
	}

	/**
	 * Same pattern as getKeyConfig, for the type-1 record in a 43-byte buffer.
	 */
	public int getLoggingConfig(LoggingConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[43];

		returnCode = getFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_LOGGING), null, buffer, 0);

		if (returnCode >= 0)
		{
			config.get(buffer, 1);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * The new level is pushed to LogManager only after the record saves with code 0, so a failed
	 * write leaves the running level unchanged.
	 */
	public int setLoggingConfig(LoggingConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[43];

		BitConverter.putUInt8(buffer, 0, CONFIG_TYPE_LOGGING);
		config.put(buffer, 1);
		returnCode = setFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_LOGGING), null, buffer, 0, buffer.length, true);

		if (returnCode == 0)
			LogManager.setGlobalLoggingLevel(config.loggingLevel);

		return returnCode;
	}

	/**
	 * Same pattern for the type-2 record in a 13-byte buffer; init relies on it to find the
	 * storage path and log limits.
	 */
	public int getDatabaseConfig(DatabaseConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[13];

		returnCode = getFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_DATABASE), null, buffer, 0);

		if (returnCode >= 0)
		{
			config.get(buffer, 1);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * After a successful save, init(config) re-applies log limits (truncating logs that are now
	 * too long) and recomputes every file path. Existing files are not moved here; moveFileDBs
	 * does that separately.
	 */
	public int setDatabaseConfig(DatabaseConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[13];

		BitConverter.putUInt8(buffer, 0, CONFIG_TYPE_DATABASE);
		config.put(buffer, 1);
		returnCode = setFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_DATABASE), null, buffer, 0, buffer.length, true);

		if (returnCode == 0)
			init(config);

		return returnCode;
	}

	/**
	 * Same pattern for the type-3 record.
	 */
	public int getDeveloperConfig(DeveloperConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[13];

		returnCode = getFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_DEVELOPER), null, buffer, 0);

		if (returnCode >= 0)
		{
			config.get(buffer, 1);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Stored as type 3 in ID_CONFIG. Unlike the logging and database setters, nothing is
	 * re-applied after saving.
	 */
	public int setDeveloperConfig(DeveloperConfig config)
	{
		int returnCode;
		byte[] buffer = new byte[12];

		BitConverter.putUInt8(buffer, 0, CONFIG_TYPE_DEVELOPER);
		config.put(buffer, 1);
		returnCode = setFirstRecord(ID_CONFIG, getConfigFilter(CONFIG_TYPE_DEVELOPER), null, buffer, 0, buffer.length, true);

		return returnCode;
	}

	/**
	 * Read-modify-write of the key config. If no config exists, nothing is written and the read's
	 * error code is returned.
	 */
	public int setUpdateCodeTimeStamp(long timeStamp)
	{
		int returnCode;

		KeyConfig config = new KeyConfig();
		returnCode = getKeyConfig(config);

		if (returnCode == 0)
		{
			config.updateCodeTimeStamp = timeStamp;
			returnCode = setKeyConfig(config);
		}

		return returnCode;
	}
	
	/**
	 * Stamps the current time, minus the daylight-savings offset when that is enabled. The offset
	 * is taken as minutes and multiplied by 60000, so an offset of 60 subtracts 3,600,000 ms.
	 */
	public int updateKeyboxAssignmentListDate()
	{
		int returnCode;

		KeyConfig config = new KeyConfig();
		returnCode = getKeyConfig(config);

		if (returnCode == 0)
		{
			config.keyboxAssignmentListDate = System.currentTimeMillis();

			if (config.daylightSavingsEnabled == true)
				config.keyboxAssignmentListDate -= (config.daylightSavingsOffset * 60000);

			returnCode = setKeyConfig(config);
		}

		return returnCode;
	}

	/**
	 * The cookie type lives in byte 2 of every cookie record, the same byte getCookieSorter and
	 * canUpdateCookieOfNumber read.
	 */
	protected IRecordFilter getCookieTypeFilter(final int cookieType)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				int type = BitConverter.getUInt8(candidate, 2);
				return (type == cookieType);
			}
		};
	}

	/**
	 * Matches only records whose type byte is 49 and whose unsigned 32-bit value at byte 4 equals
	 * systemCode. Records of any other type are rejected before the value is read.
	 */
	protected IRecordFilter getCookieTypeFilter(final int cookieType, final long systemCode)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				boolean returnValue;
				int type = BitConverter.getUInt8(candidate, 2);

				// Only system code authentication cookies carry a system code
				if (type != 49)
					returnValue = false;
				else
				{
					long lookup = BitConverter.getUInt32(1, candidate, 4);
					returnValue = (lookup == systemCode);
				}

				return returnValue;
			}
		};
	}

	/**
	 * The cookie number is the unsigned 16-bit value at byte 0, read with the same first argument
	 * 1 that the sorter uses.
	 */
	protected IRecordFilter getCookieNumberFilter(final int cookieNumber)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				int number = BitConverter.getUInt16(1, candidate, 0);
				return (number == cookieNumber);
			}
		};
	}

	/**
	 * Orders by type byte, then by cookie number, with nulls first. For example, (type 1, number
	 * 5) precedes (type 1, number 7), which precedes (type 49, number 2), so type lookups return
	 * the lowest-numbered cookie of that type.
	 */
	protected IRecordComparator getCookieSorter()
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnValue;

				if (rec1 == null && rec2 == null)
					returnValue = 0;
				else if (rec1 == null)
					returnValue = -1;
				else if (rec2 == null)
					returnValue = 1;
				else
				{
					int rec1Type = BitConverter.getUInt8(rec1, 2);
					int rec2Type = BitConverter.getUInt8(rec2, 2);

					if (rec1Type == rec2Type)
					{
						int rec1Number = BitConverter.getUInt16(1, rec1, 0);
						int rec2Number = BitConverter.getUInt16(1, rec2, 0);

						if (rec1Number == rec2Number)
							returnValue = 0;
						else if (rec1Number < rec2Number)
							returnValue = -1;
						else
							returnValue = 1;
					}
					else if (rec1Type < rec2Type)
						returnValue = -1;
					else
						returnValue = 1;
				}

				return returnValue;
			}
		};
	}

	/**
	 * Adds without checking for an existing cookie of the same number or type. Later type lookups
	 * return the first match in getCookieSorter order.
	 */
	public int addCookie(byte[] data)
	{
		return addRecord(ID_COOKIES, data, 0, data.length);
	}

	/**
	 * The cookie is copied into buffer at offset; the code is getFirstRecord's, non-negative on
	 * success.
	 */
	public int getFirstCookieByType(int cookieType, byte[] buffer, int offset)
	{
		return getFirstRecord(ID_COOKIES, getCookieTypeFilter(cookieType), getCookieSorter(), buffer, offset);
	}

	/**
	 * Reads the lowest-numbered cookie of type 0 into a 49-byte buffer.
	 */
	public int getCookie(KeyIDCookie cookie)
	{
		int returnCode;
		byte[] buffer = new byte[49];

		returnCode = getFirstRecord(ID_COOKIES, getCookieTypeFilter(0), getCookieSorter(), buffer, 0);

		if (returnCode >= 0)
		{
			cookie.get(buffer, 0);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Reads the lowest-numbered cookie of type 1 into a 42-byte buffer. isKeyUpdated relies on
	 * this.
	 */
	public int getCookie(ConfigurationCookie cookie)
	{
		int returnCode;
		byte[] buffer = new byte[42];

		returnCode = getFirstRecord(ID_COOKIES, getCookieTypeFilter(1), getCookieSorter(), buffer, 0);

		if (returnCode >= 0)
		{
			cookie.get(buffer, 0);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Reads the lowest-numbered type-49 cookie carrying systemCode into a 43-byte buffer. Negative
	 * codes leave cookie untouched.
	 */
	public int getCookie(SystemCodeAuthenticationCookie cookie, long systemCode)
	{
		int returnCode;
		IRecordFilter filter = getCookieTypeFilter(49, systemCode);
		byte[] buffer = new byte[43];

		returnCode = getFirstRecord(ID_COOKIES, filter, getCookieSorter(), buffer, 0);

		if (returnCode >= 0)
		{
			cookie.get(buffer, 0);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Every type-49 cookie, each deserialized through the factory, with no sort order applied.
	 */
	public Vector getSystemCodeAuthenticationCookies()
	{
		return getAllRecords(ID_COOKIES, getCookieTypeFilter(49), null, new SystemCodeAuthenticationCookie());
	}

	public int getCookieByNumber(int cookieNumber, byte[] buffer, int offset)
	{
		return getFirstRecord(ID_COOKIES, getCookieNumberFilter(cookieNumber), getCookieSorter(), buffer, offset);
	}

	public int deleteAllCookies()
	{
		return deleteAllRecords(ID_COOKIES);
	}

	/**
	 * Wraps each record as a 1024-byte BinaryConvertible and returns just the byte arrays. A null
	 * result from the store yields an empty Vector, not null.
	 */
	public Vector getAllRawCookies()
	{
		Vector wrappedRecords = getAllRecords(ID_COOKIES, null, null, new BinaryConvertible(1024));
		Vector rawRecords = new Vector();

		if (wrappedRecords != null)
		{
			int count = wrappedRecords.size();
			for (int i = 0; i < count; ++i)
				rawRecords.addElement(((BinaryConvertible)wrappedRecords.elementAt(i)).data);
		}

		return rawRecords;
	}

	/**
	 * Only checks for existence; no record is copied out.
	 */
	public boolean hasCookie(int cookieType)
	{
		return hasRecord(ID_COOKIES, getCookieTypeFilter(cookieType), null);
	}

	/**
	 * addIfNotPresent is false, so a number with no stored cookie is not created. The caller gets
	 * setFirstRecord's code in that case.
	 */
	public int updateCookieByNumber(int cookieNumber, byte[] buffer)
	{
		return setFirstRecord(ID_COOKIES, getCookieNumberFilter(cookieNumber), null, buffer, 0, buffer.length, false);
	}

	/**
	 * Only cookies of type 1 or 49 may be updated. A missing cookie or any other type yields
	 * false. The record is read into 128 bytes, but only the type byte at offset 2 is inspected.
	 */
	public boolean canUpdateCookieOfNumber(int number)
	{
		boolean returnValue;
		byte[] getBuffer = new byte[128];
		int returnCode = getCookieByNumber(number, getBuffer, 0);

		if (returnCode < 0)
			returnValue = false;
		else
		{
			int cookieType = BitConverter.getUInt8(getBuffer, 2);

			switch (cookieType)
			{
				case 1	:
				case 49	: returnValue = true; break;
				default	: returnValue = false; break;
			}
		}

		return returnValue;
	}

	/**
	 * Read-modify-write of the shared 32-byte record, so the other slot keeps its value. A -7 from
	 * the read, the code this class uses for nothing found, is accepted too: the token is copied
	 * into a fresh buffer and addIfNotPresent creates the record. type must be 0 or 1; a larger
	 * value makes System.arraycopy throw.
	 */
	public int updateSecurityToken(int type, byte[] buffer, int offset)
	{
		int returnCode;
		byte[] recordBuffer = new byte[ SECURITY_TOKEN_SIZE * 2 ];

		returnCode = getFirstRecord(ID_SECURITY_TOKENS, null, null, recordBuffer, 0);

		if (returnCode >= 0 || returnCode == -7)
		{
			System.arraycopy(buffer, offset, recordBuffer, (type * SECURITY_TOKEN_SIZE), SECURITY_TOKEN_SIZE);
			returnCode = setFirstRecord(ID_SECURITY_TOKENS, null, null, recordBuffer, 0, recordBuffer.length, true);

			if (returnCode == 0)
				returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Copies the 16-byte slot for type out of the shared record. When the record is missing, the
	 * caller's buffer is left untouched and the negative code is returned.
	 */
	public int getSecurityToken(int type, byte[] buffer, int offset)
	{
		int returnCode;
		byte[] recordBuffer = new byte[ SECURITY_TOKEN_SIZE * 2 ];

		returnCode = getFirstRecord(ID_SECURITY_TOKENS, null, null, recordBuffer, 0);

		if (returnCode >= 0)
		{
			System.arraycopy(recordBuffer, (type * SECURITY_TOKEN_SIZE), buffer, offset, SECURITY_TOKEN_SIZE);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Matches on the keybox serial (unsigned 32-bit at byte 6) and the transaction time stored at
	 * byte 16, compared from year down to minute only. Two activities for the same box within one
	 * minute therefore look identical to this filter and to the delete and sync-flag updates that
	 * use it.
	 */
	protected IRecordFilter getKeyboxActivityFilter(final KeyboxActivity activity)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				long lookup = BitConverter.getUInt32(0, candidate, 6);
				boolean returnValue;

				if (lookup != activity.keyboxSerialNumber)
					returnValue = false;
				else
				{
					CalendarTime t = new CalendarTime();
					t.get(candidate, 16);

					if (t.year != activity.transactionTime.year)
						returnValue = false;
					else if (t.month != activity.transactionTime.month)
						returnValue = false;
					else if (t.day != activity.transactionTime.day)
						returnValue = false;
					else if (t.hour != activity.transactionTime.hour)
						returnValue = false;
					else if (t.minute != activity.transactionTime.minute)
						returnValue = false;
					else
						returnValue = true;
				}

				return returnValue;
			}
		};
	}

	/**
	 * Byte 10 holds the extra-showing flag; 1 marks an extra entry.
	 */
	protected IRecordFilter getExtraKeyboxActivityFilter()
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				return (BitConverter.getUInt8(candidate, 10) == 1);
			}
		};
	}

	/**
	 * Byte 11 holds the synced flag; 0 means not yet synced.
	 */
	protected IRecordFilter getUnsyncedKeyboxActivityFilter()
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				return (BitConverter.getUInt8(candidate, 11) == 0);
			}
		};
	}

	/**
	 * Same serial at byte 6 as the activity filter, and additionally the extra flag at byte 10
	 * must be 0.
	 */
	protected IRecordFilter getNonExtraKeyboxActivityFilter(final long keyboxSerialNumber)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				long lookup = BitConverter.getUInt32(0, candidate, 6);
				boolean returnValue;

				if (lookup != keyboxSerialNumber)
					returnValue = false;
				else
					returnValue = BitConverter.getUInt8(candidate, 10) == 0;

				return returnValue;
			}
		};
	}

	/**
	 * Compares transaction times field by field, from year down to minute. With ascending false
	 * the operands are swapped, so later times sort first: 2010-07-21 21:00 comes before
	 * 2010-06-07 14:35. Null records sort first in both directions.
	 */
	protected IRecordComparator getKeyboxActivitySorter(final boolean ascending)
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					int l;
					int r;

					CalendarTime left = new CalendarTime();
					left.get(rec1, 16);
					CalendarTime right = new CalendarTime();
					right.get(rec2, 16);

					l = (ascending == true) ? left.year : right.year;
					r = (ascending == true) ? right.year : left.year;
					if (l < r)
						returnCode = -1;
					else if (l > r)
						returnCode = 1;
					else
					{
						l = (ascending == true) ? left.month : right.month;
						r = (ascending == true) ? right.month : left.month;
						if (l < r)
							returnCode = -1;
						else if (l > r)
							returnCode = 1;
						else
						{
							l = (ascending == true) ? left.day : right.day;
							r = (ascending == true) ? right.day : left.day;
							if (l < r)
								returnCode = -1;
							else if (l > r)
								returnCode = 1;
							else
							{
								l = (ascending == true) ? left.hour : right.hour;
								r = (ascending == true) ? right.hour : left.hour;
								if (l < r)
									returnCode = -1;
								else if (l > r)
									returnCode = 1;
								else
								{
									l = (ascending == true) ? left.minute : right.minute;
									r = (ascending == true) ? right.minute : left.minute;
									if (l < r)
										returnCode = -1;
									else if (l > r)
										returnCode = 1;
									else
										returnCode = 0;
								}
							}
						}
					}
				}

				return returnCode;
			}
		};
	}

	/**
	 * Stored as a new record with no duplicate check.
	 */
	public int addKeyboxActivity(KeyboxActivity activity)
	{
		return addRecord(ID_KEYBOX_ACTIVITY, activity);
	}

	/**
	 * Removes every activity of the keybox, extra entries included, by matching the serial alone.
	 */
	public int deleteKeyboxActivity(long keyboxSerialNumber)
	{
		return deleteRecords(ID_KEYBOX_ACTIVITY, getUInt32Filter(keyboxSerialNumber, 0, 6), null);
	}

	/**
	 * Removes every record with the same serial and the same transaction minute.
	 */
	public int deleteKeyboxActivity(KeyboxActivity activity)
	{
		return deleteRecords(ID_KEYBOX_ACTIVITY, getKeyboxActivityFilter(activity), null);
	}

	public int deleteExtraKeyboxActivity()
	{
		return deleteRecords(ID_KEYBOX_ACTIVITY, getExtraKeyboxActivityFilter(), null);
	}

	/**
	 * Excludes extra-showing entries and returns the newest first.
	 */
	public Vector getKeyboxActivity(long keyboxSerialNumber)
	{
		return getKeyboxActivity(getNonExtraKeyboxActivityFilter(keyboxSerialNumber), getKeyboxActivitySorter(false));
	}

	/**
	 * Includes extra-showing entries as well, also newest first.
	 */
	public Vector getAllKeyboxActivity(long keyboxSerialNumber)
	{
		return getKeyboxActivity(getUInt32Filter(keyboxSerialNumber, 0, 6), getKeyboxActivitySorter(false));
	}

	/**
	 * Marks every stored activity as synced by rewriting it. Each record is read, flagged,
	 * reserialized into a zeroed 55-byte buffer and written over the first record with the same
	 * serial and transaction minute. Per-record write codes are not collected, and 0 is always
	 * returned.
	 */
	public int updateKeyboxActivitySyncFlag()
	{
		Vector v = getAllRecords(ID_KEYBOX_ACTIVITY, null, null, new KeyboxActivity());

		if (v != null)
		{
			KeyboxActivity o;
			byte[] buffer = new byte[55];
			int count = v.size();

			for (int i = 0; i < count; ++i)
			{
				BitConverter.zeroBytes(buffer, 0, buffer.length);

				o = (KeyboxActivity)v.elementAt(i);
				o.synced = true;
				o.put(buffer, 0);

				setFirstRecord(ID_KEYBOX_ACTIVITY, getKeyboxActivityFilter(o), null, buffer, 0, buffer.length, false);
			}
		}

		return 0;
	}

	/**
	 * Unsorted; records come back in the order the store yields them.
	 */
	public Vector getUnsyncedKeyboxActivity()
	{
		return getKeyboxActivity(getUnsyncedKeyboxActivityFilter(), null);
	}

	protected Vector getKeyboxActivity(IRecordFilter filter, IRecordComparator sorter)
	{
		return getAllRecords(ID_KEYBOX_ACTIVITY, filter, sorter, new KeyboxActivity());
	}

	/**
	 * Every tracking goes into ID_TRACKINGS. Trackings with action 0 are also queued in
	 * ID_PENDING_SHOWING_UPLOADS, which is then cut back to SHOWING_UPLOAD_LIMIT. Only the first
	 * add's code is returned.
	 */
	public int addTracking(Tracking tracking)
	{
		int returnCode;

		returnCode = addRecord(ID_TRACKINGS, tracking);

		if (tracking.action == 0)
		{
			addRecord(ID_PENDING_SHOWING_UPLOADS, tracking);
			truncatePendingShowingUploads( SHOWING_UPLOAD_LIMIT );
		}

		return returnCode;
	}

	public Vector getAllTrackings()
	{
		return getAllRecords(ID_TRACKINGS, null, null, new Tracking());
	}

	public int deleteAllTrackings()
	{
		return deleteAllRecords(ID_TRACKINGS);
	}

	/**
	 * Newest keyBoxTime first, since the sorter is built with ascending false.
	 */
	public Vector getAllPendingShowingUploads()
	{
		return getAllRecords(ID_PENDING_SHOWING_UPLOADS, null, getPendingShowingUploadSorter(false), new Tracking());
	}

	public int deleteAllPendingShowingUploads()
	{
		return deleteAllRecords(ID_PENDING_SHOWING_UPLOADS);
	}

	/**
	 * Deletes by exact byte match of the serialized tracking, one record per call.
	 */
	public int deletePendingShowingUpload(Tracking tracking)
	{
		// Serializes the tracking so the record can be found by exact bytes; any change to a field
		// since it was read from the queue prevents a match.
		byte[] lookupBytes = new byte[ tracking.getByteSize() ];
		tracking.put(lookupBytes, 0);
		return deleteFirstRecord(ID_PENDING_SHOWING_UPLOADS, getByteArrayFilter(lookupBytes), null);
	}

	/**
	 * Passes the ascending keyBoxTime sorter, the reverse of the order getAllPendingShowingUploads
	 * returns.
	 */
	private int truncatePendingShowingUploads(int limit)
	{
		return truncateRecords(ID_PENDING_SHOWING_UPLOADS, limit, getPendingShowingUploadSorter(true));
	}

	/**
	 * Parses both records into Tracking objects and compares keyBoxTime after
	 * DateTools.parseCompressed. Nulls sort first.
	 */
	protected IRecordComparator getPendingShowingUploadSorter(final boolean ascending)
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					Tracking r1 = new Tracking();
					r1.get(rec1, 0);
					Tracking r2 = new Tracking();
					r2.get(rec2, 0);

					long left = DateTools.parseCompressed(r1.keyBoxTime);
					long right = DateTools.parseCompressed(r2.keyBoxTime);
					returnCode = compareLongs(left, right, ascending);
				}

				return returnCode;
			}
		};
	}

	/**
	 * Snapshots, assignments and pending software changes all keep the keybox serial as an
	 * unsigned 32-bit value at byte 0, so they share this filter.
	 */
	protected IRecordFilter getKeyboxFilter(long keyboxSerialNumber)
	{
		return getUInt32Filter(keyboxSerialNumber, 0, 0);
	}

	/**
	 * Replaces the committed snapshot with the same serial, or adds one.
	 */
	public int updateCommittedKeyboxSnapshot(KeyboxSnapshot snapshot)
	{
		byte[] buffer = new byte[snapshot.getByteSize()];
		snapshot.put(buffer, 0);
		return setFirstRecord(ID_COMMITTED_KEYBOX_SNAPSHOTS, getKeyboxFilter(snapshot.serialNumber), null, buffer, 0, buffer.length, true);
	}

	/**
	 * Replaces the pending snapshot with the same serial, or adds one.
	 */
	public int updatePendingKeyboxSnapshot(KeyboxSnapshot snapshot)
	{
		byte[] buffer = new byte[snapshot.getByteSize()];
		snapshot.put(buffer, 0);
		return setFirstRecord(ID_PENDING_KEYBOX_SNAPSHOTS, getKeyboxFilter(snapshot.serialNumber), null, buffer, 0, buffer.length, true);
	}

	/**
	 * The factory reports 1382 bytes, the same size getKeyboxSnapshot reads into, and
	 * getAllRecords receives it to build each snapshot.
	 */
	public Vector getCommittedKeyboxSnapshots()
	{
		KeyboxSnapshot factory = new KeyboxSnapshot()
		{
			public int getByteSize() { return 1382; }
		};

		return getAllRecords(ID_COMMITTED_KEYBOX_SNAPSHOTS, null, null, factory);
	}

	public Vector getPendingKeyboxSnapshots()
	{
		KeyboxSnapshot factory = new KeyboxSnapshot()
		{
			public int getByteSize() { return 1382; }
		};

		return getAllRecords(ID_PENDING_KEYBOX_SNAPSHOTS, null, null, factory);
	}

	public int deleteAllCommittedKeyboxSnapshots()
	{
		return deleteAllRecords(ID_COMMITTED_KEYBOX_SNAPSHOTS);
	}

	public int deleteAllPendingKeyboxSnapshots()
	{
		return deleteAllRecords(ID_PENDING_KEYBOX_SNAPSHOTS);
	}

	/**
	 * Saves the snapshot as pending. Only if that returns 0 does it upsert an assignment with the
	 * same serial and shackle code and both showing flags set. Saving that assignment also
	 * refreshes keyboxAssignmentListDate.
	 */
	public int updateKeybox(KeyboxSnapshot snapshot)
	{
		int returnCode = updatePendingKeyboxSnapshot(snapshot);

		if (returnCode == 0)
		{
			KeyboxAssignment assignment = new KeyboxAssignment();
			assignment.serialNumber = snapshot.serialNumber;
			assignment.shackleCode = snapshot.shackleCode;
			assignment.showingsOnWeb = true;
			assignment.showingsOnHandheld = true;
			returnCode = updateKeyboxAssignment(assignment);
		}

		return returnCode;
	}

	/**
	 * Removes the serial from committed and pending snapshots, assignments and activity, in that
	 * order. Each failure is only logged, later steps still run, and the method always returns 0.
	 */
	public int deleteKeybox(long keyboxSerialNumber)
	{
		int returnCode;

		returnCode = deleteRecords(ID_COMMITTED_KEYBOX_SNAPSHOTS, getKeyboxFilter(keyboxSerialNumber), null);

		if (returnCode != 0)
			AppLog.log("Delete from Committed returned Error=" + returnCode);

		returnCode = deleteRecords(ID_PENDING_KEYBOX_SNAPSHOTS, getKeyboxFilter(keyboxSerialNumber), null);

		if (returnCode != 0)
			AppLog.log("Delete from Pending returned Error=" + returnCode);

		returnCode = deleteKeyboxAssignment(keyboxSerialNumber);

		if (returnCode != 0)
			AppLog.log("Delete from Assignment returned Error=" + returnCode);

		returnCode = deleteKeyboxActivity(keyboxSerialNumber);

		if (returnCode != 0)
			AppLog.log("Delete Keybox Activity Error=" + returnCode);

		returnCode = 0;

		return returnCode;
	}

	/**
	 * keyboxList holds Long objects, and Vector.contains compares with equals, so serials must be
	 * boxed as Long, as getKeyboxInventory does.
	 */
	protected IRecordFilter getAssignedKeyboxFilter(final Vector keyboxList)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				long tmp = BitConverter.getUInt32(0, candidate, 0);
				Long lookup = new Long(tmp);
				return keyboxList.contains(lookup);
			}
		};
	}

	/**
	 * Builds the keybox list the user sees: one snapshot per assigned serial, sorted by serial. A
	 * serial's pending snapshot is preferred over its committed one. Serials with a snapshot but
	 * no assignment are left out.
	 */
	public Vector getKeyboxInventory()
	{
		Vector assignments = getAllKeyboxAssignments();
		Vector keyboxList = new Vector();
		KeyboxAssignment tmp;

		int assignmentCount = assignments.size();
		for (int i = 0; i < assignmentCount; ++i)
		{
			tmp = (KeyboxAssignment)assignments.elementAt(i);
			keyboxList.addElement(new Long(tmp.serialNumber));
		}

		Vector pending;

		// With no assignments the inventory is empty, even when snapshots are stored.
		if (keyboxList.size() == 0)
			pending = new Vector();
		else
		{
			IRecordFilter rf = getAssignedKeyboxFilter(keyboxList);
			IRecordComparator rc = getUInt32Sorter(0, 0, true);

			KeyboxSnapshot factory = new KeyboxSnapshot()
			{
				public int getByteSize() { return 1382; }
			};

			pending = getAllRecords(ID_PENDING_KEYBOX_SNAPSHOTS, rf, rc, factory);

			// Make sure there is no pending entry...
			int pendingCount = pending.size();
			// Rebuilds keyboxList with just the assigned serials that have no pending snapshot, so
			// committed snapshots are fetched only for those.
			if (pendingCount > 0)
			{
				keyboxList.removeAllElements();

				for (int i = 0; i < assignmentCount; ++i)
				{
					tmp = (KeyboxAssignment)assignments.elementAt(i);
					boolean inPendingList = false;

					for (int j = 0; j < pendingCount && inPendingList == false; ++j)
					{
						KeyboxSnapshot snapshot = (KeyboxSnapshot)pending.elementAt(j);
						if (snapshot.serialNumber == tmp.serialNumber)
							inPendingList = true;
						else
							inPendingList = false;
					}

					if (inPendingList == false)
						keyboxList.addElement(new Long(tmp.serialNumber));
				}
			}

			// If every assigned serial already had a pending snapshot, keyboxList is now empty and
			// the pending list is returned as is.
			if (keyboxList.size() != 0)
			{
				rf = getAssignedKeyboxFilter(keyboxList);
				Vector committed = getAllRecords(ID_COMMITTED_KEYBOX_SNAPSHOTS, rf, rc, factory);

				// Both lists come back sorted by serial through rc. Committed can therefore stand
				// in directly when nothing is pending, or be merged into pending one item at a
				// time: pending [3, 7] with committed [1, 5] gives [1, 3, 5, 7].
				if (pendingCount == 0)
					pending = committed;
				else
				{
					KeyboxSnapshot toAdd;
					int committedCount = committed.size();

					for (int i = 0; i < committedCount; ++i)
					{
						toAdd = (KeyboxSnapshot)committed.elementAt(i);
						insertSorted(pending, toAdd);
					}
				}
			}
		}

		return pending;
	}

	/**
	 * Linear insertion before the first element with a larger serial. An equal serial goes after
	 * the existing ones, and a serial larger than all is appended.
	 */
	protected void insertSorted(Vector sorted, KeyboxSnapshot add)
	{
		int count = sorted.size();
		KeyboxSnapshot tmp;
		boolean added = false;

		for (int i = 0; i < count && added == false; ++i)
		{
			tmp = (KeyboxSnapshot)sorted.elementAt(i);
			if (add.serialNumber < tmp.serialNumber)
			{
				sorted.insertElementAt(add, i);
				added = true;
			}
		}

		if (added == false)
			sorted.addElement(add);
	}

	/**
	 * True when either snapshot store has the serial, whether or not it is assigned, which differs
	 * from what getKeyboxInventory lists.
	 */
	public boolean isKeyboxInInventory(long serialNumber)
	{
		return hasRecord(ID_COMMITTED_KEYBOX_SNAPSHOTS, getKeyboxFilter(serialNumber), null) 
			|| hasRecord(ID_PENDING_KEYBOX_SNAPSHOTS, getKeyboxFilter(serialNumber), null);
	}

	/**
	 * Checks pending first, falls back to committed, and returns null when neither holds the
	 * serial.
	 */
	public KeyboxSnapshot getKeyboxSnapshot(long serialNumber)
	{
		int returnCode;
		KeyboxSnapshot snapshot;
		byte[] buffer = new byte[1382];

		returnCode = getFirstRecord(ID_PENDING_KEYBOX_SNAPSHOTS, getKeyboxFilter(serialNumber), null, buffer, 0);

		if (returnCode < 0)
			returnCode = getFirstRecord(ID_COMMITTED_KEYBOX_SNAPSHOTS, getKeyboxFilter(serialNumber), null, buffer, 0);

		if (returnCode < 0)
			snapshot = null;
		else
		{
			snapshot = new KeyboxSnapshot();
			snapshot.get(buffer, 0);
		}

		return snapshot;
	}

	/**
	 * Always refreshes the assignment list date after a successful save.
	 */
	public int updateKeyboxAssignment(KeyboxAssignment keyboxAssignment)
	{
		return updateKeyboxAssignment(keyboxAssignment, true);
	}

	/**
	 * Upserts by the serial at byte 0. When updateListDate is true, a successful save also stamps
	 * keyboxAssignmentListDate in the key config.
	 */
	public int updateKeyboxAssignment(KeyboxAssignment keyboxAssignment, boolean updateListDate)
	{
		byte[] buffer = new byte[keyboxAssignment.getByteSize()];
		keyboxAssignment.put(buffer, 0);
		int returnCode = setFirstRecord(ID_KEYBOX_ASSIGNMENTS, getUInt32Filter(keyboxAssignment.serialNumber, 0, 0), null, buffer, 0, buffer.length, true);
		
		if (returnCode == 0 && updateListDate == true)
			updateKeyboxAssignmentListDate();
		
		return returnCode;
	}

	/**
	 * The list date is refreshed only when the delete returns 0.
	 */
	public int deleteKeyboxAssignment(long keyboxSerialNumber)
	{
		int returnCode = deleteRecords(ID_KEYBOX_ASSIGNMENTS, getUInt32Filter(keyboxSerialNumber, 0, 0), null);
		
		if (returnCode == 0)
			updateKeyboxAssignmentListDate();
		
		return returnCode;
	}

	public Vector getAllKeyboxAssignments()
	{
		return getAllRecords(ID_KEYBOX_ASSIGNMENTS, null, null, new KeyboxAssignment());
	}

	public int deleteAllKeyboxAssignments()
	{
		return deleteAllRecords(ID_KEYBOX_ASSIGNMENTS);
	}

	/**
	 * Keeps one pending change per serial by replacing the first match or adding one.
	 */
	public int updatePendingSoftwareChange(KeyboxSoftwareChange record)
	{
		byte[] buffer = new byte[record.getByteSize()];
		record.put(buffer, 0);
		return setFirstRecord(ID_PENDING_KEYBOX_SOFTWARE_CHANGES, getUInt32Filter(record.serialNumber, 0, 0), null, buffer, 0, buffer.length, true);
	}

	public Vector getAllPendingKeyboxSoftwareChanges()
	{
		return getAllRecords(ID_PENDING_KEYBOX_SOFTWARE_CHANGES, null, null, new KeyboxSoftwareChange());
	}

	public int deleteAllPendingKeyboxSoftwareChanges()
	{
		return deleteAllRecords(ID_PENDING_KEYBOX_SOFTWARE_CHANGES);
	}

	/**
	 * Every diagnostic log sorts on the int64 at byte 0 of its records. Ascending order is passed
	 * to truncation and descending order to reads.
	 */
	protected IRecordComparator getSyncLogSorter(boolean ascending)
	{
		return getInt64Sorter(0, 0, ascending);
	}

	/**
	 * Used until init applies DatabaseConfig.diagnosticSyncLogLimit.
	 */
	public static final int DEFAULT_SYNC_LOG_LIMIT = 100;
	protected int syncLogLimit = DEFAULT_SYNC_LOG_LIMIT;

	public int getSyncLogLimit()
	{
		return syncLogLimit;
	}

	/**
	 * Truncates at once, so lowering the limit discards entries immediately rather than on the
	 * next add.
	 */
	public void setSyncLogLimit(int limit)
	{
		syncLogLimit = limit;
		truncateSyncLog(limit);
	}

	public int truncateSyncLog(int limit)
	{
		return truncateRecords(ID_DIAGNOSTIC_SYNC_LOG, limit, getSyncLogSorter(true));
	}

	/**
	 * Appends, then truncates to syncLogLimit, so the log holds at most that many entries after
	 * each add. The add's code is returned; the truncate's code is not.
	 */
	public int addSyncLogEntry(SyncSummary summary)
	{
		int returnCode = addRecord(ID_DIAGNOSTIC_SYNC_LOG, summary);
		truncateSyncLog(syncLogLimit);
		return returnCode;
	}

	/**
	 * Newest entries first.
	 */
	public Vector getSyncLog()
	{
		return getAllRecords(ID_DIAGNOSTIC_SYNC_LOG, null, getSyncLogSorter(false), new SyncSummary());
	}

	protected IRecordComparator getKeyboxLogSorter(boolean ascending)
	{
		return getInt64Sorter(0, 0, ascending);
	}

	/**
	 * Used until init applies DatabaseConfig.diagnosticKeyboxLogLimit.
	 */
	public static final int DEFAULT_KEYBOX_LOG_LIMIT = 100;
	protected int keyboxLogLimit = DEFAULT_KEYBOX_LOG_LIMIT;

	public int getKeyboxLogLimit()
	{
		return keyboxLogLimit;
	}

	/**
	 * Stores the limit and truncates the keybox log to it at once.
	 */
	public void setKeyboxLogLimit(int limit)
	{
		keyboxLogLimit = limit;
		truncateKeyboxLog(limit);
	}

	public int truncateKeyboxLog(int limit)
	{
		return truncateRecords(ID_DIAGNOSTIC_KEYBOX_LOG, limit, getKeyboxLogSorter(true));
	}

	/**
	 * Appends, then trims the keybox log to keyboxLogLimit; returns the add's code only.
	 */
	public int addKeyboxLogEntry(KeyboxSessionSummary summary)
	{
		int returnCode = addRecord(ID_DIAGNOSTIC_KEYBOX_LOG, summary);
		truncateKeyboxLog(keyboxLogLimit);
		return returnCode;
	}

	public Vector getKeyboxLog()
	{
		return getAllRecords(ID_DIAGNOSTIC_KEYBOX_LOG, null, getKeyboxLogSorter(false), new KeyboxSessionSummary());
	}

	protected IRecordComparator getHeartbeatLogSorter(boolean ascending)
	{
		return getInt64Sorter(0, 0, ascending);
	}

	/**
	 * Used until init applies DatabaseConfig.diagnosticHeartbeatLogLimit.
	 */
	public static final int DEFAULT_HEARTBEAT_LOG_LIMIT = 1000;
	protected int heartbeatLogLimit = DEFAULT_HEARTBEAT_LOG_LIMIT;

	public int getHeartbeatLogLimit()
	{
		return heartbeatLogLimit;
	}

	public void setHeartbeatLogLimit(int limit)
	{
		heartbeatLogLimit = limit;
		truncateHeartbeatLog(limit);
	}

	public int truncateHeartbeatLog(int limit)
	{
		return truncateRecords(ID_DIAGNOSTIC_HEARTBEAT_LOG, limit, getHeartbeatLogSorter(true));
	}

	/**
	 * Appends, then trims the heartbeat log to heartbeatLogLimit; returns the add's code only.
	 */
	public int addHeartbeatLogEntry(HeartbeatSummary summary)
	{
		int returnCode = addRecord(ID_DIAGNOSTIC_HEARTBEAT_LOG, summary);
		truncateHeartbeatLog(heartbeatLogLimit);
		return returnCode;
	}

	public Vector getHeartbeatLog()
	{
		return getAllRecords(ID_DIAGNOSTIC_HEARTBEAT_LOG, null, getHeartbeatLogSorter(false), new HeartbeatSummary());
	}

	protected IRecordComparator getDatabaseAccessLogSorter(boolean ascending)
	{
		return getInt64Sorter(0, 0, ascending);
	}

	/**
	 * Default maximum number of entries in the diagnostic database access log.
	 */
	public static final int DEFAULT_DATABASE_ACCESS_LOG_LIMIT = 1000;
	protected int databaseAccessLogLimit = DEFAULT_DATABASE_ACCESS_LOG_LIMIT;

	public int getDatabaseAccessLogLimit()
	{
		return databaseAccessLogLimit;
	}

	public void setDatabaseAccessLogLimit(int limit)
	{
		databaseAccessLogLimit = limit;
		truncateDatabaseAccessLog(limit);
	}

	/**
	 * By default only failed actions are logged. init overwrites this from
	 * DatabaseConfig.databaseAccessLoggingLevel.
	 */
	protected int databaseLogLevel = DATABASE_LOG_ERRORS;
	
	public int getDatabaseLoggingLevel()
	{
		return databaseLogLevel;
	}
	
	public final void setDatabaseLoggingLevel(int level)
	{
		databaseLogLevel = level;
	}
	
	public int truncateDatabaseAccessLog(int limit)
	{
		return truncateRecords(ID_DIAGNOSTIC_DATABASE_ACCESS_LOG, limit, getDatabaseAccessLogSorter(true));
	}

	/**
	 * The addRecord call here is logged in turn through logDatabaseAction, which skips this
	 * store's own ID, so logging cannot recurse.
	 */
	public int addDatabaseAccessLogEntry(DatabaseAccessSummary summary)
	{
		int returnCode;

		returnCode = addRecord(ID_DIAGNOSTIC_DATABASE_ACCESS_LOG, summary);

		truncateDatabaseAccessLog(databaseAccessLogLimit);

		return returnCode;
	}

	public Vector getDatabaseAccessLog()
	{
		return getAllRecords(ID_DIAGNOSTIC_DATABASE_ACCESS_LOG, null, getDatabaseAccessLogSorter(false), new DatabaseAccessSummary());
	}

	protected IRecordComparator getMarketAreaLogSorter(boolean ascending)
	{
		return getInt64Sorter(0, 0, ascending);
	}

	/**
	 * Used until init applies DatabaseConfig.diagnosticMarketAreaLogLimit.
	 */
	public static final int DEFAULT_MARKET_AREA_LOG_LIMIT = 100;
	protected int marketAreaLogLimit = DEFAULT_MARKET_AREA_LOG_LIMIT;

	public int getMarketAreaLogLimit()
	{
		return marketAreaLogLimit;
	}

	public void setMarketAreaLogLimit(int limit)
	{
		marketAreaLogLimit = limit;
		truncateMarketAreaLog(limit);
	}

	public int truncateMarketAreaLog(int limit)
	{
		return truncateRecords(ID_DIAGNOSTIC_MARKET_AREA_LOG, limit, getMarketAreaLogSorter(true));
	}

	/**
	 * Appends, then trims the market area log to marketAreaLogLimit; returns the add's code only.
	 */
	public int addMarketAreaLogEntry(MarketAreaSummary summary)
	{
		int returnCode = addRecord(ID_DIAGNOSTIC_MARKET_AREA_LOG, summary);
		truncateMarketAreaLog(marketAreaLogLimit);
		return returnCode;
	}

	public Vector getMarketAreaLog()
	{
		return getAllRecords(ID_DIAGNOSTIC_MARKET_AREA_LOG, null, getMarketAreaLogSorter(false), new MarketAreaSummary());
	}

	public int addMessage(Message message)
	{
		return addRecord(ID_MESSAGES, message);
	}

	/**
	 * Deletes every record byte-identical to the serialized message, so identical duplicates go
	 * together. deletePendingShowingUpload removes only one.
	 */
	public int deleteMessage(Message message)
	{
		byte[] lookupBytes = new byte[ message.getByteSize() ];
		message.put(lookupBytes, 0);
		return deleteRecords(ID_MESSAGES, getByteArrayFilter(lookupBytes), null);
	}

	/**
	 * Newest createDate first, after Message.parseDate turns each date into a long. Nulls sort
	 * first.
	 */
	protected IRecordComparator getMessageSorter()
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					Message left = new Message();
					left.get(rec1, 0);
					Message right = new Message();
					right.get(rec2, 0);

					long lDate = Message.parseDate(left.createDate);
					long rDate = Message.parseDate(right.createDate);
					returnCode = compareLongs(lDate, rDate, false);
				}

				return returnCode;
			}
		};
	}

	/**
	 * The factory reports 4 + 25 + 30 + 30 + 5000 = 5089 bytes and is the object getAllRecords
	 * receives to build each message.
	 */
	public Vector getAllMessages()
	{
		Message factory = new Message()
		{
			public int getByteSize()
			{
				int size = 4;
				size += 25;
				size += 30;
				size += 30;
				size += 5000;
				return size;
			}
		};

		return getAllRecords(ID_MESSAGES, null, getMessageSorter(), factory);
	}

	public int deleteAllMessages()
	{
		return deleteAllRecords(ID_MESSAGES);
	}

	/**
	 * Stores the text as ASCII bytes with no terminator or length prefix, so the record length
	 * equals message.length().
	 */
	public int addSyncMessage(String message)
	{
		byte[] buffer = new byte[ message.length() ];
		BitConverter.putAsciiString(buffer, 0, message, message.length());
		return addRecord(ID_SYNC_MESSAGES, buffer, 0, buffer.length);
	}

	/**
	 * Read back through StringConvertible(255) and unwrapped to plain Strings. An empty Vector is
	 * returned when the store yields null.
	 */
	public Vector getAllSyncMessages()
	{
		Vector wrappedMessages = getAllRecords(ID_SYNC_MESSAGES, null, null, new StringConvertible(255));
		Vector rawMessages = new Vector();

		if (wrappedMessages != null)
		{
			int count = wrappedMessages.size();
			for (int i = 0; i < count; ++i)
				rawMessages.addElement(((StringConvertible)wrappedMessages.elementAt(i)).message);
		}

		return rawMessages;
	}

	public int deleteAllSyncMessages()
	{
		return deleteAllRecords(ID_SYNC_MESSAGES);
	}

	/**
	 * Stored messages come first, newest first. Each sync message is then inserted at index 0 with
	 * fixed sender and date, so the sync messages end up ahead of them in reverse storage order:
	 * stored sync ["a", "b"] gives ["b", "a", stored messages...].
	 */
	public Vector getMessageInventory()
	{
		Vector messages = getAllMessages();
		if (messages == null)
			messages = new Vector();

		Vector syncMessages = getAllSyncMessages();
		if (syncMessages != null)
		{
			int count = syncMessages.size();
			for (int i = 0; i < count; ++i)
			{
				Message msg = new Message(0);
				msg.originator = UiTools.SYNC_MESSAGE_FROM;
				msg.createDate = UiTools.SYNC_MESSAGE_DATE;
				msg.message = (String)syncMessages.elementAt(i);
				msg.subject = msg.message;
				messages.insertElementAt(msg, 0);
			}
		}

		return messages;
	}

	public int addUploadFeedback(Feedback feedback)
	{
		return addRecord(ID_UPLOAD_FEEDBACK, feedback);
	}

	/**
	 * Deletes every record byte-identical to the serialized feedback.
	 */
	public int deleteUploadFeedback(Feedback feedback)
	{
		byte[] lookupBytes = new byte[ feedback.getByteSize() ];
		feedback.put(lookupBytes, 0);
		return deleteRecords(ID_UPLOAD_FEEDBACK, getByteArrayFilter(lookupBytes), null);
	}

	/**
	 * The factory reports 133 bytes, the same size getDownloadFeedback reads into.
	 */
	public Vector getAllUploadFeedback()
	{
		Feedback factory = new Feedback()
		{
			public int getByteSize() { return 133; }
		};

		return getAllRecords(ID_UPLOAD_FEEDBACK, null, null, factory);
	}

	public int deleteAllUploadFeedback()
	{
		return deleteAllRecords(ID_UPLOAD_FEEDBACK);
	}

	public int addDownloadFeedback(Feedback feedback)
	{
		return addRecord(ID_DOWNLOAD_FEEDBACK, feedback);
	}

	public int deleteDownloadFeedback(Feedback feedback)
	{
		byte[] lookupBytes = new byte[ feedback.getByteSize() ];
		feedback.put(lookupBytes, 0);
		return deleteRecords(ID_DOWNLOAD_FEEDBACK, getByteArrayFilter(lookupBytes), null);
	}

	public Vector getAllDownloadFeedback()
	{
		Feedback factory = new Feedback()
		{
			public int getByteSize() { return 133; }
		};

		return getAllRecords(ID_DOWNLOAD_FEEDBACK, null, null, factory);
	}

	/**
	 * Matches the keybox serial (unsigned 32-bit at byte 0) and then the int64 timestamp at byte
	 * 4; both must be equal.
	 */
	protected IRecordFilter getDownloadFeedbackFilter(final long keyboxSerialNumber, final long timeStamp)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				boolean returnValue;

				long lookup = BitConverter.getUInt32(0, candidate, 0);
				if (lookup != keyboxSerialNumber)
					returnValue = false;
				else
				{
					lookup = BitConverter.getInt64(0, candidate, 4);
					returnValue = (lookup == timeStamp);
				}

				return returnValue;
			}
		};
	}

	/**
	 * Fills feedback from the first match and returns 0, or returns the negative read code and
	 * leaves feedback untouched.
	 */
	public int getDownloadFeedback(Feedback feedback, long keyboxSerialNumber, long timeStamp)
	{
		int returnCode;

		IRecordFilter filter = getDownloadFeedbackFilter(keyboxSerialNumber, timeStamp);
		byte[] buffer = new byte[133];

		returnCode = getFirstRecord(ID_DOWNLOAD_FEEDBACK, filter, null, buffer, 0);

		if (returnCode >= 0)
		{
			feedback.get(buffer, 0);
			returnCode = 0;
		}

		return returnCode;
	}

	public int deleteAllDownloadFeedback()
	{
		return deleteAllRecords(ID_DOWNLOAD_FEEDBACK);
	}

	/**
	 * Returns the unsigned 16-bit showing count at byte 8 of the status record, or 0 when
	 * getFirstRecord returns 0 or less.
	 */
	public int getPendingShowingCount()
	{
		int returnCode;
		int uInt16;
		byte[] buffer = new byte[STATUS_RECORD_LENGTH];

		returnCode = getFirstRecord(ID_STATUS, null, null, buffer, 0);

		if (returnCode > 0)
		{
			int index = 8;
			uInt16 = BitConverter.getUInt16(0, buffer, index);
		}
		else
			uInt16 = 0;

		return uInt16;
	}

	/**
	 * The message count follows the 8-byte timestamp and the 2-byte showing count, so it sits at
	 * byte 8 + 2 = 10.
	 */
	public int getPendingMessageCount()
	{
		int returnCode;
		int uInt16;
		byte[] buffer = new byte[STATUS_RECORD_LENGTH];

		returnCode = getFirstRecord(ID_STATUS, null, null, buffer, 0);

		if (returnCode > 0)
		{
			int index = 0;
			index += 8;
			index += 2;
			uInt16 = BitConverter.getUInt16(0, buffer, index);
		}
		else
			uInt16 = 0;

		return uInt16;
	}

	/**
	 * The int64 at byte 0 is the time updateStatus last ran; 0 when no status record is read.
	 */
	public long getLastStatusUpdateTimeStamp()
	{
		int returnCode;
		long returnValue;
		byte[] buffer = new byte[STATUS_RECORD_LENGTH];

		returnCode = getFirstRecord(ID_STATUS, null, null, buffer, 0);

		if (returnCode > 0)
			returnValue = BitConverter.getInt64(0, buffer, 0);
		else
			returnValue = 0;

		return returnValue;
	}

	/**
	 * Overwrites the single status record, or creates it, with the current time and both counts.
	 * Each put returns the bytes it wrote, which moves index to 8, then 10, then 12, leaving bytes
	 * 12-15 zero.
	 */
	public int updateStatus(int showingCount, int messageCount)
	{
		byte[] buffer = new byte[STATUS_RECORD_LENGTH];
		int index = 0;

		index += BitConverter.putInt64(0, buffer, index, System.currentTimeMillis());
		index += BitConverter.putUInt16(0, buffer, index, showingCount);
		index += BitConverter.putUInt16(0, buffer, index, messageCount);

		return setFirstRecord(ID_STATUS, null, null, buffer, 0, buffer.length, true);
	}

	public int addShowing(Showing showing)
	{
		return addRecord(ID_SHOWINGS, showing);
	}

	/**
	 * Newest time stamp first, using Showing.getTimeStampAsLong; nulls sort first.
	 */
	protected IRecordComparator getShowingSorter()
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					Showing left = new Showing();
					left.get(rec1, 0);
					Showing right = new Showing();
					right.get(rec2, 0);

					long lDate = left.getTimeStampAsLong();
					long rDate = right.getTimeStampAsLong();
					returnCode = compareLongs(lDate, rDate, false);
				}

				return returnCode;
			}
		};
	}

	/**
	 * The factory reports 101 bytes for each showing built by getAllRecords.
	 */
	public Vector getAllShowings()
	{
		Showing factory = new Showing()
		{
			public int getByteSize()
			{
				return 101;
			}
		};

		return getAllRecords(ID_SHOWINGS, null, getShowingSorter(), factory);
	}

	public int deleteAllShowings()
	{
		return deleteAllRecords(ID_SHOWINGS);
	}

	/**
	 * Removes Hotsheet.dat from both storage locations, then writes the whole feed. Returns the
	 * number of records written or a negative error code.
	 */
	public int writeFullHotsheets(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		deleteAllHotsheet();
		return writeRawCData(hotsheetDbFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	/**
	 * Raw record byte arrays in file order; empty when the file is missing.
	 */
	public Vector getAllHotsheet()
	{
		return getRecords(hotsheetDbFullPath, null, null);
	}

	/**
	 * Parses each record into a Hotsheet and requires both listingId and listPrice to equal the
	 * arguments exactly, with case counted.
	 */
	protected IRecordFilter getHotsheetFilter(final String listingId, final String listingPrice)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				Hotsheet compare = new Hotsheet();
				compare.get(candidate, 0);

				final boolean returnValue;

				if (compare.listingId.equals(listingId) == false)
					returnValue = false;
				else if (compare.listPrice.equals(listingPrice) == false)
					returnValue = false;
				else
					returnValue = true;

				return returnValue;
			}
		};
	}

	/**
	 * Scans the whole file. Fills hotsheet from the first match and returns 0, or returns -7 when
	 * nothing matches.
	 */
	public int getHotsheet(Hotsheet hotsheet, String listingId, String listingPrice)
	{
		int returnCode;
		Vector results = getRecords(hotsheetDbFullPath, getHotsheetFilter(listingId, listingPrice), null);

		if (results == null || results.size() <= 0)
			returnCode = -7;
		else
		{
			hotsheet.get((byte[])results.elementAt(0), 0);
			returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Hotsheet data has no index or temp files, so one file name covers it. Always returns 0.
	 */
	public int deleteAllHotsheet()
	{
		deleteFileDb(HOTSHEET_FILE_NAME);
		return 0;
	}

	public int addFieldHeader(FieldHeader fieldHeader)
	{
		return addRecord(ID_FIELD_HEADER, fieldHeader);
	}

	/**
	 * Field headers come back ordered by the unsigned byte at offset 1 of each record, ascending.
	 */
	public FieldHeader[] getAllFieldHeaders()
	{
		IRecordComparator sorter = getFieldHeaderSorter();

		Vector v = getAllRecords(ID_FIELD_HEADER, null, sorter, new FieldHeader());

		FieldHeader[] fieldHeader = null;
		int fieldCount = v.size();

		fieldHeader = new FieldHeader[ fieldCount];

		for (int i = 0; i < fieldCount; ++i)
			fieldHeader[ i ] = (FieldHeader)v.elementAt(i);

		return fieldHeader;
	}

	public int deleteAllFieldHeader()
	{
		return deleteAllRecords(ID_FIELD_HEADER);
	}

	/**
	 * At least 11 stored headers are required; fewer count as missing.
	 */
	public boolean hasFieldHeader()
	{
		boolean returnValue;

		FieldHeader[] fh = getAllFieldHeaders();

		if (fh == null || fh.length < 11)
			returnValue = false;
		else
			returnValue = true;

		return returnValue;
	}

	public int addClientProfile(ClientProfile cp)
	{
		return addRecord(ID_CLIENT_PROFILES, cp);
	}

	/**
	 * Parses each record into a ClientProfile and matches the name exactly, with case counted, so
	 * "Smith" and "smith" are different profiles here although the sorter groups them together.
	 */
	protected IRecordFilter getClientProfileFilter(final ClientProfile clientProfile)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				ClientProfile lookup = new ClientProfile();
				lookup.get(candidate, 0);
				return lookup.name.equals(clientProfile.name);
			}
		};
	}

	/**
	 * Replaces the first profile with the same name or adds one, so the name acts as the key.
	 */
	public int updateClientProfile(ClientProfile clientProfile)
	{
		IRecordFilter filter = getClientProfileFilter(clientProfile);
		byte[] buffer = new byte[clientProfile.getByteSize()];
		clientProfile.put(buffer, 0);
		return setFirstRecord(ID_CLIENT_PROFILES, filter, null, buffer, 0, buffer.length, true);
	}

	public boolean doesProfileExist(String profileName)
	{
		boolean returnValue;

		ClientProfile p = new ClientProfile();
		p.name = profileName;

		// The null wrapper means the read's code is dropped; only the presence of bytes decides.
		byte[] b = getFirstRecordDynamic(ID_CLIENT_PROFILES, getClientProfileFilter(p), null, null);

		if (b != null)
			returnValue = true;
		else
			returnValue = false;

		return returnValue;
	}

	public int deleteClientProfile(ClientProfile clientProfile)
	{
		return deleteRecords(ID_CLIENT_PROFILES, getClientProfileFilter(clientProfile), null);
	}

	/**
	 * Compares lower-cased names, so "alpha" sorts before "Beta" when ascending. Nulls sort first.
	 */
	protected IRecordComparator getClientProfileSorter(final boolean ascending)
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					ClientProfile r1 = new ClientProfile();
					r1.get(rec1, 0);
					ClientProfile r2 = new ClientProfile();
					r2.get(rec2, 0);

					returnCode = compareStrings(r1.name.toLowerCase(), r2.name.toLowerCase(), ascending);
				}

				return returnCode;
			}
		};
	}

	/**
	 * Loads the market area and field headers once and attaches the same instances to every
	 * profile, which come back sorted by name ignoring case. If no market area is stored, the
	 * unfilled MarketArea object is still attached.
	 */
	public Vector getAllClientProfiles()
	{
		MarketArea ma = new MarketArea();
		getMarketArea(ma);

		FieldHeader[] fh = getAllFieldHeaders();

		// The factory reports 64 + 1 + 8 + 500 + 1 + 4 = 578 bytes per profile.
		ClientProfile factory = new ClientProfile()
		{
			public int getByteSize()
			{
				int size = 0;
				size += 64;
				size += 1;
				size += 8;
				size += 500;
				size += 1;
				size += 4;
				return size;
			}
		};

		Vector v = getAllRecords(ID_CLIENT_PROFILES, null, getClientProfileSorter(true), factory);

		int count = v.size();
		ClientProfile p;
		for (int i = 0; i < count; ++i)
		{
			p = (ClientProfile)v.elementAt(i);
			p.fieldHeader = fh;
			p.marketArea = ma;
		}

		return v;
	}

	public int deleteAllClientProfiles()
	{
		return deleteAllRecords(ID_CLIENT_PROFILES);
	}

	/**
	 * Returns a new profile filled from the first record with that exact name, or null when none
	 * exists. Unlike getAllClientProfiles, no field headers or market area are attached.
	 */
	public ClientProfile getClientProfile(String name)
	{
		ClientProfile p = new ClientProfile();
		p.name = name;

		byte[] b = getFirstRecordDynamic(ID_CLIENT_PROFILES, getClientProfileFilter(p), null, null);

		if (b != null)
			p.get(b, 0);
		else
			p = null;

		return p;
	}

    /**
     * Returns whatever code the dynamic read stored in the wrapper, which starts at -1. marketArea
     * is filled only when a record came back.
     */
    public int getMarketArea(MarketArea marketArea)
    {
       IntWrapper returnCodeWrapper = new IntWrapper(-1);
       byte[] buffer = getFirstRecordDynamic(ID_MARKET_AREA, null, null, returnCodeWrapper);
       
       if (buffer != null)
    	   marketArea.get(buffer, 0);

       return returnCodeWrapper.data;
    }

    /**
     * With a null filter, setFirstRecord replaces the first stored market area or adds one, so
     * only one is kept.
     */
    public int setMarketArea(MarketArea marketArea)
    {
        byte[] buffer = new byte[marketArea.getByteSize()];
        marketArea.put(buffer, 0);
        return setFirstRecord(ID_MARKET_AREA, null, null, buffer, 0, buffer.length, true);
    }

    public int deleteMarketArea()
    {
        return deleteAllRecords(ID_MARKET_AREA);
    }

	/**
	 * Only code 0 counts; any other code, including the initial -1, means no market area.
	 * getMetaData uses this to decide on listing downloads.
	 */
	public boolean hasMarketArea()
    {
   		boolean returnValue;

   		MarketArea marketArea = new MarketArea();
   		int returnCode = getMarketArea(marketArea);

   		if (returnCode == 0)
   			returnValue = true;
   		else
   			returnValue = false;

   		return returnValue;
    }

	/**
	 * Returns null when no key config is stored or secure keys are disabled. Otherwise the next
	 * stored 32-bit token is consumed and formatted as a six-character string.
	 */
	public String getNextSecureKeyToken()
	{
		String returnValue;

		KeyConfig cfg = new KeyConfig();
		int returnCode = getKeyConfig(cfg);
		if (returnCode != 0 || cfg.secureKeyEnabled == false)
			returnValue = null;
		else
		{
			// Tokens are stored as 4-byte records, and only a read that reports exactly the buffer
			// length of 4 counts as a token.
			byte[] buffer = new byte[4];
			returnCode = getFirstRecord(ID_SECURE_KEY_TOKENS, null, null, buffer, 0);
			if (returnCode == buffer.length)
			{
				long uInt32 = BitConverter.getUInt32(0, buffer, 0);
				String hexToken = Long.toString(uInt32, 16).toUpperCase();
				// Upper-case hex, left-padded with '0' to 8 characters, then the first 2
				// characters dropped, then B replaced by H and D by P. For 0x00ABCDEF: "ABCDEF",
				// "00ABCDEF", "ABCDEF", "AHCDEF", then "AHCPEF".
				String token = StringTools.padLeft(hexToken, '0', 8).substring(2).replace('B', 'H').replace('D', 'P');
				
				// Increment the Secure Key Sequence Counter b/c we're using the Token!
				cfg.secureKeySequenceCounter++;
				setKeyConfig(cfg);

				// Deleting the first record uses the token up, so each token is handed out only
				// once and the next call reads the following record.
				deleteFirstRecord(ID_SECURE_KEY_TOKENS, null, null);
				returnValue = token;
			}
			else
				returnValue = null;
		}

		return returnValue;
	}
	
	public int getSecureKeyTokenCount()
	{
		return getRecordCount(ID_SECURE_KEY_TOKENS);
	}

	/**
	 * Each value is wrapped as an unsigned 32-bit record and the whole array is bulk-added in
	 * array order. Progress events use progressEventCode and progressFrequency.
	 */
	public int addSecureKeyTokens(long[] records, int progressEventCode, int progressFrequency)
	{
		Vector v = new Vector();
		int count = records.length;

		for (int i = 0; i < count; ++i)
			v.addElement(new UInt32Convertible(0, records[i]));

		return addBulkRecords(ID_SECURE_KEY_TOKENS, v, progressEventCode, progressFrequency);
	}
	
	public int deleteAllSecureKeyTokens()
	{
		return deleteAllRecords(ID_SECURE_KEY_TOKENS);
	}
	
	public String getRosterDbPath()
	{
		return rosterDbFullPath;
	}

	public boolean doesRosterDbExist()
	{
		return FileTools.doesFileExist(rosterDbFullPath);
	}

	/**
	 * Returns the count in the 4-byte file header without scanning records; 0 when the file is
	 * missing or too short.
	 */
	public int getRosterCount()
	{
		return getRecordCount(rosterDbFullPath);
	}

	public int addBulkRoster(Vector records)
	{
		return 0;
	}

	public int addRoster(Roster record)
	{
		return 0;
	} 

	/**
	 * Deletes every roster file, both indexes and the temp files included, and clears the cached
	 * ID table before writing. buildRosterRecordIndex and buildRosterIdIndex must run afterwards
	 * before exact-ID lookups work again.
	 */
	public int writeFullRoster(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		deleteAllRoster();
		return writeRawCData(rosterDbFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	/**
	 * Same reset, but each vector element is written as is and followed by '|'; no field
	 * conversion happens.
	 */
	public int writeFullRoster(Vector data, int progressEventCode, int progressFrequency)
	{
		deleteAllRoster();
		return writeVectorData(rosterDbFullPath, data, progressEventCode, progressFrequency);
	}

	/**
	 * writeRawCData truncates the target itself, so any earlier deletes file is replaced.
	 */
	public int writeRosterDeletes(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		return writeRawCData(rosterDeletesFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	/**
	 * Replaces the roster adds file with the new feed.
	 */
	public int writeRosterAdds(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		return writeRawCData(rosterAddsFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	public int writeRosterAdds(byte[] data)
	{
		return -1;
	}

	/**
	 * Removes each roster file from both storage locations and drops the cached ID table. Always
	 * returns 0.
	 */
	public int deleteAllRoster()
	{
		deleteFileDb(ROSTER_FILE_NAME);
		deleteFileDb(ROSTER_RECORD_INDEX_FILE_NAME);
		deleteFileDb(ROSTER_ID_INDEX_FILE_NAME);
		deleteFileDb(ROSTER_DELETES_TEMP_FILE_NAME);
		deleteFileDb(ROSTER_ADDS_TEMP_FILE_NAME);
		rosterIdIndex = null;
		return 0;
	}
	
	/**
	 * Writes the start offset of every roster record to the record-index file.
	 */
	public void buildRosterRecordIndex()
	{
		buildRecordIndex(rosterDbFullPath, rosterRecordIndexDbFullPath, (byte)FILE_DB_RECORD_DELIMITER);
	}

	/**
	 * Writes one 4-byte value per record: the hashCode of field 2, in file order. Entry i
	 * therefore pairs with entry i of the record index, which is how loadRosterIndex joins them.
	 * With no records the file is never opened and any old index is left in place.
	 */
	public void buildRosterIdIndex(int progressEventCode, int progressFrequency)
	{
		Vector records = getAllRoster();
		int recordCount = records.size();

		if (recordCount > 0)
		{
			IFile file = null;

			try
			{
				file = FileTools.createFileInterface();
				file.open(rosterIdIndexDbFullPath, true, true);
				file.truncate(0);
				int bytesWritten = 0;
				byte[] b;
				byte[] writeBuffer = new byte[4];
				// Backdating by two intervals makes the first record already post a progress
				// event.
				long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);
				int i;

				for (i = 0; i < recordCount; ++i)
				{
					b = (byte[])records.elementAt(i);
					BitConverter.putInt32(0, writeBuffer, 0, BitConverter.getNthAsciiString(b, 0, 2).hashCode()); 
					file.write(writeBuffer);
					bytesWritten += 4;

					// 20480 bytes is 5120 entries between flushes.
					if (bytesWritten % 20480 == 0)
						file.flush();

					if (progressEventCode != -1)
					{
						long currentTime = System.currentTimeMillis();
						if ((currentTime - lastProgressTime) > progressFrequency)
						{
							lastProgressTime = currentTime;
							postEvent(new Event(progressEventCode, new int[] { i, recordCount }));
						}
					}
				}

				// The closing event reports i equal to recordCount, so listeners always see
				// completion.
				if (progressEventCode != -1)
					postEvent(new Event(progressEventCode, new int[] { i, recordCount }));

				file.flush();
			}
			catch (Exception ex)
			{
				AppLog.logError(this.getClass(), "buildRosterIdIndex", ex);
			}
			finally
			{
				if (file != null)
					file.close();
			}
		}
	}

	/**
	 * Cache from agent-ID hash (Integer) to record start offset (Integer). It is built on first
	 * lookup by getRosterByExactAgentId and cleared by deleteAllRoster.
	 */
	protected Hashtable rosterIdIndex = null;

	/**
	 * NOTE: This is a risky hashing operation that won't work if:
	 * 
	 *	(1) Record count doesn't match between the RosterRecordIndex and
	 *		the RosterIdIndex
	 *	(2) Two Roster entries have agent IDs with the same hash code.
	 *		If this happens, the Hashtable.put() will simply replace one
	 *		index entry with the other. 
	 */
	public void loadRosterIndex()
	{
		rosterIdIndex = new Hashtable();
		Vector recordIndex = getRecordIndex(rosterRecordIndexDbFullPath);
		Vector idIndex = getRecordIndex(rosterIdIndexDbFullPath);
		int recordCount = recordIndex.size();

		// On a size mismatch the table stays empty but non-null, so every lookup returns -7 until
		// loadRosterIndex runs again with matching index files.
		if (recordCount != idIndex.size())
			AppLog.log("loadRosterIndex. Sizes not equal! RecordIndex=" + recordIndex.size() + ", IdIndex=" + idIndex.size());
		else
		{
			for (int i = 0; i < recordCount; ++i)
				rosterIdIndex.put( idIndex.elementAt(i), recordIndex.elementAt(i) );
		}
	}

	public Vector getAllRoster()
	{
		return getRecords(rosterDbFullPath, null, null);
	}

	public Vector getRosterDeletes()
	{
		return getRecords(rosterDeletesFullPath, null, null);
	}

	public Vector getRosterAdds()
	{
		return getRecords(rosterAddsFullPath, null, null);
	}

	/**
	 * Runs on a background thread. Progress events come at most every 50 ms, and
	 * ROSTER_SEARCH_COMPLETE carries the matching records, or null if the thread failed.
	 */
	public void beginRosterSearch(Vector searchCriteria)
	{
		IRecordFilter filter = getSearchCriteriaFilter(searchCriteria);
		beginGetRecords(rosterDbFullPath, filter, null, EventCode.DB_SEARCH_PROGRESS, 50, EventCode.ROSTER_SEARCH_COMPLETE);
	}

	/**
	 * Loads the table on first use. Returns -7 when the ID's hash is not indexed; otherwise reads
	 * the record at the stored offset.
	 */
	public int getRosterByExactAgentId(Roster roster, String agentId)
	{
		int returnCode;

		if (rosterIdIndex == null)
			loadRosterIndex();

		Integer lookup = new Integer(agentId.hashCode());
		if (!rosterIdIndex.containsKey(lookup))
			returnCode = -7;
		else
		{
			int index = ((Integer)rosterIdIndex.get(lookup)).intValue();
			returnCode = getRosterAtIndex(roster, index);
		}

		return returnCode;
	}

	public Vector getRosterRecordIndex()
	{
		return getRecordIndex(rosterRecordIndexDbFullPath);
	}

	public Vector getRosterIdIndex()
	{
		return getRecordIndex(rosterIdIndexDbFullPath);
	}

	/**
	 * Seeks to fileIndex and reads up to 121 bytes for roster.get to parse. Returns 0 without
	 * touching roster when the file is missing, -7 at end of file, and the mapped negative code on
	 * an exception.
	 */
	public int getRosterAtIndex(Roster roster, int fileIndex)
	{
		IFile file = null;
		int returnCode = 0;

		try
		{
			int bufferLength = 121;
			byte[] buffer = new byte[bufferLength];

			if (FileTools.doesFileExist(rosterDbFullPath))
			{
				file = FileTools.createFileInterface();
				file.open(rosterDbFullPath, false, false);
				file.seekInputStream(fileIndex);

				int bytesRead = file.read(buffer, 0, bufferLength);
				if (bytesRead == -1)
					returnCode = -7;
				else
					roster.get(buffer, 0);
			}
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "getRosterAtIndex", ex);
			returnCode = getDBErrorCodeFromException(ex);
		}
		finally
		{
			if (file != null)
				file.close();
		}

		return returnCode;
	}

	public int insertRoster(Vector roster, byte[] record, IRecordComparator sorter, int startingIndex)
	{
		return insertRecord(roster, record, sorter, startingIndex);
	}

	/**
	 * Inserts each add into the in-memory existing list, ordered by the string read from offset 0
	 * of each record. Each search starts just after the previous insertion point, which assumes
	 * the adds arrive in ascending order: existing [B, D] with adds [A, C] puts A at 0, resumes at
	 * 1, and puts C at 2, giving [A, B, C, D].
	 */
	public void mergeRosterAdds(Vector existing, Vector adds, int progressEventCode, int progressFrequency)
	{
		if (existing != null && adds != null)
		{
			int addCount = adds.size();
			int index = 0;
			IRecordComparator sorter = getStringSorter(0, true);
			long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);
			int i;

			for (i = 0; i < addCount; ++i)
			{
				index = insertRoster(existing, (byte[])adds.elementAt(i), sorter, index) + 1;

				if (progressEventCode != -1)
				{
					long currentTime = System.currentTimeMillis();
					if ((currentTime - lastProgressTime) > progressFrequency)
					{
						lastProgressTime = currentTime;
						postEvent(new Event(progressEventCode, new int[] { i, addCount }));
					}
				}
			}

			if (progressEventCode != -1)
				postEvent(new Event(progressEventCode, new int[] { i, addCount }));
		}
	}

	/**
	 * Matches fields 0 and 2 exactly, as read by getNthAsciiString; the name field is checked
	 * first.
	 */
	protected IRecordFilter getRosterFilter(final String agentNameToMatch, final String agentIdToMatch)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				boolean returnValue;

				String agentName = BitConverter.getNthAsciiString(candidate, 0, 0);

				if (agentName.equals(agentNameToMatch) == false)
					returnValue = false;
				else
				{
					String agentId = BitConverter.getNthAsciiString(candidate, 0, 2);
					if (agentId.equals(agentIdToMatch) == true)
						returnValue = true;
					else
						returnValue = false;
				}

				return returnValue;
			}
		};
	}

	/**
	 * Uses fields 0 and 2 of the delete record as the key. Returns the removed index, or 0 when
	 * nothing matched.
	 */
	public int deleteRoster(Vector roster, byte[] record, int startingIndex)
	{
		String matchAgentName = BitConverter.getNthAsciiString(record, 0, 0);
		String matchAgentId = BitConverter.getNthAsciiString(record, 0, 2);
		return deleteFirstRecord(roster, getRosterFilter(matchAgentName, matchAgentId), startingIndex);
	}

	/**
	 * Each search starts where the previous delete happened, which assumes the deletes come in
	 * list order. A delete with no match returns 0 and so restarts the next search at the top. For
	 * example, existing [A, B, C] with deletes [B, C] removes B at 1, resumes at 1, and removes C
	 * there.
	 */
	public void mergeRosterDeletes(Vector existing, Vector deletes, int progressEventCode, int progressFrequency)
	{
		if (existing != null && deletes != null)
		{
			int deleteCount = deletes.size();
			int index = 0;
			long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);
			int i;

			for (i = 0; i < deleteCount; ++i)
			{
				index = deleteRoster(existing, (byte[])deletes.elementAt(i), index);

				if (progressEventCode != -1)
				{
					long currentTime = System.currentTimeMillis();
					if ((currentTime - lastProgressTime) > progressFrequency)
					{
						lastProgressTime = currentTime;
						postEvent(new Event(progressEventCode, new int[] { i, deleteCount }));
					}
				}
			}

			if (progressEventCode != -1)
				postEvent(new Event(progressEventCode, new int[] { i, deleteCount }));
		}
	}

	public int addListing(Listing listing)
	{
		return 0;
	}

	public String getListingDbPath()
	{
		return listingDbFullPath;
	}

	public boolean doesListingDbExist()
	{
		return FileTools.doesFileExist(listingDbFullPath);
	}

	/**
	 * Header count of Listing.dat; 0 when the file is missing.
	 */
	public int getListingCount()
	{
		return getRecordCount(listingDbFullPath);
	}

	/**
	 * Deletes the listing file, both indexes and the temp files, and clears the cached ID table
	 * before writing. The indexes must be rebuilt before exact-ID lookups or updateHotsheetFlags.
	 */
	public int writeFullListing(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		deleteAllListings();
		return writeRawCData(listingDbFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	public int writeListingDeletes(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		return writeRawCData(listingDeletesFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	public int writeListingAdds(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		return writeRawCData(listingAddsFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	/**
	 * Same reset, with vector elements written verbatim, each followed by '|'.
	 */
	public int writeFullListing(Vector data, int progressEventCode, int progressFrequency)
	{
		deleteAllListings();
		return writeVectorData(listingDbFullPath, data, progressEventCode, progressFrequency);
	}

	public int deleteAllListings()
	{
		deleteFileDb(LISTING_FILE_NAME);
		deleteFileDb(LISTING_RECORD_INDEX_FILE_NAME);
		deleteFileDb(LISTING_ID_INDEX_FILE_NAME);
		deleteFileDb(LISTING_DELETES_TEMP_FILE_NAME);
		deleteFileDb(LISTING_ADDS_TEMP_FILE_NAME);
		listingIdIndex = null;
		return 0;
	}

	/**
	 * totalColumns is not used; behaves exactly like deleteAllListings().
	 */
	public int deleteAllListings(int totalColumns)
	{
		return deleteAllListings();
	}

	public void buildListingRecordIndex()
	{
		buildRecordIndex(listingDbFullPath, listingRecordIndexDbFullPath, (byte)FILE_DB_RECORD_DELIMITER);
	}

	/**
	 * Indexes the hashCode of field 2 of each listing, in file order.
	 */
	public void buildListingIdIndex(int progressEventCode, int progressFrequency)
	{
		buildListingIdIndex(getAllListings(), listingIdIndexDbFullPath, progressEventCode, progressFrequency);
	}

	/**
	 * Cache from listing-ID hash to record start offset in Listing.dat. It is built lazily and
	 * cleared by deleteAllListings.
	 */
	protected Hashtable listingIdIndex = null;

	/**
	 * NOTE: This is a risky hashing operation that won't work if:
	 * 
	 *	(1) Record count doesn't match between the ListingRecordIndex and
	 *		the ListingIdIndex
	 *	(2) Two Listing entries have listing IDs with the same hash code.
	 *		If this happens, the Hashtable.put() will simply replace one
	 *		index entry with the other. 
	 */
	public void loadListingIndex()
	{
		listingIdIndex = new Hashtable();
		Vector recordIndex = getRecordIndex(listingRecordIndexDbFullPath);
		Vector idIndex = getRecordIndex(listingIdIndexDbFullPath);
		int recordCount = recordIndex.size();

		// A size mismatch leaves an empty table, so lookups return -7 until the indexes are
		// rebuilt and reloaded.
		if (recordCount != idIndex.size())
			AppLog.log("loadListingIndex. Sizes not equal! RecordIndex=" + recordIndex.size() + ", IdIndex=" + idIndex.size());
		else
		{
			for (int i = 0; i < recordCount; ++i)
				listingIdIndex.put( idIndex.elementAt(i), recordIndex.elementAt(i) );
		}
	}

	/**
	 * Loads the table on first use. Returns -7 when the hash is unknown; otherwise reads the
	 * listing at the mapped offset.
	 */
	public int getListingByExactListingId(Listing listing, String listingId)
	{
		int returnCode;

		if (listingIdIndex == null)
			loadListingIndex();

		Integer lookup = new Integer(listingId.hashCode());
		if (!listingIdIndex.containsKey(lookup))
			returnCode = -7;
		else
		{
			int index = ((Integer)listingIdIndex.get(lookup)).intValue();
			returnCode = getListingAtIndex(listingDbFullPath, listing, index);
		}

		return returnCode;
	}

	public Vector getListingRecordIndex()
	{
		return getRecordIndex(listingRecordIndexDbFullPath);
	}

	public Vector getListingIdIndex()
	{
		return getRecordIndex(listingIdIndexDbFullPath);
	}

	public Vector getAllListings()
	{
		return getRecords(listingDbFullPath, null, null);
	}

	public Vector getListingDeletes()
	{
		return getRecords(listingDeletesFullPath, null, null);
	}

	public Vector getListingAdds()
	{
		return getRecords(listingAddsFullPath, null, null);
	}

	/**
	 * Synchronous full-file scan that returns matching raw records in file order.
	 */
	public Vector getListings(Vector searchCriteria)
	{
		IRecordFilter filter = getSearchCriteriaFilter(searchCriteria);
		return getRecords(listingDbFullPath, filter, null);
	}

	/**
	 * Asynchronous counterpart of getListings, finishing with LISTING_SEARCH_COMPLETE.
	 */
	public void beginListingSearch(Vector searchCriteria)
	{
		IRecordFilter filter = getSearchCriteriaFilter(searchCriteria);
		beginGetRecords(listingDbFullPath, filter, null, EventCode.DB_SEARCH_PROGRESS, 50, EventCode.LISTING_SEARCH_COMPLETE);
	}

	/**
	 * Orders field-header records by the unsigned byte at offset 1, ascending.
	 */
	protected IRecordComparator getFieldHeaderSorter()
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					int leftIndex = BitConverter.getUInt8(rec1, 1);
					int rightIndex = BitConverter.getUInt8(rec2, 1);
					returnCode = compareLongs(leftIndex, rightIndex, true);
				}

				return returnCode;
			}
		};
	}

	protected IRecordComparator getListingSorter()
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					// Field 4 is parsed as a base-10 price. An unparsable value becomes
					// Integer.MIN_VALUE and so sorts before any real price.
					int leftPrice = StringTools.parseInt32(BitConverter.getNthAsciiString(rec1, 0, 4), 10, Integer.MIN_VALUE);
					int rightPrice = StringTools.parseInt32(BitConverter.getNthAsciiString(rec2, 0, 4), 10, Integer.MIN_VALUE);

					if (leftPrice != rightPrice)
						returnCode = compareLongs(leftPrice, rightPrice, true);
					else
					{
						// Equal prices are ordered by the ASCII string read from byte offset 2 of
						// each record.
						String leftId = BitConverter.getAsciiString(rec1, 2, rec1.length);
						String rightId = BitConverter.getAsciiString(rec2, 2, rec2.length);
						returnCode = compareStrings(leftId, rightId, true);
					}
				}

				return returnCode;
			}
		};
	}

	/**
	 * Same carry-over insertion as mergeRosterAdds, but ordered by price and then the string at
	 * offset 2, so the adds must arrive in that order for the saved index to be valid.
	 */
	public void mergeListingAdds(Vector existing, Vector adds, int progressEventCode, int progressFrequency)
	{
		if (existing != null && adds != null)
		{
			int addCount = adds.size();
			int index = 0;
			IRecordComparator sorter = getListingSorter();
			long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);
			int i;

			for (i = 0; i < addCount; ++i)
			{
				index = insertRecord(existing, (byte[])adds.elementAt(i), sorter, index) + 1;

				if (progressEventCode != -1)
				{
					long currentTime = System.currentTimeMillis();
					if ((currentTime - lastProgressTime) > progressFrequency)
					{
						lastProgressTime = currentTime;
						postEvent(new Event(progressEventCode, new int[] { i, addCount }));
					}
				}
			}

			if (progressEventCode != -1)
				postEvent(new Event(progressEventCode, new int[] { i, addCount }));
		}
	}

	/**
	 * Matches field 2 and then field 4 exactly, as read by getNthAsciiString.
	 */
	protected IRecordFilter getListingFilter(final String listingIdToMatch, final String listingPriceToMatch)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				boolean returnValue;

				String listingId = BitConverter.getNthAsciiString(candidate, 0, 2);

				if (listingId.equals(listingIdToMatch) == false)
					returnValue = false;
				else
				{
					String listingPrice = BitConverter.getNthAsciiString(candidate, 0, 4);
					if (listingPrice.equals(listingPriceToMatch) == true)
						returnValue = true;
					else
						returnValue = false;
				}

				return returnValue;
			}
		};
	}

	/**
	 * Takes fields 2 and 4 of the delete record as the key. Returns the removed index, or 0 when
	 * nothing matched.
	 */
	public int deleteListing(Vector listings, byte[] record, int startingIndex)
	{
		String matchListingId = BitConverter.getNthAsciiString(record, 0, 2);
		String matchListingPrice = BitConverter.getNthAsciiString(record, 0, 4);
		return deleteFirstRecord(listings, getListingFilter(matchListingId, matchListingPrice), startingIndex);
	}

	/**
	 * Same carry-over search as mergeRosterDeletes, with a no-match resetting the next start to 0.
	 */
	public void mergeListingDeletes(Vector existing, Vector deletes, int progressEventCode, int progressFrequency)
	{
		int deleteCount;
		int index;
		long lastProgressTime;
		int i;

		if (existing != null && deletes != null)
		{
			deleteCount = deletes.size();
			index = 0;
			lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);

			for (i = 0; i < deleteCount; ++i)
			{
				index = deleteListing(existing, (byte[])deletes.elementAt(i), index);

				if (progressEventCode != -1)
				{
					long currentTime = System.currentTimeMillis();
					if ((currentTime - lastProgressTime) > progressFrequency)
					{
						lastProgressTime = currentTime;
						postEvent(new Event(progressEventCode, new int[] { i, deleteCount }));
					}
				}
			}

			if (progressEventCode != -1)
				postEvent(new Event(progressEventCode, new int[] { i, deleteCount }));
		}
	}

	/**
	 * Sets the first byte of each flagged listing in Listing.dat to match the hotsheet entry with
	 * the same ID and price. Listings are selected with field 0 not equal to "0", paired by linear
	 * search against the hotsheet file, and patched in place at offsets from the listing ID table.
	 * Returns 0 even when some listings are skipped, and the mapped negative code on an exception.
	 */
	public int updateHotsheetFlags(int progressEventCode, int progressFrequency)
	{
		int returnCode;
		Vector hotsheetListings;
		Vector hotsheets;
		Vector searchCriteria;

		// Listings whose hotsheet field (field 0) is not "0"
		searchCriteria = new Vector();
		// Compare type 7 is the exact, case-sensitive not-equals branch of compareRecords.
		searchCriteria.addElement(new SearchCriteria(0, 7, "0"));

		hotsheetListings = getListings(searchCriteria);
		if (hotsheetListings == null)
			returnCode = 0;
		else
		{
			hotsheets = getAllHotsheet();
			if (hotsheets == null)
				returnCode = 0;
			else
			{
				try
				{
					// Offsets come from the ID table, so Listing.dat and both its index files must
					// describe the same file. A listing whose ID hash is not indexed is logged and
					// skipped, with no progress event.
					if (listingIdIndex == null)
						loadListingIndex();

					Hotsheet hSheet = new Hotsheet();
					byte[] b;
					byte[] tmp;
					String listingId, listingPrice;
					String tmpStr;
					boolean found;
					Integer lookup;
					int i, j;
					int count;
					int fileIndex;
					long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);
					long currentTime;

					count = hotsheetListings.size();

					for (i = 0; i < count; ++i)
					{
						tmp = (byte[])hotsheetListings.elementAt(i);
						listingId = BitConverter.getNthAsciiString(tmp, 0, 2);
						listingPrice = BitConverter.getNthAsciiString(tmp, 0, 4);

						lookup = new Integer(listingId.hashCode());
						if (!listingIdIndex.containsKey(lookup))
							AppLog.log("updateHotsheetFlags. No Index for Listing ID: " + listingId);
						else
						{
							found = false;

							// Linear scan. A matched hotsheet is removed, so later listings search
							// a shorter list, and the loop stops because found is true.
							for (j = 0; j < hotsheets.size() && found == false; ++j)
							{
								b = (byte[])hotsheets.elementAt(j);
								hSheet.get(b, 0);

								if ( hSheet.listingId.equals(listingId)
								&&   hSheet.listPrice.equals(listingPrice) )
								{
									found = true;

									tmpStr = BitConverter.getNthAsciiString(tmp, 0, 0);
									// A write happens only when field 0 holds at least one
									// character and differs from the hotsheet type. Only the
									// type's first character is written, at the record's start
									// offset, which is where field 0 begins.
									if (tmpStr != null && tmpStr.length() > 0 && !tmpStr.equals(hSheet.type))
									{
										fileIndex = ((Integer)listingIdIndex.get(lookup)).intValue();
										updateHotsheetFlag(fileIndex, (byte)hSheet.type.charAt(0));
									}
								}

								if (found == true)
									hotsheets.removeElementAt(j);
							}

							if (progressEventCode != -1)
							{
								currentTime = System.currentTimeMillis();
								if ((currentTime - lastProgressTime) > progressFrequency)
								{
									lastProgressTime = currentTime;
									postEvent(new Event(progressEventCode, new int[] { i, count }));
								}
							}
						}
					}

					if (progressEventCode != -1)
						postEvent(new Event(progressEventCode, new int[] { i, count }));

					returnCode = 0;
				}
				catch (Exception ex)
				{
					AppLog.logError(this.getClass(), "updateHotsheetFlags", ex);
					returnCode = getDBErrorCodeFromException(ex);
				}
			}
		}

		return returnCode;
	}

	/**
	 * Overwrites exactly one byte at fileIndex and flushes. Returns 0 also when the file does not
	 * exist.
	 */
	public int updateHotsheetFlag(int fileIndex, byte newValue)
	{
		IFile file = null;
		int returnCode = 0;

		try
		{
			if (FileTools.doesFileExist(listingDbFullPath))
			{
				file = FileTools.createFileInterface();
				file.open(listingDbFullPath, true, false);
				file.seekOutputStream(fileIndex);
				file.write(new byte[] { newValue });
				file.flush();
			}
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "updateHotsheetFlag", ex);
			returnCode = getDBErrorCodeFromException(ex);
		}
		finally
		{
			if (file != null)
				file.close();
		}

		return returnCode;
	}

	public String getPersonalListingDbPath()
	{
		return personalListingDbFullPath;
	}

	public boolean doesPersonalListingDbExist()
	{
		return FileTools.doesFileExist(personalListingDbFullPath);
	}

	/**
	 * Header count of the personal listing file; 0 when it is missing.
	 */
	public int getPersonalListingCount()
	{
		return getRecordCount(personalListingDbFullPath);
	}

	/**
	 * Clears the personal file, its indexes and the cached table before writing. Personal listings
	 * have no Deletes or Adds temp files.
	 */
	public int writeFullPersonalListing(String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		deleteAllPersonalListing();
		return writeRawCData(personalListingDbFullPath, data, progressEventCode, progressFrequency, totalRecords);
	}

	/**
	 * Three files only: data, record index and ID index. Always returns 0.
	 */
	public int deleteAllPersonalListing()
	{
		deleteFileDb(PERSONAL_LISTING_FILE_NAME);
		deleteFileDb(PERSONAL_LISTING_RECORD_INDEX_FILE_NAME);
		deleteFileDb(PERSONAL_LISTING_ID_INDEX_FILE_NAME);
		personalListingIdIndex = null;
		return 0;
	}

	public void buildPersonalListingRecordIndex()
	{
		buildRecordIndex(personalListingDbFullPath, personalListingRecordIndexDbFullPath, (byte)FILE_DB_RECORD_DELIMITER);
	}

	/**
	 * Same hashing of field 2 as for listings, written to the personal ID index file.
	 */
	public void buildPersonalListingIdIndex(int progressEventCode, int progressFrequency)
	{
		buildListingIdIndex(getAllPersonalListings(), personalListingIdIndexDbFullPath, progressEventCode, progressFrequency);
	}

	/**
	 * Cache for personal listings, kept apart from listingIdIndex because offsets refer to a
	 * different file.
	 */
	protected Hashtable personalListingIdIndex = null;

	/**
	 * NOTE: This is a risky hashing operation that won't work if:
	 * 
	 *	(1) Record count doesn't match between the PersonalListingRecordIndex and
	 *		the PersonalListingIdIndex
	 *	(2) Two PersonalListing entries have listing IDs with the same hash code.
	 *		If this happens, the Hashtable.put() will simply replace one
	 *		index entry with the other. 
	 */
	public void loadPersonalListingIndex()
	{
		personalListingIdIndex = new Hashtable();
		Vector recordIndex = getRecordIndex(personalListingRecordIndexDbFullPath);
		Vector idIndex = getRecordIndex(personalListingIdIndexDbFullPath);
		int recordCount = recordIndex.size();

		if (recordCount != idIndex.size())
			AppLog.log("loadPersonalListingIndex. Sizes not equal! RecordIndex=" + recordIndex.size() + ", IdIndex=" + idIndex.size());
		else
		{
			for (int i = 0; i < recordCount; ++i)
				personalListingIdIndex.put( idIndex.elementAt(i), recordIndex.elementAt(i) );
		}
	}

	/**
	 * Reads from the personal listing file at the mapped offset; returns -7 when the hash is
	 * unknown.
	 */
	public int getPersonalListingByExactListingId(Listing listing, String listingId)
	{
		int returnCode;

		if (personalListingIdIndex == null)
			loadPersonalListingIndex();

		Integer lookup = new Integer(listingId.hashCode());
		if (!personalListingIdIndex.containsKey(lookup))
			returnCode = -7;
		else
		{
			int index = ((Integer)personalListingIdIndex.get(lookup)).intValue();
			returnCode = getListingAtIndex(personalListingDbFullPath, listing, index);
		}

		return returnCode;
	}

	public Vector getAllPersonalListings()
	{
		return getRecords(personalListingDbFullPath, null, null);
	}

	/**
	 * Shared by the listing and personal-listing index builders. With null or no records nothing
	 * is opened, so any old index file is left as it was.
	 */
	protected void buildListingIdIndex(Vector records, String indexFileName, int progressEventCode, int progressFrequency)
	{
		if (records != null)
		{
			int recordCount = records.size();

			if (recordCount > 0)
			{
				IFile file = null;

				try
				{
					file = FileTools.createFileInterface();
					file.open(indexFileName, true, true);
					file.truncate(0);
					int bytesWritten = 0;
					byte[] b;
					byte[] writeBuffer = new byte[4];
					long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);
					int i;

					for (i = 0; i < recordCount; ++i)
					{
						b = (byte[])records.elementAt(i);
						BitConverter.putInt32(0, writeBuffer, 0, BitConverter.getNthAsciiString(b, 0, 2).hashCode()); 
						file.write(writeBuffer);
						bytesWritten += 4;

						if (bytesWritten % 20480 == 0)
							file.flush();

						if (progressEventCode != -1)
						{
							long currentTime = System.currentTimeMillis();
							if ((currentTime - lastProgressTime) > progressFrequency)
							{
								lastProgressTime = currentTime;
								postEvent(new Event(progressEventCode, new int[] { i, recordCount }));
							}
						}
					}

					if (progressEventCode != -1)
						postEvent(new Event(progressEventCode, new int[] { i, recordCount }));

					file.flush();
				}
				catch (Exception ex)
				{
					AppLog.logError(this.getClass(), "buildListingIdIndex", ex);
				}
				finally
				{
					if (file != null)
						file.close();
				}
			}
		}
	}

	/**
	 * Reads up to 20480 bytes from the record's start offset and parses them with fillStrings only
	 * if a record delimiter appears within the bytes read. Returns 0 without touching listing when
	 * the file is missing, and -7 at end of file or when no delimiter is found.
	 */
	public int getListingAtIndex(String listingDbFileName, Listing listing, int fileIndex)
	{
		IFile file = null;
		int returnCode = 0;

		try
		{
			if (FileTools.doesFileExist(listingDbFileName) == false)
				returnCode = 0;
			else
			{
				file = FileTools.createFileInterface();
				file.open(listingDbFileName, false, false);
				file.seekInputStream(fileIndex);

				byte[] buffer = new byte[20480];			// Must be larger than any single record
				int bytesRead = file.read(buffer, 0, buffer.length);
				if (bytesRead == -1)
					returnCode = -7;
				else if (BitConverter.indexOf(buffer, 0, bytesRead, (byte)FILE_DB_RECORD_DELIMITER ) != -1)
				{
					listing.fillStrings(buffer);
					returnCode = 0;
				}
				else
				{
					AppLog.log("Did not find Record End Index looking for listing at file index: " + fileIndex);
					returnCode = -7;
				}
			}
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "getListingAtIndex", ex);
			returnCode = getDBErrorCodeFromException(ex);
		}
		finally
		{
			if (file != null)
				file.close();
		}

		return returnCode;
	}

	/**
	 * Logical AND of all criteria. Each criterion reads field sc.fieldIndex as text, and the first
	 * failure returns false. A null criteria list matches everything and a null record matches
	 * nothing. A compare type with no case imposes no condition.
	 */
	protected boolean compareRecords(Vector searchCriteria, byte[] record)		// searchCriteria must be DB specific.  record is pure byte array from DB
	{
		SearchCriteria sc;
		String rawString;
		boolean returnValue;

		if (searchCriteria == null)
			returnValue = true;
		else if (record == null)
			returnValue = false;
		else
		{
			int searchCriteriaCount = searchCriteria.size();
			for (int i = 0; i < searchCriteriaCount; ++i)
			{
				sc = (SearchCriteria)searchCriteria.elementAt(i);
				rawString = BitConverter.getNthAsciiString(record, 0, sc.fieldIndex);

				switch (sc.compareType)
				{
					case 0	:		// equal integer
					{
						// Types 0 through 4 parse the field as base 10, and an unparsable value
						// fails the criterion.
						int rawInt = StringTools.parseInt32(rawString, 10, Integer.MIN_VALUE);
						if (rawInt == Integer.MIN_VALUE)
							return false;
						else if (rawInt != sc.compareIntValue)
							return false;
					}
					break;

					case 1	:		// at least
					{
						int rawInt = StringTools.parseInt32(rawString, 10, Integer.MIN_VALUE);
						if (rawInt == Integer.MIN_VALUE)
							return false;
						else if (rawInt < sc.compareIntValue)
							return false;
					}
					break;

					case 2	:		// at most
					{
						int rawInt = StringTools.parseInt32(rawString, 10, Integer.MIN_VALUE);
						if (rawInt == Integer.MIN_VALUE)
							return false;
						else if (rawInt > sc.compareIntValue)
							return false;
					}
					break;

					// Inclusive range: with bounds {100, 200}, 100 and 200 pass and 250 fails.
					case 3	:		// between
					{
						int rawInt = StringTools.parseInt32(rawString, 10, Integer.MIN_VALUE);
						if (rawInt == Integer.MIN_VALUE)
							return false;
						else if ((rawInt < sc.compareIntArrayValue[ 0 ]) || (rawInt > sc.compareIntArrayValue[ 1 ]))
							return false;
					}
					break;

					// Passes if the value equals any array entry: 5 in {1, 5, 9} passes, 6 fails.
					case 4	:		// in list
					{
						int rawInt = StringTools.parseInt32(rawString, 10, Integer.MIN_VALUE);
						if (rawInt == Integer.MIN_VALUE)
							return false;
						else
						{
							boolean found = false;
							int searchCount = sc.compareIntArrayValue.length;
							for (int j = 0; (j < searchCount) && (found == false); ++j)
							{
								if (rawInt == sc.compareIntArrayValue[ j ])
									found = true;
								else
									found = false;
							}

							if (!found)
								return false;
						}
					}
					break;

					case 5	:		// case-insensitive equals
					{
						if (rawString.equalsIgnoreCase(sc.compareStringValue) == false)
							return false;
					}
					break;

					// First tries the whole search text as a lower-case substring, then, for a
					// multi-word search, each single word. "red barn" against "Big Red House"
					// fails as a phrase, but "red" matches. Either way this case returns at once,
					// so criteria listed after it are not checked for this record.
					case 6	:		// full text
					{
						String rawLower = rawString.toLowerCase();
						String search = sc.compareStringValue.toLowerCase();

						// Simple Check first
						if (rawLower.indexOf(search) != -1)
							return true;

						// Otherwise, check chunks
						Vector chunks = StringTools.split(search, ' ');
						if (chunks == null || chunks.size() <= 1)
							return false;
						else
						{
							int count = chunks.size();
							for (int j = 0; j < count; ++j)
							{
								String tmp = ((String)chunks.elementAt(j)).trim();
								if (tmp.length() > 0)
									if (rawLower.indexOf(tmp) != -1)
										return true;
							}

							return false;
						}
					}
					// Exact, case-sensitive comparison; a field equal to the value fails.
					case 7	:		// not equals
					{
						if (rawString.equals(sc.compareStringValue) == true)
							return false;
					}
					break;

					// Case-insensitive prefix test. Its result is returned directly, so criteria
					// after it are not evaluated.
					case 8	:		// starts with
					{
						String rawLower = rawString.toLowerCase();
						String search = sc.compareStringValue.toLowerCase();

						return rawLower.startsWith(search);
					}
				}
			}

			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Memory-card files get the no-limit marker; everything else gets the 2.5 MiB device cap.
	 */
	public long getMaxFileSize(String fileName)
	{
		long returnValue;

		if (FileTools.isMemoryCardPath(fileName)	)
			returnValue = MAX_SD_CARD_FILE_SIZE;
		else
			returnValue = MAX_DEVICE_MEMORY_FILE_SIZE;

		return returnValue;
	}

	/**
	 * Writes '^'/'|' delimited data to a file database, terminating each field with a zero byte
	 * and prefixing the file with the record count.
	 */
	public int writeRawCData(String fileName, String data, int progressEventCode, int progressFrequency, int totalRecords)
	{
		IFile file = null;
		int recordsProcessed = 0;

		if (data != null)
		{
			try
			{
				file = FileTools.createFileInterface();
				file.open(fileName, true, true);
				file.truncate(0);

				byte[] buffer;

				int chunkSize = 20480;
				int bufferLength;
				long maxFileSize = getMaxFileSize(fileName);
				long minRemainingSize = MIN_MEMORY_FREE_SIZE;
				int i;
				int recordStart = 0;
				byte[] recordCountBuffer;

				// getBytes uses the platform default charset, and the buffer is then changed in
				// place as delimiters are found.
				buffer = data.getBytes();
				bufferLength = buffer.length;

				// Four bytes are reserved so records start at offset 4; they are rewritten with
				// the real count at the end.
				recordCountBuffer = new byte[ 4 ];
				file.write(recordCountBuffer);
				long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);

				for (i = 0; i < bufferLength; ++i )
				{
					// The field delimiter is replaced in the buffer itself, so the ranges written
					// below carry the zero bytes while the record delimiter stays.
					if (buffer[i] == FILE_DB_FIELD_DELIMITER)
						buffer[i] = 0x0;

					// For input "A^B|C^D|", the file holds the 4-byte count 2, then A 0 B 0 '|',
					// then C 0 D 0 '|'. Bytes after the last '|' are never written.
					if (buffer[i] == FILE_DB_RECORD_DELIMITER)
					{
						// Write till the previous character...
						file.write(buffer, recordStart, i - recordStart);
						file.write(ZERO_TERMINATOR);

						// Write the char...
						file.write(buffer, i, 1);
						recordStart = i + 1;
						
						// A line feed right after a record delimiter is skipped, so it does not
						// become the first byte of the next record. Only 0x0A is skipped.
						if (i < bufferLength - 1 && buffer[ i + 1 ] == 0xA)
							recordStart = i + 2;
						
						++recordsProcessed;

						if (progressEventCode != -1)
						{
							long currentTime = System.currentTimeMillis();
							if ((currentTime - lastProgressTime) > progressFrequency)
							{
								lastProgressTime = currentTime;
								postEvent(new Event(progressEventCode, new int[] { recordsProcessed, totalRecords }));
							}
						}
					}

					// Checked every 20480 input bytes, including i = 0. Stopping here keeps only
					// whole records already written, because writes happen only at record
					// delimiters, and the header then counts just those.
					if (i % chunkSize == 0)
					{
						// Did we go over the max file size allowed?
						if (maxFileSize != MAX_SD_CARD_FILE_SIZE && file.fileSize() > maxFileSize)
						{
							AppLog.log(fileName + " data was truncated because max file size has been reached!");
							break;
						}
						// Did we go below the minimum memory size allowed (For when using the device's memory)?
						else if (file.availableSize() < minRemainingSize)
						{
							AppLog.log(fileName + " data was truncated because of low remaining disk space!");
							break;
						}

						file.flush();
					}
				}

				if (progressEventCode != -1)
					postEvent(new Event(progressEventCode, new int[] { recordsProcessed, totalRecords }));

				file.flush();

				// Now that we're done, re-write the first 4 bytes indicating how many records are in here...
				file.seekOutputStream(0);
				// The count is written in the same 4-byte form that getRecordCount and getRecords
				// read back.
				BitConverter.putInt32(0, recordCountBuffer, 0, recordsProcessed);
				file.write(recordCountBuffer, 0, recordCountBuffer.length);
				file.flush();
			}
			catch (Exception ex)
			{
				AppLog.logError(this.getClass(), "writeRawCData", ex);
				recordsProcessed = getDBErrorCodeFromException(ex);
			}
			finally
			{
				if (file != null)
					file.close();
			}
		}

		// Records written, or a negative code from getDBErrorCodeFromException if anything threw.
		// Null data opens nothing and returns 0.
		return recordsProcessed;
	}

	/**
	 * Same file layout as writeRawCData, but each vector element is a byte array written verbatim
	 * and followed by '|'. No delimiter translation or zero terminator is added, and blank lines
	 * are not skipped.
	 */
	protected int writeVectorData(String fileName, Vector data, int progressEventCode, int progressFrequency)
	{
		IFile file = null;
		int recordsProcessed = 0;

		if (data != null)
		{
			try
			{
				file = FileTools.createFileInterface();
				file.open(fileName, true, true);
				file.truncate(0);

				byte[] buffer;

				int chunkSize = 20480;
				int bufferLength;
				long maxFileSize = getMaxFileSize(fileName);
				long minRemainingSize = MIN_MEMORY_FREE_SIZE;
				int i;
				byte[] recordDelimiter = new byte[1];
				recordDelimiter[ 0 ] = FILE_DB_RECORD_DELIMITER;
				int bytesWritten = 0;
				int count = data.size();
				byte[] recordCountBuffer;

				recordCountBuffer = new byte[ 4 ];
				file.write(recordCountBuffer, 0, recordCountBuffer.length);
				long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);

				for (i = 0; i < count; ++i)
				{
					buffer = (byte[])data.elementAt(i);
					bufferLength = buffer.length;

					file.write(buffer, 0, bufferLength);
					file.write(recordDelimiter);

					bytesWritten += bufferLength + 1;
					++recordsProcessed;

					if (progressEventCode != -1)
					{
						long currentTime = System.currentTimeMillis();
						if ((currentTime - lastProgressTime) > progressFrequency)
						{
							lastProgressTime = currentTime;
							postEvent(new Event(progressEventCode, new int[] { recordsProcessed, count }));
						}
					}

					// The size and space check runs only when the running byte total lands exactly
					// on a multiple of 20480.
					if (bytesWritten % chunkSize == 0)
					{
						// Did we go over the max file size allowed?
						if (maxFileSize != MAX_SD_CARD_FILE_SIZE && file.fileSize() > maxFileSize)
						{
							AppLog.log(fileName + " data was truncated because max file size has been reached!");
							break;
						}
						// Did we go below the minimum memory size allowed (For when using the device's memory)?
						else if (file.availableSize() < minRemainingSize)
						{
							AppLog.log(fileName + " data was truncated because of low remaining disk space!");
							break;
						}

						file.flush();
					}
				}

				if (progressEventCode != -1)
					postEvent(new Event(progressEventCode, new int[] { recordsProcessed, count }));

				file.flush();

				// Now that we're done, re-write the first 4 bytes indicating how many records are in here...
				file.seekOutputStream(0);
				BitConverter.putInt32(0, recordCountBuffer, 0, recordsProcessed);
				file.write(recordCountBuffer, 0, recordCountBuffer.length);
				file.flush();
			}
			catch (Exception ex)
			{
				AppLog.logError(this.getClass(), "writeVectorData", ex);
				recordsProcessed = getDBErrorCodeFromException(ex);
			}
			finally
			{
				if (file != null)
					file.close();
			}
		}

		return recordsProcessed;
	}

	/**
	 * Synchronous variant with no progress events.
	 */
	protected Vector getRecords(String fileName, IRecordFilter recordFilter, IRecordComparator recordComparator)
	{
		return getRecords(fileName, recordFilter, recordComparator, -1, 0);
	}

	/**
	 * Reads every record after the 4-byte header, optionally filters and sorts them, and returns
	 * them as byte arrays without their '|' delimiter. A missing file, a short header or an
	 * exception returns what was collected so far, possibly an empty Vector.
	 */
	protected Vector getRecords(String fileName, IRecordFilter recordFilter, IRecordComparator recordComparator, int progressEventCode, int progressFrequency)
	{
		Vector v = new Vector();
		IFile file = null;

		try
		{
			int bufferLength = 20480;
			byte[] buffer = new byte[bufferLength];
			byte[] leftOver = null;
			int recordCount;
			int[] progressArgs;

			if (FileTools.doesFileExist(fileName) == false)
				return v;

			file = FileTools.createFileInterface();
			file.open(fileName, false, false);

			if (file.read(buffer, 0, 4) != 4)
			{
				AppLog.log("Failed to read Record Count from: " + fileName);
				return v;
			}

			// progressArgs is {matched, scanned, header total}. processRecordChunk advances the
			// first two in place, and the same array object is sent with every event.
			recordCount = BitConverter.getInt32(0, buffer, 0);
			progressArgs = new int[] { 0, 0, recordCount };
			long lastProgressTime = System.currentTimeMillis() - (progressFrequency * 2);

			while (true)
			{
				// Records may span reads; the partial record left over from
				// one chunk is prepended to the next chunk.
				int bytesRead = file.read(buffer, 0, bufferLength);

				if (bytesRead == -1)
					break;

				byte[] combined;
				int combinedLength;

				if (leftOver != null)
				{
					combinedLength = leftOver.length + bytesRead;
					combined = new byte[ combinedLength ];
					System.arraycopy(leftOver, 0, combined, 0, leftOver.length);
					System.arraycopy(buffer, 0, combined, leftOver.length, bytesRead);
				}
				else
				{
					combined = buffer;
					combinedLength = bytesRead;
				}

				// The returned tail is the incomplete record at the end of this chunk; it becomes
				// the prefix of the next one.
				leftOver = processRecordChunk(v, combined, combinedLength, recordFilter, recordComparator, progressArgs);

				if (progressEventCode != -1)
				{
					long currentTime = System.currentTimeMillis();
					if ((currentTime - lastProgressTime) > progressFrequency)
					{
						lastProgressTime = currentTime;
						eventListener.postEvent(new Event(progressEventCode, progressArgs));
					}
				}
			}

			// Any bytes after the last delimiter are dropped when the file ends, so a file cut off
			// mid-record loses only that record.
			if (progressEventCode != -1)
				postEvent(new Event(progressEventCode, progressArgs));
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "getRecords", ex);
		}
		finally
		{
			if (file != null)
				file.close();
		}

		return v;
	}

	/**
	 * Runs getRecords on a new thread and returns at once. Results arrive only through the finish
	 * event, so callers must not expect data on return.
	 */
	protected void beginGetRecords(final String fileName, final IRecordFilter recordFilter, final IRecordComparator recordComparator, final int progressEventCode, final int progressFrequency, final int finishEventCode)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				Vector v = null;

				try
				{
					v = getRecords(fileName, recordFilter, recordComparator, progressEventCode, progressFrequency);
				}
				catch (Exception ex)
				{
					AppLog.logError(this.getClass(), "beginGetRecords.run", ex);
				}
				finally
				{
					// Posted even after an exception, carrying null then, so a listener always
					// gets exactly one completion.
					postEvent(new Event(finishEventCode, v));
				}
			}
		});

		t.start();
	}

	/**
	 * Cuts every complete record out of the first bufferLength bytes, feeds it through the filter
	 * and inserts it into records. Returns the bytes after the last delimiter, which is an empty
	 * array when the chunk ends exactly on one.
	 */
	protected byte[] processRecordChunk(Vector records, byte[] buffer, int bufferLength, IRecordFilter recordFilter, IRecordComparator recordComparator, int[] progressArgs)
	{
		int oldIndex = 0;

		while (true)
		{
			int newIndex = BitConverter.indexOf(buffer, oldIndex, bufferLength, (byte)FILE_DB_RECORD_DELIMITER);

			if (newIndex == -1)
			{
				// The tail is copied out because the caller reuses buffer for the next read.
				int leftOver = bufferLength - oldIndex;
				byte[] tmp = new byte[leftOver];
				System.arraycopy(buffer, oldIndex, tmp, 0, leftOver);
				return tmp;
			}

			int count = newIndex - oldIndex;
			// The copy stops before the delimiter, so stored records never include '|'.
			byte[] tmp = new byte[count];
			System.arraycopy(buffer, oldIndex, tmp, 0, count);
			if (progressArgs != null)
				progressArgs[1]++;

			// Parse the data and add a record.
			boolean includeRecord = true;

			if (recordFilter != null)
				includeRecord = recordFilter.matches(tmp);

			if (includeRecord)
			{
				if (progressArgs != null)
					progressArgs[0]++;

				// The insertion search starts at 0 for each record, so with a comparator the whole
				// result stays sorted; without one, records keep file order.
				insertRecord(records, tmp, recordComparator, 0);
			}

			oldIndex = newIndex + 1;
		}
	}

	/**
	 * Writes the absolute file offset of each record's first byte as a 4-byte int, one per record,
	 * in file order.
	 */
	protected void buildRecordIndex(String fileName, String indexFileName, byte recordDelimiter)
	{
		IFile inFile = null;
		IFile outFile = null;

		try
		{
			int bufferLength = 20480;
			byte[] buffer = new byte[bufferLength];

			if (FileTools.doesFileExist(fileName) == false)
				return;

			inFile = FileTools.createFileInterface();
			inFile.open(fileName, false, false);
			outFile = FileTools.createFileInterface();
			outFile.open(indexFileName, true, true);
			outFile.truncate(0);
			int i;
			int bytesRead;
			int bytesWritten = 0;
			int bytesProcessed = 0;
			byte[] writeBuffer = new byte[4];
			int recordStart;
			int recordsProcessed = 0;

			// Skip the 4-byte record count at the start of the data file
			inFile.read(buffer, 0, 4);
			// Offsets count from the start of the file, so the first record starts at 4.
			bytesProcessed += 4;
			recordStart = bytesProcessed;

			while (true)
			{
				bytesRead = inFile.read(buffer, 0, bufferLength);
				if (bytesRead == -1)
					break;

				for (i = 0; i < bytesRead; ++i)
				{
					if (buffer[i] == recordDelimiter)
					{
						// With a 4-byte header and the first record "A 0 B 0 '|'" occupying bytes
						// 4-8, the entry is 4 and the next record starts at 9.
						BitConverter.putInt32(0, writeBuffer, 0, recordStart);
						outFile.write(writeBuffer);
						bytesWritten += 4;
						recordStart = bytesProcessed + 1;
						++recordsProcessed;
					}

					++bytesProcessed;
				}

				// Flushes only when the running index byte total is a multiple of 20480 at the end
				// of a read.
				if (bytesWritten % 20480 == 0)
					outFile.flush();
			}

			outFile.flush();
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "buildRecordIndex", ex);
		}
		finally
		{
			if (inFile != null)
				inFile.close();

			if (outFile != null)
				outFile.close();
		}
	}

	/**
	 * Reads the file as consecutive 4-byte ints, up to 1024 per read, and boxes each as an
	 * Integer. A missing file gives an empty Vector, and the Integers serve directly as Hashtable
	 * keys and values in the load*Index methods.
	 */
	protected Vector getRecordIndex(String fileName)
	{
		Vector v = new Vector();
		IFile file = null;
		int indexCount = 1024;

		try
		{
			int bufferLength = indexCount * 4;
			byte[] buffer = new byte[bufferLength];
			int bytesRead;
			int i;

			if (FileTools.doesFileExist(fileName) == false)
				return v;

			file = FileTools.createFileInterface();
			file.open(fileName, false, false);

			while (true)
			{
				bytesRead = file.read(buffer, 0, bufferLength);
				if (bytesRead == -1)
					break;

				for (i = 0; i < bytesRead; i += 4)
					v.addElement(new Integer(BitConverter.getInt32(0, buffer, i)));
			}
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "getRecordIndex", ex);
		}
		finally
		{
			if (file != null)
				file.close();
		}

		return v;
	}

	/**
	 * Header count only; 0 when the file is missing, shorter than 4 bytes, or unreadable.
	 */
	protected int getRecordCount(String fileName)
	{
		int recordCount = 0;
		IFile file = null;

		try
		{
			int bufferLength = 4;
			byte[] buffer = new byte[bufferLength];

			if (FileTools.doesFileExist(fileName) == false)
				return 0;

			file = FileTools.createFileInterface();
			file.open(fileName, false, false);

			int bytesRead = file.read(buffer, 0, bufferLength);
			if (bytesRead != 4)
				return 0;

			recordCount = BitConverter.getInt32(0, buffer, 0);
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "getRecordCount", ex);
		}
		finally
		{
			if (file != null)
				file.close();
		}

		return recordCount;
	}

	/**
	 * Inserts before the first element, from startingIndex on, that the new record compares less
	 * than or equal to, so an equal record goes ahead of existing ones. Appends when there is no
	 * comparator or no such element. Returns the index used. Only results of exactly -1 or 0
	 * trigger insertion, which every comparator in this class satisfies.
	 */
	protected int insertRecord(Vector records, byte[] record, IRecordComparator recordComparator, int startingIndex)
	{
		if (recordComparator != null)
		{
			int i;
			int result;
			int count = records.size();
			byte[] tmp;

			for (i = startingIndex; i < count; ++i)
			{
				tmp = (byte[])records.elementAt(i);

				result = recordComparator.compare(record, tmp);
				if (result == -1 || result == 0)
				{
					records.insertElementAt(record, i);
					return i;
				}
			}
		}

		records.addElement(record);
		return records.size() - 1;
	}

	/**
	 * Removes the first match at or after startingIndex and returns its index. Returns 0 both when
	 * nothing matches and when the match was at 0, and does nothing for a null filter or list.
	 */
	protected int deleteFirstRecord(Vector records, IRecordFilter recordFilter, int startingIndex)
	{
		if (recordFilter != null && records != null)
		{
			int count = records.size();
			byte[] tmp;

			for (int i = startingIndex; i < count; ++i)
			{
				tmp = (byte[])records.elementAt(i);

				if (recordFilter.matches(tmp) == true)
				{
					records.removeElementAt(i);
					return i;
				}
			}
		}

		return 0;
	}

	/**
	 * Copies the first matching record into buffer at offset. Callers treat any non-negative
	 * result as found, and getNextSecureKeyToken compares it with the buffer length.
	 */
	protected int getFirstRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, byte[] buffer, int offset)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalGetFirstRecord(recordStoreId, recordFilter, recordComparator, buffer, offset);
		logDatabaseAction(recordStoreId, ACTION_GET_FIRST_RECORD, returnCode, startTime);
		return returnCode;
	}

	/**
	 * Allocates the result to the record's own size. The wrapper may be null, in which case the
	 * action is logged with code 0.
	 */
	protected byte[] getFirstRecordDynamic(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, IntWrapper returnCodeWrapper)
	{
		long startTime = System.currentTimeMillis();
		byte[] buffer = internalGetFirstRecordDynamic(recordStoreId, recordFilter, recordComparator, returnCodeWrapper);
		logDatabaseAction(recordStoreId, ACTION_GET_FIRST_RECORD, (returnCodeWrapper != null)? returnCodeWrapper.data: 0, startTime);
		return buffer;
	}

	/**
	 * The wrapper starts at 0, so the logged code is 0 unless the implementation stores another.
	 */
	protected Vector getAllRecords(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, IBitConvertible factory)
	{
		long startTime = System.currentTimeMillis();
		IntWrapper returnCodeWrapper = new IntWrapper(0);
		Vector v = internalGetAllRecords(recordStoreId, recordFilter, recordComparator, factory, returnCodeWrapper);
		logDatabaseAction(recordStoreId, ACTION_GET_ALL_RECORDS, (returnCodeWrapper != null)? returnCodeWrapper.data: 0, startTime);
		return v;
	}

	/**
	 * Each record is read through a 10240-byte BinaryConvertible and unwrapped to its byte array.
	 */
	public Vector getAllRawRecords(int recordStoreId)
	{
		Vector records = new Vector();
		Vector tmp = getAllRecords(recordStoreId, null, null, new BinaryConvertible(10240));

		if (tmp != null)
		{
			int count = tmp.size();
			BinaryConvertible b;
			for (int i = 0; i < count; ++i)
			{
				b = (BinaryConvertible)tmp.elementAt(i);
				records.addElement(b.data);
			}
		}

		return records;
	}

	/**
	 * Replaces the first matching record, or adds one when addIfNotPresent is true. Every typed
	 * setter in this class relies on it to keep one record per key.
	 */
	protected int setFirstRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, byte[] buffer, int offset, int count, boolean addIfNotPresent)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalSetFirstRecord(recordStoreId, recordFilter, recordComparator, buffer, offset, count, addIfNotPresent);
		logDatabaseAction(recordStoreId, ACTION_SET_FIRST_RECORD, returnCode, startTime);
		return returnCode;
	}

	protected int addRecord(int recordStoreId, byte[] buffer, int offset, int count)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalAddRecord(recordStoreId, buffer, offset, count);
		logDatabaseAction(recordStoreId, ACTION_ADD_RECORD, returnCode, startTime);
		return returnCode;
	}

	/**
	 * Serializes into exactly getByteSize bytes, so anonymous factories that override getByteSize
	 * also change stored record sizes when used here.
	 */
	protected final int addRecord(int recordStoreId, IBitConvertible record)
	{
		byte[] buffer = new byte[ record.getByteSize() ];
		record.put(buffer, 0);
		return addRecord(recordStoreId, buffer, 0, buffer.length);
	}

	protected int addBulkRecords(int recordStoreId, Vector records, int progressEventCode, int progressFrequency)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalAddBulkRecords(recordStoreId, records, progressEventCode, progressFrequency);
		logDatabaseAction(recordStoreId, ACTION_BULK_ADD, returnCode, startTime);
		return returnCode;
	}

	protected int deleteRecords(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalDeleteRecords(recordStoreId, recordFilter, recordComparator);
		logDatabaseAction(recordStoreId, ACTION_DELETE_RECORDS, returnCode, startTime);
		return returnCode;
	}

	/**
	 * Drops the whole store instead of deleting records, is not logged, and always returns 0.
	 */
	protected final int deleteAllRecords(int recordStoreId)
	{
		safeDeleteRecordStore(recordStoreId);
		return 0;
	}

	protected int deleteFirstRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalDeleteFirstRecord(recordStoreId, recordFilter, recordComparator);
		logDatabaseAction(recordStoreId, ACTION_DELETE_RECORDS, returnCode, startTime);
		return returnCode;
	}

	/**
	 * Trims the store to limit records, with the sorter deciding the order used for trimming.
	 */
	protected int truncateRecords(int recordStoreId, int limit, IRecordComparator sorter)
	{
		long startTime = System.currentTimeMillis();
		int returnCode = internalTruncateRecords(recordStoreId, limit, sorter);
		logDatabaseAction(recordStoreId, ACTION_TRUNCATE_RECORDS, returnCode, startTime);
		return returnCode;
	}

	/**
	 * Records one DatabaseAccessSummary per wrapped call, subject to the logging level, then trims
	 * the access log to its limit. Exceptions are caught so logging can never fail the operation
	 * it describes.
	 */
	protected void logDatabaseAction(int recordStoreId, int action, int exitCode, long startTime)
	{
		try
		{
			if (databaseLogLevel == DATABASE_LOG_NONE)
				return;
			else if (databaseLogLevel == DATABASE_LOG_ERRORS && exitCode >= 0)
				return;

			// Actions on the access log itself are not recorded, which stops the addRecord and
			// truncateRecords calls below from logging themselves without end.
			if (recordStoreId != ID_DIAGNOSTIC_DATABASE_ACCESS_LOG)
			{
				DatabaseAccessSummary summary = new DatabaseAccessSummary();
				summary.startTime = startTime;
				summary.endTime = System.currentTimeMillis();
				summary.databaseId = recordStoreId;
				summary.databaseAction = action;
				summary.exitCode = exitCode;
				addRecord(ID_DIAGNOSTIC_DATABASE_ACCESS_LOG, summary);
				truncateRecords(ID_DIAGNOSTIC_DATABASE_ACCESS_LOG, databaseAccessLogLimit, getDatabaseAccessLogSorter(true));
			}
		}
		catch (Exception ex)
		{
			AppLog.logError(this.getClass(), "logDatabaseAction", ex);
		}
	}

	/**
	 * order is passed to BitConverter unchanged, and index is the byte offset of the value.
	 */
	protected IRecordFilter getUInt32Filter(final long dataToMatch, final int order, final int index)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				long lookup = BitConverter.getUInt32(order, candidate, index);
				return (lookup == dataToMatch);
			}
		};
	}

	protected IRecordFilter getInt64Filter(final long dataToMatch, final int order, final int index)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				long lookup = BitConverter.getInt64(order, candidate, index);
				return (lookup == dataToMatch);
			}
		};
	}

	/**
	 * Matches only records of the same length with every byte equal.
	 */
	protected IRecordFilter getByteArrayFilter(final byte[] dataToMatch)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				if (dataToMatch.length == candidate.length)
				{
					int count = dataToMatch.length;
					for (int i = 0; i < count; ++i)
					{
						if (dataToMatch[i] != candidate[i])
							return false;
					}

					return true;
				}
				else
					return false;
			}
		};
	}

	/**
	 * Adapts compareRecords so search criteria can drive the file scans.
	 */
	protected IRecordFilter getSearchCriteriaFilter(final Vector searchCriteria)
	{
		return new IRecordFilter()
		{
			public boolean matches(byte[] candidate)
			{
				return compareRecords(searchCriteria, candidate);
			}
		};
	}

	/**
	 * Compares unsigned 32-bit values at a fixed offset; nulls sort first.
	 */
	protected IRecordComparator getUInt32Sorter(final int order, final int index, final boolean ascending)
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					long left = BitConverter.getUInt32(order, rec1, index);
					long right = BitConverter.getUInt32(order, rec2, index);

					returnCode = compareLongs(left, right, ascending);
				}

				return returnCode;
			}
		};
	}

	/**
	 * Compares int64 values at a fixed offset; every diagnostic log sorter uses this at offset 0.
	 */
	protected IRecordComparator getInt64Sorter(final int order, final int index, final boolean ascending)
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					long left = BitConverter.getInt64(order, rec1, index);
					long right = BitConverter.getInt64(order, rec2, index);

					returnCode = compareLongs(left, right, ascending);
				}

				return returnCode;
			}
		};
	}

	/**
	 * Compares the ASCII strings read from index of each record; nulls sort first.
	 */
	protected IRecordComparator getStringSorter(final int index, final boolean ascending)
	{
		return new IRecordComparator()
		{
			public int compare(byte[] rec1, byte[] rec2)
			{
				int returnCode;

				if (rec1 == null && rec2 == null)
					returnCode = 0;
				else if (rec1 == null)
					returnCode = -1;
				else if (rec2 == null)
					returnCode = 1;
				else
				{
					String left = BitConverter.getAsciiString(rec1, index, rec1.length);
					String right = BitConverter.getAsciiString(rec2, index, rec2.length);

					returnCode = compareStrings(left, right, ascending);
				}

				return returnCode;
			}
		};
	}

	/**
	 * Returns exactly -1, 0 or 1. Descending order flips the sign: (3, 5) gives -1 ascending and 1
	 * descending.
	 */
	protected int compareLongs(long left, long right, boolean ascending)
	{
		int returnCode;

		if (ascending)
		{
			if (left < right)
				returnCode = -1;
			else if (left > right)
				returnCode = 1;
			else
				returnCode = 0;
		}
		else
		{
			if (left > right)
				returnCode = -1;
			else if (left < right)
				returnCode = 1;
			else
				returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Normalizes String.compareTo to -1, 0 or 1, which insertRecord needs: compareTo("a", "c") is
	 * -2, returned as -1 ascending and 1 descending.
	 */
	protected int compareStrings(String left, String right, boolean ascending)
	{
		int returnCode;
		int result = left.compareTo(right);

		if (ascending)
		{
			if (result < 0)
				returnCode = -1;
			else if (result > 0)
				returnCode = 1;
			else
				returnCode = 0;
		}
		else
		{
			if (result > 0)
				returnCode = -1;
			else if (result < 0)
				returnCode = 1;
			else
				returnCode = 0;
		}

		return returnCode;
	}

	/**
	 * Deletes the name under both the application folder and the memory card, whichever is
	 * current, so stale copies from an earlier storage setting also go. A null root is skipped.
	 */
	protected void deleteFileDb(String fileName)
	{
		String path = FileTools.getApplicationFolderPath();
		if (path != null)
			FileTools.delete(path + fileName);

		path = FileTools.getMemoryCardPath();
		if (path != null)
			FileTools.delete(path + fileName);
	}

	/**
	 * Posts event DB_FILE_COPY_BEGIN with the file name, then copies and deletes the source. The path fields are
	 * not updated here; init recomputes them when the database config is saved.
	 */
	protected void moveFileDb(boolean fromMemoryCard, String fileName)
	{
		String source = FileTools.getApplicationFolderPath() + fileName;
		String dest = FileTools.getMemoryCardPath() + fileName;
		if (fromMemoryCard == true)
		{
			source = FileTools.getMemoryCardPath() + fileName;
			dest = FileTools.getApplicationFolderPath() + fileName;
		}

		postEvent(new Event(EventCode.DB_FILE_COPY_BEGIN, fileName));
		FileTools.copyFile(source, dest);
		FileTools.delete(source);
	}

	/**
	 * Moves all fourteen flat files, data, indexes and temp files alike, in one direction, posting
	 * one copy-begin event per file.
	 */
	public void moveFileDBs(boolean fromMemoryCard)
	{
		moveFileDb(fromMemoryCard, LISTING_FILE_NAME);
		moveFileDb(fromMemoryCard, LISTING_RECORD_INDEX_FILE_NAME);
		moveFileDb(fromMemoryCard, LISTING_ID_INDEX_FILE_NAME);
		moveFileDb(fromMemoryCard, LISTING_DELETES_TEMP_FILE_NAME);
		moveFileDb(fromMemoryCard, LISTING_ADDS_TEMP_FILE_NAME);
		moveFileDb(fromMemoryCard, HOTSHEET_FILE_NAME);
		moveFileDb(fromMemoryCard, ROSTER_FILE_NAME);
		moveFileDb(fromMemoryCard, ROSTER_RECORD_INDEX_FILE_NAME);
		moveFileDb(fromMemoryCard, ROSTER_ID_INDEX_FILE_NAME);
		moveFileDb(fromMemoryCard, ROSTER_DELETES_TEMP_FILE_NAME);
		moveFileDb(fromMemoryCard, ROSTER_ADDS_TEMP_FILE_NAME);
		moveFileDb(fromMemoryCard, PERSONAL_LISTING_FILE_NAME);
		moveFileDb(fromMemoryCard, PERSONAL_LISTING_RECORD_INDEX_FILE_NAME);
		moveFileDb(fromMemoryCard, PERSONAL_LISTING_ID_INDEX_FILE_NAME);
	}

	/**
	 * Hook so a subclass can supply its own version-upload provider.
	 */
	protected UploadVersionsISP getUploadVersionsInfoSourceProvider()
	{
		return new UploadVersionsISP(this);
	}

	/**
	 * Sets up an offline key. initializeKey runs first, because it wipes every store. A
	 * configuration cookie numbered 1 is then added with all expiration start times 0 and end
	 * times -1. deprogrammedKeyboxMode is turned on, and auto sync and notifications are disabled
	 * in the key config.
	 */
	public void makeFFBoxKey()
    {
        // Init the key, just like we would NORMALLY do if initializing a
        // "fake" KEY.  This will make sure all proper default settings
        // are set.
		AuthorizationCode authCode = new AuthorizationCode();
		authCode.pod = 1;
		authCode.phoneNumber = "";
		authCode.keySerialNumber = 12345678;
		authCode.primarySystemCode = 56797;
		authCode.registrationRequired = false;
		initializeKey(authCode);

		// Update the System Code Configuration
        ConfigurationCookie cookie = new ConfigurationCookie();
        cookie.number = 1;

        int i;
        for (i = 0; i < cookie.expirationStartTime.length; ++i)
            cookie.expirationStartTime[i] = 0;

        for (i = 0; i < cookie.expirationEndTime.length; ++i)
            cookie.expirationEndTime[i] = -1;

        byte[] buffer = new byte[ cookie.getByteSize() ];
        cookie.put(buffer, 0);
        addCookie(buffer);

        // Make sure the DeveloperConfig is set...
		DeveloperConfig devConfig = new DeveloperConfig();
        getDeveloperConfig(devConfig);
        devConfig.deprogrammedKeyboxMode = true;
        setDeveloperConfig(devConfig);

        // Update the Key Config
		KeyConfig keyConfig = new KeyConfig();
        getKeyConfig(keyConfig);
        keyConfig.disableAutoSync = true;
        keyConfig.disableNotifications = true;
        setKeyConfig(keyConfig);
    }
	
	/**
	 * Same fixed authorization code as makeFFBoxKey. Service level 'D' makes isServiceLevelDemo
	 * true and keeps the pro providers out of getMetaData. Demo records are then added.
	 */
	public void initializeKeyInDemoMode()
	{
        // Init the key, just like we would NORMALLY do if initializing a
        // "fake" KEY.  This will make sure all proper default settings
        // are set.
		AuthorizationCode authCode = new AuthorizationCode();
		authCode.pod = 1;
		authCode.phoneNumber = "";
		authCode.keySerialNumber = 12345678;
		authCode.primarySystemCode = 56797;
		authCode.registrationRequired = false;
		initializeKey(authCode);

		// Update the Key Config
		KeyConfig keyConfig = new KeyConfig();
        getKeyConfig(keyConfig);
        keyConfig.disableAutoSync = true;
        keyConfig.disableNotifications = false;
        keyConfig.serviceLevel = 'D';
        setKeyConfig(keyConfig);
		
		// Populate the database
		populateDemoModeData();
	}	

	/**
	 * The cookie is added before the sample records, matching what isKeyInitialized and
	 * isKeyUpdated look for.
	 */
	private void populateDemoModeData()
	{
		addFakeCookies();
		copyDemoDatabase(false);
	}
	
    /**
     * Adds sample messages, keybox inventory and keybox activity, in that order.
     */
    public void copyDemoDatabase(boolean proOnly)
    {
	    addFakeMessages();
	    addFakeInventory();
	    addFakeKeyboxActivity();
    }
    
    /**
     * One Message object is reused. addMessage serializes its current values on each call, so two
     * distinct records are stored.
     */
    private void addFakeMessages() {
    	Message msg = new Message();
    	msg.originator = "Supra";
    	msg.message = "Showings Received: 4\nMessages Received: 1\nListings assigned to keyboxes: 6";
    	msg.subject = "Showings Received: 4";
    	msg.createDate = DateTools.formatUnitedStates(DateTools.now());
    	addMessage(msg);

    	msg.originator = "Supra";
    	msg.message = "This is an interactive demonstration of the eKEY software.  Please contact your local MLS for details on becoming an eKEY user.";
    	msg.subject = "Welcome to eKEY Demo Mode!";
    	msg.createDate = DateTools.formatUnitedStates(DateTools.now());
    	addMessage(msg);
    }
    
    /**
     * One KeyboxSessionSummary is reused for three keyboxes, and only s.snapshot is passed to
     * updateKeybox, which stores a pending snapshot and an assignment per serial. Snapshot fields
     * not reassigned for keyboxes 2 and 3, such as the business card, time-access entries and, for
     * keybox 3, the MLS name, carry over from the keybox set before.
     */
    private void addFakeInventory()
    {
    	KeyboxSessionSummary s = new KeyboxSessionSummary();
    	// The same battery bytes are copied into each snapshot below.
    	byte[] batteryLevel = StringTools.hexToByte("9700000000000000000000");
    	
    	// Keybox No. 1
    	
    	// Add keybox session summary
    	s.serialNumber = 40001000;
    	s.systemCode = 8791;
    	s.familyCode = 34;
    	s.productCode = 87;
    	s.firmwareVersion = 153;
    	Calendar cal = Calendar.getInstance();
    	s.time.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE));
    	System.arraycopy(batteryLevel, 0, s.snapshot.rawBatteryStatus, 0, batteryLevel.length);
		  	
		// Add keybox snapshot
		s.snapshot.serialNumber = 40001000;
		s.snapshot.shackleCode = "1234";
		s.snapshot.cbsCode = "1234567";
		s.snapshot.eFlags = 0;
		s.snapshot.clientName = "Johnny HomeOwner";
		s.snapshot.occupantName = "Owner";
		s.snapshot.listingDate = "20100426";
		s.snapshot.mlsName = "Your Local MLS";
		s.snapshot.agentNote = "Motivated Sellers.";
		s.snapshot.listingID = "123456789";
		s.snapshot.listingAddress = "2010 eKEY Blvd.";
		s.snapshot.listingFlyer = "CHARMING, WELL MAINTAINED HOME IN VERY QUIET NEIGHBORHOOD WITH VIEWS OF VALLEY. OFFERS EVERYTHING UNDER ONE ROOF FOR FAMILY LIVING. 4 BED, 2.5 BATH, BONUS RM., LARGE KITCHEN WITH GRANITE FAMILY AREA, DINING LIVING AREA ROUNDED CORNERS, LIGHT & BRIGHT,LARGE MASTER BATH AREA. This is a must see!";
		s.snapshot.businessCard.name = "Jane Realtor";
		s.snapshot.businessCard.office = "Local MLS Office";
		s.snapshot.businessCard.address = "9509 Supra St.";
		s.snapshot.businessCard.city = "Salem";
		s.snapshot.businessCard.state = "OR";
		s.snapshot.businessCard.phone = "555-555-1212";
		s.snapshot.businessCard.fax = "555-555-1212";
		s.snapshot.businessCard.email = "jane.realtor@realty.example";

		s.snapshot.timeAccess1.copy(new TimeAccess(20, 40, 4));
		s.snapshot.timeAccess2.copy(new TimeAccess(25, 40, 1));
		s.snapshot.timeAccess3.copy(new TimeAccess(25, 40, 2));
		s.snapshot.timeAccess4.setToUnused();
		
		// Add keybox and assignment
		updateKeybox(s.snapshot);
		
    	// Keybox No. 2
    	
    	// Add keybox session summary
    	s.serialNumber = 40001001;
    	s.systemCode = 8791;
    	s.familyCode = 34;
    	s.productCode = 87;
    	s.firmwareVersion = 153;
    	cal = Calendar.getInstance();
    	s.time.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE));
    	System.arraycopy(batteryLevel, 0, s.snapshot.rawBatteryStatus, 0, batteryLevel.length);
		  	
		// Update keybox snapshot
		s.snapshot.serialNumber = 40001001;
		s.snapshot.shackleCode = "1234";
		s.snapshot.cbsCode = "1234567";
		s.snapshot.eFlags = 0;
		s.snapshot.clientName = "West Coast Homes";
		s.snapshot.occupantName = "The Flanders Family";
		s.snapshot.listingDate = "20100929";
		s.snapshot.mlsName = "Supra Homes MLS";
		s.snapshot.agentNote = "Make sure the dog is in the yard before showing.  Her name is Shelby.  Treats on fridge.";
		s.snapshot.listingID = "123456789";
		s.snapshot.listingAddress = "9509 Sunny Rd. SE";
		s.snapshot.listingFlyer = "Beautiful home in the heart of wine country and located close to community park! Cul-de-sac location with mountain and pastoral views, huge bonus room, new distressed hardwood floors, slab granite counters, new carpet, designer colors, large bedrooms, high and vaulted ceilings, quality throughout!";

		// Add keybox and assignment
		updateKeybox(s.snapshot);
			
    	// Keybox No. 3
    	
    	// Add keybox session summary
    	s.serialNumber = 40001002;
    	s.systemCode = 8791;
    	s.familyCode = 34;
    	s.productCode = 87;
    	s.firmwareVersion = 153;
    	cal = Calendar.getInstance();
    	s.time.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE));
    	System.arraycopy(batteryLevel, 0, s.snapshot.rawBatteryStatus, 0, batteryLevel.length);
		  	
		// Update keybox snapshot
		s.snapshot.serialNumber = 40001002;
		s.snapshot.shackleCode = "1234";
		s.snapshot.cbsCode = "1234567";
		s.snapshot.eFlags = 0;
		s.snapshot.clientName = "Sally Smith";
		s.snapshot.occupantName = "Vacant";
		s.snapshot.listingDate = "20100929";
		s.snapshot.agentNote = "House is vacant.  Make sure to take shoes off as carpet is new.  Don't forget to highlight new kitchen.";
		s.snapshot.listingID = "57366353";
		s.snapshot.listingAddress = "2010 eKEY Blvd.";
		s.snapshot.listingFlyer = "This home boasts of vaulted ceilings, neutral flooring with maple laminate floors in the entry and kitchen, ample windows and mega storage. 4 bedrooms with the master having an outstanding view. The tranquil back yard with privacy is worth coming home to. You will love this attractive well cared for home.";

		// Add keybox and assignment
		updateKeybox(s.snapshot);
    }
    
    /**
     * One KeyboxActivity is reused. addKeyboxActivity serializes its current values on every call,
     * so five separate records are stored. All are non-extra and share one read time. The last one
     * targets serial 40001003, for which addFakeInventory stores no snapshot.
     */
    private void addFakeKeyboxActivity()
    {
    	KeyboxActivity a = new KeyboxActivity();
    	CalendarTime ct = new CalendarTime(2010, 9, 9, 2, 32);
    	
		// Keybox No. 1 Activity
    	a.agentContactInfo = "SMITH,LUCY^555-555-1212";
    	a.transactionTime.copy(new CalendarTime(2010, 6, 7, 14, 35));
		a.keySerialNumber = 90001040;
		a.extraShowing = false;
		a.readTime.copy(ct);
		a.keyboxSerialNumber = 40001000;
		addKeyboxActivity(a);
   
    	// Keybox No. 2 Activity
		a.agentContactInfo = "DOE,JANE^555-555-1212";
		a.transactionTime.copy(new CalendarTime(2010, 6, 7, 14, 35));
		a.keySerialNumber = 90001000;
		a.extraShowing = false;
		a.readTime.copy(ct);
		a.keyboxSerialNumber = 40001001;
		addKeyboxActivity(a);

		a.agentContactInfo = "AGENT,BOB^555-555-1212";
		a.transactionTime.copy(new CalendarTime(2010, 6, 7, 14, 35));
		a.keySerialNumber = 90001034;
		a.extraShowing = false;
		a.readTime.copy(ct);
		a.keyboxSerialNumber = 40001001;
		addKeyboxActivity(a);
		
    	// Keybox No. 3 Activity
		a.agentContactInfo = "SELLER,JOE^555-555-1212";
		a.transactionTime.copy(new CalendarTime(2010, 7, 21, 21, 0));
		a.keySerialNumber = 90001023;
		a.extraShowing = false;
		a.readTime.copy(ct);
		a.keyboxSerialNumber = 40001002;
		addKeyboxActivity(a);

		a.agentContactInfo = "REALTOR,SUZI^555-555-1212";
		a.transactionTime.copy(new CalendarTime(2010, 9, 17, 20, 5));
		a.keySerialNumber = 90001045;
		a.extraShowing = false;
		a.readTime.copy(ct);
		a.keyboxSerialNumber = 40001002;
		addKeyboxActivity(a);
		
    	// Keybox No. 4 Activity
		a.agentContactInfo = "MORTGAGE,MIKE^555-555-1212";
		a.transactionTime.copy(new CalendarTime(2010, 6, 2, 11, 15));
		a.keySerialNumber = 90001099;
		a.extraShowing = false;
		a.readTime.copy(ct);
		a.keyboxSerialNumber = 40001003;
		addKeyboxActivity(a);
    }

	public void addFakeProData()
	{
		copyDemoDatabase( true );
	}
	
    /**
     * True only when exactly one showing is stored and its keyboxSerialNumber equals "40001000"
     * ignoring case, the serial of the first sample keybox. Any other count returns false without
     * inspecting showings.
     */
    public boolean hasFakeProData()
    {
    	Vector showings = getAllShowings();
    	
    	if ( showings.size() == 1 )
    	for ( int i=0; i < showings.size(); i++ )
    	{
    		Showing s = (Showing)showings.elementAt(i);
    		
    		if ( s.keyboxSerialNumber.equalsIgnoreCase("40001000") == false )
    			return false;
    		else
    			return true;
    	}
    	
    	return false;
    }
    
	/**
	 * Clears the roster, listing, personal-listing and hotsheet files and the field header, market
	 * area, client profile, showing and download feedback stores. Key config, cookies and keybox
	 * data stay.
	 */
	public void deleteProData()
	{
		deleteAllRoster();
        deleteAllFieldHeader();
		deleteMarketArea();
		deleteAllListings();
		deleteAllPersonalListing();
        deleteAllHotsheet();
        deleteAllClientProfiles();
		deleteAllShowings();
		deleteAllDownloadFeedback();
	}
    
     /**
      * Adds a configuration cookie with its first three expiration end times set to -1, leaving
      * every other field at ConfigurationCookie defaults.
      */
     private void addFakeCookies()
    {
        // Configuration cookie...
        ConfigurationCookie cookie;
        byte[] buffer;
        cookie = new ConfigurationCookie();
        buffer = new byte[ cookie.length ];

        // Enable always...
        cookie.expirationEndTime[0] = -1;
        cookie.expirationEndTime[1] = -1;
        cookie.expirationEndTime[2] = -1;

        cookie.put(buffer, 0);
        addCookie(buffer);
    }

	/**
	 * When a subclass returns true, getMetaData allows listing downloads without a stored market
	 * area.
	 */
	public boolean eDataControllerAlwaysLoaded()
	{
		return false;
	}

	/**
	 * Base answer is true; a subclass can report otherwise.
	 */
	public boolean externalStorageAvailable()
	{
		return true;
	}

	/**
	 * Names of the stores the implementation actually holds, as opposed to the fixed list from
	 * listRecordStoreNames.
	 */
	public abstract Vector getAllRecordStoreNames()
	;

	/**
	 * Must map to a negative code. The file methods return this value in place of a count or 0,
	 * and callers treat any negative result as failure.
	 */
	protected abstract int getDBErrorCodeFromException(Exception ex)
	;

	/**
	 * Record count of a store; getSecureKeyTokenCount reports it directly.
	 */
	protected abstract int getRecordCount(int recordStoreId)
	;

	/**
	 * Whether any record passes the filter; used for cookie, keybox and snapshot presence checks.
	 */
	protected abstract boolean hasRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator)
	;

	/**
	 * Adds every element of records, posting progress with the given event code and frequency; the
	 * code is logged as ACTION_BULK_ADD.
	 */
	protected abstract int internalAddBulkRecords(int recordStoreId, Vector records, int progressEventCode, int progressFrequency)
	;

	/**
	 * initializeKey treats 0 as success from this call, so the cookie add must return 0 when it
	 * stores the record.
	 */
	protected abstract int internalAddRecord(int recordStoreId, byte[] buffer, int offset, int count)
	;

	/**
	 * Removes one matching record, the first in comparator order when one is given.
	 */
	protected abstract int internalDeleteFirstRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator)
	;

	/**
	 * Removes every record the filter matches; with a null filter, callers expect the effect to
	 * cover the whole store only if the implementation treats null as matching all.
	 */
	protected abstract int internalDeleteRecords(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator)
	;

	/**
	 * Builds one object per matching record through the factory and stores the outcome code in
	 * returnCodeWrapper.
	 */
	protected abstract Vector internalGetAllRecords(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, IBitConvertible factory, IntWrapper returnCodeWrapper)
	;

	/**
	 * Copies the first match into buffer at offset. updateSecurityToken treats a result of -7 as a
	 * missing record it may create, and the typed getters treat any non-negative result as
	 * success.
	 */
	protected abstract int internalGetFirstRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, byte[] buffer, int offset)
	;

	/**
	 * Returns the first matching record as a new array sized to it, or null; the code goes into
	 * the wrapper when one is given.
	 */
	protected abstract byte[] internalGetFirstRecordDynamic(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, IntWrapper returnCodeWrapper)
	;

	/**
	 * Replaces the first match, or adds the record when addIfNotPresent is true. The setters
	 * expect 0 on success.
	 */
	protected abstract int internalSetFirstRecord(int recordStoreId, IRecordFilter recordFilter, IRecordComparator recordComparator, byte[] buffer, int offset, int count, boolean addIfNotPresent)
	;

	/**
	 * Reduces the store to at most limit records, using sorter to decide which ones remain.
	 */
	protected abstract int internalTruncateRecords(int recordStoreId, int limit, IRecordComparator sorter)
	;

	/**
	 * resetKey and deleteAllRecords call this for stores regardless of whether they have been
	 * created or hold records.
	 */
	protected abstract void safeDeleteRecordStore(int recordStoreId)
	;
}
