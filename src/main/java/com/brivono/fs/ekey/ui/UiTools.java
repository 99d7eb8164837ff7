/*
 * Holds the fixed texts of the user interface and builds the texts that depend on state. These
 * include titles and service level from the key configuration, counted headers, prompts, keybox
 * and sync progress and result texts, and label/value records for keybox, sync and heartbeat
 * summaries. Each record list is a Vector of two-element String arrays, label then value, and
 * every one is added through addRecord. The verbose lists begin with the non-verbose records and
 * then add the raw counters. Several switches key on plain action or state numbers, and the keybox
 * action numbers are shared between the progress context and the summary title.
 */
package com.brivono.fs.ekey.ui;

import java.util.Vector;

import com.brivono.fs.ekey.core.ClientProfile;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Hotsheet;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.heartbeat.HBErrorCode;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice;
import com.brivono.fs.ekey.keybox.KBErrorCode;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.server.DSErrorCode;
import com.brivono.fs.ekey.server.MarketAreaSummary;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;

/**
 * Texts of the user interface, and the helpers that build texts from the app's summaries,
 * states and records. Platform independent: nothing here touches an Android view.
 */
public final class UiTools
{
	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private UiTools()
	{
	}

	/**
	 * The constants below are listed in name order. The String arrays among them are button or
	 * choice lists.
	 */
	public static final String ABOUT_CONTEXT = "About";
	public static final String ABOUT_LABEL_APP_VERSION = "Version";
	public static final String ABOUT_LABEL_COMPANY = "Company";
	public static final String ABOUT_LABEL_COPYRIGHT = "Copyright";
	public static final String ABOUT_LABEL_EMAIL_ADDRESS = "E-mail";
	public static final String ABOUT_LABEL_HOTLINE = "Support Hotline";
	public static final String ABOUT_LABEL_KEY_INFORMATION = "Key Information";
	public static final String ABOUT_LABEL_KEY_SERIAL = "Key Serial #";
	public static final String ABOUT_LABEL_SERVICE_LEVEL = "Service Level";
	public static final String ABOUT_LABEL_SUPPORT_INFORMATION = "Support Information";
	public static final String ABOUT_LABEL_WEB = "Web";
	public static final String ACTIVATE_DEMO_MODE_MESSAGE = "Setting up demo mode...";
	public static final String APP_TITLE = "Key";
	public static final String[] ASSIGN_LISTING_ID_BUTTONS = { "Assign", "Not Now" };
	public static final String ASSIGN_LISTING_ID_CONTEXT = "Assign Listing ID";
	public static final String AUTHORIZE_CODE_TITLE = "Authorization Code";
	public static final String AUTHORIZE_CONTEXT = "Authorize";
	public static final String AUTHORIZE_DATA_PLAN_WARNING = "Key uses your phone's data service to update your key. Standard data charges from your carrier may apply.";
	public static final String AUTHORIZE_ENTER_INFO = "Enter the 30-digit authorization code you received from your MLS or association.";
	public static final String AUTHORIZE_READY_PROMPT = "Your key is ready to be authorized. An update will now connect to the server.";
	public static final String AUTHORIZE_RESET_AUTH_PROMPT = "Reset the authorization of this key? All key data on this phone will be deleted.";
	public static final String AUTHORIZE_TAP_TO_FINISH = "Tap here to finish authorizing your key.";
	public static final String CHOOSE_KEYBOX_DEVICE_CONTEXT = "Choose Keybox";
	public static final String CLIENT_PROFILE_MODIFIED = "Modified: ";
	public static final String COMMON_LABEL_BLUETOOTH_LIST = "Bluetooth List";
	public static final String COMMON_LABEL_CANCEL = "Cancel";
	public static final String COMMON_LABEL_CONFIGURE = "Configure";
	public static final String COMMON_LABEL_NO = "No";
	public static final String COMMON_LABEL_NOT_NOW = "Not Now";
	public static final String COMMON_LABEL_OK = "OK";
	public static final String COMMON_LABEL_PLEASE_WAIT = "Please wait...";
	public static final String COMMON_LABEL_RETRY = "Retry";
	public static final String COMMON_LABEL_SAVE = "Save";
	public static final String COMMON_LABEL_UNAVAILABLE = "Unavailable";
	public static final String COMMON_LABEL_WARNING = "Warning";
	public static final String COMMON_LABEL_YES = "Yes";
	public static final String CONFIGURE_MARKET_AREA_CONTEXT = "Market Area";
	public static final String CONFIGURE_MARKET_AREA_MAX_PRICE_LABEL = "Maximum Price";
	public static final String CONFIGURE_MARKET_AREA_MIN_PRICE_LABEL = "Minimum Price";
	public static final String CONFIGURE_MARKET_AREA_NOTHING_SELECTED = "Nothing selected";
	public static final String CONFIGURE_MARKET_AREA_UPDATED = "Market Area Updated";
	public static final String COPYRIGHT = "Copyright (c) Key. All rights reserved.";
	public static final String DELETE_LISTINGS_PROMPT = "Delete all listings stored on this phone?";
	public static final String DELETE_ROSTER_PROMPT = "Delete the agent roster stored on this phone?";
	public static final String DELETE_SECUREKEY_TOKENS_PROMPT = "Delete all SecureKey tokens stored on this phone?";
	public static final String[] DEMO_MODE_DIALOG_BUTTONS = { "Start Demo", "Cancel" };
	public static final String DEMO_MODE_DIALOG_CONTEXT = "Demo Mode";
	public static final String DEMO_MODE_DIALOG_MESSAGE = "Demo mode lets you try Key with sample data. No keybox or server is contacted, and the demo key is reset the next time the application starts. Start demo mode?";
	public static final String DEMO_MODE_PRO_MESSAGE = "Pro features show listings, the agent roster, hotsheets and showings from your MLS. Try them now with sample data?";
	public static final String DIAGNOSTIC_SUPPORT_EMAIL = "support@localhost";
	public static final String EDATA_NO_LISTINGS_AVAILABLE = "No listings are available. Update your key to download listings.";
	public static final String EDATA_NO_LISTINGS_RETURNED = "No listings match your search.";
	public static final String EDATA_NO_PERSONAL_LISTINGS_AVAILABLE = "You have no listings of your own.";
	public static final String EDATA_NO_ROSTER_AVAILABLE = "No roster is available. Update your key to download the roster.";
	public static final String EDATA_NO_ROSTER_RETURNED = "No agents match your search.";
	public static final String EDATA_NO_SHOWINGS_AVAILABLE = "No showings are available.";
	public static final String EDATA_PROGRESS_GET_LISTINGS = "Searching listings...";
	public static final String EDATA_PROGRESS_LOAD_LISTING_TITLE = "Listings";
	public static final String EDATA_PROGRESS_LOAD_PERSONAL_LISTING_TITLE = "My Listings";
	public static final String EDATA_PROGRESS_LOAD_ROSTER_TITLE = "Roster";
	public static final String EDATA_PROGRESS_READING_FROM_DB = "Reading from database...";
	public static final String EDATA_PROMPT_TO_CONFIG_MARKET_AREA_BODY = "Your market area is not configured. Configure it now to choose which listings are downloaded?";
	public static final String EDATA_PROMPT_TO_FIX_MARKAT_AREA_CHANGES = "Your market area needs at least one area, one status and one class. Keep editing it? No discards your changes.";
	public static final String EDATA_PROMPT_TO_SAVE_MARKAT_AREA_CHANGES = "Save the changes to your market area?";
	public static final String EDATA_PROMPT_TO_SYNC = "Update your key now to download the latest data?";
	public static final String EDATA_PROMPT_TO_SYNC_MLS_DATA = "No MLS data is stored on this phone. Update your key now to download it?";
	public static final String EDATA_PRO_DEMO = "Pro Demo";
	public static final String EDATA_ROSTER_DETAILS_UNAVAILABLE = "Details for this agent are not available.";
	public static final String EDATA_TOO_MANY_LISTINGS_RETURNED = "Too many listings match your search. Only the first ones are shown; narrow your search criteria.";
	public static final String EDIT_KEYBOX_SNAPSHOT_TITLE = "Program Keybox";
	public static final String EDIT_SHACKLE_GROUP_HEADER_LABEL = "Shackle Code";
	public static final String EDIT_SHACKLE_HELP_TEXT = "Enter the new 4-digit shackle code in both fields.";
	public static final String ENTER_CBS_REQUIRED_PROMPT = "Enter the Call Before Showing code";
	/**
	 * Index 0 of each feedback choice list is an empty string, so a blank choice comes before the
	 * real answers in the interest, price and source arrays.
	 */
	public static final String[] ENTER_FEEDBACK_INTEREST_STRINGS = { "", "Very Interested", "Somewhat Interested", "Not Interested" };
	public static final String ENTER_FEEDBACK_KEYBOX_SERIAL_LABEL = "Keybox Serial #";
	public static final String[] ENTER_FEEDBACK_PRICE_STRINGS = { "", "Too High", "About Right", "Too Low" };
	public static final String[] ENTER_FEEDBACK_SOURCE_STRINGS = { "", "Sign", "Internet", "Newspaper", "Referral", "Open House", "Other" };
	public static final String FEATURE_NOT_AVAILABLE_IN_DEMO_MODE = "This feature is not available in demo mode.";
	public static final String FEEDBACK_CONTEXT = "Feedback";
	public static final String FEEDBACK_DATE_LABEL = "Date";
	public static final String FEEDBACK_INTEREST_LABEL = "Interest";
	public static final String FEEDBACK_NOTES_LABEL = "Notes";
	public static final String FEEDBACK_PRICE_LABEL = "Price";
	public static final String FEEDBACK_QUESTIONS_GROUP_HEADER = "Questions";
	public static final String FEEDBACK_SOURCE_LABEL = "Source";
	public static final String FEEDBACK_SUMMARY_GROUP_HEADER = "Summary";
	public static final String FONT_CHANGE_WARNING = "The new font size takes effect the next time the application starts. Close the application now?";
	public static final String GOOGLE_MAPS_NOT_INSTALLED_BODY = "A maps application is needed to show this address. Install one now?";
	public static final String[] GOOGLE_MAPS_NOT_INSTALLED_BUTTONS = { "Install", "Cancel" };
	public static final String GOOGLE_MAPS_NOT_INSTALLED_HEADER = "Maps Not Installed";
	public static final String GOOGLE_MAPS_OTA_URL = "market://details?id=com.google.android.apps.maps";
	public static final String HOME_GET_EKEY_URL = "file:///android_asset/get_ekey.htm";
	public static final String HOME_HELP_URL = "file:///android_asset/home_help.htm";
	public static final String HOME_MENU_OBTAIN_KEY = "Obtain Key";
	public static final String HOME_NEWS_URL = "file:///android_asset/news.htm";
	public static final String HOME_SUPRAWEB_URL = "file:///android_asset/supraweb.htm";
	public static final String KEYBOX_ACTIVITY_CONTEXT = "Keybox Activity";
	public static final String KEYBOX_ACTIVITY_DETAIL_CONTEXT = "Activity Detail";
	public static final String KEYBOX_ACTIVITY_DETAIL_LABEL_AGENT = "Agent";
	public static final String KEYBOX_ACTIVITY_DETAIL_LABEL_KEY = "Key Serial #";
	public static final String KEYBOX_ACTIVITY_DETAIL_LABEL_KEYBOX = "Keybox Serial #";
	public static final String KEYBOX_ACTIVITY_DETAIL_LABEL_PHONE = "Phone";
	public static final String KEYBOX_ACTIVITY_DETAIL_LABEL_TIMESTAMP = "Time";
	public static final String KEYBOX_ACTIVITY_DETAIL_SUMMARY_HEADER_LABEL = "Summary";
	public static final String KEYBOX_ACTIVITY_LIST_DELETE_ALL_PROMPT = "Delete all activity for this keybox?";
	public static final String KEYBOX_ACTIVITY_LIST_DELETE_PROMPT = "Delete this activity entry?";
	public static final String KEYBOX_INVENTORY_CONTEXT = "Inventory";
	public static final String KEYBOX_INVENTORY_CONTEXT_SINGULAR = "Keybox";
	public static final String KEYBOX_NO_KEYBOX_ACTIVITY_AVAILABLE = "No activity is stored for this keybox. Read the keybox to get its activity.";
	public static final String KEYBOX_PROGRESS_CANCELLING = "Cancelling...";
	public static final String KEYBOX_PROGRESS_PAIRING_PROMPT = "If asked for a pairing PIN, enter 0000.";
	public static final String KEYBOX_PROGRESS_STATE_BEGIN_COMMUNICATION_IRDA = "Communicating with the keybox...";
	public static final String KEYBOX_SNAPSHOT_DONE_PROMPT = "Leave Program Keybox? Any changes not yet programmed into the keybox will be discarded.";
	public static final String KEYBOX_SNAPSHOT_EDIT_AGENT_NOTE_LABEL = "Agent Note";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_ADDRESS_LABEL = "Address";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_CITY_LABEL = "City";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_EMAIL_LABEL = "Email";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_FAX_LABEL = "Fax";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_NAME_LABEL = "Name";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_OFFICE_LABEL = "Office";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_PHONE_LABEL = "Phone";
	public static final String KEYBOX_SNAPSHOT_EDIT_BC_STATE_LABEL = "State";
	public static final String KEYBOX_SNAPSHOT_EDIT_CBS_CODE_LABEL = "CBS Code";
	public static final String KEYBOX_SNAPSHOT_EDIT_CLIENT_NAME_LABEL = "Client Name";
	public static final String KEYBOX_SNAPSHOT_EDIT_END_TIME_LABEL = "End Time";
	public static final String KEYBOX_SNAPSHOT_EDIT_LISTING_ADDRESS_LABEL = "Listing Address";
	public static final String KEYBOX_SNAPSHOT_EDIT_LISTING_FLYER_LABEL = "Listing Flyer";
	public static final String KEYBOX_SNAPSHOT_EDIT_LISTING_ID_LABEL = "Listing ID";
	public static final String KEYBOX_SNAPSHOT_EDIT_MLS_NAME_LABEL = "MLS Name";
	public static final String KEYBOX_SNAPSHOT_EDIT_OCCUPANT_NAME_LABEL = "Occupant Name";
	public static final String KEYBOX_SNAPSHOT_EDIT_SATURDAY_ACCESS_HOURS_LABEL = "Saturday Access Hours";
	public static final String KEYBOX_SNAPSHOT_EDIT_START_TIME_LABEL = "Start Time";
	public static final String KEYBOX_SNAPSHOT_EDIT_SUNDAY_ACCESS_HOURS_LABEL = "Sunday Access Hours";
	public static final String KEYBOX_SNAPSHOT_EDIT_WEEKDAY_ACCESS_HOURS_LABEL = "Weekday Access Hours";
	public static final String KEYBOX_SNAPSHOT_KEYBOX_SERIAL_LABEL = "Keybox Serial #";
	public static final String KEYBOX_SNAPSHOT_LABEL_ACCESS_HOURS_SECTION_HEADER = "Access Hours";
	public static final String KEYBOX_SNAPSHOT_LABEL_AGENT_NOTE = "Agent Note";
	public static final String KEYBOX_SNAPSHOT_LABEL_BATTERY = "Battery";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_ADDRESS = "Address";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_CITY = "City";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_EMAIL = "Email";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_FAX = "Fax";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_NAME = "Name";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_OFFICE = "Office";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_PHONE = "Phone";
	public static final String KEYBOX_SNAPSHOT_LABEL_BC_STATE = "State";
	public static final String KEYBOX_SNAPSHOT_LABEL_BUSINESS_CARD_SECTION_HEADER = "Business Card";
	public static final String KEYBOX_SNAPSHOT_LABEL_CBS_CODE = "CBS Code";
	public static final String KEYBOX_SNAPSHOT_LABEL_CBS_REQUIRED = "CBS Required";
	public static final String KEYBOX_SNAPSHOT_LABEL_CLIENT = "Client";
	public static final String KEYBOX_SNAPSHOT_LABEL_FEEDBACK_REQUIRED = "Feedback Required";
	public static final String KEYBOX_SNAPSHOT_LABEL_LISTING_ADDRESS = "Listing Address";
	public static final String KEYBOX_SNAPSHOT_LABEL_LISTING_DATE = "Listing Date";
	public static final String KEYBOX_SNAPSHOT_LABEL_LISTING_FLYER = "Listing Flyer";
	public static final String KEYBOX_SNAPSHOT_LABEL_LISTING_ID = "Listing ID";
	public static final String KEYBOX_SNAPSHOT_LABEL_LISTING_INFO_SECTION_HEADER = "Listing Info";
	public static final String KEYBOX_SNAPSHOT_LABEL_MLS = "MLS";
	public static final String KEYBOX_SNAPSHOT_LABEL_OCCUPANT = "Occupant";
	public static final String KEYBOX_SNAPSHOT_LABEL_SETTINGS_SECTION_HEADER = "Settings";
	public static final String KEYBOX_SNAPSHOT_LABEL_SHACKLE_CODE = "Shackle Code";
	public static final String KEYBOX_SNAPSHOT_LABEL_SUMMARY_SECTION_HEADER = "Summary";
	public static final String KEYBOX_SNAPSHOT_LABEL_TIMED_ACCESS_SECTION_HEADER = "Timed Access";
	public static final String KEYBOX_SNAPSHOT_LABEL_TIME_ACCESS_CHOICE_DISABLED = "Disabled";
	public static final String KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_SATURDAY = "Saturday";
	public static final String KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_SUNDAY = "Sunday";
	public static final String KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_WEEKDAY = "Weekdays";
	public static final String KEYBOX_SNAPSHOT_LABEL_TIME_STAMP = "Last Read";
	public static final String KEYBOX_SNAPSHOT_UNDO_PROMPT = "Discard the changes made to this keybox?";
	public static final String KEY_UPDATED_DETAIL = "Your key is up to date.";
	public static final String KEY_UPDATED_HEADER = "Key Updated";
	/**
	 * CoreTools.scheduleAutoSync passes this as the first launch argument, followed by the sync
	 * time in milliseconds. CoreTools.cancelAutoSync passes it alone.
	 */
	public static final String LAUNCH_ARGS_AUTO_SYNC = "AutoSync";
	public static final String LAUNCH_INFO = "To use Key, authorize this phone with the code from your MLS, or try demo mode.";
	public static final String LISTING_ADVANCED_SEARCH_CONFIGURE_BATHROOMS = "Bathrooms";
	public static final String LISTING_ADVANCED_SEARCH_CONFIGURE_BEDROOMS = "Bedrooms";
	public static final String LISTING_ADVANCED_SEARCH_CRITERIA_LABEL = "Search Criteria";
	public static final String LISTING_ADVANCED_SEARCH_UNLIMITED = "Unlimited";
	public static final String LISTING_CONTEXT_PLURAL = "Listings";
	public static final String LISTING_DETAIL_DETAILS = "Details";
	public static final String LISTING_DETAIL_LISTING_AGENT = "Listing Agent";
	public static final String LISTING_ID_PREFIX = "Listing #";
	public static final String LISTING_SEARCH_CRITERIA = "Search Criteria";
	public static final String LISTING_SEARCH_MENU_CUSTOM_SEARCH = "Custom Search";
	public static final String LISTING_SEARCH_MENU_HOTSHEETS = "Hotsheets";
	public static final String LISTING_SEARCH_MENU_MY_LISTINGS = "My Listings";
	public static final String LISTING_SEARCH_MENU_QUICK_SEARCH = "Quick Search";
	public static final String LISTING_SEARCH_MENU_SAVED_SEARCH = "Saved Search";
	public static final String LISTING_SEARCH_MENU_SAVED_SEARCHES = "Saved Searches";
	public static final String MESSAGES_CONTEXT_PLURAL = "Messages";
	public static final String MESSAGE_DETAIL_DETAILS_HEADER = "Details";
	public static final String MESSAGE_DETAIL_LABEL_DATE = "Date";
	public static final String MESSAGE_DETAIL_LABEL_FROM = "From";
	public static final String MESSAGE_DETAIL_MESSAGE_HEADER = "Message";
	public static final String MLS_STORAGE_PATH_CHANGE_BODY = "The storage location of your MLS data has changed. Update your key now to download it again?";
	public static final String[] MLS_STORAGE_PATH_CHANGE_BUTTONS = { "Update Now", "Later" };
	public static final String MLS_STORAGE_PATH_CHANGE_HEADER = "MLS Data Moved";
	public static final String MSG_ORIGIN_EKEY = "Key";
	public static final String NO_MESSAGES_AVAILABLE = "You have no messages.";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_AGENT_NOTE = "Agent Note";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_ADDRESSS = "Address";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_CITY = "City";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_EMAIL = "Email";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_FAX = "Fax";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_NAME = "Name";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_OFFICE = "Office";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_PHONE = "Phone";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BC_STATE = "State";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_BUSINESS_CARD_FULL = "Business Card";
	public static final String OBTAIN_KEY_SUMMARY_LABEL_LISTING_FLYER = "Listing Flyer";
	/**
	 * OTA_ADDRESS holds the same asset page as HOME_HELP_URL and SUPPORT_WEBSITE.
	 */
	public static final String OTA_ADDRESS = "file:///android_asset/home_help.htm";
	public static final String PAIRING_LIST_FULL_HEADER = "Pairing List Full";
	public static final String POST_SYNC_MESSAGES_PROMPT = "You have new messages. Read them now?";
	public static final String[] POST_SYNC_MESSAGE_PROMPT_BUTTONS = { "Read", "Later" };
	public static final String PREMIUM_ACCESS_REQUIRES_EXTERNAL_STORAGE = "Pro features need a memory card to store MLS data. Insert a memory card and try again.";
	public static final String PREMIUM_ACCESS_WARNING_DETAIL = "Pro features are not available with this key.";
	public static final String PREMIUM_ACCESS_WARNING_HEADER = "Pro Data";
	public static final String PREMIUM_ACCESS_WELCOME = "Welcome to Key Pro. Configure your market area now to choose which listings are downloaded?";
	public static final String PROMPT_FOR_FEEDBACK_CONTEXT = "Feedback";
	public static final String PROMPT_FOR_FEEDBACK_MESSAGE = "Would you like to leave feedback for this showing now?";
	public static final String ROSTER_CONTEXT_SINGULAR = "Agent";
	public static final String ROSTER_DETAIL_CONTEXT = "Agent Details";
	public static final String ROSTER_DETAIL_LABEL_AGENT_EMAIL = "E-mail";
	public static final String ROSTER_DETAIL_LABEL_AGENT_PHONE = "Agent Phone";
	public static final String ROSTER_DETAIL_LABEL_OFFICE_NAME = "Office";
	public static final String ROSTER_DETAIL_LABEL_OFFICE_PHONE = "Office Phone";
	public static final String ROSTER_DETAIL_LABEL_OFFICE_SUB_HEADER = "Office";
	public static final String ROSTER_SEARCH_CRITERIA = "Search Criteria";
	public static final String SAVE_CLIENT_PROFILE_DUPLICATE_NAME_WARNING = "A saved search with this name already exists. Please choose another name.";
	public static final String SAVE_CLIENT_PROFILE_EMPTY_NAME_WARNING = "Please enter a name for this search.";
	public static final String SAVE_SEARCH_CONTEXT = "Save Search";
	public static final String SAVE_SEARCH_ENTER_NAME = "Name";
	public static final String SAVE_SEARCH_ENTER_NOTES = "Notes";
	public static final String SECUREKEY_TOKEN_NOT_AVAILABLE = "No SecureKey token is available. Update your key to get new tokens.";
	public static final String SETTINGS_AUDIO_FEEDBACK_ENABLED_LABEL = "Sounds";
	public static final String SETTINGS_AUTO_SYNC_ENABLE_LABEL = "Automatic Update";
	public static final String SETTINGS_BASIC_SECTION_LABEL = "Basic";
	public static final String SETTINGS_CONTEXT = "Settings";
	public static final String SETTINGS_DOWNLOAD_LISTING_LABEL = "Download Listings";
	public static final String SETTINGS_DOWNLOAD_ROSTER_LABEL = "Download Roster";
	public static final String SETTINGS_LOGGING_LEVEL_LABEL = "Logging Level";
	public static final String SETTINGS_NOTIFICATIONS_ENABLE_LABEL = "Notifications";
	public static final String SETTINGS_PRO_SECTION_LABEL = "Pro";
	public static final String SETTINGS_TRAINING_MODE_LABEL = "Training Mode";
	public static final String SETTINGS_VIBRATE_FEEDBACK_ENABLED_LABEL = "Vibrate";
	public static final String SETTINGS_WARN_ABOUT_IGNORE_LOG_LIMIT = "Listing limits are now ignored. Downloading all listings may take a long time and use a lot of storage.";
	public static final String SHOWING_CONTEXT_PLURAL = "Showings";
	public static final String SHOWING_CONTEXT_SINGULAR = "Showing";
	public static final String SHOWING_DETAIL_CONTEXT = "Showing Details";
	public static final String SHOWING_DETAIL_LABEL_ADDRESS = "Address";
	public static final String SHOWING_DETAIL_LABEL_AGENT = "Agent";
	public static final String SHOWING_DETAIL_LABEL_DATE = "Date";
	public static final String SHOWING_DETAIL_LABEL_KEYBOX = "Keybox Serial #";
	public static final String SHOWING_DETAIL_LABEL_PHONE = "Phone";
	public static final String STATUS_NOTIFICATION_HEADER = "Notification";
	public static final String SUPPORT_ADDRESS = "Customer Support";
	public static final String SUPPORT_EMAIL = "support@localhost";
	public static final String SUPPORT_EMAIL_SUBJECT = "Key Support Request";
	public static final String SUPPORT_PHONE_NUMBER = "555-0100";
	public static final String SUPPORT_WEBSITE = "file:///android_asset/home_help.htm";
	public static final String SUPPORT_WEBSITE_SHORT = "Key Help";
	public static final String SYNC_MESSAGE_DATE = "Last Update";
	public static final String SYNC_MESSAGE_FROM = "Key";

