/*
 * Drives one synchronization session with a data services endpoint over SOAP, on the thread that
 * sync starts. run walks the states authorize, challenge, sync data (regular providers first, then
 * the roster and listing providers in their own passes), get files, acknowledge and process, and
 * times each one into the shared SyncSummary. Each web call follows the same path: a prepare
 * method builds a command element, prepareCommand wraps it into an envelope in sendBuffer,
 * transmit calls the subclass transport and then verify, and verify leaves the command's Result
 * element in soapResultNode for the matching parse method. Nodes and challenge tokens captured
 * during authorize are reused by later commands, so the states must run in this order. Upload
 * status and download data are only collected while syncing and are applied in processResponse
 * once the server has acknowledged.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.Message;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;
import com.brivono.fs.ekey.ui.UiTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instances are reused across sessions. run starts with clearCachedData, so per-session fields
 * never carry over, while launchType, the listener and the database stay as they are.
 */
public abstract class DSClient implements Runnable
{
   private static final Logger logger = LogManager.getLogger(DSClient.class.getName());

   protected static final int RX_CHUNK_SIZE = 1024;

   protected static final String SET_COOKIE_TAG = "set-cookie";
   protected static final String COOKIE_TAG = "cookie";
   protected static final String USER_AGENT_TAG = "User-Agent";
   protected static final String CONTENT_TYPE_TAG = "Content-Type";
   protected static final String CONTENT_LENGTH_TAG = "Content-Length";
   protected static final String SOAP_ACTION_TAG = "SOAPAction";
   
   protected static final String HTTP_METHOD = "POST";
   
   /**
    * State codes in the order run visits them. STATE_NONE marks an idle client: isActive tests for
    * it and run's finally block restores it.
    */
   public static final int STATE_AUTHORIZE = 0;
   public static final int STATE_CHALLENGE = 1;
   public static final int STATE_SYNC = 2;
   public static final int STATE_GET_FILES = 3;
   public static final int STATE_ACKNOWLEDGE = 4;
   public static final int STATE_PROCESS = 5;
   public static final int STATE_NONE = 6;

   /**
    * Sub-states of one web call. The prepare methods set PREPARE, transmit steps through CONNECT,
    * SEND, RECEIVE and VERIFY, and the parse methods set PARSE. saveSyncXml only writes during
    * SEND and RECEIVE.
    */
   public static final int SUB_STATE_CONNECT = 0;
   public static final int SUB_STATE_PREPARE = 1;
   public static final int SUB_STATE_SEND = 2;
   public static final int SUB_STATE_RECEIVE = 3;
   public static final int SUB_STATE_VERIFY = 4;
   public static final int SUB_STATE_PARSE = 5;
   public static final int SUB_STATE_DISCONNECT = 6;
   public static final int SUB_STATE_NONE = 7;

   /**
    * Written verbatim ahead of the serialized envelope in prepareCommand, because the serializer
    * there is never asked to start a document and so emits no declaration of its own.
    */
   protected static String XML_VERSION_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
   protected static final byte [] XML_VERSION_TAG_BYTES = XML_VERSION_TAG.getBytes(); 
   protected static String XSI = "http://www.w3.org/2001/XMLSchema-instance";
   protected static String XSD = "http://www.w3.org/2001/XMLSchema";
   /**
    * ENV is declared as the soap prefix on outgoing envelopes. SOAP_ENVELOPE_NAMESPACE holds the
    * same URI and is what verify matches Envelope, Body and Fault against.
    */
   protected static String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
   protected static String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
   /**
    * Namespace of every command element, and of the Response element that verify looks for.
    */
   protected static String SOAP_NAMESPACE = "http://tempuri.org/";
   /**
    * Challenge Type value that selects the first-time branch in both parseAuthorizeClientResponse
    * and prepareRespondToChallengeCommand.
    */
   protected static String FIRST_CHALLENGE = "0";

   /**
    * Values passed to sync. MANUAL_FULL_NO_ROSTER is 5 rather than following MANUAL_FULL;
    * launchTypeToString, syncTypeToString and getAutoSyncArg all treat it like a manual full
    * launch.
    */
   public static final int LAUNCH_TYPE_MANUAL_UPDATE = 0;
   public static final int LAUNCH_TYPE_MANUAL_FULL = 1;
   public static final int LAUNCH_TYPE_MANUAL_FULL_NO_ROSTER = 5; 
   public static final int LAUNCH_TYPE_AUTO = 2;
   public static final int LAUNCH_TYPE_OUT_OF_COVERAGE = 3;
   public static final int LAUNCH_TYPE_OPPORTUNISTIC = 4;

   /**
    * Final holders that are filled in place. run reloads keyConfig, metaData and developerConfig
    * from localDatabase each session, and clearCachedData calls syncSummary.reset, so the same
    * objects serve every session.
    */
   protected final KeyConfig keyConfig;
   protected final DeveloperConfig developerConfig;
   protected final SyncSummary syncSummary;
   protected final MetaDataDefinition metaData;
   /**
    * UploadStatus and DownloadData elements gathered by parseSyncDataResponse, at most one of each
    * per sync pass, and applied later in processResponse.
    */
   protected final Vector uploadStatusNodes;
   protected final Vector downloadDataNodes;

   protected LocalDatabase localDatabase;   
   protected IEventListener eventListener;
   /**
    * Serialized request built by prepareCommand and left for send.
    */
   protected byte [] sendBuffer;
   /**
    * Name of the last prepared command element, for example SyncData. verify derives the expected
    * SyncDataResponse and SyncDataResult names from it.
    */
   protected String soapAction;
   /**
    * HTTP-level values for the transport. sessionCookie is cleared at the start of each session,
    * while contentType and userAgent keep the defaults set by the constructor.
    */
   protected String sessionCookie;
   protected String contentType;
   protected String userAgent;

   protected int httpResponseCode;
   protected String httpResponseMessage;
   /**
    * verify parses receiveBuffer and then sets it to null. soapResultNode is the verified Result
    * element that the parse methods read.
    */
   protected byte [] receiveBuffer;
   protected Element soapResultNode;
   /**
    * Both are decoded from the key ID cookie in prepareAuthorizeClientCommand and are later sent
    * in the SyncData arguments and in the acknowledgement.
    */
   private String keySerialNumber;
   private String primarySystemCode;
   /**
    * Built once for AuthorizeClient. strAppIdNode is added again to RespondToChallenge, SyncData,
    * GetFile and SyncAcknowledged, and oClientIdentificationNode to RespondToChallenge, so
    * authorize must succeed before any later command is prepared.
    */
   private Element strAppIdNode;
   private Element oClientIdentificationNode;
   /**
    * Challenge data set by parseAuthorizeClientResponse and echoed by
    * prepareRespondToChallengeCommand. The identifiers stay -1 until a token is encrypted, and
    * newSyncToken is held unsaved until the server answers Authorized.
    */
   private String challengeType;
   private int kPinTokenIdentifier;
   private int syncTokenIdentifier;
   private String challengeSyncCode;
   private byte [] newSyncToken;
   /**
    * Changed only through changeState and changeSubState, so listeners hear of each change. run
    * records both values when an exception escapes.
    */
   protected int currentState;
   protected int currentSubState;
   protected Thread thread;

   /**
    * -1 until sync supplies a LAUNCH_TYPE value. clearCachedData leaves it untouched, so run sees
    * the value that sync set.
    */
   protected int launchType;
   
   /**
    * Set from the provider with identifier 43 while sync responses are parsed. When it is null,
    * getFiles does nothing.
    */
   protected Vector filesToDownload;
   /**
    * Used to number saved XML files. currentFileIndex is the position in filesToDownload.
    * currentSyncDataIndex counts syncData calls from 0, because clearCachedData sets it to -1
    * before the first increment.
    */
   protected int currentFileIndex;  
   protected int currentSyncDataIndex;
   /**
    * Copied from developerConfig in run. When saving is on, syncXmlFolder names the per-session
    * folder under CoreTools.SAVED_SYNC_FOLDER that buildXmlFileName writes into.
    */
   protected boolean saveSyncXml;
   protected String syncXmlFolder;
   
   /**
    * Only stores the listener and the database and sets defaults; nothing is read from the
    * database until run. A null listener is allowed because postEvent checks for it.
    */
   protected DSClient(IEventListener eventListener, LocalDatabase localDatabase)
   {
      this.sessionCookie = null;
      this.contentType = "text/xml";
      this.userAgent = "eKEY/1.0";

      this.keyConfig = new KeyConfig();
      this.developerConfig = new DeveloperConfig();
      this.metaData = new MetaDataDefinition();
      this.syncSummary = new SyncSummary();

      this.uploadStatusNodes = new Vector();
      this.downloadDataNodes = new Vector();

      this.currentState = STATE_NONE;
      this.currentSubState = SUB_STATE_NONE;

      this.launchType = -1;
      
      this.filesToDownload = null;
      this.currentFileIndex = 0;
      this.currentSyncDataIndex = 0;
      this.saveSyncXml = false;
      this.syncXmlFolder = null;

      this.eventListener = eventListener;
      this.localDatabase = localDatabase;
   }
   
