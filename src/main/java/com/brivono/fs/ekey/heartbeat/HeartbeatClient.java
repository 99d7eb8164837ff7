/*
 * Sends one heartbeat status report to a server on a background thread and reads back a short
 * binary reply. run() loads the key configuration, two cookies and the developer settings from the
 * LocalDatabase. It then builds a binary status message in sendBuffer, optionally listing pending
 * showings, hex-encodes it into a URL query, and calls the subclass's connect and receive steps
 * and then parseResponse, in that order. Subclasses supply connect, receive and disconnect, and
 * parseResponse decodes receiveBuffer into the shared HeartbeatSummary. Whatever the outcome, the
 * finally block disconnects, stamps the summary with end time and exit code, posts a completion
 * event and may write the session to an XML file.
 */
package com.brivono.fs.ekey.heartbeat;

import com.brivono.fs.ekey.core.ConfigurationCookie;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance holds one set of buffers, cookies and summary, and every run() overwrites them, so
 * the summary posted with the completion event is this same object.
 */
public abstract class HeartbeatClient implements Runnable {

  private static final Logger logger = LogManager.getLogger(HeartbeatClient.class.getName());

  //------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------

  public static final int VERSION_0001 = 1;

  /**
   * A request uses type 2 when it lists showings, but parseResponse accepts only type 1 in a
   * reply.
   */
  public static final int TYPE_STATUS_UPDATE = 1;
  public static final int TYPE_STATUS_UPDATE_WITH_SHOWINGS = 2;

  /**
   * Single-bit masks passed to HeartbeatSummary.getStatusBit for the statusFlags byte of the
   * server reply; saveSession records each one.
   */
  public static final int DOWNLOAD_BIT_UPLOAD_DIAGNOSTICS  = 1;
  public static final int DOWNLOAD_BIT_FORCE_UPDATE        = 2;
  public static final int DOWNLOAD_BIT_RESET_KEY           = 4;
  public static final int DOWNLOAD_BIT_CLEAR_DEBUG_LOGS             = 8;
  public static final int DOWNLOAD_BIT_CLEAR_TROUBLESHOOTING_LOGS   = 16;

  /**
   * Bits OR-ed into the flags byte of each request; for example, cookies updated plus roaming
   * gives 1 | 4 = 5.
   */
  public static final int UPLOAD_BIT_COOKIES_UPDATED = 1;
  public static final int UPLOAD_BIT_UPDATE_CODE_TODAY = 2;
  public static final int UPLOAD_BIT_ROAMING = 4;

  protected static final int DEFAULT_RX_BUFFER_LENGTH = 255;
  protected static final int DEFAULT_TX_BUFFER_LENGTH = 255;

  // the expected amount of bytes needed
  protected static final int EXPECTED_RECEIVE_BYTES = 9;

  /**
   * 23 = 2 version + 1 type + 4 storage + 4 RAM + 1 battery + 8 time + 1 signal + 1 logging level
   * + 1 flags, which is exactly what appendMessage writes before any showings; each showing adds
   * 22 = 4 box serial + 4 key serial + 14 ASCII time.
   */
  protected static final int FIXED_STATUS_UPLOAD_SIZE = 23;
  protected static final int UPLOAD_SHOWING_SIZE = 22;

  /**
   * currentState records the stage run() has reached, so the exception handler can copy it into
   * summary.caughtExceptionState.
   */
  public static final int STATE_IDLE       = 0;
  public static final int STATE_CONNECT    = 1;
  public static final int STATE_RECEIVE    = 2;
  public static final int STATE_PARSE      = 3;
  public static final int STATE_DISCONNECT = 4;

  //------------------------------------------------------------------------------------------------
  // Properties
  //------------------------------------------------------------------------------------------------

  protected final KeyConfig keyConfig;
  protected final DeveloperConfig developerConfig;