	//=========================================
	//              Titles and counts
	//=========================================

	public static String getAppTitle(LocalDatabase localDatabase)
	{
		// getKeyConfig fills the fresh KeyConfig and returns 0 on success. A null database or a
		// non-zero result gives the bare title. Otherwise the service level picks a suffix: demo
		// gives APP_TITLE plus " Demo", information gives " Pro", and any other level the bare
		// title.
		KeyConfig keyConfig = new KeyConfig();
		if ((localDatabase == null) || (localDatabase.getKeyConfig(keyConfig) != 0))
		{
			return APP_TITLE;
		}
		switch (keyConfig.serviceLevel)
		{
		case KeyConfig.SERVICE_LEVEL_DEMO:
			return APP_TITLE + " Demo";
		case KeyConfig.SERVICE_LEVEL_INFORMATION:
			return APP_TITLE + " Pro";
		default:
			return APP_TITLE;
		}
	}

	public static String getServiceLevel(LocalDatabase localDatabase)
	{
		KeyConfig keyConfig = new KeyConfig();
		// Unlike getAppTitle, this calls the database directly, so the caller must pass one. A
		// non-zero read result gives COMMON_LABEL_UNAVAILABLE.
		if (localDatabase.getKeyConfig(keyConfig) != 0)
		{
			return COMMON_LABEL_UNAVAILABLE;
		}
		switch (keyConfig.serviceLevel)
		{
		case KeyConfig.SERVICE_LEVEL_ACCESS:
			return "Access";
		case KeyConfig.SERVICE_LEVEL_INFORMATION:
			return "Pro";
		case KeyConfig.SERVICE_LEVEL_DEMO:
			return "Demo";
		default:
			// A level outside the three named cases is shown as its number; for example, a level
			// of 7 gives "7".
			return String.valueOf(keyConfig.serviceLevel);
		}
	}