   /**
    * Delivers the event to the listener, if there is one, and swallows anything the listener
    * throws. A failing listener therefore cannot abort a session or break run's finally block.
    */
   protected void postEvent(Event event)
   {
      try
      {
         if (this.eventListener != null)
         {
            this.eventListener.postEvent(event);
         }
      }
      catch (Exception ex)
      {
         logger.error("postEvent", "Eating an Exception", ex);
      }
   }

   /**
    * Resets every per-session field before a session starts. currentSyncDataIndex becomes -1 here,
    * not 0, so the first syncData increment yields 0. launchType, the listener, the database and
    * the config objects are left as they are.
    */
   protected void clearCachedData()
   {
      this.currentState = STATE_NONE;
      this.currentSubState = SUB_STATE_NONE;
      this.syncSummary.reset();
      this.sendBuffer = null;
      this.soapAction = null;
      this.httpResponseCode = -1;
      this.httpResponseMessage = null;
      this.receiveBuffer = null;
      this.soapResultNode = null;
      this.keySerialNumber = null;
      this.primarySystemCode = null;
      this.strAppIdNode = null;
      this.oClientIdentificationNode = null;
      this.challengeType = null;
      this.kPinTokenIdentifier = -1;
      this.syncTokenIdentifier = -1;
      this.challengeSyncCode = null;
      this.newSyncToken = null;
      this.uploadStatusNodes.removeAllElements();
      this.downloadDataNodes.removeAllElements();
      this.filesToDownload = null;
      this.currentFileIndex = 0;
      this.currentSyncDataIndex = -1;
      this.saveSyncXml = false;
      this.syncXmlFolder = null;
      this.sessionCookie = null;
   }

   /**
    * Runs one complete session, and every early return still reaches the finally block. The first
    * failing required step ends the session with its code. Roster and listing failures are
    * overwritten by the later acknowledge result, and get-file problems never reach the exit code.
    */
   public void run()
   {
      int returnCode = 0;

      try
      {
         clearCachedData();

         returnCode = this.localDatabase.getKeyConfig(this.keyConfig);
         if (0 != returnCode)
         {
            // Returning inside try still runs the finally block, so the failure is logged with
            // exit code DSErrorCode.KEY_CONFIG_LOOKUP_FAILURE.
            returnCode = DSErrorCode.KEY_CONFIG_LOOKUP_FAILURE;
            return;
         }

         // The metadata loaded here depends on launchType. It supplies the app id and the info
         // source providers used by every later command.
         this.localDatabase.getMetaData(this.metaData, this.keyConfig, this.launchType);
   
         //  Let's get the current 'developer state'
         this.syncSummary.startTime = System.currentTimeMillis();
         // Developer options apply only when the developer config can be read. Otherwise
         // saveSyncXml keeps the false value set by clearCachedData, and no XML is saved.
         if (0 ==  this.localDatabase.getDeveloperConfig(this.developerConfig))
         {
            this.saveSyncXml = this.developerConfig.saveSyncXml;
            // The folder name is built from the session start time, so each session that saves XML
            // gets its own folder. Both the parent folder and the session folder are created
            // before any file is written.
            this.syncXmlFolder = 
               CoreTools.SAVED_SYNC_FOLDER + "/" + DateTools.formatCompressed(DateTools.toCalendar(this.syncSummary.startTime));
            this.syncSummary.saveSession = this.developerConfig.saveSyncSession;
            if (this.saveSyncXml)
            {
               FileTools.createSubFolder(CoreTools.SAVED_SYNC_FOLDER);
               FileTools.createSubFolder(this.syncXmlFolder);
            }
         }
         this.syncSummary.syncXmlSaved = this.saveSyncXml;
   
         // Each state's duration goes into its own total in syncSummary. The prepare, parse and
         // transmit steps inside each state also add to the shared totals.
         long stateStartTime = System.currentTimeMillis();
         this.changeState(DSClient.STATE_AUTHORIZE);
         returnCode = this.authorize();
         this.syncSummary.totalAuthorizeTime = System.currentTimeMillis() - stateStartTime;
         if (0 != returnCode)
         {
            return;
         }
   
         stateStartTime = System.currentTimeMillis();
         this.changeState(DSClient.STATE_CHALLENGE);
         returnCode = this.challenge();
         this.syncSummary.totalChallengeTime = System.currentTimeMillis() - stateStartTime;
         if (0 != returnCode)
         {
            return;
         }
         
         //  Let's walk through all of our InfoSourceProviders, and split the
         //  Element Listing and Element Roster ISPs into their own entity.
         Vector infoSourceProviders = this.metaData.getInfoSourceProviders();
         Vector elementRosterProvider = null;
         Vector elementListingProvider = null;
         
         // Removing an element shifts the later ones down, so index is stepped back to revisit the
         // same slot. For identifiers [10, 36, 12], index 1 removes 36 and drops to 0, the loop
         // raises it to 1, and 12 is checked next. A later match replaces the earlier vector, so
         // only the last roster or listing provider is kept.
         for (int index = 0; index < infoSourceProviders.size(); index++)
         {
            InfoSourceProvider provider = (InfoSourceProvider)infoSourceProviders.elementAt(index);
            
            //  Check for Element Roster
            if (provider.getIdentifier() == 36)
            {
               //  We found the Element Roster.  Create a vector to hold it
               // and then pull it from the master list
               elementRosterProvider = new Vector();
               elementRosterProvider.addElement(provider);
               infoSourceProviders.removeElementAt(index);
               index--;
            }
            
            //  Check for Element Listing
            if (provider.getIdentifier() == 38)
            {
               //  We found the Element Listing.  Create a vector to hold it
               // and then pull it from the master list
               elementListingProvider = new Vector();
               elementListingProvider.addElement(provider);
               infoSourceProviders.removeElementAt(index);
               index--;
            }
         }

         //  Sync regular Info Source Providers.
         stateStartTime = System.currentTimeMillis();
         this.changeState(DSClient.STATE_SYNC);
         // The regular pass requires UploadStatus and DownloadData in the response and is parsed
         // after the whole response is received. A failure here ends the session.
         returnCode = syncData(infoSourceProviders, true, false, false);
         this.syncSummary.totalSyncDataTime = System.currentTimeMillis() - stateStartTime;
         if (0 != returnCode)
         {
            return;
         }
         
         //  Sync Element Roster        
         if (elementRosterProvider != null)
         {
            //  Roster sync errors are only logged; they do not abort the sync.
            stateStartTime = System.currentTimeMillis();
            // The roster pass makes transmit parse while receiving (PARSE_RECEIVE_ROSTER) and
            // accepts a response without UploadStatus or DownloadData.
            returnCode = syncData(elementRosterProvider, false, true, false);
            this.syncSummary.totalSyncDataTime = System.currentTimeMillis() - stateStartTime;
            
            // Kept in the summary so that processResponse can add a user message for a failed
            // roster pass.
            this.syncSummary.rosterExitCode = returnCode;

            // just log if any failures occurred
            if (0 != returnCode)
            {
               logger.error("run", "SyncData-Roster returned error code: " + returnCode);
            }
         }
         
         //   Sync Element Listing        
         if (elementListingProvider != null)
         {
            //  Listing sync errors are only logged; they do not abort the sync.
            stateStartTime = System.currentTimeMillis();
            // The listing pass makes transmit parse while receiving (PARSE_RECEIVE_LISTING). Its
            // code also gates the hotsheet flag update in processResponse.
            returnCode = syncData(elementListingProvider, false, false, true);
            this.syncSummary.totalSyncDataTime = System.currentTimeMillis() - stateStartTime;
            
            this.syncSummary.listingExitCode = returnCode;

            //  just log if any failures occurred
            if (0 != returnCode)
            {
               logger.error("run", "SyncData-Listing returned error code: " + returnCode);
            }
         }
         
         stateStartTime = System.currentTimeMillis();
         // getFiles returns nothing and catches its own exceptions, so file downloads can never
         // end the session. It only enters STATE_GET_FILES when a file list was received.
         this.getFiles();
         this.syncSummary.totalGetFilesTime = System.currentTimeMillis() - stateStartTime;
   
         stateStartTime = System.currentTimeMillis();
         // Acknowledgement happens before any downloaded data is applied. If it fails,
         // processResponse is skipped, and the collected nodes are dropped by the next
         // clearCachedData.
         this.changeState(DSClient.STATE_ACKNOWLEDGE);
         returnCode = this.acknowledge();
         this.syncSummary.totalAcknowledgeTime = System.currentTimeMillis() - stateStartTime;
         if (0 != returnCode)
         {
            return;
         }
   
         stateStartTime = System.currentTimeMillis();
         this.changeState(DSClient.STATE_PROCESS);
         this.processResponse();
         this.syncSummary.totalProcessTime = System.currentTimeMillis() - stateStartTime;
      }
      catch (Exception ex)
      {
         this.syncSummary.caughtException = ex;
         this.syncSummary.caughtExceptionState = this.currentState;
         this.syncSummary.caughtExceptionSubState = this.currentSubState;
         // Any exception escaping the steps is reported as DSErrorCode.UNHANDLED_ERROR, together with the state and sub
         // state where it happened.
         returnCode = DSErrorCode.UNHANDLED_ERROR;

         StringBuffer msg = new StringBuffer();
         msg.append("Caught exception in run");
         msg.append(", State="+this.stateToString(this.currentState));
         msg.append(", SubState="+this.subStateToString(this.currentSubState));

         logger.error("run", msg.toString(), ex);
      }
      finally
      {
         // Always runs, so every session, even one that failed early or threw, is logged, saved
         // and reported with event SYNC_CLIENT_SYNC_COMPLETE. The state is reset to NONE afterwards.
         this.syncSummary.exitCode = returnCode;
         this.syncSummary.launchType = this.launchType;
         this.syncSummary.endTime = System.currentTimeMillis();
         
         this.localDatabase.addSyncLogEntry(this.syncSummary);
         this.syncSummary.saveSession();
         logger.trace("run", this.syncSummary.toString());
         this.postEvent(new Event(EventCode.SYNC_CLIENT_SYNC_COMPLETE, this.syncSummary));
         // The state is reset only after the completion event has been posted, so isActive stays
         // true until listeners have been told the session ended.
         this.currentState = DSClient.STATE_NONE;
         this.currentSubState = DSClient.SUB_STATE_NONE;
      }
   }