  protected final KeyIDCookie keyIdCookie;
  protected final ConfigurationCookie configCookie;
  /**
   * Shared scratch space: both cookies are loaded into it in turn, so keyIdCookie must be decoded
   * before the second load overwrites it.
   */
  protected final byte[] cookieBuffer;
  protected final HeartbeatSummary summary;

  /**
   * sendBuffer can be swapped for a larger array by ensureSendBufferCapacity; receiveBuffer keeps
   * its 255 bytes and parseResponse reads it from offset 0.
   */
  protected byte[] sendBuffer;
  protected byte[] receiveBuffer;

  // The pending showings that the last built message carries.
  protected Vector pendingShowings;

  protected String httpResponseMessage;

  protected int currentState;
  protected int httpResponseCode;

  protected IEventListener eventListener;

  protected LocalDatabase localDatabase;

  protected Thread thread;

  //------------------------------------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------------------------------------

  public HeartbeatClient(final IEventListener eventListener, final LocalDatabase localDatabase) {

    keyConfig       = new KeyConfig();
    developerConfig = new DeveloperConfig();
    keyIdCookie     = new KeyIDCookie();
    configCookie    = new ConfigurationCookie();
    cookieBuffer    = new byte[DEFAULT_RX_BUFFER_LENGTH];
    summary         = new HeartbeatSummary();

    sendBuffer    = new byte[DEFAULT_TX_BUFFER_LENGTH];
    receiveBuffer = new byte[DEFAULT_RX_BUFFER_LENGTH];

    this.eventListener  = eventListener;
    this.localDatabase  = localDatabase;
  }

  //------------------------------------------------------------------------------------------------
  // Protected Functions
  //------------------------------------------------------------------------------------------------

  protected void clearCachedData() {
  }

  /**
   * Exceptions thrown by the listener are logged and dropped, so run()'s finally block still goes
   * on to saveSession.
   */
  protected void postEvent(final Event event) {

    try {
      if (eventListener != null) {
        eventListener.postEvent(event);
      }
    }
    catch (final Exception ex) {
      logger.error("postEvent", "Eating an Exception", ex);
    }
  }

  /**
   * Plain assignment; nothing else is notified when the state changes.
   */
  protected void changeState(final int newState) {

    if (currentState != newState) {
      currentState = newState;
    }
  }

  /**
   * Grows only. A new array replaces the old one with 255 bytes of headroom, e.g. a 289-byte
   * request yields a 544-byte buffer. Old contents are dropped, which does no harm because
   * appendMessage writes from offset 0.
   */
  protected void ensureSendBufferCapacity(final int size) {

    if (sendBuffer.length < size) {
      sendBuffer = new byte[size + DEFAULT_RX_BUFFER_LENGTH];
    }
  }

  /**
   * Decodes the reply at the start of receiveBuffer into summary and returns 0. It returns 8 for
   * an unknown version and 9 for a type other than 1; in those cases the reply fields keep their
   * cleared values.
   */
  protected int parseResponse() {

    int index = 0;
    int rv = 0;

    final int version = BitConverter.getUInt16(0, receiveBuffer, index);
    index += 2;
    if (version != VERSION_0001) {
      logger.error("parseResponse", "Unknown Heartbeat Response Version=" + version);
      rv = 8;
    }
    else {
      final int type = BitConverter.getUInt8(receiveBuffer, index);
      index += 1;
      if (type != TYPE_STATUS_UPDATE) {
        logger.error("parseResponse", "Unknown Heartbeat Response Type=" + type);
        rv = 9;
      }
      else {
        // The field widths add up to EXPECTED_RECEIVE_BYTES: 2 + 1 + 1 + 1 + 1 + 2 + 1 = 9.
        summary.showingNotificationCount = BitConverter.getUInt8(receiveBuffer, index);
        index += 1;
        summary.messagesCount = BitConverter.getUInt8(receiveBuffer, index);
        index += 1;
        // Read as signed so it can hold negative values, like the -1 that summary.clear() uses for
        // the logging level.
        summary.loggingLevel = BitConverter.getInt8(receiveBuffer, index);
        index += 1;
        summary.suspendStatusCheck = BitConverter.getUInt16(0, receiveBuffer, index);
        index += 2;
        // Bits here are tested with the DOWNLOAD_BIT_* masks; for example 6 = 2 | 4 carries force
        // update and reset key.
        summary.statusFlags = BitConverter.getUInt8(receiveBuffer, index);
        index += 1;

        logger.debug("parseResponse", "ShowingCount=" +
                     summary.showingNotificationCount + ", MessageCount=" + summary.messagesCount +
                     ", LoggingLevel=" + summary.loggingLevel + " (" + Logger.getLevelString(summary.loggingLevel) +
                     "), SuspendStatusCheck=" + summary.suspendStatusCheck + ", StatusFlags=" + summary.statusFlags);

      }
    }
    return rv;
  }