	public static String formatEmailSupportBody(LocalDatabase localDatabase)
	{
		// Builds the starting text of a support e-mail: serial, service level, app version, device
		// and platform, one per line. A blank line and the request for the user's own description
		// follow.
		StringBuffer sb = new StringBuffer();
		KeyIDCookie keyIdCookie = new KeyIDCookie();
		sb.append(ABOUT_LABEL_KEY_SERIAL).append(": ");
		// The serial comes from the key ID cookie. A non-zero read result prints
		// COMMON_LABEL_UNAVAILABLE in its place.
		sb.append((localDatabase.getCookie(keyIdCookie) == 0) ? String.valueOf(keyIdCookie.serialNumber) : COMMON_LABEL_UNAVAILABLE);
		sb.append("\n").append(ABOUT_LABEL_SERVICE_LEVEL).append(": ").append(getServiceLevel(localDatabase));
		sb.append("\n").append(ABOUT_LABEL_APP_VERSION).append(": ").append(DeviceTools.getAppVersion());
		sb.append("\nDevice: ").append(DeviceTools.getDeviceType());
		sb.append("\nPlatform: ").append(DeviceTools.getPlatformVersion());
		sb.append("\n\nPlease describe your question or problem below:\n\n");
		return sb.toString();
	}

	public static String formatContextText(int count, String singular, String plural)
	{
		// Only a count of exactly 1 takes the singular. For example, 0 gives "0 Entries", 1 gives
		// "1 Entry", 2 gives "2 Entries", and a negative count also takes the plural.
		return count + " " + ((count == 1) ? singular : plural);
	}

