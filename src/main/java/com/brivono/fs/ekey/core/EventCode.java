/*
 * Defines the integer codes that name application, view, service and controller events, and turns
 * any such code back into the text of its constant name. Application codes run from 0 to 20.
 * Service families start at 256, 512, 768, 1024, 1280 and 1536. View groups mostly begin at 65536
 * plus a multiple of 256. Controller codes sit just above 268435456, which is 2 to the 28th.
 * getDescription is the one method: it keeps no state and needs no call order, and it maps a code
 * to its name through one switch, falling back to the decimal number for any value without a case.
 */
package com.brivono.fs.ekey.core;

/**
 * Every field is a public static final int set from a literal, so each is a compile-time constant.
 * The compiler copies its value into every class that reads it and lets it serve as a case label
 * in getDescription. Changing a value therefore means recompiling the classes that use it, or they
 * keep comparing against the old number.
 */
public final class EventCode 
{
	/**
	 * The general view codes start at 65536, which is 256 × 256, well above the application codes
	 * 0 to 20 and the service codes below 2048, so the groups cannot meet. No constant uses 65538,
	 * so getDescription(65538) returns "65538".
	 */
	public static final int VIEW_DONE = 65536;
	public static final int DEVELOPER_TOOLS_ACTIVATED = 65537;
	public static final int END_INIT_VIEW = 65539;
	public static final int BEGIN_UPDATE_VIEW = 65540;
	public static final int END_UPDATE_VIEW = 65541;
	public static final int UPDATE_VIEW_PROGRESS = 65542;
	/**
	 * NO_EVENT has no case in getDescription, so getDescription(NO_EVENT) falls to the default
	 * branch and returns "-1". Being negative, it lies outside every numeric block used by the
	 * other codes.
	 */
	public static final int NO_EVENT = -1;
	
	// Application Events
	public final static int SHUTDOWN = 0;
	/**
	 * Application codes are consecutive from SHUTDOWN at 0 to ENTER_DEMO_MODE at 20, so a new one
	 * added as 21 stays far below the first service code at 256. Because SHUTDOWN is 0, an int
	 * field or array element left at Java's default value reads as SHUTDOWN, and getDescription(0)
	 * returns "SHUTDOWN" rather than "0".
	 */
	public final static int AUTO_SYNC = 1;
	public final static int OUT_OF_COVERAGE_SYNC = 2;
	public final static int OPPORTUNISTIC_SYNC = 3;
	public final static int STATUS_UPDATE = 4;
	public final static int UPDATE_KEY_CONFIG = 5;
	public final static int PROMPT_FOR_UPDATE = 6;
	public final static int UPDATE_KEY_AND_MLS = 7;
	public final static int UPDATE_DATABASE_CONFIG = 8;
	public final static int REFRESH_MARKET_AREA = 9;
	public final static int REQUEST_MARKET_AREA_CHANGE = 10;
	public final static int UPDATE_KEY_AND_LISTINGS = 11;
	public final static int IGNORE_LISTING_LIMIT_CHECKED = 12;
	public final static int MINIMIZE_APPLICATION = 13;
	public final static int GOOGLE_MAPS_NOT_INSTALLED = 14;
	public final static int DELETE_SECUREKEY_TOKENS = 15;
	public final static int LAUNCH_BLUETOOTH_SETTINGS = 16;
	public final static int SHOW_CONTEXT_HELP = 17;
	public final static int ACTIVATE_KEY = 18;
	public final static int PROMPT_ENTER_DEMO_MODE = 19;
	public final static int ENTER_DEMO_MODE = 20;
	
	// Home View Events
	public final static int HOME_EXIT_ACTIVATED = 65792;
	/**
	 * Home view codes run from 65792, which is 65536 + 256, through 65817 with no gaps, so this
	 * block holds 26 codes. The feedback, over-the-air and token entries also take values in this
	 * run even though their names lack the HOME_ prefix.
	 */
	public final static int HOME_SETTINGS_ACTIVATED = 65793;
	public final static int HOME_ABOUT_ACTIVATED = 65794;
	public final static int HOME_UPDATE_KEY_ACTIVATED = 65795;
	public final static int HOME_OBTAIN_KEY_ACTIVATED = 65796;
	public final static int HOME_RELEASE_SHACKLE_ACTIVATED = 65797;
	public final static int HOME_KEYBOX_INVENTORY_ACTIVATED = 65798;
	public final static int HOME_EDATA_ACTIVATED = 65799;
	public final static int HOME_VIEW_MESSAGES_ACTIVATED = 65800;
	public final static int LEAVE_FEEDBACK = 65801;
	public final static int IGNORE_FEEDBACK = 65802;
	public final static int CANCEL_FEEDBACK = 65803;
	public final static int SAVE_FEEDBACK = 65804;
	public final static int IGNORE_OTA_UPDATE_PROMPT = 65805;
	public final static int GOTO_OTA_UPDATE = 65806;
	public final static int GET_SAFE_MLS_TOKEN = 65807;
	public final static int HOME_FLASHLIGHT_ACTIVATED = 65808;
	public final static int HOME_FLASHLIGHT_FINISHED = 65809;
	public final static int HOME_GET_EKEY_ACTIVATED = 65810;
	public final static int HOME_LAUNCH_SUPRAWEB_ACTIVATED = 65811;
	public final static int HOME_LAUNCH_NEWS_ACTIVATED = 65812;
	public final static int HOME_LAUNCH_HELP_ACTIVATED = 65813;
	public final static int HOME_ADD_KEYBOX_ACTIVATED = 65814;
	public final static int HOME_READ_KEYBOX_ACTIVITY_ACTIVATED = 65815; 
	public final static int HOME_FLASH_KEYBOX_ACTIVATED = 65816;
	public final static int HOME_PRO_DEMO_ACTIVATED = 65817;
	
	// Data Plan View
	public final static int DATA_PLAN_WARNING_ACCEPTED = 66048;
	/**
	 * The data plan pair takes the block at 65536 + 2 × 256 = 66048. The accepted code sits on the
	 * block base and the rejected code one above it.
	 */
	public final static int DATA_PLAN_WARNING_REJECTED = 66049;
	
	// Enter Authorization Code View
	public final static int ENTER_AUTHORIZATION_CODE_NEXT = 66304;
	/**
	 * The authorization-code pair takes the block at 65536 + 3 × 256 = 66304, with NEXT on the
	 * base value and CANCEL one above, the same order the other entry dialogs use for OK and
	 * CANCEL.
	 */
	public final static int ENTER_AUTHORIZATION_CODE_CANCEL = 66305;
	
	// Finish Authorization View
	public final static int FINISH_AUTHORIZATION_CANCEL = 66560;
	/**
	 * Finish-authorization codes fill 66560 to 66562, the block at 65536 + 4 × 256.
	 */
	public final static int FINISH_AUTHORIZATION_FINISH = 66561;
	public final static int FINISH_AUTHORIZATION_SETTINGS_ACTIVATED = 66562;
	
	// UpdateKey View
	public final static int UPDATE_KEY_BY_SYNC = 66816;
	/**
	 * UpdateKey codes fill 66816 to 66818, the block at 65536 + 5 × 256. The next block, from
	 * 67072, has no constant, so any value there comes back from getDescription as its plain
	 * number.
	 */
	public final static int UPDATE_KEY_BY_CODE = 66817;
	public final static int UPDATE_KEY_CANCEL = 66818;
	
	// Keybox Progress Dialog View
	public final static int KEYBOX_PROGRESS_INTERRUPT = 67328;
	/**
	 * Keybox progress dialog codes fill 67328 to 67331, the block at 65536 + 7 × 256. Interrupt,
	 * cancel, retry and done each get one consecutive value.
	 */
	public final static int KEYBOX_PROGRESS_CANCEL = 67329;
	public final static int KEYBOX_PROGRESS_RETRY = 67330;
	public final static int KEYBOX_PROGRESS_DONE = 67331;

