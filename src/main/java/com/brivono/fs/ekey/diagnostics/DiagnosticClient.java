package com.brivono.fs.ekey.diagnostics;

import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.core.ConfigurationCookie;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.heartbeat.HeartbeatClient;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LoggingConfig;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Represents a diagnostic client. A diagnostic client performs the following functions:
 *  - run a quick set of diagnostic tests
 *  - run a full set of diagnostic tests
 *  - compile the diagnostic data and email it
 */
public abstract class DiagnosticClient
  implements Runnable
{
  /**
   * Describes the state machine states.
   */
  public static final int STATE_IDLE = 0;
  /**
   * The gathering states run in the order getDiagnosticSummary enters them. changeState posts an
   * event only when the value differs from the current one.
   */
  public static final int STATE_GATHER_APP_INFO = 1;
  public static final int STATE_GATHER_DEVICE_INFO = 2;
  public static final int STATE_GATHER_PLATFORM_INFO = 3;
  public static final int STATE_GATHER_CONFIG_DB = 4;
  public static final int STATE_GATHER_COOKIE_DB = 5;
  public static final int STATE_GATHER_SYNC_LOG_DB = 6;
  public static final int STATE_GATHER_KEYBOX_LOG_DB = 7;
  public static final int STATE_GATHER_HEARTBEAT_LOG_DB = 8;
  public static final int STATE_GATHER_DATABASE_LOG_DB = 9;
  public static final int STATE_GATHER_APP_LOG_DB = 10;
  public static final int STATE_GATHER_DEBUG_LOGS = 11;
  public static final int STATE_COMPRESS_DIAGNOSTICS = 12;
  public static final int STATE_EMAIL_DIAGNOSTICS = 13;
  
  /**
   * Describes the actions that the diagnostic client can perform.
   */
  public static final int ACTION_QUICK_DIAGNOSTIC = 0;
  public static final int ACTION_FULL_DIAGNOSTIC = 1;
  /**
   * The upload action gathers and emails the data. It runs no tests, so its posted summary carries
   * no results.
   */
  public static final int ACTION_UPLOAD_DIAGNOSTIC = 2;
  
  /// The thread that the diagnostic client is running on.
  protected Thread thread;
  /**
   * This is set by the starter methods before the thread starts, and read by run on the new
   * thread.
   */
  protected int    currentAction;
  /**
   * This is not reset when a run begins. A run that starts in the state the previous run ended in
   * posts no event for that state.
   */
  protected int    currentState = STATE_IDLE;
  
  /// The set of diagnostic events that have been gathered
  protected final DiagnosticSummary diagnosticSummary = new DiagnosticSummary();
  
  /// The IEventListener to pass all diagnosticSummary events to
  protected IEventListener eventListener;
  
  /// The sleep time after a test result has been posted
  protected int postTestSleepTime = 150;
  
  /**
   * 1000 * 60 * 60 = 3,600,000 ms, which is one hour. The clock test passes when the device and
   * network times differ by up to this amount, inclusive.
   */
  protected int deviceTimeTestThreshold = (1000 * 60) * 60;
  /**
   * The battery test passes only when the level is strictly greater than this. A level of exactly
   * 10 fails.
   */
  protected int lowBatteryThreshold = 10;
  /**
   * 5 * 1024 * 1000 = 5,120,000. The memory test compares this against getDeviceStorageAvailable()
   * and passes only when storage is strictly greater.
   */
  protected long deviceMemoryTestThreshold = 5 * 1024 * 1000;
  
  /// The HeartbeatClient
  protected final HeartbeatClient hbClient;
  
  /// The DSCLient
  protected final DSClient dsClient;
  
  /// The LocalDatabase
  protected final LocalDatabase localDatabase;
  
  /// Set when the diagnostic sync has completed, guarded by this
  private boolean syncComplete;
  
  /**
   * Creates a new DiagnosticClient object.
   * 
   * @param factory the IFactory to get platform-specific data from
   */
  public DiagnosticClient(IFactory factory)
  {
    // Dependencies are fetched once. Every run and callback uses the same instances.
    localDatabase = factory.getDatabaseClient();
    eventListener = factory.getEventListener();
    dsClient      = factory.getDataServicesClient();
    hbClient      = factory.getHeartbeatClient();
  }
  
  /**
   * Runs the current automation that was defined by runSimpleDiagnostics, runFullDIagnostics, or gatherDiagnostics.
   */
  @Override
  public void run()
  {
    try
    {
      // The summary is a single reused instance. Clearing it here keeps a previous run's results
      // out of this one.
      diagnosticSummary.clear();
      
      // An unrecognised action does nothing, but the finally block still posts the summary.
      switch (currentAction)
      {
        case ACTION_QUICK_DIAGNOSTIC: 
          doQuickDiagnostics();
          break;
        case ACTION_FULL_DIAGNOSTIC: 
          doFullDiagnostics();
          break;
        case ACTION_UPLOAD_DIAGNOSTIC: 
          byte[] data = this.getDiagnosticSummary();
          
          // After getDiagnosticSummary the state is COMPRESS, so both calls post an event.
          // Listeners see IDLE and then EMAIL.
          changeState(STATE_IDLE);
          changeState(STATE_EMAIL_DIAGNOSTICS);
          emailDiagnosticSummary(data);
          break;
      }
    }
    catch (Exception ex)
    {
      // Every exception lands here, including InterruptedException from the wait in
      // doFullDiagnostics. The state records how far the run got.
      diagnosticSummary.caughtExceptionState = currentState;
      AppLog.logError(this.getClass(), "run", ex);
    }
    finally
    {
      // Post the current diagnostic summary
      diagnosticSummary.action = currentAction;
      // Event DIAGNOSTIC_CLIENT_COMPLETE is posted on success and on failure. It carries the shared summary instance,
      // which the next run clears in place.
      eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_COMPLETE, diagnosticSummary));
    }
  }
  
  /**
   * Starts gathering all diagnostic data on a new thread. The compressed data is emailed once it has been gathered.
   */
  public void gatherDiagnostics()
  {
    // Start a run only when none is active. All runs share currentAction, currentState and
    // diagnosticSummary.
    currentAction = ACTION_UPLOAD_DIAGNOSTIC;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Runs the quick set of diagnostic tests on a new thread. The diagnostic complete event will be posted to the
   * event listener once it has completed the task.
   */
  public void runSimpleDiagnostics()
  {
    currentAction = ACTION_QUICK_DIAGNOSTIC;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Runs the quick set of diagnostic tests followed by the heartbeat and sync tests on a new thread.
   */  
  public void runFullDiagnostics()
  {
    currentAction = ACTION_FULL_DIAGNOSTIC;
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * Compiles all the diagnostic information into a zipped file.
   *
   * @return the byte[] of the compressed diagnostic summary
   */
  public byte[] getDiagnosticSummary()
  {
    // The root uses the empty namespace. Every append method copies its parent's namespace, so the
    // whole tree shares it.
    Element node = XmlTools.createElement("", "eKEYDiagnostics");

    changeState(STATE_GATHER_APP_INFO); 
    {
      appendAppInformation(node);
    }
    
    changeState(STATE_GATHER_DEVICE_INFO); 
    {
      // Gather Device Information
      appendDeviceInformation(node);
    }
  
    changeState(STATE_GATHER_PLATFORM_INFO); 
    {
      // Catch any platform specific data
      appendPlatformSpecificInfo(node);
    }

    changeState(STATE_GATHER_CONFIG_DB); 
    { 
      // Gather the config database
      appendConfigDatabase(node);
    }
    
    changeState(STATE_GATHER_COOKIE_DB); 
    { 
      // Get the current cookie records
      appendCookieDatabase(node);
    }
    
    // The log stores are collected into this node first. It is attached to the root only after
    // they have all been appended.
    Element diagnosticLogNode = XmlTools.createElement("", "DiagnosticLogs");
    {
      changeState(STATE_GATHER_SYNC_LOG_DB); 
      {
        // Gather sync log db
        appendDiagnosticSyncLog(diagnosticLogNode);
      }
      
      changeState(STATE_GATHER_KEYBOX_LOG_DB); 
      { 
        // Gather keybox log db
        appendDiagnosticKeyboxLog(diagnosticLogNode);
      }
      
      changeState(STATE_GATHER_HEARTBEAT_LOG_DB); 
      { 
        // Gather heartbeat log db
        appendDiagnosticHeartbeatLog(diagnosticLogNode);
      }

      changeState(STATE_GATHER_DATABASE_LOG_DB); 
      { 
        // Gather the database log db
        appendDiagnosticDatabaseLog(diagnosticLogNode);
      }
      
      changeState(STATE_GATHER_APP_LOG_DB); 
      { 
        // Gather the app log db
        appendDiagnosticAppLog(diagnosticLogNode);
      }
      
      node.addChild(Element.ELEMENT, diagnosticLogNode);
    }
    
    boolean appendLocalDatabase;
    {
      appendLocalDatabase = true;
      
      if (appendLocalDatabase)
      {
        Element databaseNode = XmlTools.createElement("", "LocalDatabase");
          
        // This covers record store ids 0 to 28. The skipped ids must stay in step with the ids
        // used by the append*Database and append*Log methods, or a store would be written twice.
        for (int i = 0, n = 29; i < n; ++i)
        {
          switch (i)
          {
            case 0: 
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 25:
              // Skip the config, cookie and log tables gathered above, and table 25
              break;
              
            default: 
              appendRawRecords(databaseNode, i);
              break; 
          }
        }
  
        node.addChild(Element.ELEMENT, databaseNode);
      }
    }

    changeState(STATE_COMPRESS_DIAGNOSTICS); 
    
    // The result is whatever the subclass's compressXml returns.
    return compressXml(node);
  }

  /**
   * Serializes the given XML document out to a byte[] for transmission.
   * @param node the XML document to serialize
   * @return the byte array of the serialized XML document, or null on error
   */
  protected byte[] serializeXml(Element node)
  {
    // This stays null if serialization throws, so callers must handle a null result.
    byte outData[] = null;
    ByteArrayOutputStream os = null;

    try
    {
      os = new ByteArrayOutputStream();
      XmlSerializer serializer = new KXmlSerializer();
      
      serializer.setOutput(os, "utf-8");
      node.write(serializer);
      // Flush before toByteArray, otherwise output still buffered in the serializer would be
      // missing from the result.
      serializer.flush();
      
      outData = os.toByteArray();
    }
    catch (Exception ex)
    {
      AppLog.logError(getClass(), "serializeXml", ex);
    }
    finally
    {
      FileTools.closeOutputStream(os);
    }
    
    return outData;
  }
  
  /**
   * Sets the current state to the given state and posts a diagnostic state change event.
   *  
   * @param newState the state to change to, one of the STATE_* fields.
   */
  protected void changeState(int newState)
  {
    // Repeating the current state is a no-op: no event is posted and there is no pause.
    if (currentState != newState)
    {
      currentState = newState;
      // Event DIAGNOSTIC_CLIENT_STATE_CHANGED carries the new STATE_* value.
      eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_STATE_CHANGED, new Integer(currentState)));
      try
      {
        // Each change adds a 50 ms pause. An upload passes through 13 changes (APP_INFO to
        // COMPRESS, then IDLE and EMAIL), which adds about 650 ms. An interrupt only shortens that
        // pause.
        Thread.sleep(50);
      }
      catch (InterruptedException ex)
      {}
    }
  }

  /**
   * Appends the application information to the given node.
   * 
   * @param parentNode the Element node to append the application information to
   */
  protected void appendAppInformation(Element parentNode)
  {
    // Each append method logs and swallows its own failure. A failing section is omitted and the
    // remaining sections are still gathered.
    try
    {
      String ns = parentNode.getNamespace();
      Element nodeAppInfo = XmlTools.createElement(ns, "AppInfo");
      nodeAppInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Version", 
                                                                     DeviceTools.getAppVersion()));

      // The element is attached only after it is fully built, so a failure leaves no partial
      // AppInfo.
      parentNode.addChild(Element.ELEMENT, nodeAppInfo);
    }
    catch (Exception ex)
    {
      AppLog.logError(this.getClass(), "appendAppInformation", ex);
    }
  }

  /**
   * Appends the device information to the given node.
   * 
   * @param parentNode the Element node to append the device information to
   */
  protected void appendDeviceInformation(Element parentNode)
  {
    try
    {
      String ns = parentNode.getNamespace();
      Element nodeDeviceInfo = XmlTools.createElement(ns, "DeviceInfo");

      // Gather the Device Type
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Model", DeviceTools.getDeviceType()));
    
      // Gather the Platform Version
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Platform", DeviceTools.getPlatformVersion()));

      // Gather the Software Version
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Software", DeviceTools.getSoftwareVersion()));

      // Get the device id
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "DeviceID", 
    		  Integer.toHexString(DeviceTools.getDeviceId()).toUpperCase()));
      
      // Gather the battery life
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Battery", 
                                                        String.valueOf(DeviceTools.getBatteryLevel())));
      
      // gather the available ram
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "FreeRAM", 
                                                        String.valueOf(DeviceTools.getRAMAvailable())));
        
      // Gather available storage
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "FreeStorage", 
                                                        String.valueOf(DeviceTools.getDeviceStorageAvailable())));
      
      // Gather available memory card space
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "FreeMemoryCard", 
                                                        String.valueOf(DeviceTools.getMemoryCardAvailable())));
      // Gather the device time
      long deviceTS = System.currentTimeMillis();
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "DeviceTime", 
                                                        DateTools.formatExtended(DateTools.toCalendar(deviceTS))));
      // Gather the network-based time
      long ts = DeviceTools.getNetworkTime();
      nodeDeviceInfo.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "NetworkTime", 
                                                        DateTools.formatExtended(DateTools.toCalendar(ts))));
      // If any getter above throws, the whole DeviceInfo element is left out.
      parentNode.addChild(Element.ELEMENT, nodeDeviceInfo);
    }
    catch (Exception ex)
    {
      AppLog.logError(this.getClass(), "appendDeviceInformation", ex);
    }
  }

  /**
   * Appends the debug log file and its numbered backups to the given node.
   * 
   * @param parentNode the Element node to append the debug logs to
   */
  protected void appendDebugLogs(Element parentNode)
  {
    try
    {
      String ns = parentNode.getNamespace();
      Element nodeDebugLogs = XmlTools.createElement(ns, "DebugLogs");

      LoggingConfig config = new LoggingConfig();
      // A return of 0 means the config was read. Otherwise an empty DebugLogs element is added.
      if (localDatabase.getLoggingConfig(config) == 0)
      {
        String logName = FileTools.getApplicationFolderPath() + config.logFileName;
  
        // Backups are written highest number first. With maxLogFileBackups = 3 the order is log-3,
        // log-2, log-1, then the current log. Files that read as null are skipped.
        for (int i = config.maxLogFileBackups; i > 0; --i)
        {
          String debugLogName = logName + "-" + i;
          byte[] data = FileTools.readEntireFile(debugLogName);
    
          if (data != null)
          {
            // Hex encoding doubles the size, so a 1,024-byte log becomes 2,048 characters.
            nodeDebugLogs.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Log" + i, 
                                                        StringTools.byteToHex(data))); 
          }
        }
        
        byte[] data = FileTools.readEntireFile(logName);
  
        if (data != null)
        {
          nodeDebugLogs.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Log", 
                                                StringTools.byteToHex(data)));
        }
      }
      
      parentNode.addChild(Element.ELEMENT, nodeDebugLogs);
    }
    catch (Exception ex)
    {
      AppLog.logError(this.getClass(), "appendDebugLogs", ex);
    }
  }
  
  /**
   * Appends all raw records of the given record store to the given node, hex encoded.
   * 
   * @param parentNode the Element node to append the records to
   * @param recordStoreId the record store to read
   */
  protected void appendRawRecords(Element parentNode, int recordStoreId)
  {
    try
    {
      String ns = parentNode.getNamespace();
      Element nodeXXXXXX = XmlTools.createElement(ns, LocalDatabase.getName(recordStoreId));
      // A null result still produces an empty element named after the store.
      Vector records = localDatabase.getAllRawRecords(recordStoreId);
      
      if (records != null)
      {
        for (int i = 0, n = records.size(); i < n; ++i)
        {
          // Every record must be a byte[]. Any failure in the loop drops the whole store's
          // element, because it is attached only afterwards.
          byte[] data = (byte[])records.elementAt(i);
          nodeXXXXXX.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Data", StringTools.byteToHex(data)));
        }
      }
    
      parentNode.addChild(Element.ELEMENT, nodeXXXXXX);
    }
    catch (Exception ex)
    {
      AppLog.logError(this.getClass(), "appendRawRecords", ex);
    }
  }

  /**
   * Store ids: config 2, cookie 1, sync log 12, keybox log 13, heartbeat log 14, database log 0.
   * Each of them is skipped in the raw-record loop of getDiagnosticSummary.
   */
  protected void appendConfigDatabase(Element parentNode)
  {
    appendRawRecords(parentNode, 2);
  }
  
  protected void appendCookieDatabase(Element parentNode)
  {
    appendRawRecords(parentNode, 1);
  }

  protected void appendDiagnosticSyncLog(Element parentNode)
  {
    appendRawRecords(parentNode, 12);
  }

  protected void appendDiagnosticKeyboxLog(Element parentNode)
  {
    appendRawRecords(parentNode, 13);
  }

  protected void appendDiagnosticHeartbeatLog(Element parentNode)
  {
    appendRawRecords(parentNode, 14);
  }

  protected void appendDiagnosticDatabaseLog(Element parentNode)
  {
    appendRawRecords(parentNode, 0);
  }

  /**
   * This is an empty hook that subclasses may override.
   */
  protected void appendDiagnosticAppLog(Element parentNode)
  {
  }

  /**
   * A hook function to collect any platform-specific information, for example phone signal strength for a phone.
   * 
   * @param node the Element node to append the information to
   */
  protected void appendPlatformSpecificInfo(Element node) 
  {
  }

  public static final String stateToString(int state)
  {
    String text;
    
    switch (state)
    {
      case STATE_IDLE: 
        text = "STATE_IDLE";
        break;
      case STATE_GATHER_APP_INFO: 
        text = "STATE_GATHER_APP_INFO";
        break;
      case STATE_GATHER_DEVICE_INFO: 
        text = "STATE_GATHER_DEVICE_INFO";
        break;
      case STATE_GATHER_PLATFORM_INFO: 
        text = "STATE_GATHER_PLATFORM_INFO";
        break;
      case STATE_GATHER_CONFIG_DB: 
        text = "STATE_GATHER_CONFIG_DB";
        break;
      case STATE_GATHER_COOKIE_DB: 
        text = "STATE_GATHER_COOKIE_DB";
        break;
      case STATE_GATHER_SYNC_LOG_DB: 
        text = "STATE_GATHER_SYNC_LOG_DB";
        break;
      case STATE_GATHER_KEYBOX_LOG_DB: 
        text = "STATE_GATHER_KEYBOX_LOG_DB";
        break;
      case STATE_GATHER_HEARTBEAT_LOG_DB: 
        text = "STATE_GATHER_HEARTBEAT_LOG_DB";
        break;
      case STATE_GATHER_DATABASE_LOG_DB: 
        text = "STATE_GATHER_DATABASE_LOG_DB";
        break;
      case STATE_GATHER_APP_LOG_DB: 
        text = "STATE_GATHER_APP_LOG_DB";
        break;
      case STATE_GATHER_DEBUG_LOGS: 
        text = "STATE_GATHER_DEBUG_LOGS";
        break;
      case STATE_COMPRESS_DIAGNOSTICS: 
        text = "STATE_COMPRESS_DIAGNOSTICS";
        break;
      case STATE_EMAIL_DIAGNOSTICS: 
        text = "STATE_EMAIL_DIAGNOSTICS";
        break;
      default: 
        // Unknown values fall back to their decimal text.
        text = String.valueOf(state);
        break; 
    }
    
    return text;
  }

  /**
   * Runs a series of "counter" or "internal" tests and stores the results in the diagnostic summary.
   */
  protected void doQuickDiagnostics()
    throws InterruptedException
  {
    diagnosticSummary.clear();
    // The timestamp is set after the clear so that it survives it.
    diagnosticSummary.timeStamp = System.currentTimeMillis();
  
    // Each test posts event DIAGNOSTIC_CLIENT_BEGIN_TEST with its TEST_* id, stores a result, then sleeps
    // postTestSleepTime. Eight tests at 150 ms add at least 1.2 s.
    deviceTimeTest();
    deviceBatteryTest();
    deviceMemoryTest();
    cookiesUpdatedTest();

    isRadioOnTest();
    hasRadioCoverageTest();
    isBluetoothOnTest();
    hasPairedTranslatorTest();
  }

  /**
   * Sleeps for the default post test delay.
   * 
   */
  protected void postTestSleep()
  {
    try
    {
      // Thread.sleep clears the interrupt status when it throws, so the interrupt is consumed here
      // and later waits do not see it.
      Thread.sleep(postTestSleepTime);
    }
    catch (InterruptedException ex)
    {
      System.err.println("Eating InterruptedException in postTestSleep: " + ex);     
    }
  }

  /**
   * Tests that the device time is not too far out of sync.
   */
  protected void deviceTimeTest()
  {
    long networkTS = DeviceTools.getNetworkTime();
    long deviceTS  = System.currentTimeMillis();
    // Example: network time 10:00:00 and device time 10:45:00 give a difference of 2,700,000 ms,
    // which passes. A difference of 61 minutes fails.
    long diff = (networkTS - deviceTS);
    
    if (diff < 0) diff *= -1;
    
    eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, 
                                      new Integer(DiagnosticSummary.TEST_DEVICE_TIME)));
    diagnosticSummary.setResult(DiagnosticSummary.TEST_DEVICE_TIME, (diff <= deviceTimeTestThreshold));
    postTestSleep();
  }

  /**
   * Tests that the battery is not low.
   */
  protected void deviceBatteryTest()
  {
    // The level is stored in the summary as well, so it is included when the summary is
    // serialized.
    diagnosticSummary.batteryLevel = DeviceTools.getBatteryLevel();
    
    eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, 
                                      new Integer(DiagnosticSummary.TEST_DEVICE_BATTERY)));
    diagnosticSummary.setResult(DiagnosticSummary.TEST_DEVICE_BATTERY, 
                                (diagnosticSummary.batteryLevel > lowBatteryThreshold));
    postTestSleep();
  }

  /**
   * Tests that the device is not low on memory.
   */
  protected void deviceMemoryTest()
  {
    eventListener.postEvent(
            new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_DEVICE_MEMORY)));
    diagnosticSummary.setResult(DiagnosticSummary.TEST_DEVICE_MEMORY, 
                                (DeviceTools.getDeviceStorageAvailable() > deviceMemoryTestThreshold));
    postTestSleep();
  }

  /**
   * Tests whether the cookies were updated for today.
   */
  protected void cookiesUpdatedTest()
  {
    eventListener.postEvent(
            new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_COOKIES_UPDATED)));

    ConfigurationCookie configCookie = new ConfigurationCookie();
    boolean pass = false;
    // A return of 0 means the cookie was loaded. Any other return leaves the test failed.
    if (localDatabase.getCookie(configCookie) == 0)
    {
      pass = configCookie.isUpdatedForToday();
    }

    diagnosticSummary.setResult(DiagnosticSummary.TEST_COOKIES_UPDATED, pass);
    postTestSleep();
  }

  /**
   * Tests if the phone radio is on.
   */
  protected void isRadioOnTest()
  {
    eventListener.postEvent(
            new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_IS_RADIO_ON)));

    diagnosticSummary.setResult(DiagnosticSummary.TEST_IS_RADIO_ON, DeviceTools.isPhoneRadioOn());
    postTestSleep();
  }

  /**
   * Tests whether a phone has radio coverage.
   */
  protected abstract void hasRadioCoverageTest();

  /**
   * Tests whether Bluetooth is turned on.
   */
  protected abstract void isBluetoothOnTest();

  /**
   * Tests whether a translator has been paired with the device.
   */
  protected abstract void hasPairedTranslatorTest();

  /**
   * Runs a full set of diagnostics by running a series of "counter" or "internal" tests followed by a heartbeat
   * and a sync. Blocks until diagnosticSyncComplete is called.
   * @throws InterruptedException 
   */
  protected void doFullDiagnostics()
    throws InterruptedException
  {
    // Run the simple diagnostics
    doQuickDiagnostics();

    // Send a heartbeat status update; the sync follows once it has completed
    eventListener.postEvent(
            new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_HEARTBEAT)));
    // The heartbeat completes asynchronously. diagnosticHeartbeatComplete then starts the sync,
    // and diagnosticSyncComplete ends the wait below.
    synchronized (this)
    {
      syncComplete = false;
    }
    hbClient.statusUpdate();
    synchronized (this)
    {
      // This blocks the run thread until diagnosticSyncComplete sets the flag and notifies this
      // same object. An interrupt instead throws InterruptedException, which run catches.
      while (!syncComplete)
      {
        wait();
      }
    }
  }
  
  /**
   * Call when the diagnostic heartbeat test has completed.
   */
  public void diagnosticHeartbeatComplete(HeartbeatSummary hbSummary)
  {
    // Store the heartbeat summary result
    diagnosticSummary.heartbeatSummary = hbSummary;
    // hbSummary must not be null. An exception here propagates to the caller before the sync
    // starts.
    boolean pass = diagnosticSummary.heartbeatSummary.exitCode == 0;
    diagnosticSummary.setResult(DiagnosticSummary.TEST_HEARTBEAT, pass);
    
    // Start the manual sync test
    eventListener.postEvent(
            new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_MANUAL_SYNC)));
    dsClient.sync(0);
  }
  
  /**
   * Call when the diagnostic sync request has completed.
   */
  public void diagnosticSyncComplete(SyncSummary syncSummary)
  {
    // Store the sync response
    boolean pass;
    diagnosticSummary.syncSummary = syncSummary;
    // syncSummary must not be null. An exception here would skip the notify below, leaving the run
    // thread waiting.
    pass = diagnosticSummary.syncSummary.exitCode == 0;

    diagnosticSummary.setResult(DiagnosticSummary.TEST_MANUAL_SYNC, pass);

    // Stop the wait that is occurring in the thread
    synchronized (this)
    {
      // notify wakes one thread waiting on this object, the one blocked in doFullDiagnostics.
      syncComplete = true;
      notify();
    }
  }

  /**
   * Compresses the given element into a Zip file.
   * 
   * @param data the element to compress
   * 
   * @return the compressed data
   */
  protected abstract byte[] compressXml(Element data);

  /**
   * Emails the given diagnostic data.
   * 
   * @param data bytes to send
   */
  protected abstract void emailDiagnosticSummary(byte[] data);
}