	public static String formatGenericListTableHeader(int count)
	{
		return formatContextText(count, "Entry", "Entries");
	}

	public static String formatKeyboxActivityHeader(int count)
	{
		return formatContextText(count, "Activity Record", "Activity Records");
	}

	public static String formatKeyboxInventoryHeader(int count)
	{
		// Keyboxes needs its own plural form: 1 gives "1 Keybox", 3 gives "3 Keyboxes".
		return formatContextText(count, KEYBOX_INVENTORY_CONTEXT_SINGULAR, "Keyboxes");
	}

	public static String formatMessagesHeader(int count)
	{
		return formatContextText(count, "Message", MESSAGES_CONTEXT_PLURAL);
	}

	//=========================================
	//              Prompts
	//=========================================

	public static String formatPromptForListingIdText(long keyboxSerialNumber)
	{
		return "Keybox " + keyboxSerialNumber + " has no listing ID. Assign a listing ID to it now?";
	}

	public static String getDeleteKeyboxPrompt(long keyboxSerialNumber)
	{
		return "Remove keybox " + keyboxSerialNumber + " from your inventory?";
	}

	public static String formatDeleteClientProfileText(ClientProfile profile)
	{
		return "Delete the saved search \"" + profile.name + "\"?";
	}

	public static String getPairingListFullPrompt(boolean keyboxPaired)
	{
		// The flag picks between two texts: one for a keybox that was paired anyway, and one
		// asking the user to free space and try again.
		return keyboxPaired
			? "The keybox was paired, but the phone's Bluetooth pairing list is full. Delete unused keyboxes from the Bluetooth list."
			: "The phone's Bluetooth pairing list is full. Delete unused keyboxes from the Bluetooth list and try again.";
	}