	// Keybox Inventory View
	public final static int KEYBOX_INVENTORY_REVIEW_ACTIVITY = 67585;
	/**
	 * Keybox inventory codes start at 67585, one above the block base 67584 = 65536 + 8 × 256, and
	 * skip 67587. So getDescription(67584) returns "67584" and getDescription(67587) returns
	 * "67587".
	 */
	public final static int KEYBOX_INVENTORY_ADD_KEYBOX = 67586;
	public final static int KEYBOX_INVENTORY_READ_ACTIVITY = 67588;
	public final static int KEYBOX_INVENTORY_ROW_ACTIVATED = 67589;
	public final static int NEXT_KEYBOX_INVENTORY_PAGE = 67590;
	public final static int PREVIOUS_KEYBOX_INVENTORY_PAGE = 67591; 
	public final static int NEXT_KEYBOX_INVENTORY_RECORD = 67592;
	public final static int PREVIOUS_KEYBOX_INVENTORY_RECORD = 67593;

	// Keybox Activity View
	public final static int KEYBOX_ACTIVITY_ROW_ACTIVATED = 67594;
	/**
	 * Keybox activity codes do not open a block of their own; they continue the inventory block at
	 * 67594 to 67598. Any new inventory code must avoid those values, since getDescription would
	 * then fail to compile with two case labels sharing a value.
	 */
	public final static int NEXT_KEYBOX_ACTIVITY_PAGE = 67595;
	public final static int PREVIOUS_KEYBOX_ACTIVITY_PAGE = 67596;
	public final static int NEXT_KEYBOX_ACTIVITY_RECORD = 67597;
	public final static int PREVIOUS_KEYBOX_ACTIVITY_RECORD = 67598;

	// Keybox Snapshot View
	public final static int KEYBOX_SNAPSHOT_DONE = 67840;
	/**
	 * Keybox snapshot codes fill 67840 to 67845, the block at 65536 + 9 × 256, one code for each
	 * action from done to edit shackle.
	 */
	public final static int KEYBOX_SNAPSHOT_VIEW_ACTIVITY = 67841;
	public final static int KEYBOX_SNAPSHOT_PROGRAM = 67842;
	public final static int KEYBOX_SNAPSHOT_DELETE = 67843;
	public final static int KEYBOX_SNAPSHOT_UNDO = 67844;
	public final static int KEYBOX_SNAPSHOT_EDIT_SHACKLE = 67845;
	
	// Keybox Activity Summary View
	public final static int KEYBOX_ACTIVITY_SUMMARY_DONE = 68096;
	/**
	 * Activity summary codes use 68096 and 68098 to 68099, in the block at 65536 + 10 × 256. No
	 * constant holds 68097, so getDescription(68097) yields "68097".
	 */
	public final static int KEYBOX_ACTIVITY_SUMMARY_DELETE = 68098;
	public final static int KEYBOX_ACTIVITY_SUMMARY_DELETE_ALL = 68099;
	
	// Sync Progress Dialog View
	public final static int SYNC_PROGRESS_DONE = 68352;
	
	// Enter Shackle Code View
	public final static int ENTER_SHACKLE_CODE_OK = 68608;
	/**
	 * Shackle-code entry takes the block at 65536 + 12 × 256 = 68608, with OK on the base value
	 * and CANCEL one above.
	 */
	public final static int ENTER_SHACKLE_CODE_CANCEL = 68609;

	/**
	 * PIN entry takes the block at 65536 + 13 × 256 = 68864, keeping the same OK-then-CANCEL order
	 * as the shackle-code pair.
	 */
	public final static int ENTER_PIN_CODE_OK = 68864;
	public final static int ENTER_PIN_CODE_CANCEL = 68865;

	/**
	 * Update-code entry takes the block at 65536 + 14 × 256 = 69120, again with OK on the base
	 * value and CANCEL one above.
	 */
	public final static int ENTER_UPDATE_CODE_OK = 69120;
	public final static int ENTER_UPDATE_CODE_CANCEL = 69121;

	/**
	 * About View events
	 */
	public final static int ABOUT_TROUBLESHOOTING_ACTIVATED = 69376;
	/**
	 * About view codes fill 69376 to 69383, the block at 65536 + 15 × 256. The sync-log and
	 * keybox-log entries at 69382 and 69383 continue the same run without a gap.
	 */
	public final static int ABOUT_CALL_SUPPORT = 69377;
	public final static int ABOUT_GOTO_SUPPORT_WEBSITE = 69378;
	public final static int ABOUT_GOTO_OTA_WEBSITE = 69379;
	public final static int ABOUT_EMAIL_SUPPORT = 69380;
	public final static int ABOUT_EMAIL_DIAGNOSTICS = 69381;

	public final static int ABOUT_SYNC_LOG_ACTIVATE = 69382;
	public final static int ABOUT_KEYBOX_LOG_ACTIVATE = 69383;

	/**
	 * Edit-shackle codes take the block at 65536 + 16 × 256 = 69632. The reset-authorization code
	 * above uses the following block, at 69888.
	 */
	public final static int EDIT_SHACKLE_CODE_OK = 69632;
	public final static int EDIT_SHACKLE_CODE_CANCEL = 69633;
	
	// Settings Edit View
	public final static int EDIT_CONFIG_RESET_AUTHORIZATION = 69888;

	/**
	 * Device choice takes the block at 65536 + 18 × 256 = 70144, with the chosen and cancelled
	 * outcomes on consecutive values.
	 */
	public final static int CHOOSE_DEVICE = 70144;
	public final static int CHOOSE_DEVICE_CANCEL = 70145;

	/**
	 * Each summary code opens its own block: the keybox summary at 65536 + 19 × 256 = 70400 and
	 * the obtain-key summary at 65536 + 21 × 256 = 70912. The block at 70656 between them has no
	 * constant.
	 */
	public final static int KEYBOX_SUMMARY_DONE = 70400;
	public final static int OBTAIN_KEY_SUMMARY_DONE = 70912;

	/**
	 * Message list codes start at 71169, one above the block base 71168 = 65536 + 22 × 256. Like
	 * every paged list here, the order is row activated, next page, previous page, next record,
	 * previous record, on consecutive values.
	 */
	public final static int MESSAGE_ROW_ACTIVATED = 71169;
	public final static int NEXT_MESSAGE_PAGE = 71170;
	public final static int PREVIOUS_MESSAGE_PAGE = 71171;
	public final static int NEXT_MESSAGE_RECORD = 71172;
	public final static int PREVIOUS_MESSAGE_RECORD = 71173;

	/**
	 * The message view command sits alone at the block base 71424 = 65536 + 23 × 256.
	 */
	public final static int MESSAGE_VIEW_COMMAND = 71424;

	/**
	 * Troubleshooting
	 */
	public final static int TROUBLESHOOTING_DONE = 71936;
	/**
	 * Troubleshooting codes fill 71936 to 71939, the block at 65536 + 25 × 256. The block at 71680
	 * before it has no constant.
	 */
	public final static int TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS = 71937;
	public final static int TROUBLESHOOTING_START_FULL_DIAGNOSTICS = 71938;
	public final static int TROUBLESHOOTING_EMAIL_DIAGNOSTICS = 71939;

	/** 
	 * Developer Tools
	 */
	public final static int DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED = 72192;
	/**
	 * Developer-tools codes run from 72192 = 65536 + 26 × 256 to 72209 with no gap.
	 * DEVELOPER_TOOLS_ACTIVATED itself is not part of this run; it sits at 65537 among the general
	 * view codes.
	 */
	public final static int DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED = 72193;
	public final static int DEVELOPER_TOOLS_DATABASE_LOG_ACTIVATED = 72194;
	public final static int DEVELOPER_TOOLS_HEARTBEAT_LOG_ACTIVATED = 72195;
	public final static int DEVELOPER_TOOLS_DATABASE_BROWSER_ACTIVATED = 72196;
	public final static int DEVELOPER_TOOLS_SETTINGS_ACTIVATED = 72197;