   /**
    * Builds AuthorizeClient, sends it, and parses the challenge it returns, stopping at the first
    * non-zero code. Prepare and parse times go to the shared totals, and transmit times its own
    * sub-steps.
    */
   protected int authorize()
   {
      int returnCode;
      long prepareStartTime;
      long parseStartTime;

      prepareStartTime = System.currentTimeMillis();
      returnCode = this.prepareAuthorizeClientCommand();
      this.syncSummary.totalPrepareTime += System.currentTimeMillis() - prepareStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      returnCode = this.transmit(false, false);
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      parseStartTime = System.currentTimeMillis();
      returnCode = this.parseAuthorizeClientResponse();
      this.syncSummary.totalParseTime += System.currentTimeMillis() - parseStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      return 0;
   }
   
   /**
    * Same prepare, transmit and parse pattern as authorize, for RespondToChallenge. It relies on
    * the challenge data and the cached nodes left behind by parseAuthorizeClientResponse.
    */
   protected int challenge()
   {
      int returnCode;
      long prepareStartTime;
      long parseStartTime;

      prepareStartTime = System.currentTimeMillis();
      returnCode = this.prepareRespondToChallengeCommand();
      this.syncSummary.totalPrepareTime += System.currentTimeMillis() - prepareStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      returnCode = this.transmit(false, false);
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      parseStartTime = System.currentTimeMillis();
      returnCode = this.parseRespondToChallengeResponse();
      this.syncSummary.totalParseTime += System.currentTimeMillis() - parseStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }

      return 0;
   }
   
   /**
    * Each call is one sync pass. When the regular, roster and listing passes all run, they are
    * numbered 0, 1 and 2 for saved XML. The parse result is returned as it is, so a parse failure
    * reaches run.
    */
   protected int syncData(Vector infoSourceProviders, boolean requireResponseNodes, boolean syncRoster, boolean syncListing)
   {
      int returnCode;
      long prepareStartTime;
      long parseStartTime;

      // Incremented before preparing, so the saved TX and RX files of this pass share the same
      // number.
      this.currentSyncDataIndex++;

      prepareStartTime = System.currentTimeMillis();
      returnCode = this.prepareSyncDataCommand(infoSourceProviders);
      this.syncSummary.totalPrepareTime += System.currentTimeMillis() - prepareStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      returnCode = this.transmit(syncRoster, syncListing);
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      parseStartTime = System.currentTimeMillis();
      returnCode = this.parseSyncDataResponse(requireResponseNodes);
      this.syncSummary.totalParseTime += System.currentTimeMillis() - parseStartTime;

      return returnCode;
   }
   
   /**
    * Downloads each path in filesToDownload with its own GetFile call. A prepare or transmit
    * failure skips that path and moves on to the next, and the parse result is ignored.
    */
   protected void getFiles()
   {
      int returnCode;
      long prepareStartTime;
      long parseStartTime;

      try
      {
         if (null == this.filesToDownload)
         {
            return;
         }
         this.changeState(DSClient.STATE_GET_FILES);
   
         //  Delete leftovers from the last sync.
         FileTools.delete(FileTools.getApplicationFolderPath() + CoreTools.SYNC_FILES_FOLDER + "/");
   
         int count = this.filesToDownload.size();
         // currentFileIndex is itself the loop counter, so saveSyncXml numbers each download's
         // files by its position in the list.
         for (this.currentFileIndex = 0; this.currentFileIndex < count; this.currentFileIndex++)
         {
            String filePath = (String)(this.filesToDownload.elementAt(this.currentFileIndex));
            logger.debug("getFiles", "Path: " + filePath);
            
            prepareStartTime = System.currentTimeMillis();
            returnCode = this.prepareGetFileCommand(filePath);
            this.syncSummary.totalPrepareTime += System.currentTimeMillis() - prepareStartTime;
            if (0 != returnCode)
            {
               continue;
            }
            returnCode = this.transmit(false, false);
            if (0 != returnCode)
            {
               continue;
            }
            
            // Only the last path segment becomes the local name. parseGetFileResponse refuses any
            // name that is still not a single plain segment.
            String fileName = StringTools.parseFileName(filePath);
            
            logger.debug("parseGetFileResponse", "Name: " + fileName);
            parseStartTime = System.currentTimeMillis();
            this.parseGetFileResponse(fileName);
            this.syncSummary.totalParseTime += System.currentTimeMillis() - parseStartTime;
         }
      }
      catch (Exception ex)
      {
         logger.error("getFiles", "", ex);
      }
   }

   /**
    * SyncAcknowledged reports the key's system code and serial number. A Status other than OK from
    * the server fails the session.
    */
   protected int acknowledge()
   {
      int returnCode;
      long prepareStartTime;
      long parseStartTime;
      
      prepareStartTime = System.currentTimeMillis();
      returnCode = this.prepareSyncAcknowledgedCommand();
      this.syncSummary.totalPrepareTime += System.currentTimeMillis() - prepareStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      returnCode = this.transmit(false, false);
      if (0 != returnCode)
      {
         return returnCode;
      }
      
      parseStartTime = System.currentTimeMillis();
      returnCode = this.parseSyncAcknowledgedResponse();
      this.syncSummary.totalParseTime += System.currentTimeMillis() - parseStartTime;      
      if (0 != returnCode)
      {
         return returnCode;
      }

      return 0;
   }
   
   /**
    * Applies what the sync passes collected, in this order: upload statuses, download data, the
    * hotsheet flag update, user messages for roster, listing and per-provider failures, and
    * finally the secure key reset.
    */
   protected void processResponse()
   {
      int count = this.uploadStatusNodes.size();
      int index;
      for (index = 0; index < count; index++)
      {
         Element uploadStatusNode = (Element)(this.uploadStatusNodes.elementAt(index));
         this.processUploadStatus(uploadStatusNode);
      }

      count = this.downloadDataNodes.size();
      for (index = 0; index < count; index++)
      {
         Element downloadDataNode = (Element)(this.downloadDataNodes.elementAt(index));
         this.processDownloadData(downloadDataNode);
      }
      
      //  we check if both the listing download and the hotsheet download did work
      if ((this.metaData.doesISPExist(38)) 
            && (this.metaData.doesISPExist(40)))         
      {
         // The listing pass must also have returned 0. A listing failure leaves the flags
         // untouched even when both result codes are 1.
         if ((this.syncSummary.listingExitCode == 0) 
               && (this.syncSummary.ispResultCodes[38] == 1)
               && (this.syncSummary.ispResultCodes[40] == 1))
         {
            //  Post the 'Process Hotsheet flags' event.
            postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_DATA, InfoSourceProvider.NAME_DOWNLOAD_HOTSHEET));

            //  Log the Hotsheet update.
            logger.debug("processResponse", "Post Process Hotsheet Flags");
            this.localDatabase.updateHotsheetFlags(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);
         }
      }
      
      // Each failed optional pass adds one message to the local database. A roster failure does
      // not suppress the listing message.
      if (this.syncSummary.rosterExitCode != 0)
      {
         //  Create a message if there was a roster sync error.
         Message message = new Message();
         message.createDate = DateTools.formatSqlDate(System.currentTimeMillis()); 
         message.message = UiTools.getRosterSyncErrorMessage(this.syncSummary.rosterExitCode);
         message.originator = UiTools.MSG_ORIGIN_EKEY;
         
         message.subject = UiTools.formatInfoSourceErrorSubject(InfoSourceProvider.NAME_DOWNLOAD_ROSTER);
         // Configure the message and insert it into the database
         this.localDatabase.addMessage(message);
      }
      
      if (this.syncSummary.listingExitCode != 0)
      {
         //  Create a message if there was a listing sync error.
         Message message = new Message();
         message.createDate = DateTools.formatSqlDate(System.currentTimeMillis()); 
         message.message = UiTools.getListingSyncErrorMessage(this.syncSummary.listingExitCode);
         message.originator = UiTools.MSG_ORIGIN_EKEY;
         
         message.subject = UiTools.formatInfoSourceErrorSubject(InfoSourceProvider.NAME_DOWNLOAD_LISTING);
         // Configure the message and insert it into the database
         this.localDatabase.addMessage(message);
      }
      
      // Every provider whose detailed summary has result code 2 gets its own message, carrying the
      // server's DSSyncError text for that source. Providers without a detailed summary are
      // skipped.
      Vector ispList = this.metaData.getInfoSourceProviders();
      count = ispList.size();
      for (index = 0; index < count; index++)
      {
         InfoSourceProvider isp = (InfoSourceProvider)ispList.elementAt(index);
         String infoSourceProviderName = isp.getName();
         ProcessInfoSourceSummary detailedSummary = this.syncSummary.getDetailedSummary(infoSourceProviderName);
         if ((null != detailedSummary) && detailedSummary.getResultCode() == 2)
         {
            //  Create a message if there was an info source processing error.
            Message message = new Message();
            message.createDate = DateTools.formatSqlDate(System.currentTimeMillis()); 
            message.message = UiTools.formatInfoSourceProcessErrorMessage(infoSourceProviderName, detailedSummary.dsSyncError);
            message.originator = UiTools.MSG_ORIGIN_EKEY;
            
            message.subject = UiTools.formatInfoSourceErrorSubject(infoSourceProviderName);
            // Configure the message and insert it into the database
            this.localDatabase.addMessage(message);
         }
      }
      
      //  Reload the key config from the database.
      this.localDatabase.getKeyConfig(this.keyConfig);

      //  If the secure keyboard is NOT enabled, let's wipe out all of the secure keyboard
      //  tokens and set the keyboard sequence counter to zero.
      if (!this.keyConfig.secureKeyEnabled)
      {
         this.localDatabase.deleteAllSecureKeyTokens();
         this.keyConfig.secureKeySequenceCounter = 0;
         this.localDatabase.setKeyConfig(this.keyConfig);
      }
      else if ((this.metaData.doesISPExist(50))
            && (this.syncSummary.ispResultCodes[50] == 2))
      {
         //  Set the 'current secure key' back to zero.
         this.keyConfig.secureKeySequenceCounter = 0;
         // Reached only when the secure key is enabled and provider 50 reported result code 2. The
         // stored tokens are kept, and only the counter restarts at zero.
         this.localDatabase.setKeyConfig(this.keyConfig);
      }
   }
   
   /**
    * Reads from keyConfig, so it reflects the configuration loaded at the start of run or reloaded
    * in processResponse.
    */
   protected String getDataServicesUrl()
   {
      return this.keyConfig.getDataServicesUrl();
   }

   /**
    * Returns 0 in this class. Being protected, it can be overridden.
    */
   protected int checkCoverage()
   {
      return 0;
   }

   /**
    * Parses the whole response into a kDOM document and checks, level by level, for Envelope,
    * Body, the absence of Fault, and then the command's Response and Result elements, each missing
    * level giving its own error code. On success soapResultNode holds the Result element.
    */
   protected int verify()
   {
      ByteArrayInputStream memoryReceiveStream = null;
      try
      {
         memoryReceiveStream = new ByteArrayInputStream(this.receiveBuffer);
         XmlPullParser parser = new KXmlParser();
         parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
         parser.setInput(memoryReceiveStream, null);

         Document verifyDocument = new Document();
         verifyDocument.parse(parser);

         int envelopeIndex = verifyDocument.indexOf(SOAP_ENVELOPE_NAMESPACE, "Envelope", 0);
         if (-1 == envelopeIndex)
         {
            return DSErrorCode.SOAP_ENVELOPE_NOT_FOUND;
         }

         Element envelopeNode = verifyDocument.getElement(envelopeIndex);
         int bodyIndex = envelopeNode.indexOf(SOAP_ENVELOPE_NAMESPACE, "Body", 0);
         if (-1 == bodyIndex)
         {
            return DSErrorCode.SOAP_BODY_NOT_FOUND;
         }

         Element bodyNode = envelopeNode.getElement(bodyIndex);
         int faultIndex = bodyNode.indexOf(SOAP_ENVELOPE_NAMESPACE, "Fault", 0);
         if (-1 != faultIndex)
         {
            //  Get the fault node for parsing and logging
            this.syncSummary.soapFault = bodyNode.getElement(faultIndex);
            return DSErrorCode.SOAP_FAULT;
         }

         // The expected element names come from soapAction, which prepareCommand sets from the
         // command name. A response to a different command is reported as DSErrorCode.SOAP_RESPONSE_NOT_FOUND.
         int responseIndex = bodyNode.indexOf(SOAP_NAMESPACE, this.soapAction+"Response", 0);
         if (-1 == responseIndex)
         {
            return DSErrorCode.SOAP_RESPONSE_NOT_FOUND;
         }

         Element responseNode = bodyNode.getElement(responseIndex);
         int resultIndex = responseNode.indexOf(null, this.soapAction+"Result", 0);
         if (-1 == resultIndex)
         {
            return DSErrorCode.SOAP_RESULT_NOT_FOUND;
         }

         this.soapResultNode = responseNode.getElement(resultIndex);
         return 0;
      }
      catch (IOException ex)
      {
         // Parser and I/O errors are recorded in the summary and turned into error codes instead
         // of being rethrown to run.
         this.syncSummary.caughtException = ex;
         logger.error("verify", "", ex);
         return DSErrorCode.VERIFY_IO_ERROR;
      }
      catch (XmlPullParserException ex)
      {
         this.syncSummary.caughtException = ex;
         logger.error("verify", "", ex);
         return DSErrorCode.VERIFY_XML_ERROR;
      }
      finally
      {
         if (null != memoryReceiveStream)
         {
            try
            {
               memoryReceiveStream.close();
            }
            catch (Exception ex)
            {
               logger.error("verify", "Eating exception in finally block", ex);
            }
         }
         // The buffer is released whether or not verification succeeded, so the same response is
         // never verified twice.
         this.receiveBuffer = null;
      }
   }

   protected int transmit(boolean parseDS, boolean parseListing)
   {
      /*  Wraps connect, send, receive and verify; the verification checks
       *  that the xml coming back is a SOAP response to the command sent.
       */
      int returnCode;

      long connectStartTime, sendStartTime, receiveStartTime, verifyStartTime;

      //  Keep a counter as to how many times we attempt a web call.
      this.syncSummary.totalWebCalls++;

      connectStartTime = System.currentTimeMillis();
      this.changeSubState(DSClient.SUB_STATE_CONNECT);
      // The first failing step's code is returned and the later steps are skipped. Each step's
      // time is added to its total before the check, so failed steps are timed too.
      returnCode = this.connect();
      this.syncSummary.totalConnectTime += System.currentTimeMillis() - connectStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }

      sendStartTime = System.currentTimeMillis();
      this.changeSubState(DSClient.SUB_STATE_SEND);
      returnCode = this.send();
      this.syncSummary.totalSendTime += System.currentTimeMillis() - sendStartTime;
      if (0 != returnCode)
      {  
         return returnCode;
      }
      
      receiveStartTime = System.currentTimeMillis();
      this.changeSubState(DSClient.SUB_STATE_RECEIVE);
      //  Roster and listing responses are parsed while they are received.
      if (parseDS == true)
      {
         // parseDS takes precedence when both flags are set. Either flag routes the response
         // through receiveAndParse instead of receive.
         returnCode = this.receiveAndParse(DSClient.PARSE_RECEIVE_ROSTER);
      }
      else if (parseListing == true)
      {
         returnCode = this.receiveAndParse(DSClient.PARSE_RECEIVE_LISTING);
      }
      else
      {
         returnCode = this.receive();
      }
      this.syncSummary.totalReceiveTime += System.currentTimeMillis() - receiveStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }

      verifyStartTime = System.currentTimeMillis();
      this.changeSubState(DSClient.SUB_STATE_VERIFY);
      returnCode = this.verify();
      this.syncSummary.totalVerifyTime += System.currentTimeMillis() - verifyStartTime;
      if (0 != returnCode)
      {
         return returnCode;
      }

      return 0;
   }

   /**
    * Posts SYNC_CLIENT_STATE_CHANGED only when the state actually changes, so repeating the
    * current state is silent.
    */
   protected void changeState(int newState)
   {
      if (this.currentState != newState)
      {
         this.currentState = newState;
         this.postEvent(new Event(EventCode.SYNC_CLIENT_STATE_CHANGED, new Integer(this.currentState)));
      }
   }

   /**
    * Same rule for sub-states: a call with the current sub-state posts nothing.
    */
   protected void changeSubState(int newSubState)
   {
      if (this.currentSubState != newSubState)
      {
         this.currentSubState = newSubState;
         this.postEvent(new Event(EventCode.SYNC_CLIENT_SUB_STATE_CHANGED, new Integer(this.currentSubState)));
      }
   }
   
   /**
    * The transport is supplied by subclasses. transmit calls connect, send, and then receive or
    * receiveAndParse, and returns the first non-zero code they give.
    */
   protected abstract int connect();
   protected abstract void disconnect();
   protected abstract int send();
   protected abstract int receive();

   /**
    * Passed by transmit to receiveAndParse for the roster pass and the listing pass.
    */
   public static final int PARSE_RECEIVE_ROSTER = 1;
   public static final int PARSE_RECEIVE_LISTING = 2;
   protected abstract int receiveAndParse(int parseType);

   /**
    * Wraps a command in soap:Envelope and soap:Body, serializes it as UTF-8 after the XML
    * declaration, and stores the bytes in sendBuffer. soapAction is updated only on success, so
    * verify checks the next response against this command's name.
    */
   protected int prepareCommand(Element soapCommand)
   {
      try
      {

         Element envelopeNode = XmlTools.createElement(null, "soap:Envelope");
         // The prefixes are declared as plain attributes with an empty namespace, so the envelope
         // text carries the xmlns declarations literally.
         envelopeNode.setAttribute("", "xmlns:xsi", DSClient.XSI);
         envelopeNode.setAttribute("", "xmlns:xsd", DSClient.XSD);
         envelopeNode.setAttribute("", "xmlns:soap", DSClient.ENV);

         Element node = XmlTools.createElement(null, "soap:Body");
         envelopeNode.addChild(Element.ELEMENT, node);
         node.addChild(Element.ELEMENT, soapCommand);

         ByteArrayOutputStream os = new ByteArrayOutputStream();
         os.write(DSClient.XML_VERSION_TAG_BYTES);

         XmlSerializer writer = new KXmlSerializer();
         writer.setOutput(os, "utf-8");
         envelopeNode.write(writer);
         writer.flush();
         
         this.sendBuffer = os.toByteArray();
         this.soapAction = soapCommand.getName();
         return 0;
      }
      catch (IOException ex)
      {
         this.syncSummary.caughtException = ex;
         logger.error("prepareCommand", "", ex);
         return DSErrorCode.PREPARE_IO_ERROR;
      }
   }

   /**
    * Reads the first cookie of type 0 into a 49-byte buffer; a negative result means there is
    * none. The whole cookie is sent as hex text in KeyID, while the serial number and system code
    * decoded from it are kept for later commands.
    */
   protected int prepareAuthorizeClientCommand()
   {
      this.changeSubState(DSClient.SUB_STATE_PREPARE);

      byte [] cookie = new byte[49];
      int returnCode = this.localDatabase.getFirstCookieByType(0, cookie, 0);
      if (returnCode < 0)
      {
         return DSErrorCode.COOKIE_LOOKUP_FAILURE;
      }

      KeyIDCookie keyIdCookie = new KeyIDCookie();
      keyIdCookie.get(cookie, 0);
      this.keySerialNumber = Integer.toString(keyIdCookie.serialNumber);
      this.primarySystemCode = keyIdCookie.formatSystemCode();
      String keyIdCookieString = StringTools.byteToHex(cookie);

      Element command = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "AuthorizeClient");
      command.setPrefix(null, DSClient.SOAP_NAMESPACE);
      this.strAppIdNode = XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "strAppId", this.metaData.getAppId());
      command.addChild(Element.ELEMENT, this.strAppIdNode);
      
      this.oClientIdentificationNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "oClientIdentification");
      this.oClientIdentificationNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "KeyID", keyIdCookieString));
      command.addChild(Element.ELEMENT, this.oClientIdentificationNode);

      return this.prepareCommand(command);
   }

   /**
    * Echoes the cached AuthorizeClient nodes and answers the challenge of the Type received. For
    * Type 0 it sends the storage identifiers of the freshly encrypted KPIN and sync tokens. For
    * any other Type it sends the decrypted previous sync code and the identifier of the new one.
    */
   protected int prepareRespondToChallengeCommand()
   {
      this.changeSubState(DSClient.SUB_STATE_PREPARE);

      Element command = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "RespondToChallenge");
      command.setPrefix(null, DSClient.SOAP_NAMESPACE);
      
      command.addChild(Element.ELEMENT, this.strAppIdNode);
      
      command.addChild(Element.ELEMENT, this.oClientIdentificationNode);
      
      //  oClientResponse
      Element responseNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "Response");
      responseNode.setAttribute("", "Type", this.challengeType);
      // SyncType comes from launchTypeToString, so all three manual launch types are sent as
      // Manual.
      responseNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "SyncType", DSClient.launchTypeToString(this.launchType)));

      if (DSClient.FIRST_CHALLENGE.equals(this.challengeType))
      {
         responseNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "KpinCodeLoc", String.valueOf(this.kPinTokenIdentifier)));
         responseNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "SyncCodeLoc", String.valueOf(this.syncTokenIdentifier)));
      }
      else
      {
         responseNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "SyncCode", this.challengeSyncCode));
          responseNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "NewSyncCodeLoc", String.valueOf(this.syncTokenIdentifier)));
      }
      
      Element oClientResponseNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "oClientResponse");      
      oClientResponseNode.addChild(Element.ELEMENT, responseNode);

      command.addChild(Element.ELEMENT, oClientResponseNode);
      return this.prepareCommand(command);
   }
   
   /**
    * For example, ("bAuto", "bool", "true") gives an Arg element in SOAP_NAMESPACE with
    * Name="bAuto", Type="bool" and the text true.
    */
   protected final static Element createRequestConfigurationArg(String name, String type, String value)
   {
      Element node = XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "Arg", value);
      node.setAttribute("", "Name", name);
      node.setAttribute("", "Type", type);
      return node;
   }

   /**
    * Builds one SyncData request for the given providers. Each provider appends its own
    * InfoSourceList entry, and upload providers also fill UploadData. UploadData is attached only
    * when at least one provider filled it, so a download-only pass sends none.
    */
   protected int prepareSyncDataCommand(Vector infoSourceProviders)
   {
      this.changeSubState(DSClient.SUB_STATE_PREPARE);

      Element syncDataNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "SyncData");
      syncDataNode.setPrefix(null, DSClient.SOAP_NAMESPACE);
      syncDataNode.addChild(Element.ELEMENT, this.strAppIdNode);
         Element oClientRequestNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "oClientRequest");
            Element dsClientRequestNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "DSClientRequest");
            dsClientRequestNode.setAttribute("", "AppID", this.metaData.getAppId());
            dsClientRequestNode.setAttribute("", "MetaDataVersion", this.metaData.getMetaDataVersion());
               Element requestConfigurationNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "RequestConfiguration");
                  Element infoSourceListNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "InfoSourceList");
                  
                  Element uploadDataNode =  XmlTools.createElement(DSClient.SOAP_NAMESPACE, "UploadData");
                  
                  // The serial number and system code are each sent twice, under different
                  // argument names and types. Both come from the key ID cookie read during
                  // authorize.
                  requestConfigurationNode.addChild(Element.ELEMENT, createRequestConfigurationArg("bAuto", "bool", DSClient.getAutoSyncArg(this.launchType)));
                  requestConfigurationNode.addChild(Element.ELEMENT, createRequestConfigurationArg("@cserno", "int", this.keySerialNumber));
                  requestConfigurationNode.addChild(Element.ELEMENT, createRequestConfigurationArg("@mls1", "varchar", this.primarySystemCode));
                  requestConfigurationNode.addChild(Element.ELEMENT, createRequestConfigurationArg("nCSerno", "int", this.keySerialNumber));
                  requestConfigurationNode.addChild(Element.ELEMENT, createRequestConfigurationArg("strSysCode", "string", this.primarySystemCode));
                  
                  boolean shouldAddUploadDataNode = false;
                  int count = infoSourceProviders.size();
                  for (int index = 0; index < count; index++)
                  {
                     InfoSourceProvider infoSourceProvider = (InfoSourceProvider)(infoSourceProviders.elementAt(index));
                     logger.trace("prepareSyncDataCommand", "Adding InfoSourceListNode: " + infoSourceProvider.getName());
                     infoSourceProvider.appendInfoSourceListNode(infoSourceListNode);
                     if (infoSourceProvider.isUpload())
                     {
                        logger.trace("prepareSyncDataCommand", "Adding Upload Info Source: " + infoSourceProvider.getName());
                        infoSourceProvider.appendUploadDataNode(uploadDataNode);
                        shouldAddUploadDataNode = true;
                     }
                  }
                  
               dsClientRequestNode.addChild(Element.ELEMENT, requestConfigurationNode);
               dsClientRequestNode.addChild(Element.ELEMENT, infoSourceListNode);
               if (shouldAddUploadDataNode)
               {
                  dsClientRequestNode.addChild(Element.ELEMENT, uploadDataNode);
               }
            oClientRequestNode.addChild(Element.ELEMENT, dsClientRequestNode);
         syncDataNode.addChild(Element.ELEMENT, oClientRequestNode);

      return this.prepareCommand(syncDataNode);
   }

   /**
    * fileName is the full path from the server's file list and is sent unchanged as strFilePath.
    */
   protected int prepareGetFileCommand(String fileName)
   {
      this.changeSubState(DSClient.SUB_STATE_PREPARE);

      Element command = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "GetFile");
      command.setPrefix(null, DSClient.SOAP_NAMESPACE);
      command.addChild(Element.ELEMENT, this.strAppIdNode);
      command.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "strFilePath", fileName));
      return this.prepareCommand(command);
   }

   protected int prepareSyncAcknowledgedCommand()
   {
      this.changeSubState(DSClient.SUB_STATE_PREPARE);

      Element command = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "SyncAcknowledged");
      command.setPrefix(null, DSClient.SOAP_NAMESPACE);
      command.addChild(Element.ELEMENT, this.strAppIdNode);
      Element oClientAcknowledgement = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "oClientAcknowledgement");
         Element acknowledgementNode = XmlTools.createElement(DSClient.SOAP_NAMESPACE, "Acknowledgement");
            acknowledgementNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "SysCode", this.primarySystemCode));
            acknowledgementNode.addChild(Element.ELEMENT, XmlTools.createTextElement(DSClient.SOAP_NAMESPACE, "CSerno", this.keySerialNumber));
         oClientAcknowledgement.addChild(Element.ELEMENT, acknowledgementNode);
      command.addChild(Element.ELEMENT, oClientAcknowledgement);
      return this.prepareCommand(command);
   }

   /**
    * A DSSyncError element in the result takes precedence over any challenge, and its text is kept
    * in the summary for reporting.
    */
   protected int parseAuthorizeClientResponse()
   {
      this.changeSubState(DSClient.SUB_STATE_PARSE);

      int index = this.soapResultNode.indexOf(null, "DSSyncError", 0);
      if (-1 != index)
      {
         this.syncSummary.dsSyncError = (String)this.soapResultNode.getElement(index).getChild(0);
         return DSErrorCode.AUTHORIZE_DS_SYNC_ERROR;
      }

      index = this.soapResultNode.indexOf(null, "Challenge", 0);
      if (-1 == index)
      {
         return DSErrorCode.CHALLENGE_NOT_FOUND;
      }

      Element challengeNode = this.soapResultNode.getElement(index);
      this.challengeType = challengeNode.getAttributeValue("", "Type");
      // Type 0 delivers fresh sync and KPIN codes to store. Any other Type is answered from the
      // sync token already stored in slot 0.
      if (DSClient.FIRST_CHALLENGE.equals(this.challengeType))
      {
         index = challengeNode.indexOf("", "SyncCode", 0);
         if (-1 == index)
         {
            return DSErrorCode.SYNC_CODE_NOT_FOUND;
         }

         String syncCode = (String)challengeNode.getElement(index).getChild(0);
         // Hex text must have an even length to form whole bytes. For example, a 31-character code
         // fails with INVALID_SYNC_CODE_FORMAT.
         if ((null == syncCode) || (0 != (syncCode.length() % 2)))
         {
            return DSErrorCode.INVALID_SYNC_CODE_FORMAT;
         }

         index = challengeNode.indexOf("", "KpinCode", 0);
         if (-1 == index)
         {
            return DSErrorCode.KPIN_CODE_NOT_FOUND;
         }

         String kPinCode = (String)challengeNode.getElement(index).getChild(0);
         if ((null == kPinCode) || (0 != (kPinCode.length() % 2)))
         {
            return DSErrorCode.INVALID_KPIN_CODE_FORMAT;
         }

         // Each 16-byte token is encrypted before storage. encryptToken returns the identifier
         // needed to decrypt it later, and that identifier is sent in the challenge response as
         // the code location.
         byte [] encryptedToken = new byte[16];
         byte [] decryptedToken = new byte[16];

         BitConverter.putHexString(decryptedToken, 0, syncCode, decryptedToken.length);
         this.syncTokenIdentifier = CoreTools.encryptToken(decryptedToken, encryptedToken);
         // Slot 0 holds the sync token and slot 1 holds the KPIN token.
         int returnCode = this.localDatabase.updateSecurityToken(0, encryptedToken, 0);
         if (0 != returnCode)
         {
            return DSErrorCode.SAVE_SYNC_CODE_FAILURE;
         }
         // The buffers are zeroed after use, and decryptedToken is zeroed again before the KPIN is
         // decoded into it.
         BitConverter.zeroBytes(encryptedToken, 0, encryptedToken.length);

         BitConverter.zeroBytes(decryptedToken, 0, decryptedToken.length);
         BitConverter.putHexString(decryptedToken, 0, kPinCode, decryptedToken.length);
         this.kPinTokenIdentifier = CoreTools.encryptToken(decryptedToken, encryptedToken);
         returnCode = this.localDatabase.updateSecurityToken(1, encryptedToken, 0);
         if (0 != returnCode)
         {
            return DSErrorCode.SAVE_KPIN_CODE_FAILURE;
         }
      }
      else
      {
         // SyncCodeLoc carries the identifier that the stored sync token was encrypted with, and
         // it is used below to decrypt that token.
         index = challengeNode.indexOf("", "SyncCodeLoc", 0);
         if (-1 == index)
         {
            return DSErrorCode.SYNC_CODE_LOC_NOT_FOUND;
         }
         String syncCodeLoc = (String)challengeNode.getElement(index).getChild(0);
         if (null == syncCodeLoc)
         {
            return DSErrorCode.INVALID_SYNC_CODE_LOC_FORMAT;
         }

         index = challengeNode.indexOf("", "NewSyncCode", 0);
         if (-1 == index)
         {
            return DSErrorCode.NEW_SYNC_CODE_NOT_FOUND;
         }
         String newSyncCode = (String)challengeNode.getElement(index).getChild(0);
         if ((null == newSyncCode) || (0 != (newSyncCode.length() % 2)))
         {
            return DSErrorCode.INVALID_NEW_SYNC_CODE_FORMAT;
         }

         byte [] encryptedToken = new byte[16];
         int returnCode = this.localDatabase.getSecurityToken(0, encryptedToken, 0);
         if (0 != returnCode)
         {
            return DSErrorCode.READ_SYNC_CODE_FAILURE;
         }

         // The location arrives as decimal text; a non-numeric value throws NumberFormatException,
         // which run catches and records as DSErrorCode.UNHANDLED_ERROR.
         int identifier = Integer.parseInt(syncCodeLoc, 10 /*radix*/);
         byte [] decryptedToken = CoreTools.decryptToken(encryptedToken, identifier);
         // Only the first 12 decrypted bytes are sent back as the challenge sync code.
         this.challengeSyncCode = StringTools.byteToHex(decryptedToken, 0, 12);

         // The new sync token is encrypted now but is stored only in
         // parseRespondToChallengeResponse, after the server reports Authorized. A rejected
         // challenge therefore keeps the old token in slot 0.
         this.newSyncToken = new byte[16];
         decryptedToken = new byte[16];
         BitConverter.putHexString(decryptedToken, 0, newSyncCode, decryptedToken.length);
         this.syncTokenIdentifier = CoreTools.encryptToken(decryptedToken, this.newSyncToken);
      }
      return 0;
   }

   /**
    * Success requires SecurityResponse text that is exactly Authorized. Any other text, including
    * null, yields NOT_AUTHORIZED.
    */
   protected int parseRespondToChallengeResponse()
   {
      this.changeSubState(DSClient.SUB_STATE_PARSE);

      int index = this.soapResultNode.indexOf(null, "DSSyncError", 0);
      if (-1 != index)
      {
         this.syncSummary.dsSyncError = (String)this.soapResultNode.getElement(index).getChild(0);
         return DSErrorCode.CHALLENGE_DS_SYNC_ERROR;
      }

      index = this.soapResultNode.indexOf(null, "SecurityResponse", 0);
      if (-1 == index)
      {
         return DSErrorCode.SECURITY_RESPONSE_NOT_FOUND;
      }
      String securityResponse = (String)this.soapResultNode.getElement(index).getChild(0);
      if (!"Authorized".equals(securityResponse))
      {
         return DSErrorCode.NOT_AUTHORIZED;
      }
      if (null != this.newSyncToken)
      {
         int returnCode = this.localDatabase.updateSecurityToken(0, this.newSyncToken, 0);
         if (0 != returnCode)
         {
            return DSErrorCode.SAVE_NEW_SYNC_CODE_FAILURE;
         }
      }
      return 0;
   }

   /**
    * Checks that the response belongs to this application by comparing its AppID with metaData. It
    * queues UploadStatus and DownloadData for processResponse but handles DownloadFiles at once,
    * because getFiles needs the file list before acknowledge runs.
    */
   protected int parseSyncDataResponse(boolean verifyResponseNodes)
   {
      this.changeSubState(DSClient.SUB_STATE_PARSE);

      int index = this.soapResultNode.indexOf(null, "DSServerResponse", 0);
      if (-1 == index)
      {
         return DSErrorCode.SERVER_RESPONSE_NOT_FOUND;
      }
      Element responseNode = this.soapResultNode.getElement(index);
      String appId = responseNode.getAttributeValue("", "AppID");
      if (!this.metaData.getAppId().equals(appId))
      {
         return DSErrorCode.META_DATA_MISMATCH;
      }

      index = responseNode.indexOf(null, "UploadStatus", 0);
      if (-1 == index)
      {
         // Only the regular pass insists on these nodes; the roster and listing passes may omit
         // them.
         if (verifyResponseNodes)
         {
            return DSErrorCode.UPLOAD_STATUS_NOT_FOUND;
         }
      }
      else
      {
         this.uploadStatusNodes.addElement(responseNode.getElement(index));
      }

      index = responseNode.indexOf(null, "DownloadData", 0);
      if (-1 == index)
      {
         if (verifyResponseNodes)
         {
            return DSErrorCode.DOWNLOAD_DATA_NOT_FOUND;
         }
      }
      else
      {
         this.downloadDataNodes.addElement(responseNode.getElement(index));
      }

      index = responseNode.indexOf(null, "DownloadFiles", 0);
      if (-1 != index)
      {
         Element downloadFileNode = responseNode.getElement(index);
         this.processDownloadFileNode(downloadFileNode);
      }

      return 0;
   }

   /**
    * The result text is either a DSSyncError message or the file contents as hex. Problems are
    * only logged, and 0 is always returned.
    */
   protected int parseGetFileResponse(String fileName)
   {
      this.changeSubState(DSClient.SUB_STATE_PARSE);

      logger.debug("parseGetFileResponse", fileName);
      
      String result = (String)soapResultNode.getChild(0);
      if (result.startsWith("DSSyncError"))
      {
         logger.error("parseGetFileResponse", result);
      }
      else if (!isPlainFileName(fileName))
      {
         // fileName is appended directly to the sync files folder path below, so a name that is
         // not a single plain segment is logged and skipped.
         logger.error("parseGetFileResponse", "Invalid file name: " + fileName);
      }
      else
      {
         byte [] raw = StringTools.hexToByte(result);
         
         FileTools.createSubFolder(CoreTools.SYNC_FILES_FOLDER);
         String filePath = FileTools.getApplicationFolderPath() + CoreTools.SYNC_FILES_FOLDER + "/" + fileName;
         FileTools.writeFile(filePath, raw);
      }

      return 0;
   }

   /**
    * Accepts a single path segment only: null, empty, "." and "..", and any name containing a
    * forward or back slash, are refused. For example, "a.bin" passes, while "../a.bin" and
    * "dir/a.bin" do not.
    */
   private static boolean isPlainFileName(String fileName)
   {
      return (null != fileName)
         && (0 != fileName.length())
         && !".".equals(fileName)
         && !"..".equals(fileName)
         && (-1 == fileName.indexOf('/'))
         && (-1 == fileName.indexOf('\\'));
   }

   /**
    * The text of every Error child is added to the summary before Status is checked, so errors are
    * recorded even when the acknowledgement succeeds.
    */
   protected int parseSyncAcknowledgedResponse()
   {
      this.changeSubState(DSClient.SUB_STATE_PARSE);

      int index = this.soapResultNode.indexOf(null, "Acknowledgement", 0);
      if (-1 == index)
      {
         return DSErrorCode.ACKNOWLEDGE_NOT_FOUND;
      }

      Element ackNode = this.soapResultNode.getElement(index);
      String status = ackNode.getAttributeValue("", "Status");
      
      Element node;
      int count = ackNode.getChildCount();
      int childIndex = 0;
      for (childIndex = 0; childIndex < count; childIndex++)
      {
         if (ackNode.getType(childIndex) == Element.ELEMENT)
         {
            node = ackNode.getElement(childIndex);
            if ("Error".equals(node.getName()))
            {
               String ackError = (String)node.getChild(0);
               this.syncSummary.addAckError(ackError);
               logger.error("parseSyncAcknowledgedResponse", "Ack Error: "+ackError);
            }
         }
      }

      // The status must be exactly "OK"; a missing Status attribute fails with DSErrorCode.ACKNOWLEDGE_FAILED.
      if (!"OK".equals(status))
      {
         return DSErrorCode.ACKNOWLEDGE_FAILED;
      }
      return 0;
   }

   /******* Upload Status Stuff **********/
   protected void processUploadStatus(Element uploadStatusNode)
   {
      if (null == uploadStatusNode)
      {
         return;
      }

      // Each child is handled as an InfoSource element, and its summary is added to the sync
      // summary. A provider is told its upload was accepted only when the status is ok, compared
      // without regard to case.
      int count = uploadStatusNode.getChildCount();
      for (int index = 0; index < count; index++)
      {
         Element infoSourceNode = uploadStatusNode.getElement(index);
         ProcessInfoSourceSummary summary = this.processDownloadInfoSource(infoSourceNode, EventCode.SYNC_CLIENT_PROCESS_UPLOAD_STATUS);
         if (null != summary)
         {
            this.syncSummary.addProcessInfoSourceSummary(summary);

            // if an info source signals that the upload is 'ok'
            if ("ok".equalsIgnoreCase(summary.status))
            {
               // Notify the info source provider that the server has accepted
               // the uploaded data.
               InfoSourceProvider infoSourceProvider = this.metaData.getInfoSourceProvider(summary.infoSourceName);
               if (null != infoSourceProvider)
               {
                  infoSourceProvider.postProcessUploadData();
               }
               else
               {
                  logger.error("processUploadStatus", "No InfoSourceProvider for " + summary.infoSourceName);
               }
            }
         }
      }
   }

   /******* Download Stuff **********/
   protected void processDownloadData(Element downloadDataNode)
   {
      if (null == downloadDataNode)
      {
         return;
      }

      // For each InfoSource with status ok, the matching provider parses the data with the
      // session's listener attached. Its parse time and record count are stored at the index equal
      // to its identifier, so identifiers must be valid indexes into those arrays.
      int count = downloadDataNode.getChildCount();
      for (int index = 0; index < count; index++)
      {  
         Element infoSourceNode = downloadDataNode.getElement(index);
         ProcessInfoSourceSummary summary = this.processDownloadInfoSource(infoSourceNode, EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_DATA);
         if (null != summary)
         {
            this.syncSummary.addProcessInfoSourceSummary(summary);
            if ("ok".equalsIgnoreCase(summary.status))
            {
               InfoSourceProvider infoSourceProvider = this.metaData.getInfoSourceProvider(summary.infoSourceName);
               if (null != infoSourceProvider)
               {
                  int infoSourceProviderIdentifier = infoSourceProvider.getIdentifier();
                  long startTime = System.currentTimeMillis();
                  infoSourceProvider.setEventListener(this.eventListener);
                  infoSourceProvider.parseDownloadData(infoSourceNode);
                  this.syncSummary.ispProcessDownloadDataTimes[infoSourceProviderIdentifier] = (System.currentTimeMillis() - startTime);
                  this.syncSummary.ispProcessDownloadRecordCounts[infoSourceProviderIdentifier] = infoSourceProvider.getTotalRecordsProcessed();
               }
               else
               {
                  logger.error("parseDownloadData", "No InfoSourceProvider for " + summary.infoSourceName);
               }
            }
         }
      }
   }

   /**
    * Runs during sync parsing, before getFiles. The provider with identifier 43 is read as
    * CheckVersionsISP and supplies the list that getFiles downloads. A later pass with its own
    * list replaces the earlier one.
    */
   protected void processDownloadFileNode(Element downloadFileNode)
   {
      if (null == downloadFileNode)
      {
         return;
      }

      int count = downloadFileNode.getChildCount();
      for (int index = 0; index < count; index++)
      {
        Element infoSourceNode = downloadFileNode.getElement(index);
         ProcessInfoSourceSummary summary = this.processDownloadInfoSource(infoSourceNode, EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_FILE);
         if (null != summary)
         {
            this.syncSummary.addProcessInfoSourceSummary(summary);
            if ("ok".equalsIgnoreCase(summary.status))
            {
               InfoSourceProvider infoSourceProvider = this.metaData.getInfoSourceProvider(summary.infoSourceName);
               if (null != infoSourceProvider)
               {
                  infoSourceProvider.setEventListener(this.eventListener);
                  infoSourceProvider.parseDownloadData(infoSourceNode);
                  if (43 == infoSourceProvider.getIdentifier())
                  {
                     this.filesToDownload = ((CheckVersionsISP)infoSourceProvider).getFileNameList();
                  }
               }
               else
               {
                  logger.error("processDownloadFiles", "No InfoSourceProvider for " + summary.infoSourceName);
               }
            }
         }
      }
   }

   /**
    * Builds a summary from one InfoSource element: its name, the provider identifier when the
    * provider is known, its Status, and any DSSyncError text. An element with a different name
    * gives null, which every caller skips.
    */
   protected ProcessInfoSourceSummary processDownloadInfoSource(Element infoSourceNode, int eventId)
   {
      ProcessInfoSourceSummary summary;
      
      if (!"InfoSource".equals(infoSourceNode.getName()))
      {
         logger.error("parseDownloadInfoSource", "Unexpected node: " + infoSourceNode.getName());
         summary = null;
      }
      else
      {
         summary = new ProcessInfoSourceSummary();
         summary.infoSourceName = infoSourceNode.getAttributeValue("", "Name");
         InfoSourceProvider infoSourceProvider = this.metaData.getInfoSourceProvider(summary.infoSourceName);
         if (null != infoSourceProvider)
         {
            summary.infoSourceIdentifier = infoSourceProvider.getIdentifier();
         }
         else
         {
            logger.error("parseDownloadInfoSource", "No Info Source Provider for ISP: " + summary.infoSourceName); 
         }
         // The event id passed by the caller tells listeners which pass is running: SYNC_CLIENT_PROCESS_UPLOAD_STATUS for upload
         // status, SYNC_CLIENT_PROCESS_DOWNLOAD_DATA for download data, SYNC_CLIENT_PROCESS_DOWNLOAD_FILE for download files.
         this.postEvent(new Event(eventId, summary.infoSourceName));

         summary.status = infoSourceNode.getAttributeValue("", "Status");
         summary.dsSyncError = null;

         int index = infoSourceNode.indexOf("", "DSSyncError", 0);
         if (-1 != index)
         {
            Element dsSyncErrorNode = infoSourceNode.getElement(index);
            summary.dsSyncError = (String)dsSyncErrorNode.getChild(0);
         }
      }
      
      return summary;
   }
   
   /**
    * For example, state SYNC with number 1 and sub-state RECEIVE gives <application
    * folder><syncXmlFolder>/SYNC_DATA-1.RX.xml. Number -1 leaves out the "-1" part, and any other
    * sub-state leaves an empty tag, as in AUTHORIZE..xml.
    */
   protected String buildXmlFileName(int number)
   {
      StringBuffer builder = new StringBuffer();
      
      builder.append(FileTools.getApplicationFolderPath());
      builder.append(this.syncXmlFolder);
      builder.append("/");
      
      //  Append the state name.
      builder.append(DSClient.stateToString(this.currentState));
      
      //  Append the number if it is valid.
      if (-1 != number)
      {
         builder.append("-");
         builder.append(String.valueOf(number));
      }
      
      builder.append(".");
      
      //  Append the subState name.
      if (this.currentSubState == DSClient.SUB_STATE_SEND)
      {
         builder.append("TX");
      }
      else if (this.currentSubState == DSClient.SUB_STATE_RECEIVE)
      {
         builder.append("RX");
      }
      
      builder.append(".xml");
   
      return builder.toString(); 
   }
   
   /**
    * Writes request or response bytes only during SEND or RECEIVE. Get-file traffic is numbered by
    * file index, sync traffic by sync pass, and the other states get no number. Errors are logged,
    * so saving never disturbs the session.
    */
   protected void saveSyncXml(byte [] bytes)
   {
      try
      {
         String fileName;
         
         if (null == bytes)
         {
            return;
         }
         
         if ((this.currentSubState == DSClient.SUB_STATE_SEND) || (this.currentSubState == DSClient.SUB_STATE_RECEIVE))
         {
            if (this.currentState == DSClient.STATE_GET_FILES)
            {
               fileName = this.buildXmlFileName(this.currentFileIndex);
            }
            else if (this.currentState == DSClient.STATE_SYNC)
            {
               fileName = this.buildXmlFileName(this.currentSyncDataIndex);
            }
            else
            {
               fileName = this.buildXmlFileName(-1);
            }
            
            if (null != fileName)
            {
               FileTools.writeFile(fileName, bytes);
            }
         }
      }
      catch (Exception ex)
      {
         logger.error("saveSyncXml", "", ex);
      }
   }

   /**
    * STATE_SYNC is named SYNC_DATA, which is also the prefix of saved sync XML files. Unknown
    * values come back as their number.
    */
   public static final String stateToString(int state)
   {
      String stateString;
      
      switch (state)
      {         
         case DSClient.STATE_AUTHORIZE:
            stateString = "AUTHORIZE";
            break;

         case DSClient.STATE_CHALLENGE:
            stateString = "CHALLENGE";
            break;

         case DSClient.STATE_SYNC:
            stateString = "SYNC_DATA";
            break;

         case DSClient.STATE_GET_FILES:
            stateString = "GET_FILES";
            break;

         case DSClient.STATE_ACKNOWLEDGE:
            stateString = "ACKNOWLEDGE";
            break;

         case DSClient.STATE_PROCESS:
            stateString = "PROCESS";
            break;

         case DSClient.STATE_NONE:
            stateString = "NONE";
            break;
            
         default:
            stateString = String.valueOf(state);
            break;
      }
      
      return stateString;
   }

   public static final String subStateToString(int state)
   {
      String stateString;
      
      switch (state)
      {
         case DSClient.SUB_STATE_CONNECT:
            stateString = "CONNECT";
            break;

         case DSClient.SUB_STATE_PREPARE:
            stateString = "PREPARE";
            break;

         case DSClient.SUB_STATE_SEND:
            stateString = "SEND";
            break;

         case DSClient.SUB_STATE_RECEIVE:
            stateString = "RECEIVE";
            break;

         case DSClient.SUB_STATE_VERIFY:
            stateString = "VERIFY";
            break;

         case DSClient.SUB_STATE_PARSE:
            stateString = "PARSE";
            break;

         case DSClient.SUB_STATE_DISCONNECT:
            stateString = "DISCONNECT";
            break;

         case DSClient.SUB_STATE_NONE:
            stateString = "NONE";
            break;
            
         default:
            stateString = String.valueOf(state);
            break;
      }
      
      return stateString;
   }

   /**
    * The value sent as SyncType in the challenge response. The three manual launch types all
    * become Manual, and an unknown value such as -1 is returned as "-1".
    */
   public static final String launchTypeToString(int launchType)
   {
      String launchTypeString;
      
      switch (launchType)
      {
         case LAUNCH_TYPE_AUTO:
            launchTypeString = "Auto";
            break;

         case LAUNCH_TYPE_MANUAL_FULL_NO_ROSTER:
         case LAUNCH_TYPE_MANUAL_UPDATE:
         case LAUNCH_TYPE_MANUAL_FULL:
            launchTypeString = "Manual";
            break;

         case LAUNCH_TYPE_OUT_OF_COVERAGE:
            launchTypeString = "OutOfCoverage";
            break;

         case LAUNCH_TYPE_OPPORTUNISTIC:
            launchTypeString = "Opportunistic";
            break;
            
         default:
            launchTypeString = String.valueOf(launchType);
            break;
      }
      
      return launchTypeString;
   }

   /**
    * Unlike launchTypeToString, this keeps manual updates (Update) apart from manual full launches
    * (Full).
    */
   public static final String syncTypeToString(int launchType)
   {
      String launchTypeString;
      
      switch (launchType)
      {
         case LAUNCH_TYPE_MANUAL_UPDATE:
            launchTypeString = "Update";
            break;
            
         case LAUNCH_TYPE_MANUAL_FULL_NO_ROSTER:
         case LAUNCH_TYPE_MANUAL_FULL:
            launchTypeString = "Full";
            break;

         case LAUNCH_TYPE_AUTO:
            launchTypeString = "Auto";
            break;

         case LAUNCH_TYPE_OUT_OF_COVERAGE:
            launchTypeString = "OutOfCoverage";
            break;

         case LAUNCH_TYPE_OPPORTUNISTIC:
            launchTypeString = "Opportunistic";
            break;
            
         default:
            launchTypeString = String.valueOf(launchType);
            break;
      }
      
      return launchTypeString;
   }

   /*
    * Value of the 'bAuto' request argument: "true" for automatic,
    * out of coverage and opportunistic launches, "false" otherwise.
    */
   public static final String getAutoSyncArg(int launchType)
   {
      String syncType;
      
      switch (launchType)
      {
         case LAUNCH_TYPE_OPPORTUNISTIC:
         case LAUNCH_TYPE_OUT_OF_COVERAGE:
         case LAUNCH_TYPE_AUTO:
            syncType = "true";
            break;
            
         default:
            syncType = "false";
            break;
      }
      
      return syncType;
   }

   //  Starts the synchronization session on a background thread.
   public void sync(int launchType)
   {
      // launchType is set before the thread starts so that run, on the new thread, reads it. Each
      // call creates and starts a new thread.
      this.launchType = launchType;
      this.thread = new Thread(this);
      logger.debug("sync", "Thread.activeCount="+Thread.activeCount());
      this.thread.start();
   }
   
   /**
    * True from run's first state change until its finally block resets the state to NONE. A
    * session that fails before authorizing never reports itself active.
    */
   public boolean isActive()
   {
      return (this.currentState != DSClient.STATE_NONE);
   }
}