	public static String getSecureKeyWarningMessage(int tokenCount)
	{
		// Zero or fewer tokens give the not-available text. One to four tokens give a count
		// warning, with the plural s dropped only for 1: 1 gives "Only 1 ... token left", 3 gives
		// "Only 3 ... tokens left". Five or more return an empty string.
		if (tokenCount <= 0)
		{
			return SECUREKEY_TOKEN_NOT_AVAILABLE;
		}
		if (tokenCount < 5)
		{
			return "Only " + tokenCount + " SecureKey token" + ((tokenCount == 1) ? "" : "s")
				+ " left. Update your key to get new tokens.";
		}
		return "";
	}

	//=========================================
	//              Keybox
	//=========================================

	public static String getKeyboxProgressContext(int action)
	{
		// Action codes 0 to 5 name the keybox operations. getKeyboxSummaryText and
		// getKeyboxSummarySessionInfoNonVerbose reuse this mapping, and an unknown action falls
		// back to "Keybox".
		switch (action)
		{
		case 0: return HOME_MENU_OBTAIN_KEY;
		case 1: return "Release Shackle";
		case 2: return "Add Keybox";
		case 3: return EDIT_KEYBOX_SNAPSHOT_TITLE;
		case 4: return "Read Activity";
		case 5: return "Update Keybox Firmware";
		default: return "Keybox";
		}
	}

	public static String getKeyboxProgressText(int state, BluetoothKeyboxDevice device)
	{
		// The device is labelled by its friendly name. A null or empty name falls back to the
		// Bluetooth address, and a null device falls back to the word "keybox".
		String name = (device != null) ? device.getFriendlyName() : null;
		if ((name == null) || (name.length() == 0))
		{
			name = (device != null) ? device.getAddress() : "keybox";
		}
		// Only the connecting and communicating states name the device, for example "Connecting to
		// <name>...". Unknown states give the wait text.
		switch (state)
		{
		case 1: return "Searching for keybox...";
		case 2: return "Connecting to " + name + "...";
		case 3: return "Communicating with " + name + "...";
		case 4: return "Working...";
		case 5: return "Finishing...";
		case 6: return "Disconnecting...";
		default: return COMMON_LABEL_PLEASE_WAIT;
		}
	}

	private static String getKeyboxErrorText(int exitCode)
	{
		// The three lockout codes share one message, and so do the two connect failures and the
		// two receive failures. Codes without a case show the name from KBErrorCode.toString, as
		// in "Keybox error <name>.".
		switch (exitCode)
		{
		case KBErrorCode.INCORRECT_PIN: return "Incorrect PIN code.";
		case KBErrorCode.INCORRECT_SHACKLE: return "Incorrect shackle code.";
		case KBErrorCode.INCORRECT_PROGRAMMING_CODE: return "Incorrect programming code.";
		case KBErrorCode.KEY_EXPIRED: return "Your key has expired.";
		case KBErrorCode.KEY_NOT_UPDATED: return "Your key is not updated.";
		case KBErrorCode.WRONG_CBS_CODE: return "Incorrect Call Before Showing code.";
		case KBErrorCode.ACCESS_HOUR_RESTRICTION: return "The keybox is outside its access hours.";
		case KBErrorCode.NOT_OWNER_OF_KEYBOX: return "You are not the owner of this keybox.";
		case KBErrorCode.BAD_CODE_LOCKOUT:
		case KBErrorCode.OBTAIN_KEY_LOCKOUT:
		case KBErrorCode.KEY_LOCKED_OUT: return "The keybox is locked out.";
		case KBErrorCode.NO_DEVICES_FOUND: return "No keybox was found.";
		case KBErrorCode.BLUETOOTH_DISABLED: return "Bluetooth is turned off.";
		case KBErrorCode.INTERRUPTED: return "The operation was cancelled.";
		case KBErrorCode.CONNECT_IO_ERROR:
		case KBErrorCode.CONNECT_TIMEOUT: return "Could not connect to the keybox.";
		case KBErrorCode.RECEIVE_TIMEOUT:
		case KBErrorCode.NO_RESPONSE: return "The keybox did not respond.";
		default: return "Keybox error " + KBErrorCode.toString(exitCode) + ".";
		}
	}