	/**
	 * The row-activated codes follow the five log and browser entries in the same order, so each
	 * one is its entry's code plus 6. For example, 72192 for the sync log pairs with 72198 for a
	 * sync-log row.
	 */
	public final static int DEVELOPER_TOOLS_SYNC_LOG_ROW_ACTIVATED = 72198;
	public final static int DEVELOPER_TOOLS_KEYBOX_LOG_ROW_ACTIVATED = 72199;
	public final static int DEVELOPER_TOOLS_DATABASE_LOG_ROW_ACTIVATED = 72200;
	public final static int DEVELOPER_TOOLS_HEARTBEAT_LOG_ROW_ACTIVATED = 72201;
	public final static int DEVELOPER_TOOLS_DATABASE_BROWSER_ROW_ACTIVATED = 72202;

	/**
	 * The app-log and market-area-log entries come after DONE rather than beside the other logs,
	 * so the plus-6 pairing above does not hold for them.
	 */
	public final static int DEVELOPER_TOOLS_APP_LOG_ACTIVATED = 72203;
	public final static int DEVELOPER_TOOLS_APP_LOG_ROW_ACTIVATED = 72204;
	public final static int DEVELOPER_TOOLS_DONE = 72205;
	public final static int DEVELOPER_TOOLS_MARKET_AREA_LOG_ACTIVATED = 72206;
	public final static int DEVELOPER_TOOLS_MARKET_AREA_LOG_ROW_ACTIVATED = 72207;

	/**
	 * These two entries close the developer-tools run at 72208 and 72209. A new code for this view
	 * would take 72210 or later within the same block.
	 */
	public final static int DEVELOPER_TOOLS_INVALIDATE_COOKIE_EXPIRATION = 72208;
	public final static int DEVELOPER_TOOLS_FORCE_AUTO_SYNC = 72209;

	/**
	 * eData Activity
	 */
	public final static int EDATA_HOME_DONE = 72448;
	/**
	 * eData codes start at 72448 = 65536 + 27 × 256, and the block extends to
	 * FIRST_MARKET_AREA_SYNC at 72513. The values follow declaration order rather than any
	 * grouping by screen.
	 */
	public final static int EDATA_ACTIVATE_LISTING_SEARCH = 72449;
	public final static int EDATA_ACTIVATE_ROSTER_SEARCH = 72450;
	public final static int EDATA_ACTIVATE_SHOWINGS = 72451;
	public final static int EDATA_ACTIVATE_CONFIGURE_MARKET_AREA = 72452;

	/**
	 * Showing, listing and roster row activation share the eData block, with no separate view
	 * block of their own.
	 */
	public final static int SHOWING_ROW_ACTIVATED = 72453;

	public final static int LISTING_ROW_ACTIVATED = 72454;
	public final static int ROSTER_ROW_ACTIVATED = 72455;

	/**
	 * No constant holds 72459, which lies between SEARCH_LISTINGS_BY_ID and
	 * EXECUTE_LISTING_SEARCH, so getDescription(72459) returns "72459".
	 */
	public final static int EDATA_ACTIVATE_PERSONAL_LISTINGS = 72456;
	public final static int EDATA_ACTIVATE_HOTSHEET_LISTINGS = 72457;
	public final static int SEARCH_LISTINGS_BY_ID = 72458;
	public final static int EXECUTE_LISTING_SEARCH = 72460;
	public final static int DELETE_LISTINGS = 72461;
	public final static int DELETE_ROSTER = 72462;
	public final static int PERSONAL_LISTING_ROW_ACTIVATED = 72463;
	public final static int EXECUTE_ROSTER_SEARCH = 72464;

	/**
	 * The showing-detail keybox serial entry and the client-profile entries continue the eData run
	 * at 72465 to 72467.
	 */
	public final static int SHOWINGDETAIL_ACTIVATE_KEYBOXSERIAL = 72465;
	public final static int EDATA_ACTIVATE_CLIENT_PROFILES = 72466;
	public final static int CLIENT_PROFILE_ROW_ACTIVATED = 72467;
	/**
	 * Listing, roster, showing and client-profile paging codes run in four-value groups from 72468
	 * to 72483. Each group follows the next-page, previous-page, next-record, previous-record
	 * order used by the other lists.
	 */
	public final static int NEXT_LISTING_PAGE = 72468;
	public final static int PREVIOUS_LISTING_PAGE = 72469;
	public final static int NEXT_LISTING_RECORD = 72470;
	public final static int PREVIOUS_LISTING_RECORD = 72471;
	public final static int NEXT_ROSTER_PAGE = 72472;
	public final static int PREVIOUS_ROSTER_PAGE = 72473;
	public final static int NEXT_ROSTER_RECORD = 72474;
	public final static int PREVIOUS_ROSTER_RECORD = 72475;
	public final static int NEXT_SHOWING_PAGE = 72476;
	public final static int PREVIOUS_SHOWING_PAGE = 72477;
	public final static int NEXT_SHOWING_RECORD = 72478;
	public final static int PREVIOUS_SHOWING_RECORD = 72479;

	public final static int NEXT_CLIENT_PROFILE_PAGE = 72480;
	public final static int PREVIOUS_CLIENT_PROFILE_PAGE = 72481;
	public final static int NEXT_CLIENT_PROFILE_RECORD = 72482;
	public final static int PREVIOUS_CLIENT_PROFILE_RECORD = 72483;

	/**
	 * From 72484 the run continues with market area setup and client profile editing, still inside
	 * the eData block.
	 */
	public final static int CONFIG_MARKET_AREA_DONE = 72484;
	public final static int EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH = 72485;
	public final static int ADD_CLIENT_PROFILE = 72486;
	public final static int SAVE_CLIENT_PROFILE = 72487;
	public final static int DELETE_CLIENT_PROFILE = 72488;
	public final static int ADD_CLIENT_PROFILE_CANCEL = 72489;

	/**
	 * Roster contact and detail actions, no-records results and the listing map entries follow
	 * consecutively up to 72500.
	 */
	public final static int EDATA_ACTIAVTE_ADD_CLIENT_PROFILE = 72490;
	public final static int ROSTER_CALL_AGENT = 72491;
	public final static int ROSTER_EMAIL_AGENT = 72492;
	public final static int ROSTER_CALL_OFFICE = 72493;
	public final static int ROSTER_DETAILS_ACTIVATE = 72494;
	public final static int ROSTER_NO_RECORDS_FOUND = 72495;
	public final static int LISTING_DETAILS_ACTIVATE = 72496;
	public final static int LISTING_NO_RECORDS_FOUND = 72497;
	public final static int LISTING_MAP_ACTIVATE = 72498;
	public final static int LISTING_MAP_ADDRESS_NOT_FOUND = 72499;
	public final static int EXTERNAL_STORAGE_NOT_FOUND = 72500;

	/**
	 * This second run of listing, roster and market-area entries picks up at 72501, after the
	 * earlier eData codes, rather than reusing values beside them.
	 */
	public final static int EDATA_ACTIVATE_LISTINGS = 72501;
	public final static int LISTINGS_SHOW_RESULTS = 72502;
	public final static int EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME = 72503;
	public final static int CONFIG_MARKET_AREA_CRITERIA = 72504;
	public final static int EDATA_SHOW_WELCOME = 72505;
	public final static int ADD_CLIENT_PROFILE_WITH_CRITERIA = 72506;
	public final static int EDATA_TOO_MANY_LISTINGS_RETURNED = 72507; 