  /**
   * Builds the binary request in sendBuffer and hex-encodes it into both sb and summary.request.
   * It leaves the showing list in pendingShowings so run() can delete exactly those entries after
   * a successful exchange.
   */
  protected final void appendMessage(final StringBuffer sb) {

    int msgType = TYPE_STATUS_UPDATE;

    // send a larger status message if we have showings to upload.
    int requiredBufferSize = FIXED_STATUS_UPLOAD_SIZE;

    // check to see if we have any pending showings...
    pendingShowings = localDatabase.getAllPendingShowingUploads();
    if ((pendingShowings != null) && (pendingShowings.size() > 0)) {
      msgType = TYPE_STATUS_UPDATE_WITH_SHOWINGS;
      // For example, three showings need 23 + 2 + 3 * 22 = 91 bytes, which fits the default 255;
      // twelve need 289 and force a larger buffer.
      requiredBufferSize = FIXED_STATUS_UPLOAD_SIZE + 2 + (pendingShowings.size() * UPLOAD_SHOWING_SIZE);
    }

    ensureSendBufferCapacity(requiredBufferSize);

    int index = 0;

    // Protocol Version (currently 0x0001)
    index += BitConverter.putUInt16(0, sendBuffer, index, VERSION_0001);
    // Message Type 1=Status Update
    index += BitConverter.putUInt8(sendBuffer, index, msgType);
    // Available Device Storage
    index += BitConverter.putInt32(0, sendBuffer, index, (int)DeviceTools.getDeviceStorageAvailable());
    // Available RAM
    index += BitConverter.putInt32(0, sendBuffer, index, (int)DeviceTools.getRAMAvailable());
    // Power Level
    index += BitConverter.putInt8(sendBuffer, index, (byte)DeviceTools.getBatteryLevel());
    // Current Time
    index += BitConverter.putInt64(0, sendBuffer, index, System.currentTimeMillis());
    //Last Radio Signal Level
    index += BitConverter.putInt8(sendBuffer, index, (byte)DeviceTools.getRadioSignalLevel());
    // Current Logging Level
    index += BitConverter.putInt8(sendBuffer, index , (byte)LogManager.getGlobalLoggingLevel());
    // Upload Status Flags
    int flags = 0;
    if (configCookie.isUpdatedForToday()) {
      flags |= UPLOAD_BIT_COOKIES_UPDATED;
    }
    if (keyConfig.hasUpdateCodeForToday()) {
      flags |= UPLOAD_BIT_UPDATE_CODE_TODAY;
    }
    if (DeviceTools.isRoaming()) {
      flags |= UPLOAD_BIT_ROAMING;
    }
    index += BitConverter.putUInt8(sendBuffer, index, flags);

    if ((pendingShowings != null) && (pendingShowings.size() > 0)) {
      final int showingCount = pendingShowings.size();
      // A 16-bit count precedes the 22-byte records, matching the extra 2 in requiredBufferSize.
      index += BitConverter.putUInt16( 0, sendBuffer, index, showingCount);
      for (int i = 0; i < showingCount; ++i) {
        final Tracking t = (Tracking)pendingShowings.elementAt(i);
        index += BitConverter.putUInt32(0, sendBuffer, index, t.keyBoxSerial);
        index += BitConverter.putUInt32(0, sendBuffer, index, t.keySerial);
        // Fixed width of 14 bytes per record, as counted in UPLOAD_SHOWING_SIZE.
        index += BitConverter.putAsciiString(sendBuffer, index, t.keyBoxTime, 14);
      }
    }

    // Only the first index bytes are encoded, so unused capacity at the end of a grown buffer is
    // never sent.
    summary.request = StringTools.byteToHex(sendBuffer, 0, index);
    sb.append(summary.request);
  }