	private static String getKeyboxResolutionText(int exitCode)
	{
		// Gives the advice line that goes with getKeyboxErrorText. An interrupted session gets an
		// empty string, which getKeyboxSummaryText treats as no advice. Codes with no case here,
		// including no device found and the connect and receive failures, get the generic text
		// about holding the phone near the keybox, with the support number.
		switch (exitCode)
		{
		case KBErrorCode.INCORRECT_PIN:
		case KBErrorCode.INCORRECT_SHACKLE:
		case KBErrorCode.INCORRECT_PROGRAMMING_CODE:
		case KBErrorCode.WRONG_CBS_CODE: return "Check the code and try again.";
		case KBErrorCode.KEY_EXPIRED:
		case KBErrorCode.KEY_NOT_UPDATED: return "Update your key and try again.";
		case KBErrorCode.ACCESS_HOUR_RESTRICTION: return "Try again during the keybox's access hours.";
		case KBErrorCode.BAD_CODE_LOCKOUT:
		case KBErrorCode.OBTAIN_KEY_LOCKOUT:
		case KBErrorCode.KEY_LOCKED_OUT: return "Wait a few minutes and try again.";
		case KBErrorCode.BLUETOOTH_DISABLED: return "Turn on Bluetooth and try again.";
		case KBErrorCode.INTERRUPTED: return "";
		default: return "Hold the phone near the keybox, wake the keybox and try again. If the problem continues, contact support at " + SUPPORT_PHONE_NUMBER + ".";
		}
	}

	public static void getKeyboxSummaryText(KeyboxSessionSummary summary, StringBuffer title, StringBuffer header,
		StringBuffer detailTitle, StringBuffer detail)
	{
		// Appends to the caller's four buffers, so any text already in them stays in front. Exit
		// code 0 means success: the title depends on the action, and the header is filled only
		// when the serial is known. Otherwise the error text becomes the title and "<context>
		// failed" the header, and the advice fills detailTitle and detail only when it is not
		// empty.
		String context = getKeyboxProgressContext(summary.action);
		if (summary.exitCode == 0)
		{
			switch (summary.action)
			{
			case 0: title.append("Key obtained"); break;
			case 1: title.append("Shackle released"); break;
			case 2: title.append("Keybox added to inventory"); break;
			case 3: title.append("Keybox programmed"); break;
			// Action 4 puts the count in the title: 12 records read give "12 activity records
			// read". Actions 5 and above give "<context> complete", such as "Update Keybox
			// Firmware complete".
			case 4: title.append(summary.showingsRead + " activity records read"); break;
			default: title.append(context + " complete"); break;
			}
			if (summary.serialNumber != 0)
			{
				// A serial of 0 counts as unknown and leaves the header empty; 12345 gives "Keybox
				// 12345".
				header.append(KEYBOX_INVENTORY_CONTEXT_SINGULAR + " " + summary.serialNumber);
			}
		}
		else
		{
			title.append(getKeyboxErrorText(summary.exitCode));
			header.append(context + " failed");
			String resolution = getKeyboxResolutionText(summary.exitCode);
			if (resolution.length() > 0)
			{
				detailTitle.append("What to do");
				detail.append(resolution);
			}
		}
	}

	private static void addRecord(Vector records, String label, String value)
	{
		// Each record is a two-element array, label then value. A null value is stored as an empty
		// string, so the value slot is never null.
		records.addElement(new String[] { label, (value != null) ? value : "" });
	}

	private static String formatTime(long time)
	{
		// A time of 0 or less counts as unset and shows as an empty string. A set time is shown in
		// the United States date format from DateTools.
		return (time > 0) ? DateTools.formatUnitedStates(DateTools.toCalendar(time)) : "";
	}

	private static String formatDuration(long start, long end)
	{
		// An end before its start reports 0 ms. For example, start 1000 and end 1250 give "250
		// ms", while end 900 gives "0 ms".
		return ((end >= start) ? (end - start) : 0) + " ms";
	}

	public static Vector getKeyboxSummarySessionInfoNonVerbose(KeyboxSessionSummary summary)
	{
		Vector records = new Vector();
		addRecord(records, "Action", getKeyboxProgressContext(summary.action));
		// The result is "Success" for exit code 0; any other code shows its name from
		// KBErrorCode.toString.
		addRecord(records, "Result", (summary.exitCode == 0) ? "Success" : KBErrorCode.toString(summary.exitCode));
		addRecord(records, "Start Time", formatTime(summary.startTime));
		addRecord(records, "Session Time", formatDuration(summary.startTime, summary.endTime));
		return records;
	}

	public static Vector getKeyboxSummaryKeyboxInfoNonVerbose(KeyboxSessionSummary summary)
	{
		Vector records = new Vector();
		// Serial and system code print as plain numbers. The version strings come from the
		// summary's getters, and a null one becomes an empty value through addRecord.
		addRecord(records, "Serial #", String.valueOf(summary.serialNumber));
		addRecord(records, "System Code", String.valueOf(summary.systemCode));
		addRecord(records, "Firmware", summary.getFirmwareVersion());
		addRecord(records, "Hardware", summary.getHardwareVersion());
		// The battery level has a percent sign appended: 80 gives "80%".
		addRecord(records, "Battery", summary.getRemainingBatteryLevel() + "%");
		return records;
	}

	public static Vector getKeyboxSummaryInfo(KeyboxSessionSummary summary)
	{
		// The verbose list starts with the four session records. It then adds the five keybox
		// records one by one, and then the raw exit code, exception details, Bluetooth data and
		// counters.
		Vector records = getKeyboxSummarySessionInfoNonVerbose(summary);
		Vector keybox = getKeyboxSummaryKeyboxInfoNonVerbose(summary);
		for (int i = 0; i < keybox.size(); i++)
		{
			records.addElement(keybox.elementAt(i));
		}
		// The raw exit code is repeated here as a number, next to its name in the Result record
		// above.
		addRecord(records, "Exit Code", String.valueOf(summary.exitCode));
		addRecord(records, "Exception State", String.valueOf(summary.caughtExceptionState));
		// A null exception records an empty value instead of the word null.
		addRecord(records, "Exception", (summary.caughtException != null) ? summary.caughtException.toString() : "");
		addRecord(records, "Bluetooth Address", summary.bluetoothAddress);
		addRecord(records, "Bluetooth Firmware", summary.getBluetoothFirmwareVersion());
		addRecord(records, "Product Code", String.valueOf(summary.productCode));
		addRecord(records, "Frames Sent", String.valueOf(summary.totalFramesTransmitted));
		addRecord(records, "Bytes Sent", String.valueOf(summary.totalBytesSent));
		addRecord(records, "Bytes Received", String.valueOf(summary.totalBytesReceived));
		// Discovery and connect times are printed as stored, with " ms" appended and no
		// conversion.
		addRecord(records, "Discovery Time", summary.discoveryTime + " ms");
		addRecord(records, "Connect Time", summary.connectTime + " ms");
		addRecord(records, "Showings Read", String.valueOf(summary.showingsRead));
		return records;
	}

	//=========================================
	//              Sync
	//=========================================