	/**
	 * The client-profile result codes at 72508 to 72512 sit just before FIRST_MARKET_AREA_SYNC,
	 * the highest eData value.
	 */
	public final static int SAVE_CLIENT_PROFILE_NO_TABLE = 72508;
	public final static int CLIENT_PROFILE_NO_NAME_WARNING = 72509;
	public final static int CLIENT_PROFILE_DUPLICATE_NAME = 72510;
	public final static int DELETE_CLIENT_PROFILE_NO_TABLE = 72511;
	public final static int UPDATE_CLIENT_PROFILE_NO_TABLE = 72512;
	public final static int FIRST_MARKET_AREA_SYNC = 72513;
	
	/**
	 * Assign Listing Id 
	 */
	public final static int ASSIGN_LISTING_ID_SAVE = 72704;
	/**
	 * Assign-listing-ID codes take the block at 65536 + 28 × 256 = 72704, with SAVE on the base
	 * value and CANCEL one above.
	 */
	public final static int ASSIGN_LISTING_ID_CANCEL = 72705;

	/**
	 * Service Events
	 */
	public final static int KEYBOX_CLIENT_STATE_CHANGED = 256;
	/**
	 * Keybox client service codes fill 256 to 260. Each service family starts at k × 256 for k
	 * from 1 to 6, so its codes stay below the next family's base.
	 */
	public final static int KEYBOX_CLIENT_SEND_FRAME = 257;
	public final static int KEYBOX_CLIENT_ACTION_END = 258;
	public final static int KEYBOX_CLIENT_CHOOSE_DEVICE = 259;
	public final static int KEYBOX_CLIENT_BEGIN_BT_CONNECT = 260;

	/**
	 * Sync client codes fill 512 to 520, nine consecutive values. This is the largest service
	 * family, still well short of the heartbeat base at 768.
	 */
	public final static int SYNC_CLIENT_STATE_CHANGED = 512;
	public final static int SYNC_CLIENT_SUB_STATE_CHANGED = 513;
	public final static int SYNC_CLIENT_RECEIVE_PROGRESS = 514;
	public final static int SYNC_CLIENT_PROCESS_UPLOAD_STATUS = 515;
	public final static int SYNC_CLIENT_PROCESS_DOWNLOAD_DATA = 516;
	public final static int SYNC_CLIENT_PROCESS_DOWNLOAD_FILE = 517;

	public final static int SYNC_CLIENT_SYNC_COMPLETE = 518;
	public final static int SYNC_CLIENT_PROCESS_STATE_CHANGE = 519;
	public final static int SYNC_CLIENT_PROCESS_PROGRESS = 520;
	/**
	 * The heartbeat family holds one code, at its base value 768 = 3 × 256.
	 */
	public final static int HEARTBEAT_CLIENT_UPDATE_COMPLETE = 768;

	/**
	 * Diagnostic client codes fill 1024 to 1026, starting at 4 × 256.
	 */
	public final static int DIAGNOSTIC_CLIENT_COMPLETE = 1024;
	public final static int DIAGNOSTIC_CLIENT_STATE_CHANGED = 1025;
	public final static int DIAGNOSTIC_CLIENT_BEGIN_TEST = 1026;

	/**
	 * Database search and copy codes fill 1280 to 1283, starting at 5 × 256.
	 */
	public final static int DB_SEARCH_PROGRESS = 1280;
	public final static int ROSTER_SEARCH_COMPLETE = 1281;
	public final static int LISTING_SEARCH_COMPLETE = 1282;
	public final static int DB_FILE_COPY_BEGIN = 1283;

	/**
	 * Market-area configuration service codes fill 1536 to 1538, starting at 6 × 256. This is the
	 * highest service value, far below the view codes at 65536.
	 */
	public final static int CONFIG_MARKET_AREA_STATE_CHANGED = 1536;
	public final static int CONFIG_MARKET_AREA_RECEIVE_PROGRESS = 1537;
	public final static int CONFIG_MARKET_AREA_COMPLETE = 1538;

	// Application Controller
	public final static int APP_CONTROLLER_REFRESH_ALL_VIEWS = 268435472;

	// KeyBox Controller
	public final static int KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS = 268435488;
	/**
	 * Controller codes take slots 16 apart above 268435456: the app controller at +16, the keybox
	 * controller at +32, the sync controller at +48 and the market-area controller at +64. The
	 * keybox controller's three outcomes use +32, +33 and +34.
	 */
	public final static int KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY = 268435489;
	public final static int KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE = 268435490;

	// Sync Controller
	public final static int SYNC_CONTROLLER_DEACTIVATED = 268435504;
	
	// Market Area Controller
	public final static int CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED = 268435520;
	/**
	 * The market-area controller's second outcome is 268435521, one above its first. It stays
	 * inside that controller's 16-wide slot.
	 */
	public final static int CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE = 268435521;