  protected void appendDeviceUrlString(final  StringBuffer sb) {
  }

  /**
   * Writes an XML file only when a freshly loaded DeveloperConfig returns 0 and has
   * saveHeartbeatSession set; the file is named after the compressed start time. Any exception is
   * logged and dropped.
   */
  protected void saveSession() {

    ByteArrayOutputStream out = null;
    try {

      // Load developer config.
      final DeveloperConfig devConfig = new DeveloperConfig();
      // Reloaded here instead of using the developerConfig field, which run() may not have loaded
      // yet if it returned early.
      final int result = localDatabase.getDeveloperConfig(devConfig);
      if ((result == 0) && devConfig.saveHeartbeatSession) {

        // Create folder if necessary;
        FileTools.createSubFolder(CoreTools.SAVED_HEARTBEAT_FOLDER);

        // Get the file path
        final StringBuffer sb = new StringBuffer();
        sb.append(FileTools.getApplicationFolderPath());
        sb.append(CoreTools.SAVED_HEARTBEAT_FOLDER);
        sb.append("/");
        sb.append(DateTools.formatCompressed(DateTools.toCalendar(summary.startTime)));
        sb.append(".xml");

        // Serialize the summary object to the file.
        final Element rootNode = XmlTools.createElement("", "HeartbeatSession");
        final String ns = rootNode.getNamespace();

        // Start with the Device Info
        DeviceTools.appendDeviceInfoNode(rootNode);

        // Now the summary info.
        final Element node = XmlTools.createElement(ns, "HeartbeatInfo");
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "SerialNumber", String.valueOf(keyIdCookie.serialNumber)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "SystemCode", keyIdCookie.formatSystemCode()));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Pod", String.valueOf(keyConfig.pod)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "StartTime", DateTools.formatExtended(DateTools.toCalendar(summary.startTime))));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "EndTime", DateTools.formatExtended(DateTools.toCalendar(summary.endTime))));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ExitCode", String.valueOf(summary.exitCode)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RawRequest", summary.request));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RawResponse", summary.response));

        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ShowingCount", String.valueOf(summary.showingNotificationCount)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "MessageCount", String.valueOf(summary.messagesCount)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "LoggingLevel", String.valueOf(summary.loggingLevel)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ServerIgnoreTime", String.valueOf(summary.suspendStatusCheck)));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "StatusFlags", String.valueOf(summary.statusFlags)));
        // Each flag from here on is decoded from summary.statusFlags with a DOWNLOAD_BIT_* mask.
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ClearDebugLog", String.valueOf(summary.getStatusBit(HeartbeatClient.DOWNLOAD_BIT_CLEAR_DEBUG_LOGS))));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ClearDiagLog", String.valueOf(summary.getStatusBit(HeartbeatClient.DOWNLOAD_BIT_CLEAR_TROUBLESHOOTING_LOGS))));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ForceUpdate", String.valueOf(summary.getStatusBit(HeartbeatClient.DOWNLOAD_BIT_FORCE_UPDATE))));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ResetKey", String.valueOf(summary.getStatusBit(HeartbeatClient.DOWNLOAD_BIT_RESET_KEY))));
        node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "UploadDiag", String.valueOf(summary.getStatusBit(HeartbeatClient.DOWNLOAD_BIT_UPLOAD_DIAGNOSTICS))));
        rootNode.addChild(Node.ELEMENT, node);

        out = new ByteArrayOutputStream();
        final XmlSerializer xs = new KXmlSerializer();
        xs.setOutput(out, "utf-8");
        rootNode.write(xs);
        xs.flush();

        // The whole document is serialized into memory first and then written with one file call.
        FileTools.writeFile(sb.toString(), out.toByteArray());
      }
    }
    catch (final Exception ex) {
      logger.error("saveSession", "", ex);
    }
    finally {
      FileTools.closeOutputStream(out);
    }
  }

  //------------------------------------------------------------------------------------------------
  // Public Functions
  //------------------------------------------------------------------------------------------------

  protected int checkCoverage() {
    // Returning 0 lets run() proceed; a subclass that returns nonzero ends the run with that value
    // as the exit code.
    return 0;
  }

  /**
   * Records a heartbeat that did not run, using its own summary object so that a running
   * heartbeat's shared summary is untouched; start equals end, so its total time is 0.
   */
  public void logSkippedHeartbeat(final int exitCode) {

    logger.debug("logSkippedHeartbeat", "Skipping Heartbeat. ExitCode=" + HBErrorCode.toString(exitCode));

    final HeartbeatSummary summary = new HeartbeatSummary();
    summary.startTime = System.currentTimeMillis();
    summary.endTime = summary.startTime;
    summary.exitCode = exitCode;
    localDatabase.addHeartbeatLogEntry(summary);
  }

  /**
   * Unknown values fall back to the decimal number, e.g. 7 gives "7".
   */
  public static final String stateToString(final int state) {

    String rv = "";

    switch (state) {
      case STATE_IDLE       : rv = "STATE_IDLE";       break;
      case STATE_CONNECT    : rv = "STATE_CONNECT";    break;
      case STATE_RECEIVE    : rv = "STATE_RECEIVE";    break;
      case STATE_PARSE      : rv = "STATE_PARSE";      break;
      case STATE_DISCONNECT : rv = "STATE_DISCONNECT"; break;
      default: rv = String.valueOf(state);
    }

    return rv;
  }

  //------------------------------------------------------------------------------------------------
  // Override Functions
  //------------------------------------------------------------------------------------------------

  protected abstract int connect(final String url);

  /**
   * Called from run()'s finally block on every path, including returns that happen before connect
   * is ever called.
   */
  protected abstract void disconnect();

  /**
   * A nonzero result is used as the exit code; after a 0, parseResponse reads receiveBuffer from
   * offset 0.
   */
  protected abstract int receive();

  //------------------------------------------------------------------------------------------------
  // Runnable implementation
  //------------------------------------------------------------------------------------------------

  public void run() {

    // 255 remains the result when an exception is thrown or no later step assigns a value.
    int exitCode = 255;

    try {

      clearCachedData();

      // see if we need to check coverage
      if (!developerConfig.ignoreCoverageCheck) {
        // developerConfig is loaded only further down, so the flag tested above holds this
        // instance's previous run's values, or those of a new DeveloperConfig on the first run.
        exitCode = this.checkCoverage();
        logger.trace("run", "checkCoverage returned " + StringTools.toHex(exitCode));
        if (exitCode != 0) {
          return;
        }
      }

      // Initialize everything
      summary.clear();
      // Cleared on each run because the same buffers and summary object are reused across runs.
      BitConverter.zeroBytes(sendBuffer, 0, sendBuffer.length);
      BitConverter.zeroBytes(receiveBuffer, 0, receiveBuffer.length);
      BitConverter.zeroBytes(cookieBuffer, 0, cookieBuffer.length);
      summary.startTime = System.currentTimeMillis();

      // Try to load all the configuration data.
      exitCode = localDatabase.getKeyConfig(keyConfig);
      if (exitCode != 0) {
        // Database results are remapped to fixed codes: 1, 2, 11 and 3 name the load step that
        // failed.
        exitCode = 1;
        return;
      }

      // A negative result means failure; any other value is overwritten by the next step.
      exitCode = localDatabase.getFirstCookieByType(0, cookieBuffer, 0);
      if (exitCode < 0) {
        exitCode = 2;
        return;
      }

      exitCode = localDatabase.getDeveloperConfig(developerConfig);
      if (exitCode != 0) {
        exitCode = 11;
        return;
      }

      // Must come before the next load, which reuses cookieBuffer.
      keyIdCookie.get(cookieBuffer, 0);
      exitCode = localDatabase.getFirstCookieByType(1, cookieBuffer, 0);
      if (exitCode < 0) {
        exitCode = 3;
        return;
      }

      configCookie.get(cookieBuffer, 0);

      // Start a connection to the heartbeat server.
      final StringBuffer sb = new StringBuffer();
      // The query reads ...?serial_number=..&sys_code=..&pod=..&msg= followed by the hex message
      // and anything appendDeviceUrlString adds, which is nothing in this class.
      sb.append(keyConfig.getHeartbeatUrl());
      sb.append("?serial_number=" + keyIdCookie.serialNumber);
      sb.append("&sys_code="      + keyIdCookie.formatSystemCode());
      sb.append("&pod="           + keyConfig.pod);
      sb.append("&msg=");

      appendMessage(sb);
      appendDeviceUrlString(sb);

      changeState(STATE_CONNECT);

      logger.debug("run", "Connecting to URL: " + sb.toString());
      // A nonzero result from connect is passed on unchanged as the exit code.
      exitCode = connect(sb.toString());
      if (exitCode != 0) {
        return;
      }

      changeState(STATE_RECEIVE);
      exitCode = receive();
      if (exitCode != 0) {
        return;
      }

      changeState(STATE_PARSE);
      exitCode = this.parseResponse();
      if (exitCode != 0) {
        return;
      }

      // The pending showings the message carried are removed only after a fully successful
      // exchange. Any earlier return keeps them for the next heartbeat, and a showing recorded
      // meanwhile is kept either way.
      for (int i = 0; (pendingShowings != null) && (i < pendingShowings.size()); ++i) {
        localDatabase.deletePendingShowingUpload((Tracking)pendingShowings.elementAt(i));
      }
    }
    catch (final Exception ex) {

      // Copied before the finally block resets currentState, so it shows which stage threw.
      summary.caughtExceptionState = currentState;
      exitCode = 255;

      StringBuffer sb = new StringBuffer();
      sb.append("Caught exception in run");
      sb.append(", State=" + stateToString(currentState));
      logger.error("run", sb.toString(), ex);
    }
    finally {
      // Also runs after each early return, so every attempt posts one completion event and may be
      // saved. After a coverage-check return the summary was never cleared, so it still holds the
      // earlier run's fields apart from end time and exit code.
      changeState(STATE_DISCONNECT);
      disconnect();
      summary.endTime = System.currentTimeMillis();
      summary.exitCode = exitCode;
      changeState(STATE_IDLE);
      // The event carries the shared summary object itself, which the next run() will clear.
      postEvent(new Event(EventCode.HEARTBEAT_CLIENT_UPDATE_COMPLETE, summary));

      // Saved after posting, so the listener receives the event before the file is written.
      saveSession();
    }
  }

  //------------------------------------------------------------------------------------------------
  // Public Methods
  //------------------------------------------------------------------------------------------------

  public void statusUpdate() {

    // Each call starts another thread running run() on this same instance, sharing its buffers and
    // summary; the field keeps only the latest thread.
    thread = new Thread(this);
    thread.start();
  }

}