	public static String getSyncProgressHeader(int launchType)
	{
		// Launch types 1 and 5 share the full-update header, 2 gives the automatic one, and any
		// other type gives the generic header. getSyncSummaryInfoNonVerbose reuses this text as
		// the Type record.
		switch (launchType)
		{
		case 2: return "Automatic Update";
		case 1:
		case 5: return "Full Update";
		default: return "Updating Key";
		}
	}

	public static String getSyncProgressStateText(int state)
	{
		switch (state)
		{
		// Sync states 0 to 5 run from authorizing to processing. An unknown state returns an empty
		// string, not the wait text.
		case 0: return "Authorizing";
		case 1: return "Verifying key";
		case 2: return "Exchanging data";
		case 3: return "Downloading files";
		case 4: return "Confirming";
		case 5: return "Processing";
		default: return "";
		}
	}

	public static String getSyncProgressSubStateText(int subState)
	{
		// Sub-states 0 to 6 describe the step inside the current state, and an unknown one gives
		// an empty string.
		switch (subState)
		{
		case 0: return "Connecting...";
		case 1: return "Preparing...";
		case 2: return "Sending...";
		case 3: return "Receiving...";
		case 4: return "Verifying...";
		case 5: return "Reading...";
		case 6: return "Disconnecting...";
		default: return "";
		}
	}

	public static String getSyncProcessStateText(int processState)
	{
		switch (processState)
		{
		// Process states 0 to 7 cover reading and applying the downloaded records. An unknown one
		// gives an empty string.
		case 0: return "Reading header";
		case 1: return "Reading records";
		case 2: return "Reading deletions";
		case 3: return "Reading additions";
		case 4: return "Deleting records";
		case 5: return "Adding records";
		case 6: return "Saving changes";
		case 7: return "Indexing records";
		default: return "";
		}
	}

	public static String getSyncProgressReceiveText(long bytesReceived, long totalBytes)
	{
		// Integer division rounds both values down to whole KB. For example, 1500 of 204800 bytes
		// gives "Receiving 1 of 200 KB...", and under 1024 bytes shows 0.
		return "Receiving " + (bytesReceived / 1024) + " of " + (totalBytes / 1024) + " KB...";
	}

	public static void getSyncSummaryText(SyncSummary summary, StringBuffer header, StringBuffer body)
	{
		// Success writes only the header. Failure names the error code through
		// DSErrorCode.toString, adds the server's error text after a space when there is any, and
		// puts the retry advice with the support number in the body.
		if (summary.exitCode == 0)
		{
			header.append("Your key has been updated.");
		}
		else
		{
			header.append("The update failed: " + DSErrorCode.toString(summary.exitCode) + ".");
			if ((summary.dsSyncError != null) && (summary.dsSyncError.length() > 0))
			{
				header.append(" " + summary.dsSyncError);
			}
			body.append("Check that the phone has data coverage and try again. If the problem continues, contact support at "
				+ SUPPORT_PHONE_NUMBER + ".");
		}
	}

	public static Vector getSyncSummaryInfoNonVerbose(SyncSummary summary)
	{
		Vector records = new Vector();
		addRecord(records, "Type", getSyncProgressHeader(summary.launchType));
		// Uses the same Success-or-name rule as the keybox lists, but with DSErrorCode for the
		// name.
		addRecord(records, "Result", (summary.exitCode == 0) ? "Success" : DSErrorCode.toString(summary.exitCode));
		addRecord(records, "Start Time", formatTime(summary.startTime));
		addRecord(records, "Total Time", formatDuration(summary.startTime, summary.endTime));
		return records;
	}

	public static Vector getSyncSummaryInfo(SyncSummary summary)
	{
		Vector records = getSyncSummaryInfoNonVerbose(summary);
		addRecord(records, "Exit Code", String.valueOf(summary.exitCode));
		addRecord(records, "Roster Exit Code", String.valueOf(summary.rosterExitCode));
		addRecord(records, "Listing Exit Code", String.valueOf(summary.listingExitCode));
		// Exception state and sub-state are joined with a dot; states 3 and 2 give "3.2".
		addRecord(records, "Exception State", summary.caughtExceptionState + "." + summary.caughtExceptionSubState);
		addRecord(records, "Exception", (summary.caughtException != null) ? summary.caughtException.toString() : "");
		// The server error may be null here; addRecord stores that as an empty value.
		addRecord(records, "Server Error", summary.dsSyncError);
		addRecord(records, "Web Calls", String.valueOf(summary.totalWebCalls));
		addRecord(records, "Bytes Sent", String.valueOf(summary.totalBytesSent));
		addRecord(records, "Bytes Received", String.valueOf(summary.totalBytesReceived));
		// Connect and process totals are printed as stored, with " ms" appended.
		addRecord(records, "Connect Time", summary.totalConnectTime + " ms");
		addRecord(records, "Process Time", summary.totalProcessTime + " ms");
		return records;
	}

	public static String getListingSyncErrorMessage(int exitCode)
	{
		// The listing exit code is named through DSErrorCode.toString inside the parentheses. The
		// roster message below follows the same pattern.
		return "Listings could not be downloaded during the last update (" + DSErrorCode.toString(exitCode)
			+ "). They will be downloaded again at the next update.";
	}

	public static String getRosterSyncErrorMessage(int exitCode)
	{
		return "The agent roster could not be downloaded during the last update (" + DSErrorCode.toString(exitCode)
			+ "). It will be downloaded again at the next update.";
	}

	public static String formatInfoSourceErrorSubject(String infoSourceName)
	{
		return infoSourceName + " Error";
	}

	public static String formatInfoSourceProcessErrorMessage(String infoSourceName, String dsSyncError)
	{
		// The server's error text is added after a space only when it is present and not empty;
		// otherwise the sentence ends after "processed.".
		return "The data of " + infoSourceName + " could not be processed."
			+ (((dsSyncError != null) && (dsSyncError.length() > 0)) ? " " + dsSyncError : "");
	}

	public static String getListingTruncatedSubject()
	{
		return "Listings Truncated";
	}

	public static String getListingTruncatedMessage(long recordsKept, long recordsTotal)
	{
		// Counts print as given: 500 kept of 800 give "Only 500 of 800 listings could be
		// stored...".
		return "Only " + recordsKept + " of " + recordsTotal + " listings could be stored on this phone. Narrow your market area to get all of them.";
	}

	public static String getRosterTruncatedSubject()
	{
		return "Roster Truncated";
	}

	public static String getRosterTruncatedMessage(long recordsKept, long recordsTotal)
	{
		return "Only " + recordsKept + " of " + recordsTotal + " agents could be stored on this phone.";
	}

	//=========================================
	//              Heartbeat
	//=========================================