	/**
	 * Returns the constant name of the given event code, or the number
	 * itself when the code has no description.
	 * 
	 * @param macroCode int event code identifier
	 * @return String constant member description
	 */
	public final static String getDescription(int macroCode)
	{
		// code gets a value on every path, since each case assigns it before break and so does
		// default. That lets the compiler accept the read at the return without an initial value.
		String code;

		// The constants themselves are the case labels, so the compiler rejects this switch if two
		// cased constants share a value; that keeps all cased codes distinct across groups.
		// NO_EVENT has no case, so this check does not cover it. Case order does not change which
		// case matches.
		switch (macroCode)
		{
			// Application Events
			case SHUTDOWN:
				// Each returned string repeats its constant's declared name character for
				// character. Renaming a constant without editing its string leaves getDescription
				// reporting the old name, and a new constant with no case is reported as its
				// number.
				code = "SHUTDOWN";
				break;

			case AUTO_SYNC:
				code = "AUTO_SYNC";
				break;

			case OUT_OF_COVERAGE_SYNC:
				code = "OUT_OF_COVERAGE_SYNC";
				break;

			case OPPORTUNISTIC_SYNC:
				code = "OPPORTUNISTIC_SYNC";
				break;

			case STATUS_UPDATE:
				code = "STATUS_UPDATE";
				break;

			case UPDATE_KEY_CONFIG:
				code = "UPDATE_KEY_CONFIG";
				break;

			case PROMPT_FOR_UPDATE:
				code = "PROMPT_FOR_UPDATE";
				break;

			case UPDATE_KEY_AND_MLS:
				code = "UPDATE_KEY_AND_MLS";
				break;

			case UPDATE_DATABASE_CONFIG:
				code = "UPDATE_DATABASE_CONFIG";
				break;

			case REFRESH_MARKET_AREA:
				code = "REFRESH_MARKET_AREA";
				break;

			case REQUEST_MARKET_AREA_CHANGE:
				code = "REQUEST_MARKET_AREA_CHANGE";
				break;

			case UPDATE_KEY_AND_LISTINGS:
				code = "UPDATE_KEY_AND_LISTINGS";
				break;

			case IGNORE_LISTING_LIMIT_CHECKED:
				code = "IGNORE_LISTING_LIMIT_CHECKED";
				break;

			case MINIMIZE_APPLICATION:
				code = "MINIMIZE_APPLICATION";
				break;

			case GOOGLE_MAPS_NOT_INSTALLED:
				code = "GOOGLE_MAPS_NOT_INSTALLED";
				break;

			case DELETE_SECUREKEY_TOKENS:
				code = "DELETE_SECUREKEY_TOKENS";
				break;

			case LAUNCH_BLUETOOTH_SETTINGS:
				code = "LAUNCH_BLUETOOTH_SETTINGS";
				break;

			case SHOW_CONTEXT_HELP:
				code = "SHOW_CONTEXT_HELP";
				break;

			case ACTIVATE_KEY:
				code = "ACTIVATE_KEY";
				break;

			case PROMPT_ENTER_DEMO_MODE:
				code = "PROMPT_ENTER_DEMO_MODE";
				break;

			case ENTER_DEMO_MODE:
				code = "ENTER_DEMO_MODE";
				break;

			// Service Events
			case SYNC_CONTROLLER_DEACTIVATED:
				// SYNC_CONTROLLER_DEACTIVATED is a controller code at 268435504 even though it is
				// listed among the service cases. A switch matches by value, so this placement has
				// no effect on the result.
				code = "SYNC_CONTROLLER_DEACTIVATED";
				break;

			case KEYBOX_CLIENT_STATE_CHANGED:
				code = "KEYBOX_CLIENT_STATE_CHANGED";
				break;

			case KEYBOX_CLIENT_SEND_FRAME:
				code = "KEYBOX_CLIENT_SEND_FRAME";
				break;

			case KEYBOX_CLIENT_ACTION_END:
				code = "KEYBOX_CLIENT_ACTION_END";
				break;

			case KEYBOX_CLIENT_CHOOSE_DEVICE:
				code = "KEYBOX_CLIENT_CHOOSE_DEVICE";
				break;

			case KEYBOX_CLIENT_BEGIN_BT_CONNECT:
				code = "KEYBOX_CLIENT_BEGIN_BT_CONNECT";
				break;

			case KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS:
				code = "KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS";
				break;

			case KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY:
				code = "KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY";
				break;

			case KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE:
				code = "KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE";
				break;

			case SYNC_CLIENT_STATE_CHANGED:
				code = "SYNC_CLIENT_STATE_CHANGED";
				break;

			case SYNC_CLIENT_SUB_STATE_CHANGED:
				code = "SYNC_CLIENT_SUB_STATE_CHANGED";
				break;

			case SYNC_CLIENT_RECEIVE_PROGRESS:
				code = "SYNC_CLIENT_RECEIVE_PROGRESS";
				break;

			case SYNC_CLIENT_PROCESS_UPLOAD_STATUS:
				code = "SYNC_CLIENT_PROCESS_UPLOAD_STATUS";
				break;

			case SYNC_CLIENT_PROCESS_DOWNLOAD_DATA:
				code = "SYNC_CLIENT_PROCESS_DOWNLOAD_DATA";
				break;

			case SYNC_CLIENT_PROCESS_DOWNLOAD_FILE:
				code = "SYNC_CLIENT_PROCESS_DOWNLOAD_FILE";
				break;

			case SYNC_CLIENT_SYNC_COMPLETE:
				code = "SYNC_CLIENT_SYNC_COMPLETE";
				break;

			case SYNC_CLIENT_PROCESS_STATE_CHANGE:
				code = "SYNC_CLIENT_PROCESS_STATE_CHANGE";
				break;

			case SYNC_CLIENT_PROCESS_PROGRESS:
				code = "SYNC_CLIENT_PROCESS_PROGRESS";
				break;

			case HEARTBEAT_CLIENT_UPDATE_COMPLETE:
				code = "HEARTBEAT_CLIENT_UPDATE_COMPLETE";
				break;

			case DIAGNOSTIC_CLIENT_COMPLETE:
				code = "DIAGNOSTIC_CLIENT_COMPLETE";
				break;

			case DIAGNOSTIC_CLIENT_STATE_CHANGED:
				code = "DIAGNOSTIC_CLIENT_STATE_CHANGED";
				break;

			case DIAGNOSTIC_CLIENT_BEGIN_TEST:
				code = "DIAGNOSTIC_CLIENT_BEGIN_TEST";
				break;

			// KEYBOX_SUMMARY_DONE is a view code at 70400 listed among the service cases. Like the
			// entry above, it matches only its own value wherever it appears in the switch.
			case KEYBOX_SUMMARY_DONE:
				code = "KEYBOX_SUMMARY_DONE";
				break;

			// View Events
			case VIEW_DONE:
				// Trace: getDescription(65536) matches this label, sets code to "VIEW_DONE",
				// leaves the switch at break and returns that string. getDescription(65538)
				// matches no label and reaches default instead.
				code = "VIEW_DONE";
				break;

			case DEVELOPER_TOOLS_ACTIVATED:
				code = "DEVELOPER_TOOLS_ACTIVATED";
				break;

			case END_INIT_VIEW:
				code = "END_INIT_VIEW";
				break;

			case BEGIN_UPDATE_VIEW:
				code = "BEGIN_UPDATE_VIEW";
				break;

			case END_UPDATE_VIEW:
				code = "END_UPDATE_VIEW";
				break;

			case UPDATE_VIEW_PROGRESS:
				code = "UPDATE_VIEW_PROGRESS";
				break;

			// Home View Events
			case HOME_EXIT_ACTIVATED:
				// Trace: getDescription(65792) finds no equal label among the application, service
				// and general view cases. It matches here, sets code to "HOME_EXIT_ACTIVATED" and
				// returns it.
				code = "HOME_EXIT_ACTIVATED";
				break;

			case HOME_SETTINGS_ACTIVATED:
				code = "HOME_SETTINGS_ACTIVATED";
				break;

			case HOME_ABOUT_ACTIVATED:
				code = "HOME_ABOUT_ACTIVATED";
				break;

			case HOME_UPDATE_KEY_ACTIVATED:
				code = "HOME_UPDATE_KEY_ACTIVATED";
				break;

			case HOME_OBTAIN_KEY_ACTIVATED:
				code = "HOME_OBTAIN_KEY_ACTIVATED";
				break;

			case HOME_RELEASE_SHACKLE_ACTIVATED:
				code = "HOME_RELEASE_SHACKLE_ACTIVATED";
				break;

			case HOME_KEYBOX_INVENTORY_ACTIVATED:
				code = "HOME_KEYBOX_INVENTORY_ACTIVATED";
				break;

			case HOME_EDATA_ACTIVATED:
				code = "HOME_EDATA_ACTIVATED";
				break;

			case HOME_VIEW_MESSAGES_ACTIVATED:
				code = "HOME_VIEW_MESSAGES_ACTIVATED";
				break;

			case LEAVE_FEEDBACK:
				code = "LEAVE_FEEDBACK";
				break;

			case IGNORE_FEEDBACK:
				code = "IGNORE_FEEDBACK";
				break;

			case CANCEL_FEEDBACK:
				code = "CANCEL_FEEDBACK";
				break;

			case SAVE_FEEDBACK:
				code = "SAVE_FEEDBACK";
				break;

			case IGNORE_OTA_UPDATE_PROMPT:
				code = "IGNORE_OTA_UPDATE_PROMPT";
				break;

			case GOTO_OTA_UPDATE:
				code = "GOTO_OTA_UPDATE";
				break;

			case GET_SAFE_MLS_TOKEN:
				code = "GET_SAFE_MLS_TOKEN";
				break;

			case HOME_FLASHLIGHT_ACTIVATED:
				code = "HOME_FLASHLIGHT_ACTIVATED";
				break;

			case HOME_FLASHLIGHT_FINISHED:
				code = "HOME_FLASHLIGHT_FINISHED";
				break;

			case HOME_GET_EKEY_ACTIVATED:
				code = "HOME_GET_EKEY_ACTIVATED";
				break;

			case HOME_LAUNCH_SUPRAWEB_ACTIVATED:
				code = "HOME_LAUNCH_SUPRAWEB_ACTIVATED";
				break;

			case HOME_LAUNCH_NEWS_ACTIVATED:
				code = "HOME_LAUNCH_NEWS_ACTIVATED";
				break;

			case HOME_LAUNCH_HELP_ACTIVATED:
				code = "HOME_LAUNCH_HELP_ACTIVATED";
				break;

			case HOME_ADD_KEYBOX_ACTIVATED:
				code = "HOME_ADD_KEYBOX_ACTIVATED";
				break;

			case HOME_READ_KEYBOX_ACTIVITY_ACTIVATED:
				code = "HOME_READ_KEYBOX_ACTIVITY_ACTIVATED";
				break;

			case HOME_FLASH_KEYBOX_ACTIVATED:
				code = "HOME_FLASH_KEYBOX_ACTIVATED";
				break;

			case HOME_PRO_DEMO_ACTIVATED:
				code = "HOME_PRO_DEMO_ACTIVATED";
				break;

			// Data Plan View
			case DATA_PLAN_WARNING_ACCEPTED:
				code = "DATA_PLAN_WARNING_ACCEPTED";
				break;

			case DATA_PLAN_WARNING_REJECTED:
				code = "DATA_PLAN_WARNING_REJECTED";
				break;

			// Enter Authorization Code View
			case ENTER_AUTHORIZATION_CODE_NEXT:
				code = "ENTER_AUTHORIZATION_CODE_NEXT";
				break;

			case ENTER_AUTHORIZATION_CODE_CANCEL:
				code = "ENTER_AUTHORIZATION_CODE_CANCEL";
				break;

			// Finish Authorization View
			case FINISH_AUTHORIZATION_CANCEL:
				code = "FINISH_AUTHORIZATION_CANCEL";
				break;

			case FINISH_AUTHORIZATION_FINISH:
				code = "FINISH_AUTHORIZATION_FINISH";
				break;

			case FINISH_AUTHORIZATION_SETTINGS_ACTIVATED:
				code = "FINISH_AUTHORIZATION_SETTINGS_ACTIVATED";
				break;

			// UpdateKey View
			case UPDATE_KEY_BY_SYNC:
				code = "UPDATE_KEY_BY_SYNC";
				break;

			case UPDATE_KEY_BY_CODE:
				code = "UPDATE_KEY_BY_CODE";
				break;

			case UPDATE_KEY_CANCEL:
				code = "UPDATE_KEY_CANCEL";
				break;

			// Keybox Progress Dialog View
			case KEYBOX_PROGRESS_INTERRUPT:
				code = "KEYBOX_PROGRESS_INTERRUPT";
				break;

			case KEYBOX_PROGRESS_CANCEL:
				code = "KEYBOX_PROGRESS_CANCEL";
				break;

			case KEYBOX_PROGRESS_RETRY:
				code = "KEYBOX_PROGRESS_RETRY";
				break;

			case KEYBOX_PROGRESS_DONE:
				code = "KEYBOX_PROGRESS_DONE";
				break;

			// Keybox Inventory View
			case KEYBOX_INVENTORY_REVIEW_ACTIVITY:
				code = "KEYBOX_INVENTORY_REVIEW_ACTIVITY";
				break;

			case KEYBOX_INVENTORY_ADD_KEYBOX:
				code = "KEYBOX_INVENTORY_ADD_KEYBOX";
				break;

			case KEYBOX_INVENTORY_READ_ACTIVITY:
				code = "KEYBOX_INVENTORY_READ_ACTIVITY";
				break;

			case KEYBOX_INVENTORY_ROW_ACTIVATED:
				code = "KEYBOX_INVENTORY_ROW_ACTIVATED";
				break;

			case NEXT_KEYBOX_INVENTORY_PAGE:
				code = "NEXT_KEYBOX_INVENTORY_PAGE";
				break;

			case PREVIOUS_KEYBOX_INVENTORY_PAGE:
				code = "PREVIOUS_KEYBOX_INVENTORY_PAGE";
				break;

			case NEXT_KEYBOX_INVENTORY_RECORD:
				code = "NEXT_KEYBOX_INVENTORY_RECORD";
				break;

			case PREVIOUS_KEYBOX_INVENTORY_RECORD:
				code = "PREVIOUS_KEYBOX_INVENTORY_RECORD";
				break;

			// Keybox Activity View
			case KEYBOX_ACTIVITY_ROW_ACTIVATED:
				code = "KEYBOX_ACTIVITY_ROW_ACTIVATED";
				break;

			case NEXT_KEYBOX_ACTIVITY_PAGE:
				code = "NEXT_KEYBOX_ACTIVITY_PAGE";
				break;

			case PREVIOUS_KEYBOX_ACTIVITY_PAGE:
				code = "PREVIOUS_KEYBOX_ACTIVITY_PAGE";
				break;

			case NEXT_KEYBOX_ACTIVITY_RECORD:
				code = "NEXT_KEYBOX_ACTIVITY_RECORD";
				break;

			case PREVIOUS_KEYBOX_ACTIVITY_RECORD:
				code = "PREVIOUS_KEYBOX_ACTIVITY_RECORD";
				break;

			// Keybox Snapshot View
			case KEYBOX_SNAPSHOT_DONE:
				code = "KEYBOX_SNAPSHOT_DONE";
				break;

			case KEYBOX_SNAPSHOT_VIEW_ACTIVITY:
				code = "KEYBOX_SNAPSHOT_VIEW_ACTIVITY";
				break;

			case KEYBOX_SNAPSHOT_PROGRAM:
				code = "KEYBOX_SNAPSHOT_PROGRAM";
				break;

			case KEYBOX_SNAPSHOT_DELETE:
				code = "KEYBOX_SNAPSHOT_DELETE";
				break;

			case KEYBOX_SNAPSHOT_UNDO:
				code = "KEYBOX_SNAPSHOT_UNDO";
				break;

			case KEYBOX_SNAPSHOT_EDIT_SHACKLE:
				code = "KEYBOX_SNAPSHOT_EDIT_SHACKLE";
				break;

			// Keybox Activity Summary View
			case KEYBOX_ACTIVITY_SUMMARY_DONE:
				code = "KEYBOX_ACTIVITY_SUMMARY_DONE";
				break;

			case KEYBOX_ACTIVITY_SUMMARY_DELETE:
				code = "KEYBOX_ACTIVITY_SUMMARY_DELETE";
				break;

			case KEYBOX_ACTIVITY_SUMMARY_DELETE_ALL:
				code = "KEYBOX_ACTIVITY_SUMMARY_DELETE_ALL";
				break;

			// Sync Progress View
			case SYNC_PROGRESS_DONE:
				code = "SYNC_PROGRESS_DONE";
				break;

			// Enter Shackle Code View
			case ENTER_SHACKLE_CODE_OK:
				code = "ENTER_SHACKLE_CODE_OK";
				break;

			case ENTER_SHACKLE_CODE_CANCEL:
				code = "ENTER_SHACKLE_CODE_CANCEL";
				break;

			case ENTER_PIN_CODE_OK:
				code = "ENTER_PIN_CODE_OK";
				break;

			case ENTER_PIN_CODE_CANCEL:
				code = "ENTER_PIN_CODE_CANCEL";
				break;

			case ENTER_UPDATE_CODE_OK:
				code = "ENTER_UPDATE_CODE_OK";
				break;

			case ENTER_UPDATE_CODE_CANCEL:
				code = "ENTER_UPDATE_CODE_CANCEL";
				break;

			case ABOUT_TROUBLESHOOTING_ACTIVATED:
				code = "ABOUT_TROUBLESHOOTING_ACTIVATED";
				break;
				
			case ABOUT_CALL_SUPPORT:
				code = "ABOUT_CALL_SUPPORT";
				break;
				
			case ABOUT_GOTO_SUPPORT_WEBSITE:
					code = "ABOUT_GOTO_SUPPORT_WEBSITE";
					break;
					
			case ABOUT_GOTO_OTA_WEBSITE:
				code = "ABOUT_GOTO_OTA_WEBSITE";
				break;
				
			case ABOUT_EMAIL_SUPPORT:
				code = "ABOUT_EMAIL_SUPPORT";
				break;
				
			case ABOUT_EMAIL_DIAGNOSTICS:
				code = "ABOUT_EMAIL_DIAGNOSTICS";
				break;
				
			case ABOUT_SYNC_LOG_ACTIVATE:
				code = "ABOUT_SYNC_LOG_ACTIVATE";
				break;
				
			case  ABOUT_KEYBOX_LOG_ACTIVATE:
				code = "ABOUT_KEYBOX_LOG_ACTIVATE";
			    break;
				
			case EDIT_SHACKLE_CODE_OK:
				code = "EDIT_SHACKLE_CODE_OK";
				break;
				
			case EDIT_SHACKLE_CODE_CANCEL:
				code = "EDIT_SHACKLE_CODE_CANCEL";
				break;
				
			case EDIT_CONFIG_RESET_AUTHORIZATION:
				code = "EDIT_CONFIG_RESET_AUTHORIZATION";
				break;
				
			case CHOOSE_DEVICE:
				code = "CHOOSE_DEVICE";
				break;
				
			case CHOOSE_DEVICE_CANCEL:
				code = "CHOOSE_DEVICE_CANCEL";
				break;
				
			case OBTAIN_KEY_SUMMARY_DONE:
				code = "OBTAIN_KEY_SUMMARY_DONE";
				break;
				
			case MESSAGE_ROW_ACTIVATED:
				code = "MESSAGE_ROW_ACTIVATED";
				break;
				
			case NEXT_MESSAGE_PAGE:
				code = "NEXT_MESSAGE_PAGE";
				break;
				
			case PREVIOUS_MESSAGE_PAGE:
				code = "PREVIOUS_MESSAGE_PAGE";
				break;
				
			case NEXT_MESSAGE_RECORD:
				code = "NEXT_MESSAGE_RECORD";
				break;
				
			case PREVIOUS_MESSAGE_RECORD:
				code = "PREVIOUS_MESSAGE_RECORD";
				break;
				
			case MESSAGE_VIEW_COMMAND:
				code = "MESSAGE_VIEW_COMMAND";
				break;
				
			case TROUBLESHOOTING_DONE:
				code = "TROUBLESHOOTING_DONE";
				break;
				
			case TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS:
				code = "TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS";
				break;
				
			case TROUBLESHOOTING_START_FULL_DIAGNOSTICS:
				code = "TROUBLESHOOTING_START_FULL_DIAGNOSTICS";
				break;
				
			case TROUBLESHOOTING_EMAIL_DIAGNOSTICS:
				code = "TROUBLESHOOTING_EMAIL_DIAGNOSTICS";
				break;
				
			case DB_SEARCH_PROGRESS:
				code = "DB_SEARCH_PROGRESS";
				break;	
				
			case ROSTER_SEARCH_COMPLETE:
				code = "ROSTER_SEARCH_COMPLETE";
				break;
				
			case LISTING_SEARCH_COMPLETE:
				code = "LISTING_SEARCH_COMPLETE";
				break;
				
			case DB_FILE_COPY_BEGIN:
				code = "DB_FILE_COPY_BEGIN";
				break;
				
			case DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED:
				code = "DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED";
				break;
									
			case DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED:
				code = "DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED";
				break;	

			case DEVELOPER_TOOLS_DATABASE_LOG_ACTIVATED:
				code = "DEVELOPER_TOOLS_DATABASE_LOG_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_HEARTBEAT_LOG_ACTIVATED:
				code = "DEVELOPER_TOOLS_HEARTBEAT_LOG_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_DATABASE_BROWSER_ACTIVATED:
				code = "DEVELOPER_TOOLS_DATABASE_BROWSER_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_SETTINGS_ACTIVATED:
				code = "DEVELOPER_TOOLS_SETTINGS_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_SYNC_LOG_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_SYNC_LOG_ROW_ACTIVATED";
				break;
									
			case DEVELOPER_TOOLS_KEYBOX_LOG_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_KEYBOX_LOG_ROW_ACTIVATED";
				break;	

			case DEVELOPER_TOOLS_DATABASE_LOG_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_DATABASE_LOG_ROW_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_HEARTBEAT_LOG_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_HEARTBEAT_LOG_ROW_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_DATABASE_BROWSER_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_DATABASE_BROWSER_ROW_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_APP_LOG_ACTIVATED:
				code = "DEVELOPER_TOOLS_APP_LOG_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_APP_LOG_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_APP_LOG_ROW_ACTIVATED";
				break;
				
			case DEVELOPER_TOOLS_DONE:
				code = "DEVELOPER_TOOLS_DONE";
				break;
				
			case DEVELOPER_TOOLS_MARKET_AREA_LOG_ACTIVATED:
				code = "DEVELOPER_TOOLS_MARKET_AREA_LOG_ACTIVATED";
				break;
							
			case DEVELOPER_TOOLS_MARKET_AREA_LOG_ROW_ACTIVATED:
				code = "DEVELOPER_TOOLS_MARKET_AREA_LOG_ROW_ACTIVATED";
				break;
			
			case DEVELOPER_TOOLS_INVALIDATE_COOKIE_EXPIRATION:
				code = "DEVELOPER_TOOLS_INVALIDATE_COOKIE_EXPIRATION";
				break;

			case DEVELOPER_TOOLS_FORCE_AUTO_SYNC:
				code = "DEVELOPER_TOOLS_FORCE_AUTO_SYNC";
				break;

			case EDATA_HOME_DONE:
				code = "EDATA_HOME_DONE";
				break;
				
			case EDATA_ACTIVATE_LISTING_SEARCH:
				code = "EDATA_ACTIVATE_LISTING_SEARCH";
				break;
				
			case EDATA_ACTIVATE_ROSTER_SEARCH:
				code = "EDATA_ACTIVATE_ROSTER_SEARCH";
				break;
				
			case EDATA_ACTIVATE_LISTINGS:
				code = "EDATA_ACTIVATE_LISTINGS";				
				break;
				
			case EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH:
				code = "EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH";
				break;
				
			case EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME:
				code = "EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME";				
				break;
				
			case EDATA_ACTIVATE_SHOWINGS:
				code = "EDATA_ACTIVATE_SHOWINGS";
				break;
				
			case EDATA_ACTIVATE_CONFIGURE_MARKET_AREA:
				code = "EDATA_ACTIVATE_CONFIGURE_MARKET_AREA";
				break;

			case SHOWING_ROW_ACTIVATED:
				code = "SHOWING_ROW_ACTIVATED";	
				break;

			case LISTING_ROW_ACTIVATED:
				code = "LISTING_ROW_ACTIVATED";
				break;

			case ROSTER_ROW_ACTIVATED:
				code = "ROSTER_ROW_ACTIVATED";
				break;
			
			case EDATA_ACTIVATE_PERSONAL_LISTINGS:
				code = "EDATA_ACTIVATE_PERSONAL_LISTINGS";
				break;
			
			case EDATA_ACTIVATE_HOTSHEET_LISTINGS:
				code = "EDATA_ACTIVATE_HOTSHEET_LISTINGS";
				break;

			case SEARCH_LISTINGS_BY_ID:
				code = "SEARCH_LISTINGS_BY_ID";
				break;

			case EXECUTE_LISTING_SEARCH:
				code = "EXECUTE_LISTING_SEARCH";
				break;

			case EXECUTE_ROSTER_SEARCH:
				code = "EXECUTE_ROSTER_SEARCH";
				break;

			case DELETE_LISTINGS:
				code = "DELETE_LISTINGS";
				break;

			case DELETE_ROSTER:
				code = "DELETE_ROSTER";
				break;

			case PERSONAL_LISTING_ROW_ACTIVATED:
				code = "PERSONAL_LISTING_ROW_ACTIVATED";
				break;
				
			case SHOWINGDETAIL_ACTIVATE_KEYBOXSERIAL:
				code = "SHOWINGDETAIL_ACTIVATE_KEYBOXSERIAL";
				break;
				
			case NEXT_LISTING_PAGE:
				code = "NEXT_LISTING_PAGE";
				break;
			
			case PREVIOUS_LISTING_PAGE:
				code = "PREVIOUS_LISTING_PAGE";
				break;
				
			case NEXT_LISTING_RECORD:
				code = "NEXT_LISTING_RECORD";
				break;

			case PREVIOUS_LISTING_RECORD:
				code = "PREVIOUS_LISTING_RECORD";
				break;

			case NEXT_ROSTER_PAGE:
				code = "NEXT_ROSTER_PAGE";
				break;
			
			case PREVIOUS_ROSTER_PAGE:
				code = "PREVIOUS_ROSTER_PAGE";
				break;
			
			case NEXT_ROSTER_RECORD:
				code = "NEXT_ROSTER_RECORD";
				break;
			
			case PREVIOUS_ROSTER_RECORD:
				code = "PREVIOUS_ROSTER_RECORD";
				break;
			
			case NEXT_SHOWING_PAGE:				
				code = "NEXT_SHOWING_PAGE";
				break;
			
			case  PREVIOUS_SHOWING_PAGE:				
				code = "PREVIOUS_SHOWING_PAGE";
				break;
			
			case NEXT_SHOWING_RECORD:				
				code = "NEXT_SHOWING_RECORD";
				break;
				
			case PREVIOUS_SHOWING_RECORD:				
				code = "PREVIOUS_SHOWING_RECORD";
				break;
				
			case EDATA_ACTIVATE_CLIENT_PROFILES:
				code = "EDATA_ACTIVATE_CLIENT_PROFILES";
				break;
				
			case CLIENT_PROFILE_ROW_ACTIVATED:
				code = "CLIENT_PROFILE_ROW_ACTIVATED";
				break;
				
			case NEXT_CLIENT_PROFILE_PAGE:
				code = "NEXT_CLIENT_PROFILE_PAGE";
				break;
				
			case PREVIOUS_CLIENT_PROFILE_PAGE:
				code = "PREVIOUS_CLIENT_PROFILE_PAGE";
				break;
				
			case NEXT_CLIENT_PROFILE_RECORD:
				code = "NEXT_CLIENT_PROFILE_RECORD";
				break;
				
			case PREVIOUS_CLIENT_PROFILE_RECORD:
				code = "PREVIOUS_CLIENT_PROFILE_RECORD";
				break;	 				
				
			case CONFIG_MARKET_AREA_DONE:
				code = "CONFIG_MARKET_AREA_DONE";
				break;
				
			case ADD_CLIENT_PROFILE:
				code = "ADD_CLIENT_PROFILE";
				break;
				
			case SAVE_CLIENT_PROFILE:
				code = "SAVE_CLIENT_PROFILE";
				break;
				
			case DELETE_CLIENT_PROFILE:
				code = "DELETE_CLIENT_PROFILE";
				break;

			case EDATA_ACTIAVTE_ADD_CLIENT_PROFILE:
				code = "EDATA_ACTIAVTE_ADD_CLIENT_PROFILE";
				break;
				
			case ADD_CLIENT_PROFILE_CANCEL:
				code = "ADD_CLIENT_PROFILE_CANCEL";
				break;
				
			case ROSTER_CALL_AGENT:
				code = "ROSTER_CALL_AGENT";
				break;
				
			case ROSTER_EMAIL_AGENT:
				code = "ROSTER_EMAIL_AGENT";
				break;
				
			case ROSTER_CALL_OFFICE:
				code = "ROSTER_CALL_OFFICE";
				break;
				
			case ROSTER_DETAILS_ACTIVATE:
				code = "ROSTER_DETAILS_ACTIVATE";
				break;
				
			case ROSTER_NO_RECORDS_FOUND:
				code = "ROSTER_NO_RECORDS_FOUND";
				break;				
				
			case LISTING_DETAILS_ACTIVATE:
				code = "LISTING_DETAILS_ACTIVATE";
				break;

			case LISTING_NO_RECORDS_FOUND:
				code = "LISTING_NO_RECORDS_FOUND";
				break;
				
			case LISTING_MAP_ACTIVATE:
				code = "LISTING_MAP_ACTIVATE";
				break;
				
			case LISTING_MAP_ADDRESS_NOT_FOUND:
				code = "LISTING_MAP_ADDRESS_NOT_FOUND";
				break;
				
			case EXTERNAL_STORAGE_NOT_FOUND:
				code = "EXTERNAL_STORAGE_NOT_FOUND";
				break;
				
			case LISTINGS_SHOW_RESULTS:
				code = "LISTINGS_SHOW_RESULTS";
				break;				
				
				
			case CONFIG_MARKET_AREA_CRITERIA:
				code = "CONFIG_MARKET_AREA_CRITERIA";
				break;		
				
				
			case EDATA_SHOW_WELCOME:
				code = "EDATA_SHOW_WELCOME";
				break;
				
			case ADD_CLIENT_PROFILE_WITH_CRITERIA:
				code = "ADD_CLIENT_PROFILE_WITH_CRITERIA";
				break;
				
			case EDATA_TOO_MANY_LISTINGS_RETURNED:
				code = "EDATA_TOO_MANY_LISTINGS_RETURNED";
				break;
			
			case SAVE_CLIENT_PROFILE_NO_TABLE:
				code = "SAVE_CLIENT_PROFILE_NO_TABLE";
				break;
				
			case CLIENT_PROFILE_NO_NAME_WARNING:					
				code = "CLIENT_PROFILE_NO_NAME_WARNING";
				break;

			case CLIENT_PROFILE_DUPLICATE_NAME:
				code = "CLIENT_PROFILE_DUPLICATE_NAME";
				break;
				
			case DELETE_CLIENT_PROFILE_NO_TABLE:
				code = "DELETE_CLIENT_PROFILE_NO_TABLE";
				break;	
				
			case UPDATE_CLIENT_PROFILE_NO_TABLE:
				code = "UPDATE_CLIENT_PROFILE_NO_TABLE";
				break;					

			case FIRST_MARKET_AREA_SYNC:
				code = "FIRST_MARKET_AREA_SYNC";
				break;					
				
			case ASSIGN_LISTING_ID_SAVE:
				code = "ASSIGN_LISTING_ID_SAVE";
				break;
			
			case ASSIGN_LISTING_ID_CANCEL:
				code = "ASSIGN_LISTING_ID_CANCEL";
				break;
			
			// Application Controller
			case APP_CONTROLLER_REFRESH_ALL_VIEWS:
				// The controller cases match values near 2 to the 28th. Passing 268435456 itself
				// matches none of them and returns "268435456".
				code = "APP_CONTROLLER_REFRESH_ALL_VIEWS";
				break;
			
			case CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED:
				code = "CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED";
				break;
				
			case CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE:
				code = "CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE";
				break;
				
			case CONFIG_MARKET_AREA_RECEIVE_PROGRESS:
				code = "CONFIG_MARKET_AREA_RECEIVE_PROGRESS";
				break;	
				
			case CONFIG_MARKET_AREA_STATE_CHANGED:
				code = "CONFIG_MARKET_AREA_STATE_CHANGED";
				break;
				
			case CONFIG_MARKET_AREA_COMPLETE:
				code = "CONFIG_MARKET_AREA_COMPLETE";
				break;
							
			default:
				// String.valueOf turns any value without a case into its decimal text, so this
				// method never returns null for any int. For example, -1, 67587 and 268435456 come
				// back as "-1", "67587" and "268435456".
				code = String.valueOf(macroCode);
		}

		return code;
	}
}
