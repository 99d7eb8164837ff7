package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public abstract class InfoSourceProvider
{
	/**
	 * Upload ids run from 0 to 15 and download ids from 32 to 50; idToName must gain a case for
	 * any new id.
	 */
	public static final int ID_UPLOAD_VERSIONS = 0;
	public static final int ID_UPLOAD_SYNC_INFO = 1;
	public static final int ID_UPLOAD_DEVICE_INFO = 2;
	public static final int ID_UPLOAD_REGISTRATION = 3;
	public static final int ID_UPLOAD_COOKIES = 4;
	public static final int ID_UPLOAD_EKEY_CONFIG = 5;
	public static final int ID_UPLOAD_SHELL_CONFIG = 6;
	public static final int ID_UPLOAD_FEEDBACK = 7;
	public static final int ID_UPLOAD_TRACKING = 8;
	public static final int ID_UPLOAD_APP_NAV_LOG = 9;
	public static final int ID_UPLOAD_APP_RUN_LOG = 10;
	public static final int ID_UPLOAD_READ_KEYBOX = 11;
	public static final int ID_UPLOAD_KEYBOX_ASSIGNMENT = 12;
	public static final int ID_UPLOAD_PENDING_SW_KEYBOX = 13;
	public static final int ID_UPLOAD_KEYBOX_SNAPSHOT = 14;
	public static final int ID_UPLOAD_PENDING_HW_KEYBOX = 15;
	
	public static final int ID_DOWNLOAD_SECURITY_COOKIES = 32;
	public static final int ID_DOWNLOAD_SHELL_CONFIGS = 33;
	public static final int ID_DOWNLOAD_MESSAGES = 34;
	public static final int ID_DOWNLOAD_SHOWINGS = 35;
	public static final int ID_DOWNLOAD_ROSTER = 36;
	public static final int ID_DOWNLOAD_FIELD_HEADER = 37;
	public static final int ID_DOWNLOAD_LISTING = 38;
	public static final int ID_DOWNLOAD_PERSONALS = 39;
	public static final int ID_DOWNLOAD_HOTSHEET = 40;
	public static final int ID_DOWNLOAD_LISTING_LEGEND = 41;
	public static final int ID_DOWNLOAD_FEEDBACK = 42;
	public static final int ID_DOWNLOAD_CHECK_VERSIONS = 43;
	public static final int ID_DOWNLOAD_EKEY_CONFIG = 44;
	public static final int ID_DOWNLOAD_SYNC_MESSAGES = 45;
	public static final int ID_DOWNLOAD_COMMITTED_KEYBOX_SETTINGS = 46;
	public static final int ID_DOWNLOAD_PENDING_HW_KEYBOX = 47;
	public static final int ID_DOWNLOAD_KEYBOX_ASSIGNMENT = 48;
	public static final int ID_DOWNLOAD_KEYBOX_SYNC_ERRORS = 49;
	public static final int ID_DOWNLOAD_ONE_TIME_PASSWORD = 50;
	
	/**
	 * These names are not final, so idToName returns whatever value they hold at the time of the
	 * call.
	 */
	public static String NAME_UPLOAD_VERSIONS = "UploadVersions";
	public static String NAME_UPLOAD_SYNC_INFO = "UploadSyncInfo";
	public static String NAME_UPLOAD_DEVICE_INFO = "UploadDeviceInfo";
	public static String NAME_UPLOAD_REGISTRATION = "UploadRegistration";
	public static String NAME_UPLOAD_COOKIES = "UploadCookies";
	public static String NAME_UPLOAD_EKEY_CONFIG = "UploadeKEYConfigs";
	public static String NAME_UPLOAD_SHELL_CONFIG = "UploadShellConfigs";
	public static String NAME_UPLOAD_FEEDBACK = "UploadFeedback";
	public static String NAME_UPLOAD_TRACKING = "UploadTracking";
	public static String NAME_UPLOAD_APP_NAV_LOG = "UploadAppNavLog";
	public static String NAME_UPLOAD_APP_RUN_LOG = "UploadAppRunLog";
	public static String NAME_UPLOAD_READ_KEYBOX = "UploadReadKeyBox";
	public static String NAME_UPLOAD_KEYBOX_ASSIGNMENT = "UploadKeyboxAssignment";
	public static String NAME_UPLOAD_PENDING_SW_KEYBOX = "UploadPendingSWKeybox";
	public static String NAME_UPLOAD_KEYBOX_SNAPSHOT = "UploadKeyboxSnapshot";
	public static String NAME_UPLOAD_PENDING_HW_KEYBOX = "UploadPendingHWKeybox";

	public static String NAME_DOWNLOAD_SECURITY_COOKIES = "SecurityCookies";
	public static String NAME_DOWNLOAD_SHELL_CONFIGS = "ShellConfigs";
	public static String NAME_DOWNLOAD_MESSAGES = "Messages";
	public static String NAME_DOWNLOAD_SHOWINGS = "Showings";
	public static String NAME_DOWNLOAD_ROSTER = "Roster";
	public static String NAME_DOWNLOAD_FIELD_HEADER = "FieldHeader";
	public static String NAME_DOWNLOAD_LISTING = "Listing";
	public static String NAME_DOWNLOAD_PERSONALS = "Personals";
	public static String NAME_DOWNLOAD_HOTSHEET = "HotSheet";
	public static String NAME_DOWNLOAD_LISTING_LEGEND = "ListingLegend";
	public static String NAME_DOWNLOAD_FEEDBACK = "DownloadFeedback";
	public static String NAME_DOWNLOAD_CHECK_VERSIONS = "CheckVersions";
	public static String NAME_DOWNLOAD_EKEY_CONFIG = "DownloadeKEYConfigs";
	public static String NAME_DOWNLOAD_SYNC_MESSAGES = "SyncMessages";
	public static String NAME_DOWNLOAD_COMMITTED_KEYBOX_SETTINGS = "CommittedKeyboxSettings";
	public static String NAME_DOWNLOAD_PENDING_HW_KEYBOX = "DownloadPendingHWKeybox";
	public static String NAME_DOWNLOAD_KEYBOX_ASSIGNMENT = "DownloadKeyboxAssignment";
	public static String NAME_DOWNLOAD_KEYBOX_SYNC_ERRORS = "KeyboxSyncErrors";
	public static String NAME_DOWNLOAD_ONE_TIME_PASSWORD = "OneTimePassword";

	public static String SYNC_DIRECTION_UPLOAD = "1";
	public static String SYNC_DIRECTION_DOWNLOAD = "2";
	
	protected static String IGNORED = "";
	protected static String FIELD_DISABLED = "0";
	protected static String FIELD_ENABLED = "1";
	
	protected int totalFieldSize = 0;
	protected int totalFieldCount = 0;
	
	protected InfoSourceField[] cachedFieldDefs;
	
	protected byte[] recordBuffer;
	protected int recordBufferLength;
	
	
	protected int recordsProcessed;
	protected int addsProcessed;
	protected int deletesProcessed;
	
	public static final int STATE_PROCESS_DS_HEADER = 0;
	public static final int STATE_PROCESS_COMPRESSED_RECORDS = 1;
	public static final int STATE_PROCESS_COMPRESSED_DELETES = 2;
	public static final int STATE_PROCESS_COMPRESSED_ADDS = 3;
	public static final int STATE_MERGE_DELETES = 4;
	public static final int STATE_MERGE_ADDS = 5;
	public static final int STATE_COMMIT_CHANGES = 6;
	public static final int STATE_INDEX_RECORDS = 7;
	
	/**
	 * A value of -1 disables the record-count check in processCompressedRecords.
	 */
	protected int dsHeaderNumRecords = -1;
	
	/**
	 * Starting at -1, which matches no STATE_ constant, makes the first changeState always post.
	 */
	protected int currentState = -1;
	
	protected final Logger logger = LogManager.getLogger(getClass().getName());
	
	/** Listener for data processing events. */	
	protected IEventListener eventListener;
	
	// The name of the info source.
	private final String infoSourceName;
	
	// The direction of the info source sync (either "1" for upload or "2" for download).
	private final String direction;
	
	// The main identifier for this info source.
	private final int infoSourceIdentifier;
	
	protected final LocalDatabase localDatabase;
	
	/**
	 * Constructor.
	 * 
	 * @param localDatabase
	 * @param direction
	 * @param infoSourceIdentifier
	 */
	protected InfoSourceProvider(LocalDatabase localDatabase, String direction, int infoSourceIdentifier) {
		super();
		this.localDatabase = localDatabase;
		// An unknown id gives an empty name, which then goes out as an empty Name attribute.
		infoSourceName = idToName(infoSourceIdentifier);
		this.direction = direction;
		this.infoSourceIdentifier = infoSourceIdentifier;
	}
	
	/**
	 * Sets the callback object for event notifications.
	 */
	public void setEventListener(IEventListener listener) {
		eventListener = listener;
	}
	
	/**
	 * Posts an event.
	 */
	protected void postEvent(Event event) {
		// A listener that throws is logged and ignored, so a failing listener cannot abort
		// parsing.
		try {
			if (eventListener != null && event != null) {
				eventListener.postEvent(event);
			}
		} catch (Exception e) {
			AppLog.logError(getClass(), "postEvent", e);
		}
	}

	/**
	 * Changes the current state, and fires off an event notice.
	 */
	protected void changeState(int newState) {
		// Only a real change posts an event; setting the same state again is silent.
		if (currentState != newState) {
			currentState = newState;
			postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_STATE_CHANGE, new Integer(currentState)));
		}
	}
	
	public String getName() {
		return infoSourceName;
	}
	
	public String getDirection() {
		return direction;
	}
	
	/**
	 * @return the infoSourceIdentifier
	 */
	public int getIdentifier() {
		return infoSourceIdentifier;
	}
	
	public boolean isUpload() {
		// direction must not be null; only "1" and "2" match either test.
		return direction.equals(SYNC_DIRECTION_UPLOAD);
	}
	
	public boolean isDownload() {
		return direction.equals(SYNC_DIRECTION_DOWNLOAD);
	}
	
	/**
	 * Returns the total number of records processed.
	 */
	public int getTotalRecordsProcessed() {
		return recordsProcessed;
	}
	
	/**
	 * Returns the total number of adds processed.
	 */
	public int getTotalAddsProcessed() {
		return addsProcessed;
	}
	
	/**
	 * Returns the total number of deletes processed.
	 */
	public int getTotalDeletesProcessed() {
		return deletesProcessed;
	}
	
	/**
	 * Creates the upload/download InfoSource node.
	 * <InfoSource Name="..." Direction="1|2" />
	 * @param rootNode
	 * @return
	 */
	protected Element createInfoSourceListNode(Element rootNode)
	{
		// The new node takes the namespace of the node it will be added to, so both share a
		// namespace.
		Element retVal = XmlTools.createElement(rootNode.getNamespace(), "InfoSource");
		retVal.setAttribute("", "Name", infoSourceName);
		retVal.setAttribute("", "Direction", direction);
		return retVal;
	}
	
	/**
	 * Creates the upload InfoSource node.
	 * <InfoSource Name="..."><Upload>...contents of "appendUploadData"</Upload></InfoSource>
	 * @param rootNode
	 * @return
	 */
	protected Element createInfoSourceUploadNode(Element rootNode)
	{
		// Unlike the list node, this node carries no Direction attribute.
		Element retVal = XmlTools.createElement(rootNode.getNamespace(), "InfoSource");
		retVal.setAttribute("", "Name", infoSourceName);
		
		Element uploadNode = XmlTools.createElement(rootNode.getNamespace(), "Upload");
		appendUploadData(uploadNode);
		retVal.addChild(Node.ELEMENT, uploadNode);
		
		return retVal;
	}
	
	/**
	 * Appends the upload data to the specified node.
	 * @param uploadNode
	 */
	protected void appendUploadData(Element uploadNode) {
	}
	
	/**
	 * Adds the upload/download InfoSource node to the direction node.
	 * <InfoSource Name="..." Direction="1|2" />
	 * @param upDownNode
	 */
	public void appendInfoSourceListNode(Element upDownNode)
	{
		upDownNode.addChild(Node.ELEMENT, createInfoSourceListNode(upDownNode));
	}
	
	/**
	 * Appends the upload information for the InfoSource.
	 * <InfoSource Name="..."><Upload>...contents of "appendUploadData"</Upload></InfoSource>
	 */
	public void appendUploadDataNode(Element upDownNode) {
		upDownNode.addChild(Node.ELEMENT, createInfoSourceUploadNode(upDownNode));
	}
	
	/**
	 * Methods should override this to properly implement.
	 * Parses the downloaded data and updates the database with the new data.
	 */
	public void parseDownloadData(Element downloadNode) {
	}
	
	/**
	 * Methods should override this to properly implement.
	 * Performs any post-processing after the upload has been completed.
	 */
	public void postProcessUploadData() {
	}
	
	/**
	 * Parses the DSHeader node and loads the field definitions table.
	 */
	protected void parseDsHeaderNode(Element dsHeaderNode)
	{
		// Every child of DSHeader is read as a field definition, in document order; that order is
		// the field order of each record.
		totalFieldCount = dsHeaderNode.getChildCount();
		cachedFieldDefs = new InfoSourceField[totalFieldCount];
		totalFieldSize = 0;
		
		// Parse the field definitions.
		for (int i = 0; i < totalFieldCount; i++) {
			Element fieldNode = (Element)dsHeaderNode.getElement(i);
			cachedFieldDefs[i] = new InfoSourceField();
			cachedFieldDefs[i].fillFromXml(fieldNode);
			
			totalFieldSize += cachedFieldDefs[i].size;
		}

		// The buffer is sized to the sum of the declared field sizes and is considered empty until
		// records are written.
		recordBuffer = new byte[totalFieldSize];
		recordBufferLength = 0;
	}
	
	
	/**
	 * Converts an infosource id to an infosource name.
	 * 
	 * @param infoSourceId
	 * @return the name, or an empty string for an unknown id
	 */
	public final static String idToName(int infoSourceId) {
		String result = "";
		switch (infoSourceId) {
			case ID_UPLOAD_VERSIONS: result = NAME_UPLOAD_VERSIONS; break;
			case ID_UPLOAD_SYNC_INFO: result = NAME_UPLOAD_SYNC_INFO; break;
			case ID_UPLOAD_DEVICE_INFO: result = NAME_UPLOAD_DEVICE_INFO; break;
			case ID_UPLOAD_REGISTRATION: result = NAME_UPLOAD_REGISTRATION; break;
			case ID_UPLOAD_COOKIES: result = NAME_UPLOAD_COOKIES; break;
			case ID_UPLOAD_EKEY_CONFIG: result = NAME_UPLOAD_EKEY_CONFIG; break;
			case ID_UPLOAD_SHELL_CONFIG: result = NAME_UPLOAD_SHELL_CONFIG; break;
			case ID_UPLOAD_FEEDBACK: result = NAME_UPLOAD_FEEDBACK; break;
			case ID_UPLOAD_TRACKING: result = NAME_UPLOAD_TRACKING; break;
			case ID_UPLOAD_APP_NAV_LOG: result = NAME_UPLOAD_APP_NAV_LOG; break;
			case ID_UPLOAD_APP_RUN_LOG: result = NAME_UPLOAD_APP_RUN_LOG; break;
			case ID_UPLOAD_READ_KEYBOX: result = NAME_UPLOAD_READ_KEYBOX; break;
			case ID_UPLOAD_KEYBOX_ASSIGNMENT: result = NAME_UPLOAD_KEYBOX_ASSIGNMENT; break;
			case ID_UPLOAD_PENDING_SW_KEYBOX: result = NAME_UPLOAD_PENDING_SW_KEYBOX; break;
			case ID_UPLOAD_KEYBOX_SNAPSHOT: result = NAME_UPLOAD_KEYBOX_SNAPSHOT; break;
			case ID_UPLOAD_PENDING_HW_KEYBOX: result = NAME_UPLOAD_PENDING_HW_KEYBOX; break;
			
			case ID_DOWNLOAD_SECURITY_COOKIES: result = NAME_DOWNLOAD_SECURITY_COOKIES; break;
			case ID_DOWNLOAD_SHELL_CONFIGS: result = NAME_DOWNLOAD_SHELL_CONFIGS; break;
			case ID_DOWNLOAD_MESSAGES: result = NAME_DOWNLOAD_MESSAGES; break;
			case ID_DOWNLOAD_SHOWINGS: result = NAME_DOWNLOAD_SHOWINGS; break;
			case ID_DOWNLOAD_ROSTER: result = NAME_DOWNLOAD_ROSTER; break;
			case ID_DOWNLOAD_FIELD_HEADER: result = NAME_DOWNLOAD_FIELD_HEADER; break;
			case ID_DOWNLOAD_LISTING: result = NAME_DOWNLOAD_LISTING; break;
			case ID_DOWNLOAD_PERSONALS: result = NAME_DOWNLOAD_PERSONALS; break;
			case ID_DOWNLOAD_HOTSHEET: result = NAME_DOWNLOAD_HOTSHEET; break;
			case ID_DOWNLOAD_LISTING_LEGEND: result = NAME_DOWNLOAD_LISTING_LEGEND; break;
			case ID_DOWNLOAD_FEEDBACK: result = NAME_DOWNLOAD_FEEDBACK; break;
			case ID_DOWNLOAD_CHECK_VERSIONS: result = NAME_DOWNLOAD_CHECK_VERSIONS; break;
			case ID_DOWNLOAD_EKEY_CONFIG: result = NAME_DOWNLOAD_EKEY_CONFIG; break;
			case ID_DOWNLOAD_SYNC_MESSAGES: result = NAME_DOWNLOAD_SYNC_MESSAGES; break;
			case ID_DOWNLOAD_COMMITTED_KEYBOX_SETTINGS: result = NAME_DOWNLOAD_COMMITTED_KEYBOX_SETTINGS; break;
			case ID_DOWNLOAD_PENDING_HW_KEYBOX: result = NAME_DOWNLOAD_PENDING_HW_KEYBOX; break;
			case ID_DOWNLOAD_KEYBOX_ASSIGNMENT: result = NAME_DOWNLOAD_KEYBOX_ASSIGNMENT; break;
			case ID_DOWNLOAD_KEYBOX_SYNC_ERRORS: result = NAME_DOWNLOAD_KEYBOX_SYNC_ERRORS; break;
			case ID_DOWNLOAD_ONE_TIME_PASSWORD: result = NAME_DOWNLOAD_ONE_TIME_PASSWORD; break;
		}
		
		return result;
	}
	
	/**
	 * Gets a string value representing the boolean value 
	 * 
	 * @param value
	 * @return
	 */
	protected static String getBoolString(boolean value) {
		// These are the same "1"/"0" strings that getBoolean accepts as 1 and 0 once parsed.
		return (value ? FIELD_ENABLED : FIELD_DISABLED);
	}
	
	/**
	 * Gets the specified index as a string value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected String getString(Object[] fieldsArray, int index) {
		return ((String)fieldsArray[index]);
	}

	/**
	 * Gets the specified index as a string array value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected String[] getStringArray(Object[] fieldsArray, int index) {
		return ((String[])fieldsArray[index]);
	}

	/**
	 * Gets the specified index as an unsigned 8-bit value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected int getUInt8(Object[] fieldsArray, int index) {
		// Type 0 values are boxed as Short, which holds the full 0–255 range.
		return (int)((Short)fieldsArray[index]).shortValue();
	}

	/**
	 * Gets the specified index as an unsigned 16-bit value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected int getUInt16(Object[] fieldsArray, int index) {
		return (int)((Integer)fieldsArray[index]).intValue();
	}

	/**
	 * Gets the specified index as an unsigned 32-bit value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected long getUInt32(Object[] fieldsArray, int index) {
		return (long)((Long)fieldsArray[index]).longValue();
	}

	/**
	 * Gets the specified index as a signed 8-bit value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected byte getInt8(Object[] fieldsArray, int index) {
		return (byte)((Byte)fieldsArray[index]).byteValue();
	}

	/**
	 * Gets the specified index as a signed 16-bit value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected short getInt16(Object[] fieldsArray, int index) {
		// This reads the same Short box that type 0 uses; the field type decides which getter
		// applies.
		return (short)((Short)fieldsArray[index]).shortValue();
	}

	/**
	 * Gets the specified index as a signed 32-bit value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected int getInt32(Object[] fieldsArray, int index) {
		return (int)((Integer)fieldsArray[index]).intValue();
	}

	/**
	 * Gets the specified index as a boolean value.
	 * 
	 * @param fieldsArray
	 * @param index
	 * @return
	 */
	protected boolean getBoolean(Object[] fieldsArray, int index) {
		int value = getUInt8(fieldsArray, index);
		// Only exactly 1 counts as true; 2 or higher reads as false. The field must be of type 0.
		return (value == 1);
	}
	
	/**
	 * Stub for processing dsHeader rows.  Override in derived classes.
	 * 
	 * @param tokens
	 * @param isAnAdd
	 * @param isADelete
	 */
	protected void processDsHeaderRow(Object[] tokens, boolean isAnAdd, boolean isADelete) {
		// Empty.
	}
	
	/**
	 * Parses the DSHeader node and the compressed records (deletes, adds, or full replace) under the given node.
	 * 
	 * @param parentNode
	 */
	protected void parseDSHeaderData(Element parentNode) {
		
		changeState(STATE_PROCESS_DS_HEADER);
		recordsProcessed = 0;
		addsProcessed = 0;
		deletesProcessed = 0;
		
		// Counters are reset before the lookup, so a node without DSHeader leaves all three at
		// zero.
		int index = parentNode.indexOf(null, "DSHeader", 0);
		if (index == -1) {
			logger.debug("parseDSHeaderData", "No DSHeader to parse.");
		} else {
			// This is reset only when a DSHeader exists. Without one, the value from the previous
			// parse stays, but nothing is processed.
			dsHeaderNumRecords = -1;
			Element dsHeaderNode = (Element)parentNode.getElement(index);
			String tmp = dsHeaderNode.getAttributeValue("", "NumRecords");
			if (tmp != null) {
				// A non-numeric NumRecords throws NumberFormatException out of this method.
				dsHeaderNumRecords = Integer.parseInt(tmp, 10);
				
				// Returning here skips parseDsHeaderNode, so cachedFieldDefs keeps whatever an
				// earlier parse left.
				if (dsHeaderNumRecords <= 0) {
					logger.debug("parseDSHeaderData", "NumRecords attribute is zero.  Nothing to parse.");
					return;
				}
			} else {
				logger.debug("parseDSHeaderData", "NumRecords attribute is not present!");
			}
			
			// Parse the field definitions.
			parseDsHeaderNode(dsHeaderNode);
			
			
			// Any Adds or Deletes element, even an empty one, suppresses the full replace below.
			boolean hasAddOrDelete = false;
			
			// Process compressed deletes.
			index = parentNode.indexOf(null, "Deletes", 0);
			if (index != -1) {
				logger.debug("parseDSHeaderData", "Parsing Deletes Node");
				hasAddOrDelete = true;
				
				Element deletesNode = (Element)parentNode.getElement(index);
				if (deletesNode.getChildCount() > 0) {
					changeState(STATE_PROCESS_COMPRESSED_DELETES);
					// The first child of Deletes must be the text holding the records; any other
					// node type fails this cast.
					final String data = (String)deletesNode.getChild(0);
					
					// Deletes are handed to processDsHeaderRow before adds. Swapping the two
					// blocks changes the result for a key that appears in both.
					this.processCompressedRecords(data, false, true);
				}
			}
			
			// Process compressed adds.
			index = parentNode.indexOf(null, "Adds", 0);
			if (index != -1) {
				logger.debug("parseDSHeaderData", "Parsing Adds Node");
				hasAddOrDelete = true;
				
				Element addsNode = (Element)parentNode.getElement(index);
				if (addsNode.getChildCount() > 0) {
					changeState(STATE_PROCESS_COMPRESSED_ADDS);
					
					final String data = (String)addsNode.getChild(0);
					this.processCompressedRecords(data, true, false);
				}
			}
			
			// If no adds or deletes, perform a replace.
			if (!hasAddOrDelete) {
				
				// A full replace expects exactly DSHeader plus one text child at index 1 holding
				// the records.
				if (parentNode.getChildCount() != 2) {
					logger.error("parseDSHeaderData", "Too many child nodes!");
				} else {
					// Parse the data.
					String data = (String)parentNode.getChild(1);
					
					changeState(STATE_PROCESS_COMPRESSED_RECORDS);
					this.processCompressedRecords(data, false, false);
				}
			}
		}
	}
	
	
	/**
	 * Splits '|' separated records into '^' separated fields, converts them according to
	 * the cached field definitions and hands each row to processDsHeaderRow.
	 * 
	 * @param data
	 * @param isAdd
	 * @param isDelete
	 */
	protected void processCompressedRecords(String data, boolean isAdd, boolean isDelete) {
		
		Vector rowVector = StringTools.split(data, '|');
		// The element after the last '|' is never treated as a record, so N records need N+1 split
		// elements; for example, three elements yield two rows.
		final int numRecordsFound = rowVector.size() - 1;
		// A count mismatch skips the whole batch: no row is handed over and no counter moves. A
		// value of -1 means NumRecords was absent, and then any count is accepted.
		if (dsHeaderNumRecords != -1 && dsHeaderNumRecords != numRecordsFound) {
			logger.error("processCompressedRecords", "NumRecords value does not equal number of CDATA records!");
		}
		else {
			long updateFrequencyInMillis = 50;
			// Starting "previous" two intervals back makes the first row always post a progress
			// event. After that, events go out at most once every 50 ms, however many rows there
			// are.
			long now, previous = System.currentTimeMillis() - (updateFrequencyInMillis * 2);
		
			// Process each row.
			for (int i = 0; i < numRecordsFound; i++) {
				String row = (String)rowVector.elementAt(i);
				
				now = System.currentTimeMillis();
				if (now - previous > updateFrequencyInMillis) {
					previous = now;
					postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, new int[] {recordsProcessed, numRecordsFound}));
				}
				
				try {
				
					int numFields = cachedFieldDefs.length;
	
					Object[] tokens = new Object[numFields];
					for (int j = 0; j < numFields; j++) {
						InfoSourceField fieldDef = cachedFieldDefs[j];
						
						// A type 7 field takes every '^'-separated token of the remaining row but
						// does not consume it, so any field defined after it reads the same text
						// again.
						if (fieldDef.type == 7) {
							Vector v = StringTools.split(row, '^');
							
							if (v != null) {
								int length = v.size();
								String[] fieldvar = new String[length];
								for (int k = 0; k < length; k++) {
									fieldvar[k] = (String)v.elementAt(k);
								}
								
								tokens[j] = fieldvar;
							}
						}
						else {
							StringBuffer sb = new StringBuffer();
							// Removes the next '^'-separated token from the row into sb, so the
							// fields must be read in the order of cachedFieldDefs.
							row = StringTools.removeNextString(row, '^', sb);
							
							// The boxed type chosen here must match the cast in the getters and in
							// serializeRecord, or they throw ClassCastException. Types 0 and 4 are
							// both boxed as Short, 1 and 5 as Integer.
							switch(fieldDef.type) {
								case 6:
									tokens[j] = sb.toString();
									break;
									
								case 0:
									tokens[j] = new Short(StringTools.parseUInt8(sb.toString(), 10, (short)0));
									break;
									
								case 3:
									tokens[j] = new Byte(StringTools.parseInt8(sb.toString(), 10, (byte)0));
									break;
									
								case 1:
									tokens[j] = new Integer(StringTools.parseUInt16(sb.toString(), 10, 0));
									break;
									
								case 4:
									tokens[j] = new Short(StringTools.parseInt16(sb.toString(), 10, (short)0));
									break;
									
								case 2:
									tokens[j] = new Long(StringTools.parseUInt32(sb.toString(), 10, 0L));
									break;
									
								case 5:
									tokens[j] = new Integer(StringTools.parseInt32(sb.toString(), 10, 0));
									break;
									
								// An unknown type leaves a null token and consumes one token.
								// serializeRecord writes nothing for it.
								default:
									logger.error("parseDSHeaderData", "Unexpected field data type: '" + fieldDef.type + "' Skipping this field!");
									tokens[j] = null;
									break;
							}
						}
					}
					
					// A failure in the subclass handler is logged, but the row is still counted as
					// processed.
					try {
						this.processDsHeaderRow(tokens, isAdd, isDelete);
					} catch (Exception e1) {
						logger.error("parseDSHeaderData", "Error processing row " + i, e1);
					}
					
					// Count the add, delete, or update.
					if (isAdd) {
						addsProcessed++;
					} else if (isDelete) {
						deletesProcessed++;
					} else {
						recordsProcessed++;
					}
					
				} catch (Exception e) {
					logger.error("parseDSHeaderData", "Error parsing row " + i, e);
				}
			}
		}
	}
	
	/**
	 * Serializes the data into a byte array containing the data record.
	 * 
	 * @param data
	 * @param buffer
	 * @return The offset the next field will be written to.
	 */
	protected int serializeRecord(Object[] data, byte[] buffer) {
		// Each call writes from the start of the buffer, overwriting the previous record; the
		// return value is the record's byte length.
		int offset = 0;
		
		int dataLength = data.length;
		// Field types come from cachedFieldDefs by position, so data must not have more entries
		// than there are field definitions.
		for (int i = 0; i < dataLength; i++) {
			
			switch (cachedFieldDefs[i].type) {
				case 0:
					offset += BitConverter.putUInt8(buffer, offset, getUInt8(data, i));
					break;
					
				case 3:
					offset += BitConverter.putInt8(buffer, offset, getInt8(data, i));
					break;
					
				case 1:
					offset += BitConverter.putUInt16(0, buffer, offset, getUInt16(data, i));
					break;
					
				case 4:
					offset += BitConverter.putInt16(0, buffer, offset, getInt16(data, i));
					break;
					
				case 2:
					offset += BitConverter.putUInt32(0, buffer, offset, getUInt32(data, i));
					break;
					
				case 5:
					offset += BitConverter.putInt32(0, buffer, offset, getInt32(data, i));
					break;
					
				// Each string takes its length plus one byte for the 0 terminator. For example,
				// "abc" takes 4 bytes.
				case 6: // Null terminated string.
					String str = getString(data, i);
					offset += BitConverter.putAsciiString(buffer, offset, str, str.length());
					offset += BitConverter.putUInt8(buffer, offset, 0);
					break;
					
				case 7: // Null terminated strings of an array.
					String[] strArray = getStringArray(data, i);
					int length = strArray.length;
					for (int j = 0; j < length; j++) {
						offset += BitConverter.putAsciiString(buffer, offset, strArray[j], strArray[j].length());
						offset += BitConverter.putUInt8(buffer, offset, 0);
					}
					break;
				default:
					break;
			}
		}
		
		return offset;
	}
}
