package com.brivono.fs.ekey.diagnostics;

import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Represents everything that is needed to diagnose an issue with a user. This class contains the information
 * for the UI to display status updates and is posted with the diagnostic complete event when the tests have
 * completed.
 */
public class DiagnosticSummary
  implements IBitConvertible
{
  // The byte order used by put and get
  public static final int ORDER = 0;
  /**
   * The timestamp sits at byte offset 0. BYTE_SIZE = 8 + 4 + 4 + 64 = 80 bytes.
   */
  public static final int TIME_STAMP_INDEX = 0;
  
  // The size of this structure
  public static final int BYTE_SIZE = 
    8           + // Timestamp (long)
    4           + // batteryLevel (int)
    4           + // signalLevel (int)
    64;           // testResults (byte[64])
  
  // The test result codes
  public static final byte FAIL    = 0x02;
  public static final byte PASS    = 0x01;
  /**
   * IGNORED is 0, so a cleared results array reads as every test ignored.
   */
  public static final byte IGNORED = 0x00;
  
  // The defined tests
  public static final int TEST_DEVICE_TIME           = 0x00;
  public static final int TEST_DEVICE_BATTERY        = 0x01;
  public static final int TEST_DEVICE_MEMORY         = 0x02;
  public static final int TEST_COOKIES_UPDATED       = 0x03;
  public static final int TEST_IS_RADIO_ON           = 0x04;
  public static final int TEST_HAS_RADIO_COVERAGE    = 0x05;
  public static final int TEST_IS_BLUETOOTH_ON       = 0x06;
  public static final int TEST_HAS_PAIRED_TRANSLATOR = 0x07;
  public static final int TEST_HEARTBEAT             = 0x08;
  /**
   * Test ids index testResults directly and must stay below TEST_COUNT (64).
   */
  public static final int TEST_MANUAL_SYNC           = 0x09;
  
  // The total number of tests 
  public static final int TEST_COUNT = 64;
  
  /// The action that produced the result.
  public int action;
  
  /// The device timestamp when the diagnostic was generated.
  public long timeStamp;
  
  /// The battery level when the diagnostic was generated.
  public int batteryLevel;
  
  /// The cellular signal level when the diagnostic was generated. 0 if not supported.
  public int signalLevel;
  
  /// A byte array of all the possible tests
  private final byte[] testResults = new byte[TEST_COUNT];
  
  /// If there was an exception, the state that it occurred in.
  public int caughtExceptionState;
  
  /// The request and response heartbeat response
  public HeartbeatSummary heartbeatSummary;
  
  /// The request and response sync response
  public SyncSummary syncSummary;
  
  /**
   * Creates a new DiagnosticSummary object.
   */
  public DiagnosticSummary()
  {
    clear();
  }
  
  /**
   * Clears all test results.
   */
  public void clear()
  {
    // action and caughtExceptionState are not reset here. They keep their values from earlier
    // runs.
    timeStamp     = 0;
    batteryLevel  = 0;
    signalLevel   = 0;
    
    heartbeatSummary = null;
    syncSummary      = null;
    
    // Zero-filling sets every result to IGNORED.
    for (int i = 0, n = testResults.length; i < n; ++i) testResults[i] = 0;
  }
  
  @Override
  public IBitConvertible create()
  {
    return new DiagnosticSummary();
  }
  
  @Override
  public int getByteSize()
  {
    return BYTE_SIZE;
  }
  
  @Override
  public int put(byte[] buffer, int startIndex)
  {
    // The buffer must hold BYTE_SIZE (80) bytes from startIndex onward.
    int i = 0;
    
    // Layout: timestamp at 0, battery at 8, signal at 12, results at 16 to 79. action,
    // caughtExceptionState and the heartbeat and sync summaries are not serialized.
    i += BitConverter.putInt64(ORDER, buffer, startIndex + i, timeStamp);
    i += BitConverter.putInt32(ORDER, buffer, startIndex + i, batteryLevel);
    i += BitConverter.putInt32(ORDER, buffer, startIndex + i, signalLevel);
    i += BitConverter.copyBytes(testResults, 0, buffer, startIndex + i, testResults.length);
    
    return i;
  }
  
  @Override
  public int get(byte[] buffer, int startIndex)
  {
    int i = 0;
    
    // The fields are read in the same order and sizes that put writes them.
    timeStamp     = BitConverter.getInt64(ORDER, buffer, startIndex + i); i += 8;
    batteryLevel  = BitConverter.getInt32(ORDER, buffer, startIndex + i); i += 4;
    signalLevel   = BitConverter.getInt32(ORDER, buffer, startIndex + i); i += 4;
    i += BitConverter.copyBytes(buffer, startIndex + i, testResults, 0, testResults.length);
    
    return i;
  }
  
  /**
   * Whether the given TEST_* is defined for use in this implementation.
   */
  public boolean isTestDefined(int test)
  {
    // Only ids 0 to 9 are in use. The remaining slots up to 63 stay IGNORED.
    boolean result;
    switch (test)
    {
      case TEST_DEVICE_TIME:
      case TEST_DEVICE_BATTERY:
      case TEST_DEVICE_MEMORY:
      case TEST_COOKIES_UPDATED:
      case TEST_IS_RADIO_ON:
      case TEST_HAS_RADIO_COVERAGE:
      case TEST_IS_BLUETOOTH_ON:
      case TEST_HAS_PAIRED_TRANSLATOR:
      case TEST_HEARTBEAT:
      case TEST_MANUAL_SYNC:
      {
        result = true;
        break;
      }
      
      default: 
      {
        result = false;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Gets the test result of the given test, one of (PASS, FAIL, IGNORED).
   * 
   * @param test the test to get
   */
  public byte getResult(int test)
  {
    // An id outside 0 to 63 throws ArrayIndexOutOfBoundsException.
    return testResults[test];
  }
  
  /**
   * Sets a test result with the given byte value, where 1 indicates pass, 0 indicates ignored, and 2 indicates fail.
   * 
   * @param test the test to update the result for
   * @param result one of (PASS, FAIL, IGNORED)
   */
  public void setResult(int test, byte result)
  {
    testResults[test] = result;
  }
  
  /**
   * Sets a test result with a boolean value. passFail is true, then this value will equal PASS otherwise FAIL.
   * 
   * @param test the test to update the result for
   * @param passFail whether this test passed or failed
   */
  public void setResult(int test, boolean passFail)
  {
    // A boolean result is always PASS or FAIL, never IGNORED.
    testResults[test] = (passFail == true ? PASS : FAIL);
  }
}
