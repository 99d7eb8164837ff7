/*
 * Runs one keybox action at a time on its own thread. A public entry point checks the code and
 * starts the thread. run() then steps through discovery, connection (up to three attempts),
 * session setup, the selected action, closing the session and disconnecting, and records timings
 * and the outcome in the session summary. Every exchange reuses one frame buffer: a prepare method
 * writes the command id and payload, transmitCommand sends it, reads the reply and checks its
 * acknowledgement byte. Watchdog timers and interrupt() set flags and close the streams so blocked
 * I/O fails, and checkInterrupted turns those flags into the return code at almost every step.
 * Subclasses supply discovery, connection and the two streams.
 */
package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.KeyboxActivity;
import com.brivono.fs.ekey.core.SystemCodeAuthenticationCookie;
import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.CryptoTools;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class KeyboxClient implements Runnable
{
   private static final Logger logger = LogManager.getLogger(KeyboxClient.class.getName());
   
   /**
    * Reply layout shared by all commands: byte 0 echoes the command id (or the error ack id), byte
    * 1 carries a keybox error code, and application data starts at byte 2.
    */
   protected static final int ACK_BYTE_INDEX          = 0;
   protected static final int ERR_BYTE_INDEX          = 1;
   protected static final int APP_RESPONSE_INDEX      = 2;
   
   public static final int CMD_START_CONNECTION       = 0x30;
   public static final int CMD_SEND_IDENTITY          = 0x31;
   public static final int CMD_SEND_CONFIGURATION     = 0x32;
   public static final int CMD_BASE_CHALLENGE_RESPONSE= 0x34;
   public static final int CMD_CLOSE_CONNECTION       = 0x35;
   public static final int CMD_READ_MEMORY            = 0x40;
   /**
    * Read-memory failures are acknowledged with this id rather than CMD_READ_MEMORY, so
    * prepareReadMemoryCommand installs it as ackErrorId; verifyFrame only decodes the error byte
    * when the ack equals ackErrorId.
    */
   public static final int CMD_READ_MEMORY_ERROR      = 0x42;
   public static final int CMD_WRITE_MEMORY           = 0x44;
   public static final int CMD_OBTAIN_KEY             = 0x4A;
   public static final int CMD_OBTAIN_KEY_AUTHORIZE   = 0x4B;
   public static final int CMD_OBTAIN_KEY_EXECUTE     = 0x4C;
   public static final int CMD_RELEASE_SHACKLE        = 0x4D;
   public static final int CMD_RELEASE_SHACKLE_EXECUTE= 0x4E;
   public static final int CMD_READ_ACTIVITY_SINGLE   = 0x53;
   public static final int CMD_VERIFY_CODE            = 0x58;
   public static final int CMD_GET_VERSIONS           = 0x66;
   public static final int CMD_FLASH_FIRMWARE         = 0x59;
   
   /**
    * Sent as the code-type byte in the verify-code frame; releaseShackle and readShowingActivity
    * switch from the shackle to the programming type when the inventory snapshot is requested.
    */
   protected static final int CODE_TYPE_PIN           = 0;
   protected static final int CODE_TYPE_SHACKLE       = 1;
   protected static final int CODE_TYPE_PROGRAMMING   = 2;
   
   protected static final int LOG_FORMAT_RTC          = 0;
   protected static final int LOG_FORMAT_CALENDAR     = 1;
   
   /**
    * Upper bound for any single frame in either direction; the transmit limit reserves 3 bytes of
    * it, giving MAX_TX_LENGTH = 122.
    */
   protected static final int FRAME_BUFFER_SIZE       = 125;
   
   protected static final int VERSION_DESCRIPTION_LENGTH = 60;
   
   /**
    * startAction rejects longer codes; encryptCode packs the code after two header bytes into 16
    * bytes, leaving room for 14 characters, so 12 always fits.
    */
   public static final int MAX_CODE_LENGTH            = 12;
   protected static final int ENCRYPTED_CODE_LENGTH   = 16;
   protected static final int GET_VERSIONS_LENGTH     = 64;
   
   public static final int CONNECT_MODE_SECURE        = 0;
   public static final int CONNECT_MODE_BASE          = 1;
   
   public static final int   VERSIONS_INDEX_HARDWARE  = 0;
   public static final int   VERSIONS_INDEX_FIRMWARE  = 1;
   public static final int   VERSIONS_INDEX_BLUETOOTH = 2;
   
   // Constants for the os file-modules
   protected static final long E_FLAGS_ADDRESS           = 0x1402L;
   /**
    * Business card, listing flyer and listing info addresses are offsets added to
    * virtualMemoryOffset at run time. The blocks are laid out back to back: 0x0FA2 + 56 bytes of
    * listing ID and address gives 0x0FDA, and 0x0FA2 + 233 gives 0x108B.
    */
   protected static final long BUSINESS_CARD_ADDRESS     = 0x0FDAL;
   protected static final long LISTING_FLYER_ADDRESS     = 0x108BL;
   protected static final long LISTING_ID_ADDRESS        = 0x0FA2L;
   protected static final long LISTING_INFO_ADDRESS      = 0x0FA2L;
   protected static final long READ_KEYBOX_SETTINGS_ADDRESS = 0x08L;
   /**
    * The read window starts 4 bytes before the write window (0x08 versus 0x0C), so the 30 read
    * bytes are the 26 writable bytes preceded by the 4-byte owner serial number.
    */
   protected static final int  READ_KEYBOX_SETTINGS_SIZE = 30;
   protected static final long WRITE_KEYBOX_SETTINGS_ADDRESS = 0x0CL;
   protected static final int  WRITE_KEYBOX_SETTINGS_SIZE = 26;
   /**
    * The agent note follows directly after the 78-byte agent info block: 0x1464 + 78 = 0x14B2,
    * which is why a single write at AGENT_INFO_ADDRESS can cover both.
    */
   protected static final long AGENT_NOTE_ADDRESS        = 0x14B2L;
   protected static final long AGENT_INFO_ADDRESS        = 0x1464L;
   
   // Constants for version extensions
   protected static final long SECURE_VERSIONS_ADDRESS    = 0x1400L;
   protected static final long PUBLIC_VERSIONS_ADDRESS    = 0x00L;
   /**
    * A 2-byte value at this address, read during session setup, becomes virtualMemoryOffset and
    * relocates every public-area address.
    */
   protected static final long VIRTUAL_MEMORY_OFFSET_ADDRESS = 0xf2L;
   protected static final long SECURE_MINOR_VERSION_ADDRESS = 0x1401L;
   protected static final long PUBLIC_MINOR_VERSION_ADDRESS = 0x01L;
   
   // Constants for the os file-module sizes.
   protected static final int  LISTING_INFO_SIZE         = 233;
   /**
    * 78 = 20 client name + 20 occupant name + 8 listing date + 30 MLS name, the fields parsed in
    * executeReadKeyboxSnapshot.
    */
   protected static final int  AGENT_INFO_SIZE           = 78;
   
   /**
    * Set by obtainKey from its extendedAccess flag; when true, readPartialKeyboxSettings also
    * fetches the agent note, business card and flyer.
    */
   protected boolean readPartialSettings = false;
   
   /**
    * Reset to -1 by clearCachedData and only filled in by beginKeyboxCommunication when
    * accessKeyboxMemory is set; the minor versions gate the optional agent and listing reads.
    */
   protected int virtualMemoryOffset;
   protected int secureMajorVersion;
   protected int secureMinorVersion;
   protected int publicMajorVersion;
   protected int publicMinorVersion;
   
   /**
    * Watchdog delays in milliseconds: 30 s per reply, 300 s for discovery, 60 s per connect
    * attempt.
    */
   protected static final int RECEIVE_TIMEOUT_DEFAULT = 30  * 1000;
   protected static final int DISCOVER_TIMEOUT_DEFAULT= 300 * 1000;
   protected static final int CONNECT_TIMEOUT_DEFAULT = 60  * 1000;
   
   /**
    * Exact reply sizes that parseStartConnectionReply and parseSendConfigurationReply require; any
    * other length is a parse failure.
    */
   protected static final int START_CONNECTION_REPLY_LENGTH  = 50;
   protected static final int SEND_CONFIGURATION_REPLY_LENGTH= 6;
   
   protected static final int MAX_TX_LENGTH             = FRAME_BUFFER_SIZE - 3;    
   protected static final int MAX_RX_LENGTH             = FRAME_BUFFER_SIZE;
   /**
    * Effective per-frame limits; the setters clamp them into 0..the static maxima, and the memory
    * read/write helpers split transfers to stay within them.
    */
   protected int maxTxLength                            = MAX_TX_LENGTH;
   protected int maxRxLength                            = MAX_RX_LENGTH;
   
   /**
    * Two bytes (ack plus error code) is the smallest reply verifyFrame accepts, and receiveFrame
    * starts early error checks once this many bytes have arrived.
    */
   protected static final int MIN_FRAME_LENGTH           = 2;
   
   public static final int STATE_IDLE                 = 0;
   public static final int STATE_DISCOVERY            = 1;
   public static final int STATE_CONNECT              = 2;
   public static final int STATE_BEGIN_COMMUNICATION  = 3;
   public static final int STATE_EXECUTE_ACTION       = 4;
   public static final int STATE_END_COMMUNICATION    = 5;
   public static final int STATE_DISCONNECT           = 6;   
    
   public static final int ACTION_OBTAIN_KEY          = 0;
   public static final int ACTION_RELEASE_SHACKLE     = 1;
   public static final int ACTION_READ_KEYBOX         = 2;
   public static final int ACTION_WRITE_KEYBOX        = 3;
   public static final int ACTION_READ_SHOWINGS       = 4;
   public static final int ACTION_FLASH_FIRMWARE      = 5;
   
   public static final int TOTAL_ACTION_COUNT         = 6;   
   
   protected int discoverTimeout                        = DISCOVER_TIMEOUT_DEFAULT;
   protected int connectTimeout                         = CONNECT_TIMEOUT_DEFAULT;
   protected int receiveTimeout                         = RECEIVE_TIMEOUT_DEFAULT;
   
   /**
    * Holds the outgoing frame while it is being built and sent, then is overwritten by the reply;
    * parse methods and the memory helpers read the reply straight from here, so it is only valid
    * until the next prepare call.
    */
   protected final byte[] frameBuffer                   = new byte[FRAME_BUFFER_SIZE];
   protected int frameBufferLength                      = 0;
   protected final KeyConfig keyConfig                  = new KeyConfig();
   protected final KeyIDCookie keyIdCookie              = new KeyIDCookie();
   
   protected int currentState                           = STATE_IDLE;
   protected int currentAction;
   /**
    * commandId is the ack expected for the current frame and ackErrorId the ack that signals a
    * keybox error; both equal the command id except for memory reads.
    */
   protected int commandId;
   protected int ackErrorId;
   
   /**
    * Set from the watchdog timer threads or interrupt(); checkInterrupted reads them, and only
    * clearCachedData resets them at the start of run().
    */
   protected boolean interrupted;
   protected boolean receiveTimedOut;
   protected boolean discoverTimedOut;
   protected boolean connectTimedOut;
   protected boolean accessKeyboxMemory;
   protected boolean addSnapshotToInventory;
   
   protected int codeType                               = CODE_TYPE_PIN;
   /**
    * Four-byte packed form of the CBS code, filled by obtainKey and appended to the obtain-key
    * frame.
    */
   protected final byte[] packedCbsCode                 = new byte[4];
   protected String plainCode;
   /**
    * Output of encryptCode, sent in the verify-code, obtain-key and release-shackle frames.
    */
   protected byte[] encryptedCode                       = new byte[ENCRYPTED_CODE_LENGTH];
   protected long kPinAddress;
   /**
    * Sixteen bytes taken from the start-connection reply; input to both encryptCode and the base
    * challenge response.
    */
   protected final byte[] randomChallenge               = new byte[16];
   
   protected final KeyboxSessionSummary sessionSummary  = new KeyboxSessionSummary();
   protected final IEventListener eventListener;
   protected final LocalDatabase localDatabase;

   private final DeveloperConfig developerConfig = new DeveloperConfig();
   
   /**
    * Each timer is created fresh by its start method and cancelled and nulled by its cancel
    * method, so a timer object is never reused.
    */
   protected Timer receiveWatchdogTimer                 = null;
   protected Timer discoverWatchdogTimer                = null;
   protected Timer connectWatchdogTimer                 = null;
   protected int connectionMode                         = CONNECT_MODE_SECURE;   
   protected Thread thread;
   protected boolean actionRunning;

   /**
    * Decoded firmware records, one byte array per line of the firmware file, filled by
    * executeFirmwareFlash.
    */
   protected Vector firmwareLines;
   protected String firmwareFileName;
   
   /**
    * Number of reply bytes receiveFrame waits for; prepareCommand resets it to MIN_FRAME_LENGTH
    * and the specific prepare methods raise it.
    */
   protected int expectedResponseBytes;
   private OutputStream outputStream;
   private InputStream inputStream;
   /**
    * Snapshot passed to writeKeyboxSettings; parseStartConnectionReply also compares its serial
    * number against the connected keybox for write actions.
    */
   protected KeyboxSnapshot writeSnapshot;
   
   public KeyboxClient(IEventListener listener, LocalDatabase localDatabase)
   {
      eventListener = listener;
      this.localDatabase = localDatabase;
   }

   public int getMaxTxLength()
   {
      return maxTxLength;
   }

   public int getMaxRxLength()
   {
      return maxRxLength;
   }

   public int getDiscoverTimeout()
   {
      return discoverTimeout;
   }

   public int getRecieveTimeout()
   {
      return receiveTimeout;
   }
   
   /**
    * Out-of-range values fall back to the maximum rather than being rejected: setMaxTxLength(200)
    * and setMaxTxLength(-5) both give 122, while 60 is kept as is.
    */
   public void setMaxTxLength(int value)
   {
      if (value > MAX_TX_LENGTH || value < 0)
      {
         maxTxLength = MAX_TX_LENGTH;
      }
      else
      {
         maxTxLength = value;
      }     
   }

   /**
    * Same clamping as setMaxTxLength, against MAX_RX_LENGTH (125); a smaller value makes memory
    * reads use more, smaller frames.
    */
   public void setMaxRxLength(int value)
   {
      if (value > MAX_RX_LENGTH || value < 0)
      {
         maxRxLength = MAX_RX_LENGTH;
      }
      else
      {
         maxRxLength = value;
      }
   }

   public void setDiscoverTimeout(int value)
   {
      discoverTimeout = value;
   }

   public void setReceiveTimeout(int value)
   {
      receiveTimeout = value;
   }   
   
   /**
    * Thread body for one action. Each phase is timed into the session summary, and a non-zero
    * result skips the remaining phases through the labelled block. The finally clause always tears
    * down timers and streams, logs, clears user inputs, returns to idle and posts the end event,
    * so callers learn the outcome only from that event.
    */
   public void run()
   {
      long start = System.currentTimeMillis();
      // Any path that does not reach a phase assignment reports UNHANDLED_ERROR.
      int returnCode = KBErrorCode.UNHANDLED_ERROR;
      
      try
      {
         
         logger.debug("run","ThreadHashCode="+Thread.currentThread().hashCode() + ", Name="+ Thread.currentThread().getName());
         
         // Resets flags, ids, versions and the summary left over from the previous action before
         // anything else reads them.
         clearCachedData();
         sessionSummary.startTime = start;

         // Get the key configuration data from the database
         if ((returnCode = localDatabase.getKeyConfig(keyConfig))!= 0)
         {
            // A failed configuration read is not fatal; defaults are used and returnCode is
            // overwritten by the discovery result further down.
            logger.error("run","Failed to read Key Config from DB.  Using Defaults!");
            keyConfig.setToDefaults();
         }
         
         // set the connection mode
         connectionMode = CONNECT_MODE_SECURE;
         // Developer settings can turn on session capture and switch to the base (deprogrammed)
         // connection mode, which replaces the identity, configuration and code verification steps
         // with a single challenge response.
         if (localDatabase.getDeveloperConfig(developerConfig) == 0)
         {
            sessionSummary.saveSession = developerConfig.saveKeyboxSession;
            connectionMode = (developerConfig.deprogrammedKeyboxMode ? CONNECT_MODE_BASE : CONNECT_MODE_SECURE);
         }
            
         // Breaking out of this block is how any phase failure ends the session; control then
         // falls into finally, which still disconnects.
         session:
         {
            // Start the discover watchdog
            start = System.currentTimeMillis();
            // The watchdog is started only after the state change so the discovery timeout covers
            // discover() alone; cancelling right after stops it from firing later and closing the
            // streams of a later phase.
            changeState(STATE_DISCOVERY);
            startDiscoverWatchdog();
            returnCode = discover();
            cancelDiscoverWatchdog();
            sessionSummary.discoveryTime = System.currentTimeMillis() - start;            
            if (returnCode != 0)
               break session;
            // Connect to the keybox.  Try this up to three times
            int tries = 0;
            int maxTries = 3;
            // tries is only incremented after a failed attempt, so with maxTries = 3 a first
            // failure gives tries = 1 and a retry, a second gives 2 and a retry, and a third gives
            // 3 and stops with that failure. An interrupt is checked before each attempt.
            while (true)
            {
               // Check if the action has been interrupted.  If so, exit.
               if ((returnCode = checkInterrupted(0))!= 0)
                  break;
               start = System.currentTimeMillis();
               changeState(STATE_CONNECT);
               startConnectWatchdog();
               returnCode = connect();
               cancelConnectWatchdog();
               sessionSummary.connectTime = System.currentTimeMillis() - start;
               if (returnCode!= 0 && ++tries < maxTries)
               {
                  // Try to connect up to 3 times
                  continue;
               }
               else
               {
                  break;
               }
            }
            if (returnCode != 0)
               break session;
            
            start = System.currentTimeMillis();
            changeState(STATE_BEGIN_COMMUNICATION);
            returnCode = beginKeyboxCommunication();
            sessionSummary.beginSessionTime = System.currentTimeMillis() - start;

            if (returnCode != 0)
               break session;
            
            start = System.currentTimeMillis();
            changeState(STATE_EXECUTE_ACTION);
            
            // An action value outside the six cases leaves returnCode at the 0 returned by
            // beginKeyboxCommunication.
            switch (currentAction)
            {
            case ACTION_OBTAIN_KEY:
               returnCode = executeObtainKey();
               break;
               
            case ACTION_RELEASE_SHACKLE:
               returnCode = executeReleaseShackle();
               break;
               
            case ACTION_READ_KEYBOX:
               returnCode = executeReadKeyboxSnapshot();
               break;
               
            case ACTION_WRITE_KEYBOX:
               returnCode = executeWriteKeyboxSnapshot();
               break;
               
            case ACTION_READ_SHOWINGS:
               returnCode = executeReadShowings();
               break;
               
            case ACTION_FLASH_FIRMWARE:
               returnCode = executeFirmwareFlash();
               break;
            }
            sessionSummary.executeSessionTime = System.currentTimeMillis() - start;
            
            start = System.currentTimeMillis();
            // The close-connection result is discarded, so a session whose action succeeded is
            // still reported as successful if the close frame fails.
            changeState(STATE_END_COMMUNICATION);
            endKeyboxCommunication();
            sessionSummary.endSessionTime = System.currentTimeMillis() - start;
         }
      }
      catch (Exception ex)
      {
         // The state at the moment of the exception is kept for the summary; checkInterrupted
         // reports an interrupt or timeout in place of UNHANDLED_ERROR when one caused the
         // exception.
         sessionSummary.caughtException = ex;
         sessionSummary.caughtExceptionState = currentState;
         returnCode = checkInterrupted(KBErrorCode.UNHANDLED_ERROR);
         logException("run", ex);
      }
      finally
      {
         // Cancelling all three watchdogs first prevents a late timer from setting a timeout flag
         // or closing streams after the session has ended.
         cancelDiscoverWatchdog();
         cancelConnectWatchdog();
         cancelReceiveWatchdog();
         start = System.currentTimeMillis();
         changeState(STATE_DISCONNECT);
         disconnect();
         sessionSummary.disconnectTime = System.currentTimeMillis() - start;
         sessionSummary.action = currentAction;
         sessionSummary.exitCode = returnCode;
         sessionSummary.lastCommandId = commandId;
         sessionSummary.endTime = System.currentTimeMillis();
         logAction(returnCode);
         // Wipes the plain code and other caller inputs once they are no longer needed, whatever
         // the outcome.
         clearUserInputs();
         // Idle and not-running are set together under the same lock startAction uses, so a new
         // action cannot start halfway through this reset.
         synchronized (this)
         {
            currentState = STATE_IDLE;
            actionRunning = false;
         }
         // Posted last, after the summary is complete and the client is idle, so a listener may
         // start the next action from this event.
         postEvent(new Event(EventCode.KEYBOX_CLIENT_ACTION_END, sessionSummary));
      }

      
   }
   
   /**
    * Called from the session thread, from interrupt() and from the watchdog threads. Closing a
    * stream that another thread is blocked on is what turns a hung read or write into an
    * IOException. Each stream is closed in its own try block so one failure does not leave the
    * other open, and both are nulled so the next frame fetches fresh streams.
    */
   protected void disconnect()
   {
      try
      {
         if (inputStream != null)
         {
            inputStream.close();
         }
      }
      catch (IOException ex)
      {
         logger.error("disconnect","Error Closing inputStream", ex);
      }
      finally
      {
         inputStream = null;
      }
      try
      {
         if (outputStream != null)
         {
            outputStream.close();
         }
      }
      catch (IOException ex)
      {
         logger.error("disconnect", "Error Closing outputStream", ex);
      }
      finally
      {
         outputStream = null;
      }
   }
   
   /**
    * The PIN code and CBS code are only stored while no action is running, so a rejected call
    * cannot overwrite the inputs of the action in progress; startAction then returns CLIENT_BUSY.
    */
   public int obtainKey(String code, String cbsCode, boolean extendedAccess)
   {
      synchronized (this)
      {
         if (!actionRunning)
         {
            readPartialSettings = extendedAccess;
            CoreTools.packCbsCode(cbsCode, packedCbsCode);
         }
         return startAction(code, CODE_TYPE_PIN, ACTION_OBTAIN_KEY, extendedAccess);
      }
   }

   /**
    * When logInventory is true the programming code type is sent and a full snapshot is read
    * before the shackle is released; otherwise the shackle code type is used.
    */
   public int releaseShackle(String code, boolean logInventory)
   {
      addSnapshotToInventory = logInventory;
      int codeType = CODE_TYPE_SHACKLE;
      if (addSnapshotToInventory)
      {
         codeType = CODE_TYPE_PROGRAMMING;
      }
      return startAction(code, codeType, ACTION_RELEASE_SHACKLE, logInventory);
   }
   
   /**
    * Same code-type choice as releaseShackle; logInventory also makes executeReadShowings read a
    * snapshot first.
    */
   public int readShowingActivity(String code, boolean logInventory)
   {
      addSnapshotToInventory = logInventory;
      int codeType = CODE_TYPE_SHACKLE;
      if (addSnapshotToInventory)
      {
         codeType = CODE_TYPE_PROGRAMMING;
      }
      return startAction(code, codeType, ACTION_READ_SHOWINGS, logInventory);
   }
   
   /**
    * Memory access is requested so that the virtual memory offset and version bytes are read
    * during session setup, which the snapshot read depends on.
    */
   public int readKeyboxSettings(String code)
   {
      return startAction(code, CODE_TYPE_PROGRAMMING, ACTION_READ_KEYBOX, true);
   }
   
   public int writeKeyboxSettings(String code, KeyboxSnapshot snapShot)
   {
      writeSnapshot = snapShot;
      return startAction(code, CODE_TYPE_PROGRAMMING, ACTION_WRITE_KEYBOX, true);
   }
   
   /**
    * Memory access is not requested, so session setup skips the offset and version reads.
    */
   public int flashFirmware(String code, String fileName)
   {
      firmwareFileName = fileName;
      return startAction(code, CODE_TYPE_PROGRAMMING, ACTION_FLASH_FIRMWARE, false);
   }
   
   /**
    * Validation order: null code, then a code longer than 12 characters, then busy. For example a
    * 13-character code gives CODE_TOO_LONG even if another action is running. On success the
    * inputs are stored and a new thread named after the action runs run(); the method returns 0
    * without waiting for the result.
    */
   protected synchronized int startAction(String code, int codeType, int action, boolean extendedAccess)
   {
      int returnCode = 0;
      
      if (code == null)
      {
         returnCode = KBErrorCode.NULL_CODE;
      }
      else if (code.length() > MAX_CODE_LENGTH)
      {
         returnCode = KBErrorCode.CODE_TOO_LONG;
      }
      else if (currentState == STATE_IDLE && !actionRunning)
      {
         actionRunning = true;
         plainCode = code;                  
         this.codeType = codeType;         
         currentAction = action;
         accessKeyboxMemory = extendedAccess;
         thread = new Thread(this, actionToString(currentAction));
         logger.debug("startAction", "Thread.activeCount="+Thread.activeCount());
         thread.start(); 
      }
      else
      {
         returnCode = KBErrorCode.CLIENT_BUSY;
      }
      return returnCode;            
   }
   
   /**
    * Sets the flag first so that checkInterrupted reports INTERRUPTED for the I/O error that
    * closing the streams produces in the session thread.
    */
   public void interrupt()
   {
      interrupted = true;
      disconnect(); // Calling disconnect here should raise
                    // an IOException at the point in time 
                    // the input/outputstream is being used in 
                    // the transmit loop
      safeNotify();
   }
   
   /**
    * Reads the extra showings and the partial settings first, then in secure mode sends the
    * obtain-key and authorize frames. The execute command is sent in both modes. The first failure
    * is returned as is.
    */
   protected int executeObtainKey()
   {
      int returnCode = readShowings(keyConfig.extraShowingsCount, true);
      
      if (returnCode == 0)
      {
         returnCode = readPartialKeyboxSettings();
         if (returnCode == 0)
         {
            if (connectionMode == CONNECT_MODE_SECURE)
            {
               returnCode = prepareObtainKeyCommand();
               if (returnCode != 0)
                  return returnCode;
               
               returnCode = transmitCommand();
               if (returnCode != 0)
                  return returnCode;
               
               returnCode = prepareObtainKeyAuthorizeCommand();
               if (returnCode != 0)
                  return returnCode;
               
               returnCode = transmitCommand();
               if (returnCode != 0)
                  return returnCode;
            }
            
            returnCode = prepareCommand(CMD_OBTAIN_KEY_EXECUTE);
            if (returnCode == 0)
            {
               returnCode = transmitCommand();
               // A final interrupt check ensures an interrupt that arrived during the last
               // exchange is still reported even though the exchange succeeded.
               returnCode = (returnCode!= 0) ? returnCode : checkInterrupted(0);
            }            
         }
      }
      return returnCode;
   }
   
   /**
    * Reads the extra showings, optionally takes a full snapshot for the inventory, sends the
    * release-shackle command in secure mode only, and then sends the execute command in every
    * mode.
    */
   protected int executeReleaseShackle()
   {
      int returnCode = readShowings(keyConfig.extraShowingsCount, true);
      if (returnCode == 0)
      {
         if (addSnapshotToInventory)
         {
            returnCode = executeReadKeyboxSnapshot();
            if (returnCode != 0)
               return returnCode;
         }

         if (connectionMode == CONNECT_MODE_SECURE)
         {
            returnCode = prepareReleaseShackleCommand();
            if (returnCode != 0)
               return returnCode;
            
            returnCode = transmitCommand();
            if (returnCode != 0)
               return returnCode;
         }
         returnCode = prepareCommand(CMD_RELEASE_SHACKLE_EXECUTE);
         if (returnCode == 0)
         {
            returnCode = transmitCommand();
            returnCode = (returnCode!= 0) ? returnCode : checkInterrupted(0);
         }            
      }
      return returnCode;
   }
   
   /**
    * Stored activity for this keybox serial is deleted before up to 200 entries are read back, so
    * the database holds only what this session read.
    */
   protected int executeReadShowings()
   {
      int returnCode;
      if (addSnapshotToInventory)
      {
         if ((returnCode = executeReadKeyboxSnapshot())!= 0)
            return returnCode;
      }
      // The serial number comes from the start-connection reply parsed during session setup, which
      // is why this runs only in the execute phase.
      localDatabase.deleteKeyboxActivity(sessionSummary.serialNumber);
      returnCode = readShowings(200, false);
      return returnCode;
   }
      
   /**
    * Fills the session snapshot by reading the settings block, the eFlags byte, and then the agent
    * block and the listing block when their minor version is non-zero. Each read stops the method
    * on failure. The finished snapshot is written to the database.
    */
   protected int executeReadKeyboxSnapshot()
   {
      sessionSummary.snapshot.copySessionData(sessionSummary);

      // Read the key entries from the keybox
      byte[] buffer = new byte[READ_KEYBOX_SETTINGS_SIZE];
      // Parses the 30 bytes in order: 4-byte owner serial, 4-character programming code,
      // 4-character shackle code, 2-byte flags, 4-byte packed CBS code, then four time-access
      // entries that each return how many bytes they consumed.
      int returnCode = readKeyboxMemory(
            READ_KEYBOX_SETTINGS_ADDRESS, 
            buffer.length, 
            buffer,
            0);
      if (returnCode == 0)
      {
         // Process the key entries
         int index = 0;                  
         sessionSummary.snapshot.ownerSerialNumber    = BitConverter.getUInt32(1,buffer,index);           index += 4;
         sessionSummary.snapshot.programmingCode    = BitConverter.getAsciiString(buffer,index,4);      index += 4;
         sessionSummary.snapshot.shackleCode       = BitConverter.getAsciiString(buffer,index,4);       index+=4;
         sessionSummary.snapshot.operationalFlags  = BitConverter.getUInt16(0, buffer,index);           index+=2;
         byte[]   bcsCodeBcd = new byte[4];
         index   += BitConverter.copyBytes(buffer,index,bcsCodeBcd,0,bcsCodeBcd.length);    
         sessionSummary.snapshot.cbsCode           = CoreTools.unpackCbsCode(bcsCodeBcd);  
         index   += sessionSummary.snapshot.timeAccess1.get(buffer,index);
         index   += sessionSummary.snapshot.timeAccess2.get(buffer,index);
         index   += sessionSummary.snapshot.timeAccess3.get(buffer,index);
         index   += sessionSummary.snapshot.timeAccess4.get(buffer,index);
         index    = 0;
         
         buffer = new byte[1];
         returnCode = readKeyboxMemory(
               E_FLAGS_ADDRESS, 
               buffer.length,
               buffer,
               index);
         if (returnCode == 0)
         {
            sessionSummary.snapshot.eFlags   = BitConverter.getUInt8(buffer,index);            index++;
            // The agent info and note only exist once the secure minor version is non-zero;
            // executeWriteKeyboxSnapshot sets it to 1 when it writes these fields.
            if (secureMinorVersion != 0)
            {
               buffer = new byte[AGENT_INFO_SIZE];
               index = 0;
               returnCode = readKeyboxMemory(
                     AGENT_INFO_ADDRESS, 
                     buffer.length,
                     buffer,
                     index);
               if(returnCode != 0)
                  return returnCode;
               sessionSummary.snapshot.clientName      = BitConverter.getAsciiString(buffer,index,20);        index += 20;
               sessionSummary.snapshot.occupantName    = BitConverter.getAsciiString(buffer,index,20);        index += 20;
               sessionSummary.snapshot.listingDate     = BitConverter.getAsciiString(buffer,index,8);         index += 8;
               sessionSummary.snapshot.mlsName         = BitConverter.getAsciiString(buffer,index,30);        index += 30;
               StringBuffer sb = new StringBuffer();
               // The note is read as a zero-terminated string of at most 500 bytes, so a short
               // note costs fewer frames than a fixed 500-byte read.
               returnCode = readKeyboxMemoryString(AGENT_NOTE_ADDRESS, 500, sb);
               if(returnCode != 0)
                  return returnCode;
               sessionSummary.snapshot.agentNote       = sb.toString();
            }
            // The listing block lives in the public area, so its addresses are shifted by
            // virtualMemoryOffset.
            if (publicMinorVersion != 0)
            {
               buffer = new byte[LISTING_INFO_SIZE];
               index  = 0;
               returnCode = readKeyboxMemory(
                     LISTING_INFO_ADDRESS + virtualMemoryOffset, 
                     buffer.length,
                     buffer,
                     index);
               if(returnCode != 0)
                  return returnCode;
               // 233 bytes = 16 listing ID + 40 address + 177 business card, the same 177-byte
               // card size readPartialKeyboxSettings reads on its own.
               sessionSummary.snapshot.listingID        = BitConverter.getAsciiString(buffer,index,16);     index += 16;
               sessionSummary.snapshot.listingAddress   = BitConverter.getAsciiString(buffer,index,40);     index += 40;                     
               sessionSummary.snapshot.businessCard.getFixed(buffer,index);
               StringBuffer sb = new StringBuffer();
               returnCode = readKeyboxMemoryString(LISTING_FLYER_ADDRESS + virtualMemoryOffset, 500, sb);
               if(returnCode != 0)
                  return returnCode;
               sessionSummary.snapshot.listingFlyer     = sb.toString();
            }
            
            // Update the values in the database
            returnCode = checkInterrupted((localDatabase.updateKeybox(sessionSummary.snapshot) != 0) ? KBErrorCode.UPDATE_KEYBOX_FAILURE : 0);            
         }
      }
      return returnCode;      
   }      
      
   /**
    * Writes the snapshot in a fixed order: settings block, eFlags, agent info with note, secure
    * minor version, listing block with flyer, and public minor version. The database is then
    * updated and a pending software change is recorded when the listing ID differs from what the
    * keybox held. Each step runs only if the previous one returned 0.
    */
   protected int executeWriteKeyboxSnapshot()
   {
      // Write the settings to the keybox.
      writeSnapshot.copySessionData(sessionSummary);
      byte[] buffer; 
      
      int returnCode = 0;
      
      // Read the existing listing ID to detect a change
      {
         // The listing ID is read before anything is written so that the comparison sees the
         // keybox's old value.
         buffer = new byte[16];
         returnCode = readKeyboxMemory(LISTING_ID_ADDRESS + virtualMemoryOffset, buffer.length, buffer, 0);
         if (returnCode == 0)
         {
            String existingListingId = BitConverter.getAsciiString(buffer,0,16);
            boolean listingIdChanged = false;
            if (!writeSnapshot.listingID.equals(existingListingId))
            { 
               listingIdChanged = true;
            }
               
            int index = 0;

            // Write the 'inner' settings structure
            buffer = new byte[WRITE_KEYBOX_SETTINGS_SIZE];
            // The 4 bytes at 0x0C fill the programming code slot (the read layout puts it 4 bytes
            // after the owner serial at 0x08) and are set to all 0xFF; the remaining 22 bytes
            // follow the read layout from the shackle code on.
            index += BitConverter.putUInt32(0, buffer, index, 0xFFFFFFFFL);
            index += BitConverter.putAsciiString(buffer,index,writeSnapshot.shackleCode,4);
            index += BitConverter.putUInt16(0 ,buffer,index,writeSnapshot.operationalFlags);
            
            byte[] bcsCodeBcd = new byte[4];
            CoreTools.packCbsCode(writeSnapshot.cbsCode, bcsCodeBcd);
            index += BitConverter.copyBytes(bcsCodeBcd,0,buffer,index,bcsCodeBcd.length);
            index += writeSnapshot.timeAccess1.put(buffer,index);
            index += writeSnapshot.timeAccess2.put(buffer,index);
            index += writeSnapshot.timeAccess3.put(buffer,index);
            index += writeSnapshot.timeAccess4.put(buffer,index);
            index = 0;

            returnCode = writeKeyboxMemory(
                  WRITE_KEYBOX_SETTINGS_ADDRESS, 
                  buffer.length, 
                  buffer,
                  index);
            
            if (returnCode == 0)
            {
               buffer = new byte[1];
               index = 0;
               index += BitConverter.putUInt8(buffer, index, writeSnapshot.eFlags);
               returnCode = writeKeyboxMemory(
                     E_FLAGS_ADDRESS, 
                     buffer.length,
                     buffer,
                     0);                     
               
               if (returnCode == 0)
               {
                  index = 0;
                  // One buffer of 78 + 500 = 578 bytes covers agent info and the note, which sit
                  // contiguously. With the default 122-byte transmit limit it goes out as five
                  // 115-byte frames plus one of 3 bytes.
                  buffer = new byte[AGENT_INFO_SIZE + 500];
                  
                  index += BitConverter.putAsciiString(buffer, index, writeSnapshot.clientName, 20);
                  index += BitConverter.putAsciiString(buffer, index, writeSnapshot.occupantName, 20);
                  index += BitConverter.putAsciiString(buffer, index, writeSnapshot.listingDate, 8);
                  index += BitConverter.putAsciiString(buffer, index, writeSnapshot.mlsName, 30);
                  index += BitConverter.putAsciiString(buffer, index, writeSnapshot.agentNote, 500);
                  index = 0;
                  returnCode = writeKeyboxMemory(
                        AGENT_INFO_ADDRESS, 
                        buffer.length, 
                        buffer,
                        index);
                  
                  if (returnCode == 0)
                  {
                     // Setting the secure minor version to 1 marks the agent fields as present, so
                     // later snapshot reads fetch them.
                     int secureMinorVersion = 1;
                     buffer = new byte[1];
                     BitConverter.putUInt8(buffer, 0, secureMinorVersion);
                     returnCode = writeKeyboxMemory(SECURE_MINOR_VERSION_ADDRESS, buffer.length, buffer, 0);

                     // Writing the 'Other' Public Settings
                     if (returnCode == 0)
                     {
                        index = 0;
                        // 233 + 500 = 733 bytes written from the listing ID address: ID, address
                        // and business card fill the 233-byte listing block, and the flyer starts
                        // right after it at LISTING_FLYER_ADDRESS.
                        buffer = new byte[LISTING_INFO_SIZE + 500];
                        index += BitConverter.putAsciiString(buffer, index, writeSnapshot.listingID, 16);
                        index += BitConverter.putAsciiString(buffer, index, writeSnapshot.listingAddress, 40);
                        index += writeSnapshot.businessCard.putFixed(buffer, index);
                        index += BitConverter.putAsciiString(buffer, index, writeSnapshot.listingFlyer, 500);
                        index = 0;
                        returnCode = writeKeyboxMemory(
                              LISTING_ID_ADDRESS + virtualMemoryOffset, 
                              buffer.length, 
                              buffer,
                              index);
                        
                        if (returnCode == 0)
                        {
                           // Marks the public listing fields as present for later reads, in the
                           // same way as the secure minor version above.
                           int minorVersion = 1;
                           buffer = new byte[1];
                           BitConverter.putUInt8(buffer, 0, minorVersion);
                           returnCode = writeKeyboxMemory(PUBLIC_MINOR_VERSION_ADDRESS + virtualMemoryOffset, buffer.length, buffer, 0);
                           
                           // Update the values in the database
                           if (returnCode == 0)
                              returnCode = (localDatabase.updateKeybox(writeSnapshot) != 0) ? checkInterrupted(KBErrorCode.UPDATE_KEYBOX_FAILURE) : 0;
                           
                           // The pending software change is stored only after the keybox and the
                           // database update both succeed; if it cannot be stored the method
                           // returns before the session snapshot is updated.
                           if (returnCode == 0)
                           {
                              if (listingIdChanged)
                              {
                                 KeyboxSoftwareChange swChange = new KeyboxSoftwareChange();
                                 swChange.serialNumber = sessionSummary.serialNumber;
                                 swChange.listingId    = writeSnapshot.listingID;
                                 swChange.timeStamp    = System.currentTimeMillis();
                                 if (localDatabase.updatePendingSoftwareChange(swChange) != 0)
                                 {
                                    returnCode = checkInterrupted(KBErrorCode.UPDATE_PENDING_SW_CHANGE_FAILURE);
                                    return returnCode;
                                 }                        
                                 
                              }
                              
                              // Update the values in the session summary
                              sessionSummary.snapshot.copy(writeSnapshot);
                              // The session snapshot is replaced with what was written so the
                              // summary reflects the keybox after programming.
                              returnCode = checkInterrupted(0);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return returnCode;      
   }   
   
   /**
    * Sends the firmware records in file order, each with up to three attempts; the first record
    * that still fails ends the flash with its code. A file that cannot be parsed into a list gives
    * INVALID_FIRMWARE_FILE.
    */
   protected int executeFirmwareFlash()
   {
      firmwareLines = processFirmwareFile(firmwareFileName);
      if (firmwareLines != null)
      {
         final int retryCount = 3;
         int count = firmwareLines.size();
         for (int i = 0; i < count; i++)
         {            
            byte[] line = (byte[])(byte[])firmwareLines.elementAt(i);
            int returnCode;
            if ((returnCode = transmitFirmwareLine(line, retryCount)) != 0)
            {
               return checkInterrupted(returnCode);
            }
         }
      }
      else
      {
         return checkInterrupted(KBErrorCode.INVALID_FIRMWARE_FILE);
      }
      
      return checkInterrupted(0);      
   }
   
   /**
    * Queries the hardware, firmware and Bluetooth versions in turn with the same command and an
    * index byte. Each 64-byte reply is parsed into major, minor and description and copied into
    * the summary. The first failure stops the remaining queries.
    */
   protected int readVersions()
   {
      int returnCode = prepareGetVersionsCommand(VERSIONS_INDEX_HARDWARE);            
      if (returnCode != 0)
         return checkInterrupted(returnCode);
      
      returnCode = transmitCommand();
      if (returnCode!= 0)
         return checkInterrupted(returnCode);
      
      KeyboxVersion kbVersion = new KeyboxVersion();
      returnCode = parseGetVersionReply(kbVersion);
      if (returnCode != 0)
         return checkInterrupted(returnCode);
      sessionSummary.hardwareMajorVersion = kbVersion.major;
      sessionSummary.hardwareMinorVersion= kbVersion.minor;
      sessionSummary.hardwareVersionDescription = kbVersion.description;
      
      returnCode = prepareGetVersionsCommand(VERSIONS_INDEX_FIRMWARE);
      if (returnCode != 0)
         return checkInterrupted(returnCode);

      returnCode = transmitCommand();
      if (returnCode!= 0)
         return checkInterrupted(returnCode);
      
      kbVersion = new KeyboxVersion();
      returnCode = parseGetVersionReply(kbVersion);
      if (returnCode != 0)
         return checkInterrupted(returnCode);
      sessionSummary.firmwareMajorVersion = kbVersion.major;
      sessionSummary.firmwareMinorVersion= kbVersion.minor;
      sessionSummary.firmwareVersionDescription = kbVersion.description;

      returnCode = prepareGetVersionsCommand(VERSIONS_INDEX_BLUETOOTH);
      if (returnCode != 0)
         return checkInterrupted(returnCode);

      returnCode = transmitCommand();
      if (returnCode!= 0)
         return checkInterrupted(returnCode);
      
      kbVersion = new KeyboxVersion();
      returnCode = parseGetVersionReply(kbVersion);
      if (returnCode != 0)
         return checkInterrupted(returnCode);
      sessionSummary.bluetoothFirmwareMajorVersion = kbVersion.major;
      sessionSummary.bluetoothFirmwareMinorVersion= kbVersion.minor;
      sessionSummary.bluetoothFirmwareVersionDescription = kbVersion.description;
      
      return checkInterrupted(0);
   }
   
   /**
    * Retries cover only the send and receive; the frame is prepared once and reused. A reply of
    * FIRMWARE_FLASHING_STARTED stops the retries, and because it is non-zero it also ends the
    * flash loop in executeFirmwareFlash as that method's result.
    */
   protected int transmitFirmwareLine(byte[] firmwareLine, int retryCount)
   {
      int returnCode = prepareFlashFirmwareCommand(firmwareLine);
      if (returnCode == 0)
      {
         for (int retry = 0; retry < retryCount; retry++)
         {
            returnCode = transmitCommand();                  
            if (returnCode == 0 || returnCode == KBErrorCode.FIRMWARE_FLASHING_STARTED)
               break;
         }
         return checkInterrupted(returnCode);
      }
      return checkInterrupted(returnCode);
   }
   
   /**
    * Always reads the eFlags byte. The agent note, business card and flyer are read only when
    * readPartialSettings was set by obtainKey, each gated by its minor version.
    */
   protected int readPartialKeyboxSettings()
   {
      // Read the public settings
      byte[] buffer = new byte[1];
      int returnCode = readKeyboxMemory(
            E_FLAGS_ADDRESS, 
            buffer.length,
            buffer,
            0);
      
      if (returnCode == 0)
      {
         sessionSummary.snapshot.eFlags = BitConverter.getUInt8(buffer, 0);
         if (readPartialSettings)
         {
            if (secureMinorVersion != 0)
            {
               StringBuffer sb = new StringBuffer();  
               returnCode = readKeyboxMemoryString(AGENT_NOTE_ADDRESS, 500, sb);
               if(returnCode != 0)
                  return returnCode;
               sessionSummary.snapshot.agentNote          = sb.toString();                            
            }
            if (publicMinorVersion != 0) 
            {            
               // 177 bytes is the fixed business card size; the card sits 56 bytes into the
               // listing block, after the ID and address.
               buffer = new byte[177];
               returnCode = readKeyboxMemory(
                     BUSINESS_CARD_ADDRESS + virtualMemoryOffset,
                     buffer.length,
                     buffer,
                     0);
               if(returnCode != 0)
                  return returnCode;
               sessionSummary.snapshot.businessCard.getFixed(buffer,0);

               StringBuffer sb = new StringBuffer();
               returnCode = readKeyboxMemoryString(LISTING_FLYER_ADDRESS + virtualMemoryOffset, 500, sb);
               if(returnCode != 0)
                  return returnCode;
               sessionSummary.snapshot.listingFlyer = sb.toString();               
            }
         }
         returnCode = checkInterrupted(0);
      }
      
      return returnCode;
   }
   
   /**
    * Requests one activity entry per frame until numberToRead entries arrive or the keybox reports
    * NO_MORE_ENTRIES, which counts as success. Each entry is stored immediately, so entries read
    * before a failure stay in the database. A count of 0 or less sends nothing.
    */
   protected int readShowings(int numberToRead, boolean extraShowings)
   {
      int returnCode;
      if (numberToRead > 0)
      {
         int totalReceived = 0;
         while ( totalReceived< numberToRead)
         {
            // Only the first request of a run sets the flush flag.
            returnCode = prepareReadSingleActivityCommand(LOG_FORMAT_RTC, (totalReceived==0));
            if (returnCode!= 0)
               return returnCode;
            returnCode = transmitCommand();
            if (returnCode!= 0)
            {
               if (returnCode != KBErrorCode.NO_MORE_ENTRIES)
                  return returnCode;
               else
               {
                  returnCode = checkInterrupted(0);
                  return returnCode;
               }
            }                  
            KeyboxActivity activity = new KeyboxActivity();
            // Every entry is stamped with the keybox clock from the start-connection reply, not
            // the local time.
            activity.readTime.copy(sessionSummary.time);
            activity.extraShowing = extraShowings;
            activity.synced = false;
            activity.keyboxSerialNumber = sessionSummary.serialNumber;
            fillShowing(activity, frameBuffer);
            localDatabase.addKeyboxActivity(activity);             
            totalReceived++;
            sessionSummary.showingsRead = totalReceived;
         }      
         returnCode = checkInterrupted(0);
         return returnCode; 
      }
      else 
      {
         returnCode = checkInterrupted(0);
         return returnCode;
      }
   }
   
   /**
    * Parses a read-activity reply in the frame buffer: after the ack and error bytes come the log
    * format, a 4-byte key serial, a key ID byte, the transaction time (which reports its own
    * length), one skipped byte and a 33-character agent contact string.
    */
   protected void fillShowing(KeyboxActivity showing, byte[] buffer)
   {
      // Skip over the Ack and Error
      int index = 2;                        
      index += 1;                                         // Skip the log format
      showing.keySerialNumber = BitConverter.getUInt32(1,buffer,index);
      index += 4;
      index += 1;                                         // Skip the Key ID
      index += showing.transactionTime.get(buffer,index); // Transaction time date/time
      index += 1;
      showing.agentContactInfo = BitConverter.getAsciiString(buffer,index,33); 
   }
   
   /**
    * Reads in frames of at most maxRxLength - 1 data bytes, because each reply spends one byte on
    * the ack, and appends bytes as characters until a zero byte or numBytesToRead. For example 500
    * bytes with the default 125 needs up to five frames: four of 124 and one of 4. The scan stops
    * at the terminator, but the counters advance by the full frame.
    */
   protected int readKeyboxMemoryString(
         long address,
         int numBytesToRead,
         StringBuffer dest)
   {
      boolean terminated = false;
      int totalReceived = 0;
      while (totalReceived < numBytesToRead && !terminated)
      {
         int numberToRead = numBytesToRead - totalReceived;
         if (numberToRead >= maxRxLength - 1) 
         {
            numberToRead = maxRxLength -1; 
         }         
         int returnCode = prepareReadMemoryCommand(address,  numberToRead );
         if(returnCode != 0)
            return returnCode;
         
         returnCode = transmitCommand();
         if(returnCode != 0)
            return returnCode;

         // Start at byte 1 to skip the command-ack.
         // Continue until the end of the data.
         // Stop when a terminating 0x00 is detected.
         for (int i = 1; i < frameBufferLength && ! terminated; i++)
         {
            // Bytes are widened one by one to char, so only single-byte characters come through
            // unchanged.
            if (frameBuffer[i] == 0)
            {
               terminated =true;
            }
            else
            {
               dest.append((char)frameBuffer[i]);
            }
         }
         // Advancing by what actually arrived, not by what was requested, means a short reply just
         // leads to another request at the next address.
         totalReceived += (frameBufferLength - 1);
         address += (frameBufferLength - 1);
      }
      return checkInterrupted(0);
   }
   
   /**
    * Same chunking as readKeyboxMemoryString but copies raw bytes into dest starting at destIndex,
    * with no terminator check. For example 233 bytes with the default 125 takes two frames: 124
    * bytes and then 109.
    */
   protected int readKeyboxMemory(
         long address, 
         int numBytesToRead, 
         byte[] dest,
         int destIndex)
   { 
      int totalReceived = 0;
      while (totalReceived < numBytesToRead)
      {
         int numberToRead = numBytesToRead - totalReceived;
         if (numberToRead >= maxRxLength - 1) 
         {
            numberToRead = maxRxLength - 1; 
         }         
         int returnCode = prepareReadMemoryCommand(address,  numberToRead );
         if(returnCode != 0)
            return returnCode;
         
         returnCode = transmitCommand();
         if(returnCode != 0)
            return returnCode;
         
         
         // Start at byte 1 (byte[0] contains the command Id and will need to skipped or removed
         System.arraycopy(frameBuffer, 1, dest, destIndex, frameBufferLength - 1);
         // Counters advance by the bytes received, so a short reply is followed by a request for
         // the remainder.
         totalReceived += (frameBufferLength -1);
         destIndex += (frameBufferLength - 1);
         address += (frameBufferLength - 1);
      }
      
      return checkInterrupted(0);
   }

   /**
    * Splits the data into frames of at most maxTxLength - 7 bytes; 7 covers the command id, 4-byte
    * address and 2-byte length. At the default 122 that is 115 bytes per frame, so 26 bytes go in
    * one frame and 733 in seven (six of 115 and one of 43). The length field carries each chunk's
    * size, not the total.
    */
   protected int writeKeyboxMemory(
         long address, 
         int numBytesToWrite, 
         byte[] src,
         int srcIndex)
   {
      int numberToWrite = numBytesToWrite;
      while (numBytesToWrite > 0)
      {
         numberToWrite = numBytesToWrite;
         if (numberToWrite > maxTxLength - 7)
         {
            numberToWrite = maxTxLength - 7;
         }
         
         int returnCode = prepareWriteMemoryCommand( address, numberToWrite, src, srcIndex, numberToWrite);
         if(returnCode!= 0)
            return returnCode;
         returnCode = transmitCommand();
         if(returnCode!= 0)
            return returnCode;
         
         address += numberToWrite;
         srcIndex += numberToWrite;
         numBytesToWrite -= numberToWrite;         
      }
      return checkInterrupted(0);      
   }
   
   /**
    * Events are posted only on an actual change, so listeners see each state once per entry into
    * it.
    */
   protected void changeState(int newState)
   {
      if (currentState != newState)
      {
         currentState = newState;
         postEvent(new Event(EventCode.KEYBOX_CLIENT_STATE_CHANGED, new Integer(currentState)));
      }
   }
   
   /**
    * Listener exceptions are logged and dropped so that a failing listener cannot abort a session
    * or the cleanup in run()'s finally clause.
    */
   protected void postEvent(Event event)
   {
      try
      {
         if (eventListener != null)
         {  
            eventListener.postEvent(event);
         }
      }
      catch (Exception ex)
      {
         logger.error("postEvent", "Eating an Exception", ex);
      }
   }
   
   /**
    * Interrupt and timeout flags override the given code, in priority order: interrupted, receive
    * timeout, discovery timeout, connect timeout. For example an I/O error caused by a watchdog
    * closing the stream is reported as RECEIVE_TIMEOUT rather than RECEIVE_IO_ERROR.
    */
   protected int checkInterrupted(int returnCode)
   {
      int result;
      if (interrupted)
      {
         result = KBErrorCode.INTERRUPTED;
      }
      else if(receiveTimedOut)
      {
         result = KBErrorCode.RECEIVE_TIMEOUT;  
      }
      else if (discoverTimedOut)
      {
         result = KBErrorCode.NO_DEVICES_FOUND;
      }
      else if (connectTimedOut)
      {
         result = KBErrorCode.CONNECT_TIMEOUT;
      }
      else
      {
         result = returnCode;
      }
      return result;
   }
   
   /**
    * Writes the prepared frame and flushes it. The stream is fetched for every frame because
    * disconnect nulls the field. Traffic is hex-logged into the summary only when session saving
    * is enabled.
    */
   protected int sendFrame()
   {
      try
      {
         postEvent(new Event(EventCode.KEYBOX_CLIENT_SEND_FRAME, new Integer(commandId)));                 
         if (sessionSummary.saveSession)
            sessionSummary.appendTxRxLog(true, StringTools.byteToHex(frameBuffer, 0, frameBufferLength));
         
         logger.debug("sendFrame", "TX: " + StringTools.byteToHex(frameBuffer, 0, frameBufferLength));
         
         // Get the Output Stream to use.
         outputStream = getOutputStream();
         outputStream.write(frameBuffer,0,frameBufferLength);
         outputStream.flush();
         sessionSummary.totalBytesSent += frameBufferLength;
      }
      catch (IOException ex)
      {
         sessionSummary.caughtException = ex;
         logException("sendFrame",ex);
         return checkInterrupted(KBErrorCode.SEND_IO_ERROR);
      }      
      return checkInterrupted(0);
   }
   
   /**
    * Accumulates reads into the frame buffer until expectedResponseBytes have arrived. The receive
    * watchdog limits the wait, and closing the stream from the timer thread ends a blocked read
    * with an exception.
    */
   protected int receiveFrame()
   {
      try
      {
         startReceiveWatchdog();  // Stopped in finally

         inputStream = getInputStream();
         
         frameBufferLength = 0;


         // Checking the frame once two bytes are present lets a short error reply end the wait
         // early instead of waiting for the full success length.
         while ( frameBufferLength< expectedResponseBytes)
         {
            // Each read goes into a scratch buffer, and any excess beyond the frame buffer's free
            // space is dropped with a warning rather than overflowing it.
            byte[] buf = new byte[frameBuffer.length];
            int len = inputStream.read(buf, 0, buf.length);
            if(len > 0)
            {
               int bytesLeft = frameBuffer.length - frameBufferLength;
               if(len > bytesLeft)
               {
                  logger.warn("receiveFrame", "Read " + len + " bytes, but there are only " + bytesLeft + " bytes available in the frameBuffer.");
                  len = bytesLeft;
               }
               BitConverter.copyBytes(buf, 0, frameBuffer, frameBufferLength, len);
               frameBufferLength += len;
               if(frameBufferLength >= MIN_FRAME_LENGTH)
               {
                  // Check for early error
                  int verifyResult = verifyFrame(); 
                  if(verifyResult != 0)
                  {
                     break;
                  }
               }
            }
            else
            {
               logger.warn("receiveFrame","inputStream.read returned "+ len +", frameBufferLength: " + frameBufferLength + ", expectedResponseLength: " + expectedResponseBytes);
               // A read of 0 just loops again under the watchdog, while end of stream is turned
               // into an exception and reported as a receive I/O error.
               if (len < 0)
                  throw new IOException("End of stream");
            }
         }

         if(sessionSummary.saveSession)
            sessionSummary.appendTxRxLog(false, StringTools.byteToHex(frameBuffer, 0, frameBufferLength));
         sessionSummary.totalBytesReceived += frameBufferLength;
         logger.debug("recieveFrame", "RX: " + StringTools.byteToHex(frameBuffer, 0, frameBufferLength));
         
      }
      catch (Exception ex)
      {
         sessionSummary.caughtException = ex;
         logException("receiveFrame",ex);
         return checkInterrupted(KBErrorCode.RECEIVE_IO_ERROR);
      }
      finally
      {
         // Cancelled here so the timer covers exactly this one receive, whether it succeeded or
         // threw.
         cancelReceiveWatchdog();
      }
      return checkInterrupted(0);
   }

   /**
    * Checks the first two reply bytes. The ack must match commandId or ackErrorId. A keybox error
    * is reported only when the ack is the error ack and the error byte is non-zero. For example
    * error byte 3 under the error ack gives FIRST_KEYBOX_ERROR + 3. For memory reads the success
    * ack differs from the error ack, so byte 1 is treated as data there.
    */
   protected int verifyFrame()
   {
      if (frameBufferLength == -1)
      {
         return checkInterrupted(KBErrorCode.NO_RESPONSE);
      }
      else if (frameBufferLength < MIN_FRAME_LENGTH)
      {
         return checkInterrupted(KBErrorCode.INVALID_FRAME);
      }
      int ack = BitConverter.getUInt8(frameBuffer,ACK_BYTE_INDEX);
      if (ack != commandId && ack != ackErrorId)
      {
         return checkInterrupted(KBErrorCode.INVALID_FRAME_ACK);
      }
      else
      {
         int err   = BitConverter.getUInt8(frameBuffer,ERR_BYTE_INDEX);
         return checkInterrupted((ack == ackErrorId && err != 0) ? KBErrorCode.FIRST_KEYBOX_ERROR + err  : 0);
      }
   }
   
   /**
    * The one request/response primitive used by all commands: send, receive, verify, then record
    * timing. The first transmission's duration is stored separately from the running total, and
    * statistics only count fully verified exchanges.
    */
   protected int transmitCommand()
   {
      long start = System.currentTimeMillis();
      
      int returnCode = sendFrame();           
      if(returnCode!= 0)
      {
         return returnCode;
      }
      returnCode = receiveFrame();
      if(returnCode!= 0)
      {
         return returnCode;
      }
      returnCode = verifyFrame();
      if(returnCode!= 0)
      {
         return returnCode;
      }
      
      // Update transmission statistics
      long time = System.currentTimeMillis() - start;
      if (sessionSummary.firstTransmitTime == 0)
      {
         sessionSummary.firstTransmitTime = time;
      }
      sessionSummary.totalTransmitTime += time;
      sessionSummary.totalFramesTransmitted++;
      return checkInterrupted(0);
   }
   
   /**
    * Called at the start of every run() so flags and cached keybox data from a previous action
    * never leak into the next one; -1 marks values not yet read from the keybox.
    */
   protected void clearCachedData()
   {
      commandId = -1;
      ackErrorId = -1;
      interrupted = false;
      receiveTimedOut = false;
      discoverTimedOut = false;
      connectTimedOut = false;
      
      BitConverter.zeroBytes(encryptedCode, 0, encryptedCode.length);
      virtualMemoryOffset = -1;
      secureMajorVersion = -1;
      secureMinorVersion = -1;
      publicMajorVersion = -1;
      publicMinorVersion = -1;
      kPinAddress = -1;
      BitConverter.zeroBytes(randomChallenge, 0, randomChallenge.length);
      sessionSummary.clear();
      firmwareLines = null;      
   }
   
   /**
    * Run from run()'s finally clause so the plain code, packed CBS code and action inputs do not
    * outlive the action.
    */
   protected void clearUserInputs()
   {
      plainCode = "";
      codeType = -1;
      currentAction = -1;
      accessKeyboxMemory = false;
      addSnapshotToInventory = false;
      readPartialSettings = false;
      BitConverter.zeroBytes(packedCbsCode,0,packedCbsCode.length);
   }
   
   /**
    * Session setup after connecting. In base mode a challenge response is sent; otherwise
    * identity, configuration, the reply holding the PIN address, code encryption and code
    * verification follow in that order, each depending on the one before. With memory access
    * requested the virtual offset and the two version pairs are then read. The public versions are
    * read only after the offset because their address depends on it.
    */
   protected int beginKeyboxCommunication()
   {      
      int returnCode;
      // Some transports need a connect at this point too; which ones is decided by the subclass.
      if (needsToConnect())
      {
         if ((returnCode = connect())!= 0)
            return returnCode;
      }
      returnCode = prepareStartConnectionCommand();
      if (returnCode == 0)
      {
         returnCode = transmitCommand();
         if (returnCode == 0)
         {
            returnCode = parseStartConnectionReply();
            if (returnCode == 0)
            {
               if (connectionMode == CONNECT_MODE_BASE)
               {
                  returnCode = prepareBaseChallengeResponseCommand();
                  if (returnCode != 0)
                     return returnCode;
                  
                  returnCode = transmitCommand();
                  if (returnCode != 0)
                     return returnCode;                  
               }
               else
               {
                  returnCode = prepareSendIdentityCommand();
                  if (returnCode != 0)
                     return returnCode;
                  returnCode = transmitCommand();
                  if (returnCode != 0)
                     return returnCode;
   
                  returnCode = prepareSendConfigurationCommand();
                  if (returnCode != 0)
                     return returnCode;                  
                  returnCode = transmitCommand();
                  if (returnCode != 0)
                     return returnCode;
                  returnCode = parseSendConfigurationReply();
                  if (returnCode != 0)
                     return returnCode;
                  
                  returnCode = encryptCode();
                  if (returnCode != 0)
                     return returnCode;
   
                  returnCode = prepareVerifyCodeCommand();
                  if (returnCode != 0)
                     return returnCode;
                  returnCode = transmitCommand();
                  if (returnCode != 0)
                     return returnCode;
               }
               if (accessKeyboxMemory)
               {
                  byte[] buf = new byte[2];
                  // The public version address is relative to the offset, so reading the offset
                  // first is required.
                  returnCode = readKeyboxMemory(VIRTUAL_MEMORY_OFFSET_ADDRESS, 2, buf, 0);
                  if (returnCode != 0)
                     return returnCode;
                  virtualMemoryOffset = BitConverter.getUInt16(0, buf, 0);
                  returnCode = readKeyboxMemory(SECURE_VERSIONS_ADDRESS, 2, buf, 0);
                  if (returnCode != 0)
                     return returnCode;
                  secureMajorVersion = BitConverter.getUInt8(buf,0);
                  secureMinorVersion = BitConverter.getUInt8(buf,1);
                  returnCode = readKeyboxMemory(PUBLIC_VERSIONS_ADDRESS + virtualMemoryOffset, 2, buf, 0);
                  if (returnCode != 0)
                     return returnCode;
                  publicMajorVersion = BitConverter.getUInt8(buf,0);
                  publicMinorVersion = BitConverter.getUInt8(buf,1);
               }
               if (developerConfig.verboseProgressOutput)
               {
                  // The version query result is ignored, so a failure here does not end the
                  // session.
                  readVersions();
               }
                  
               returnCode = checkInterrupted(0);                           
            }
         }
      }
      return returnCode;
   }
   
   /**
    * The close command is sent without waiting for a reply.
    */
   protected int endKeyboxCommunication()
   {
      int returnCode = prepareCommand(CMD_CLOSE_CONNECTION);
      returnCode = (returnCode !=0) ? returnCode : sendFrame();
      return returnCode;
   }
   
   /**
    * Starts every frame: clears the buffer length, sets both expected acks to the command id and
    * expects a bare two-byte reply. Specific prepare methods call it first and then append to the
    * payload or raise the expected length.
    */
   protected final int prepareCommand(int id)
   {
      frameBufferLength = 0;
      commandId = id;
      ackErrorId = id;
      expectedResponseBytes = MIN_FRAME_LENGTH;
      frameBufferLength += BitConverter.putUInt8(frameBuffer, frameBufferLength,id);
      return checkInterrupted(0);
   }
   
   /**
    * The frame is the command id plus the connection mode byte; the 50-byte reply carries the
    * keybox identity and the random challenge.
    */
   protected final int prepareStartConnectionCommand()
   {
      prepareCommand(CMD_START_CONNECTION);
      expectedResponseBytes = START_CONNECTION_REPLY_LENGTH;
      frameBufferLength += BitConverter.putUInt8(frameBuffer, frameBufferLength, connectionMode);
      return checkInterrupted(0);
   }
   
   /**
    * The database writes the first type-0 cookie straight into the frame after the id and returns
    * its length, or a negative value on failure. The same bytes are also parsed into keyIdCookie,
    * whose serial number later goes into tracking entries.
    */
   protected final int prepareSendIdentityCommand()
   {
      int returnCode = prepareCommand(CMD_SEND_IDENTITY);
      returnCode = localDatabase.getFirstCookieByType(0, frameBuffer, frameBufferLength);
      if (returnCode < 0)
      {
         returnCode = KBErrorCode.COOKIE_LOOKUP_FAILURE;
      }
      else
      {
         keyIdCookie.get(frameBuffer, frameBufferLength);
         frameBufferLength += returnCode;
         returnCode = checkInterrupted(0);
      }
      return returnCode;      
   }
   
   /**
    * The payload is the first type-1 cookie, then the encryption key of the authentication cookie
    * stored for the keybox's system code, then that cookie's 2-byte key number. The system code
    * comes from the start-connection reply, so this must follow parseStartConnectionReply.
    */
   protected final int prepareSendConfigurationCommand()
   {
      int returnCode = prepareCommand(CMD_SEND_CONFIGURATION);
      expectedResponseBytes = SEND_CONFIGURATION_REPLY_LENGTH;      
            
      returnCode = localDatabase.getFirstCookieByType(1, frameBuffer, frameBufferLength);
      if (returnCode < 0)
      {
         returnCode = checkInterrupted(KBErrorCode.COOKIE_LOOKUP_FAILURE);
      }
      else
      {
         frameBufferLength += returnCode;
         SystemCodeAuthenticationCookie authCookie = new SystemCodeAuthenticationCookie();
         if (localDatabase.getCookie(authCookie, sessionSummary.systemCode) != 0)
         {
            returnCode = checkInterrupted(KBErrorCode.AUTHORIZATION_COOKIE_LOOKUP_FAILURE);
         }
         else
         {
            frameBufferLength += BitConverter.copyBytes(authCookie.pdaEncryptionKey,0,frameBuffer,frameBufferLength,authCookie.pdaEncryptionKey.length);
            frameBufferLength += BitConverter.putUInt16(1, frameBuffer, frameBufferLength, authCookie.encryptionKeyNumber);            
            returnCode = checkInterrupted(0);
         }
      }
      return returnCode;
   }
   
   /**
    * Proves base mode by encrypting the 16-byte challenge from the start-connection reply with
    * AES-CFB128 under a fixed key and IV and sending the 16-byte result.
    */
   protected final int prepareBaseChallengeResponseCommand()
   {
      prepareCommand(CMD_BASE_CHALLENGE_RESPONSE);
      byte[] key = new byte[16];
      for (int i = 0; i < key.length; ++i)
      {
         key[i] = (byte)0xFF;
      }       
      byte[] iv = new byte[16];
      byte[] baseResponse = CryptoTools.aesEncryptCfb128(key, iv, randomChallenge);
      frameBufferLength += BitConverter.copyBytes(baseResponse, 0, frameBuffer, frameBufferLength, baseResponse.length); 
      return checkInterrupted(0);
   }
   
   /**
    * Eighteen bytes in all: command id, code type and the 16-byte encrypted code from encryptCode.
    */
   protected final int prepareVerifyCodeCommand()
   {
      prepareCommand(CMD_VERIFY_CODE);
      frameBufferLength += BitConverter.putUInt8(frameBuffer,frameBufferLength,codeType);
      frameBufferLength += BitConverter.copyBytes(encryptedCode,0,frameBuffer,frameBufferLength,encryptedCode.length);
      return checkInterrupted(0);
   }
   
   /**
    * The reply is expected to be 48 bytes; the payload is the log format and a flush flag that
    * readShowings sets only on the first request.
    */
   protected final int prepareReadSingleActivityCommand(int logFormat, boolean flush)
   {
      prepareCommand(CMD_READ_ACTIVITY_SINGLE);
      expectedResponseBytes = 48;
      frameBufferLength += BitConverter.putUInt8(frameBuffer,frameBufferLength,logFormat);
      frameBufferLength += BitConverter.putUInt8(frameBuffer,frameBufferLength,flush ? 0x01 : 0x00);
      return checkInterrupted(0);
   }
   
   /**
    * Twenty-two bytes in all: id, the 16-byte encrypted code, the 4-byte packed CBS code and one
    * trailing zero byte.
    */
   protected final int prepareObtainKeyCommand()
   {
      prepareCommand(CMD_OBTAIN_KEY);
      frameBufferLength += BitConverter.copyBytes(encryptedCode,0,frameBuffer,frameBufferLength,encryptedCode.length);
      frameBufferLength += BitConverter.copyBytes(packedCbsCode,0,frameBuffer,frameBufferLength,packedCbsCode.length);
      frameBufferLength += BitConverter.putInt8(frameBuffer,frameBufferLength,(byte) 0);
      return checkInterrupted(0);
   }
   
   /**
    * The payload is the serialized authentication cookie stored for the keybox's system code; a
    * lookup failure is reported as AUTHORIZATION_COOKIE_LOOKUP_FAILURE.
    */
   protected final int prepareObtainKeyAuthorizeCommand()
   {
      prepareCommand(CMD_OBTAIN_KEY_AUTHORIZE);
      int returnCode;
      SystemCodeAuthenticationCookie authCookie = new SystemCodeAuthenticationCookie();
      if ((returnCode = localDatabase.getCookie(authCookie, sessionSummary.systemCode))!= 0)
      {
         returnCode = checkInterrupted(KBErrorCode.AUTHORIZATION_COOKIE_LOOKUP_FAILURE);
      }
      else
      {
         frameBufferLength += authCookie.put(frameBuffer, frameBufferLength);
         returnCode = checkInterrupted(0);
      }
      return returnCode;
   }
   
   protected final int prepareReleaseShackleCommand()
   {
      prepareCommand(CMD_RELEASE_SHACKLE);
      frameBufferLength += BitConverter.copyBytes(encryptedCode, 0, frameBuffer, frameBufferLength, encryptedCode.length);
      return checkInterrupted(0);
   }
   
   /**
    * Frame: id, 4-byte address, 2-byte count. The expected reply is 1 + numberToRead because a
    * successful read reply has only the ack byte before the data, with no error byte.
    */
   protected final int prepareReadMemoryCommand(long address, int numberToRead)
   {
      prepareCommand(CMD_READ_MEMORY);
      expectedResponseBytes = 1 + numberToRead;  // 1 extra bytes for command ack/err
      ackErrorId = CMD_READ_MEMORY_ERROR;
      frameBufferLength += BitConverter.putUInt32(1, frameBuffer, frameBufferLength, address);
      frameBufferLength += BitConverter.putUInt16(1, frameBuffer, frameBufferLength, numberToRead);
      return checkInterrupted(0);
   }

   /**
    * Frame: id, 4-byte address, 2-byte length, then run bytes copied from data at index;
    * writeKeyboxMemory passes the same chunk size for both totalToSend and run.
    */
   protected final int prepareWriteMemoryCommand(long address, int totalToSend, byte[] data, int index, int run)
   {
      prepareCommand(CMD_WRITE_MEMORY);
      frameBufferLength += BitConverter.putUInt32(1, frameBuffer, frameBufferLength, address);
      frameBufferLength += BitConverter.putUInt16(1, frameBuffer, frameBufferLength, totalToSend);
      frameBufferLength += BitConverter.copyBytes(data,index,frameBuffer,frameBufferLength,run);
      return checkInterrupted(0);
   }
      
   /**
    * The decoded firmware record is appended unchanged after the command id.
    */
   protected final int prepareFlashFirmwareCommand(byte[] firmwareLine)
   {
      prepareCommand(CMD_FLASH_FIRMWARE);
      frameBufferLength += BitConverter.copyBytes(firmwareLine, 0, frameBuffer, frameBufferLength, firmwareLine.length);
      return checkInterrupted(0);
   }
   
   /**
    * The index byte selects hardware, firmware or Bluetooth; the reply must be exactly 64 bytes.
    */
   protected final int prepareGetVersionsCommand(int id)
   {
      prepareCommand(CMD_GET_VERSIONS);
      expectedResponseBytes = GET_VERSIONS_LENGTH;
      frameBufferLength += BitConverter.putUInt8(frameBuffer, frameBufferLength, id);
      return checkInterrupted(0);
   }
      
   /**
    * Reply layout after the two header bytes: family, product and firmware bytes, a 4-byte serial,
    * a 4-byte system code, two 2-byte crypto versions, the keybox time, the raw battery status and
    * the 16-byte random challenge. For a write action the serial must match the snapshot being
    * written, which stops the wrong keybox from being programmed.
    */
   protected final int parseStartConnectionReply()
   {
      if (frameBufferLength != START_CONNECTION_REPLY_LENGTH)
      {
         return checkInterrupted(KBErrorCode.PARSE_FAILED);
      }
      int index = APP_RESPONSE_INDEX;
      sessionSummary.familyCode                    = BitConverter.getUInt8(frameBuffer, index);                        index++;
      sessionSummary.productCode                   = BitConverter.getUInt8(frameBuffer, index);                        index++;
      sessionSummary.firmwareVersion                = BitConverter.getUInt8(frameBuffer, index);                       index++;
      sessionSummary.serialNumber                   = BitConverter.getUInt32(1,frameBuffer, index);                    index += 4;
      sessionSummary.systemCode                     = BitConverter.getUInt32(1,frameBuffer, index);                    index += 4;
      sessionSummary.cryptoVersionKSys              = BitConverter.getUInt16(1, frameBuffer,index);                    index += 2;
      sessionSummary.cryptoVersionKOld              = BitConverter.getUInt16(1,frameBuffer, index);                    index += 2;
      index += sessionSummary.time.get(frameBuffer, index);    
      index += BitConverter.copyBytes(frameBuffer, index,sessionSummary.rawBatteryStatus,0,sessionSummary.rawBatteryStatus.length);  
      index += BitConverter.copyBytes(frameBuffer, index,randomChallenge,0,randomChallenge.length);            
      int returnCode;

      returnCode = ((currentAction == ACTION_WRITE_KEYBOX) && (writeSnapshot.serialNumber != sessionSummary.serialNumber))
            ? checkInterrupted(KBErrorCode.PROGRAM_WRONG_KEYBOX) 
            : checkInterrupted(0);
      return returnCode;
   }

   /**
    * The 6-byte reply is the two header bytes plus the 4-byte address that encryptCode uses to
    * build the PIN key.
    */
   protected final int parseSendConfigurationReply()
   {
      if (frameBufferLength != SEND_CONFIGURATION_REPLY_LENGTH)
         return checkInterrupted(KBErrorCode.PARSE_FAILED);
      int index = APP_RESPONSE_INDEX;
      kPinAddress = BitConverter.getUInt32(1, frameBuffer, index);
      return checkInterrupted(0);      
   } 
   
   /**
    * 64 bytes = 2 header + 1 BCD major + 1 BCD minor + 60-character description. A null target
    * still validates the length without storing anything.
    */
   protected final int parseGetVersionReply(KeyboxVersion kfVersion)
   {
      if (frameBufferLength != GET_VERSIONS_LENGTH)
      {
         return checkInterrupted(KBErrorCode.PARSE_FAILED);
      }
      
      int index = APP_RESPONSE_INDEX;
      int major = BitConverter.getBCD8(frameBuffer,index); index++;
      int minor = BitConverter.getBCD8(frameBuffer,index); index++;
      String desc  = BitConverter.getAsciiString(frameBuffer,index,VERSION_DESCRIPTION_LENGTH);
      if (kfVersion != null)
      {
         kfVersion.major = major;
         kfVersion.minor = minor;
         kfVersion.description = desc;
      }
      return checkInterrupted(0);      
   }
      
   /**
    * Builds the 16-byte encrypted code. A stored token is decrypted against the PIN address, and a
    * 16-byte PIN key is formed from that address followed by 12 token bytes. The challenge is
    * rotated left by a bit count taken from the byte sum of challenge and key, then XORed with the
    * key and the padded code. Must run after both the start-connection reply and the configuration
    * reply.
    */
   protected final int encryptCode()
   {
      // Get kPinKey...
      byte[] buffer = new byte[16];
      int returnCode = localDatabase.getSecurityToken(1, buffer, 0);
      if (returnCode != 0)
         return checkInterrupted(KBErrorCode.KPIN_LOOKUP_FAILURE);
      byte[] decryptedToken = CoreTools.decryptToken(buffer, kPinAddress);
      
      // Build k-pin token
      byte[] kPin = new byte[decryptedToken.length];
      BitConverter.putUInt32(1, kPin, 0, kPinAddress);
      System.arraycopy(decryptedToken, 0, kPin, 4, 12);
      
      // Bytes are signed in Java, so the sum can be negative; masking with 0x7F still gives a
      // rotation of 0 to 127 bits. For example a sum of -3 rotates by 125 and a sum of 200 by 72.
      int sum = 0;
      int length = randomChallenge.length;
      for (int i = 0; i < length; ++i)
      {
         sum += randomChallenge[i];
      }
      length = kPin.length;
      for (int i = 0; i < length; ++i)
      {
         sum += kPin[i];
      }
      int bitsToRotate = sum & 0x7F;
      byte[] result = BitConverter.rotateLeft(randomChallenge, bitsToRotate);
      
      // Pad the code: a zero byte, the code length, then the code itself
      byte[] padCode = new byte[16];
      int index = 0;
      index += BitConverter.putUInt8(padCode, index, 0);                 
      // For code "1234" the pad starts 0, 4, then the four ASCII characters, with the rest filled
      // by putAsciiString up to 14 characters.
      index += BitConverter.putUInt8(padCode, index, plainCode.length());
      index += BitConverter.putAsciiString(padCode,index,plainCode,padCode.length - 2);
      
      length = randomChallenge.length;
      for (int i = 0; i < length; ++i)
      {
         result[i] = (byte)(result[i] ^ (byte)(kPin[i]));
         result[i] = (byte)(result[i] ^ (byte)(padCode[i]));
      }

      System.arraycopy(result,0,encryptedCode,0,encryptedCode.length);
      return checkInterrupted(0);
   }
   
   protected boolean isInterrupted()
   {
      return interrupted;
   }
   
   /**
    * Always stores the session log entry and saved session. A tracking record with keybox battery,
    * serials, both clocks and optional GPS is added only for a successful obtain key, release
    * shackle, write or read-showings action; read-keybox and firmware flashing produce none.
    * Failures are logged and swallowed because this runs inside run()'s finally clause.
    */
   protected void logAction(int returnCode)
   {
      try
      {
         localDatabase.addKeyboxLogEntry(sessionSummary);
         sessionSummary.saveSession();
         
         if (returnCode == 0)
         {
            int trackingAction = -1;
            // Create a Tracking entry for these actions
            switch (currentAction)
            {
            case ACTION_OBTAIN_KEY:      trackingAction = 0;  break;
            case ACTION_RELEASE_SHACKLE: trackingAction = 1;  break;
            case ACTION_WRITE_KEYBOX:    trackingAction = 3;  break;
            case ACTION_READ_SHOWINGS:   trackingAction = 2;  break;
            }
            if (trackingAction != -1)
            {
               Tracking tracking = new Tracking();
               tracking.action = trackingAction;
               System.arraycopy(sessionSummary.rawBatteryStatus, 0, tracking.keyBoxBatteryStatus, 0, sessionSummary.rawBatteryStatus.length);
               tracking.keyBoxSerial = sessionSummary.serialNumber;
               tracking.keySerial = keyIdCookie.serialNumber;
               tracking.keyBoxTime = DateTools.formatCompressed(sessionSummary.time.toCalendar());
               tracking.keyTime = DateTools.formatCompressed(DateTools.now());
               // The GPS array is read as latitude, longitude, accuracy and a millisecond
               // timestamp; a null array leaves the GPS fields unset.
               double gpsData[] = DeviceTools.getGPSCoordinates(); 
               if (gpsData!= null)
               {
                  tracking.gpsLatitude = gpsData[0];
                  tracking.gpsLongitude = gpsData[1];
                  tracking.gpsAccuracy = gpsData[2];
                  tracking.gpsTime = DateTools.formatCompressed(DateTools.toCalendar((long)gpsData[3]));
               }
               localDatabase.addTracking(tracking);
            }
         }
      }
      catch (Exception ex)
      {
         logger.error("logAction", "", ex);
      }
   }
   
   protected void logException(String method, Exception ex)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("Action=" + actionToString(currentAction));
      sb.append(", State=" + stateToString(currentState));
      sb.append(", Command=" + Integer.toHexString(commandId).toUpperCase());
      logger.error(method, sb.toString(), ex);
   }
         
   /**
    * Arms a one-shot timer for receiveTimeout. When it fires on the timer thread it sets the flag,
    * closes the streams so the blocked read throws, and notifies any waiter. Any previous timer is
    * cancelled first so only one is ever pending.
    */
   protected void startReceiveWatchdog()
   {
      final KeyboxClient client = this;
      TimerTask task = new TimerTask()
      {
         public void run()
         {
            try
            {
               receiveTimedOut = true;
               disconnect();
               synchronized(client)
               {
                  client.notify();
               }
            }
            catch (Exception ex)
            {
               logger.error("receiveWatchdogTimer.run","",ex);
            }
         }
      };
      cancelReceiveWatchdog();
      receiveWatchdogTimer = new Timer();
      receiveWatchdogTimer.schedule(task,receiveTimeout);
   }
   
   /**
    * Cancel plus null together, so calling it twice or before any start is harmless, and a later
    * start always creates a new Timer.
    */
   protected void cancelReceiveWatchdog()
   {
      try
      {
         if (receiveWatchdogTimer!= null)
            receiveWatchdogTimer.cancel();
      }
      catch (Exception ex)
      {
         logger.error("cancelReceiveWatchdog","",ex);
      }
      finally
      {
         receiveWatchdogTimer = null;
      }     
   }

   /**
    * Same mechanism as the receive watchdog, bounding discover() by discoverTimeout; when it
    * fires, checkInterrupted maps the outcome to NO_DEVICES_FOUND.
    */
   protected void startDiscoverWatchdog()
   {
      final KeyboxClient client = this;
      
      TimerTask task = new TimerTask()
      {
         public void run()
         {
            try
            {
               discoverTimedOut = true;
               disconnect();
               synchronized(client)
               {
                  client.notify();
               }
            }
            catch (Exception ex)
            {
               logger.error("discoverWatchdogTimer.run","",ex);
            }
         }
      };
      cancelDiscoverWatchdog();
      discoverWatchdogTimer = new Timer();
      discoverWatchdogTimer.schedule(task,discoverTimeout);
   }
   
   protected void cancelDiscoverWatchdog()
   {
      try
      {
         if (discoverWatchdogTimer!= null)
            discoverWatchdogTimer.cancel();
      }
      catch (Exception ex)
      {
         logger.error("cancelDiscoverWatchdog","",ex);
      }
      finally
      {
         discoverWatchdogTimer = null;
      }   
   }

   /**
    * Bounds each connect() attempt by connectTimeout; the flag is never reset between attempts, so
    * once it fires the retry loop's interrupt check ends the loop with CONNECT_TIMEOUT.
    */
   protected void startConnectWatchdog()
   {
      final KeyboxClient client = this;
      
      TimerTask task = new TimerTask()
      {
         public void run()
         {
            try
            {
               connectTimedOut = true;
               disconnect();
               synchronized(client)
               {
                  client.notify();
               }
            }
            catch (Exception ex)
            {
               logger.error("discoverConnectTimer.run","",ex);
            }
         }
      };
      cancelConnectWatchdog();
      connectWatchdogTimer = new Timer();
      connectWatchdogTimer.schedule(task,connectTimeout);
   }
   
   protected void cancelConnectWatchdog()
   {
      try
      {
         if (connectWatchdogTimer!= null)
            connectWatchdogTimer.cancel();
      }
      catch (Exception ex)
      {
         logger.error("cancelConnectWatchdog","",ex);
      }
      finally
      {
         connectWatchdogTimer = null;
      }   
   }

   
   /**
    * Used for thread names and log lines; unknown values are printed as their number.
    */
   public static final String actionToString(int action)
   {
      String s;
      switch (action)
      {
      case ACTION_OBTAIN_KEY: s="OBTAIN_KEY"; break;
      case ACTION_RELEASE_SHACKLE: s="RELEASE_SHACKLE"; break;
      case ACTION_READ_KEYBOX : s ="READ_KEYBOX"; break;
      case ACTION_WRITE_KEYBOX : s ="WRITE_KEYBOX"; break;
      case ACTION_READ_SHOWINGS: s = "READ_SHOWINGS"; break;
      case ACTION_FLASH_FIRMWARE: s = "ACTION_FLASH_FIRMWARE"; break;
      default: s = String.valueOf(action);
      }
      return s;
   }
   
   public static final String stateToString(int state)
   {
      String s;
      switch (state)
      {
      case STATE_IDLE: s="IDLE"; break;
      case STATE_DISCOVERY: s="DISCOVERY"; break;
      case STATE_CONNECT : s ="CONNECT"; break;
      case STATE_BEGIN_COMMUNICATION : s ="BEGIN_COMMUNICATION"; break;
      case STATE_EXECUTE_ACTION : s = "EXECUTE_ACTION"; break;
      case STATE_END_COMMUNICATION: s= "END_COMMUNICATION"; break;
      case STATE_DISCONNECT: s = "DISCONNECT"; break;
      default: s = String.valueOf(state);
      }
      return s;
   }
   
   /**
    * Reports activity by state rather than by actionRunning, so it turns false only once run()'s
    * finally clause has reset the state to idle.
    */
   public boolean isActive()
   {
      return (currentState != KeyboxClient.STATE_IDLE);
   }
   
   /**
    * Wakes a thread waiting on this client's monitor; the notify has to be done while holding the
    * lock, and failures are only logged.
    */
   protected void safeNotify()
   {
      try
      {
         logger.debug("safeNotify", "");
         synchronized(this)
         {
            notify();
         }
      }
      catch (Exception ex)
      {
         logger.error("safeNotify", "", ex);
      }
   }

   /**
    * Splits the file on CR LF pairs and decodes each line as hex text into bytes; a last line
    * without a terminator is trimmed and kept if not empty. For example the bytes of "AB01\r\nCD"
    * give two records, {0xAB, 0x01} and {0xCD}. Lines ending in CR LF are not trimmed, so an empty
    * line between two CR LF pairs still adds a record.
    */
   public static final Vector processFirmwareFile(String fileName)
   {
      Vector v = new Vector();
      
      logger.debug("processFirmwareFile", "Reading file: " + fileName);
      byte[] file = FileTools.readEntireFile(fileName);
      logger.debug("processFirmwareFile", "Read " + String.valueOf(file.length) + " bytes.");
      int index = 0;
      int lineStart = 0;
      // Stopping one short of the end lets the loop look at file[index + 1] for the LF without
      // running past the array.
      int length = file.length - 1;       
      while (index < length)
      {         
         if (file[index] == 0x0D)  // CR
         {
            if (file[index + 1] == 0x0A) // LF
            {
               // We have a line.  Break it out and insert the resulting data into the
               // list
               int lineLength = index - lineStart;
               byte[] line = new byte[lineLength];
               BitConverter.copyBytes(file, lineStart, line, 0, lineLength);
               
               String ascii = StringTools.byteToAscii(line, 0, line.length);
               byte[] hexLine = StringTools.hexToByte(ascii);
               v.addElement(hexLine);
               index += 2;
               lineStart = index;
               continue;
            }
         }  
         index++;
      }
      // lineStart equals file.length only when the file ends exactly on CR LF, in which case there
      // is no final record to add.
      if (lineStart < file.length)
      {
         // Final record without a trailing CR LF
         byte[] line = new byte[file.length - lineStart];
         BitConverter.copyBytes(file, lineStart, line, 0, line.length);
         String ascii = StringTools.byteToAscii(line, 0, line.length).trim();
         if (ascii.length() > 0)
         {
            v.addElement(StringTools.hexToByte(ascii));
         }
      }
      logger.debug("processFirmwareFile","Done Processing file, Lines: " + v.size());
      return v;
   }   
   
   /**
    * Transport hooks run on the session thread: discover and connect return 0 on success,
    * needsToConnect decides whether session setup connects again, and the stream getters are
    * called for every frame, since disconnect nulls the cached streams.
    */
   protected abstract int discover();
   protected abstract int connect();
   protected abstract boolean needsToConnect();
   protected abstract InputStream getInputStream() throws IOException;
   protected abstract OutputStream getOutputStream() throws IOException;      

}