	public static Vector getHeartbeatSummaryInfo(HeartbeatSummary summary)
	{
		Vector records = new Vector();
		// Heartbeat summaries have only this one list, with no verbose form. The result uses
		// HBErrorCode for failed exits.
		addRecord(records, "Result", (summary.exitCode == 0) ? "Success" : HBErrorCode.toString(summary.exitCode));
		addRecord(records, "Start Time", formatTime(summary.startTime));
		addRecord(records, "Total Time", formatDuration(summary.startTime, summary.endTime));
		// The status flags are shown as one decimal number, not split into separate flags.
		addRecord(records, "Status Flags", String.valueOf(summary.statusFlags));
		addRecord(records, "Showings", String.valueOf(summary.showingNotificationCount));
		addRecord(records, "Messages", String.valueOf(summary.messagesCount));
		// suspendStatusCheck is shown with a " min" suffix and no conversion.
		addRecord(records, "Next Check", summary.suspendStatusCheck + " min");
		addRecord(records, "Request", summary.request);
		return records;
	}

	//=========================================
	//              Diagnostics
	//=========================================

	public static String getDiagnosticProgressText(int state)
	{
		// Diagnostic states 1 to 13 run from gathering information through reading each log to
		// compressing and sending. State 0 and unknown states show the wait text.
		switch (state)
		{
		case 1: return "Gathering application information...";
		case 2: return "Gathering device information...";
		case 3: return "Gathering platform information...";
		case 4: return "Reading configuration...";
		case 5: return "Reading cookies...";
		case 6: return "Reading update log...";
		case 7: return "Reading keybox log...";
		case 8: return "Reading status log...";
		case 9: return "Reading database log...";
		case 10: return "Reading application log...";
		case 11: return "Reading debug logs...";
		case 12: return "Compressing diagnostics...";
		case 13: return "Sending diagnostics...";
		default: return COMMON_LABEL_PLEASE_WAIT;
		}
	}

	public static String getDiagnosticTestDescrption(int test)
	{
		// Test numbers 0 to 9 each name one check, and unknown numbers show the wait text.
		switch (test)
		{
		case 0: return "Checking device time...";
		case 1: return "Checking battery...";
		case 2: return "Checking memory...";
		case 3: return "Checking key update...";
		case 4: return "Checking phone radio...";
		case 5: return "Checking radio coverage...";
		case 6: return "Checking Bluetooth...";
		case 7: return "Checking paired keyboxes...";
		case 8: return "Checking status service...";
		case 9: return "Checking key update service...";
		default: return COMMON_LABEL_PLEASE_WAIT;
		}
	}

	//=========================================
	//              Listings and market area
	//=========================================

	public static String getHotsheetText(char hotsheetType)
	{
		// Switches on the hotsheet type character. An unknown type gives an empty string.
		switch (hotsheetType)
		{
		case Hotsheet.TYPE_PRICE_CHANGE: return "Price Change";
		case Hotsheet.TYPE_ADD: return "New Listing";
		case Hotsheet.TYPE_STATUS_CHANGE: return "Status Change";
		default: return "";
		}
	}

	public static String getMarketAreaEnumName(int fieldIndex)
	{
		// Field indexes 1, 3 and 5 are the area, status and class lists, the same fields that
		// CoreTools.populateMarketAreaFromSearchCriteria fills selections from. Other indexes
		// return an empty string, so getEditMarketAreaEnumContext then reads "Select ".
		switch (fieldIndex)
		{
		case 1: return "Areas";
		case 3: return "Statuses";
		case 5: return "Classes";
		default: return "";
		}
	}

	public static String getEditMarketAreaEnumContext(int fieldIndex)
	{
		return "Select " + getMarketAreaEnumName(fieldIndex);
	}

	public static String getConfigMarketAreaContext(int action)
	{
		// Action 1 is the save. Any other action number counts as getting the market area.
		return (action == 1) ? "Saving Market Area" : "Getting Market Area";
	}

	public static void getMarketAreaSummaryText(MarketAreaSummary summary, StringBuffer header, StringBuffer detail)
	{
		if (summary.exitCode == 0)
		{
			// Success writes only the header.
			header.append(CONFIGURE_MARKET_AREA_UPDATED);
		}
		else
		{
			header.append(getConfigMarketAreaContext(summary.action) + " failed");
			// The server's message is preferred. Without one, the detail carries the exit code, so
			// code 5 gives "Error 5. Check that the phone has data coverage and try again.".
			detail.append(((summary.errorMessage != null) && (summary.errorMessage.length() > 0))
				? summary.errorMessage
				: "Error " + summary.exitCode + ". Check that the phone has data coverage and try again.");
		}
	}

	public static String formatConfigureMarketAreaSaveSucceed(MarketArea marketArea)
	{
		// A null market area reports 0 listings in the prompt.
		return "Your market area selects " + ((marketArea != null) ? marketArea.selectedListings : 0)
			+ " listings. Update your key now to download them?";
	}

	public static String formatFieldHeaderName(FieldHeader fieldHeader)
	{
		return fieldHeader.fieldName;
	}

	public static String formatEditSearchCriteriaContextLabel(FieldHeader fieldHeader)
	{
		return "Edit " + formatFieldHeaderName(fieldHeader);
	}

	public static String getSearchCriteriaValues(FieldHeader fieldHeader, SearchCriteria criteria, String delimiter)
	{
		// A null delimiter falls back to a comma and a space.
		String separator = (delimiter != null) ? delimiter : ", ";
		switch (criteria.compareType)
		{
		// Each compare type has its own form. With value 3, equal gives "3", minimum gives "3+"
		// and maximum gives "Up to 3", while a range of {2, 4} gives "2 - 4".
		case SearchCriteria.COMPARE_INT_EQUAL:
			return String.valueOf(criteria.compareIntValue);
		case SearchCriteria.COMPARE_INT_MIN_INCLUSIVE:
			return criteria.compareIntValue + "+";
		case SearchCriteria.COMPARE_INT_MAX_INCLUSIVE:
			return "Up to " + criteria.compareIntValue;
		case SearchCriteria.COMPARE_INT_RANGE_INCLUSIVE:
			// A range needs at least two values; a null or shorter array shows an empty string.
			// Values after the second are ignored.
			if ((criteria.compareIntArrayValue != null) && (criteria.compareIntArrayValue.length >= 2))
			{
				return criteria.compareIntArrayValue[0] + " - " + criteria.compareIntArrayValue[1];
			}
			return "";
		case SearchCriteria.COMPARE_INT_NUMBER_SET:
			StringBuffer sb = new StringBuffer();
			if (criteria.compareIntArrayValue != null)
			{
				for (int i = 0; i < criteria.compareIntArrayValue.length; i++)
				{
					int value = criteria.compareIntArrayValue[i];
					// The separator is added only once something has been written, so the text
					// never starts with it.
					if (sb.length() > 0)
					{
						sb.append(separator);
					}
					// Values inside the header's enumeration show as their names, and the rest as
					// plain numbers. For example, with names {"A", "B"}, the set {1, 7} gives "B,
					// 7". A null enumeration shows every value as a number.
					boolean isEnum = (fieldHeader.enumValues != null) && (value >= 0) && (value < fieldHeader.enumValues.length);
					sb.append(isEnum ? fieldHeader.enumValues[value] : String.valueOf(value));
				}
			}
			// Values appear in the order stored in the criterion, and a null array gives an empty
			// string.
			return sb.toString();
		default:
			// Other compare types show compareStringValue as it is, or an empty string when it is
			// null.
			return (criteria.compareStringValue != null) ? criteria.compareStringValue : "";
		}
	}
}
