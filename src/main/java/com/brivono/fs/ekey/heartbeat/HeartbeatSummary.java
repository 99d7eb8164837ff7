/*
 * Holds the outcome of one heartbeat run and packs its numeric fields into a fixed 26-byte record
 * through the IBitConvertible methods. put and get cover the start and end time, the exit code and
 * the decoded reply values. request, response and caughtExceptionState exist only in memory and
 * are never packed.
 */
package com.brivono.fs.ekey.heartbeat;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class HeartbeatSummary implements IBitConvertible {

  public static final int ORDER = 0;
  /**
   * 26 = 8 + 8 + 4 + 1 + 1 + 1 + 2 + 1, the bytes that put writes and get reads.
   */
  public static final int BYTE_SIZE = 26;

  public static final int START_TIME_INDEX = 0;

  public long   startTime;
  public long   endTime;
  public int    exitCode;
  public int    caughtExceptionState;
  public int    suspendStatusCheck;
  public int    showingNotificationCount;
  public int    messagesCount;
  public int    loggingLevel;
  public int    statusFlags;
  public String request;
  public String response;

  public HeartbeatSummary() {
    clear();
  }

  public void clear() {
    startTime                = 0;
    endTime                  = 0;
    exitCode                 = 0;
    caughtExceptionState     = 0;
    suspendStatusCheck       = 0;
    showingNotificationCount = 0;
    messagesCount            = 0;
    // -1 stands in until a reply sets a logging level; put stores it as the signed byte -1.
    loggingLevel             = -1;
    statusFlags              = 0;
    request                  = "";
    response                 = "";
  }

  /**
   * While endTime is still 0 the result is negative; skipped heartbeats have equal times and give
   * 0.
   */
  public long getTotalTime() {
    return endTime - startTime;
  }

  //------------------------------------------------------------------------------------------------
  // IBitConvertible methods.
  //------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see com.brivono.fs.ekey.tools.IBitConvertible#create()
   */
  public IBitConvertible create() {
    // Returns a fresh, cleared instance for get to fill.
    return new HeartbeatSummary();
  }

  /* (non-Javadoc)
   * @see com.brivono.fs.ekey.tools.IBitConvertible#getByteSize()
   */
  public int getByteSize() {
    return BYTE_SIZE;
  }

  /* (non-Javadoc)
   * @see com.brivono.fs.ekey.tools.IBitConvertible#put(byte[], int)
   */
  public int put(final byte[] buffer, final int index) {
    // Returns the number of bytes written, 26, so callers can advance their index.
    int count = 0;
    count += BitConverter.putInt64(ORDER, buffer, index + count, startTime);
    count += BitConverter.putInt64(ORDER, buffer, index + count, endTime);
    count += BitConverter.putInt32(ORDER, buffer, index + count, exitCode);
    count += BitConverter.putUInt8(       buffer, index + count, showingNotificationCount);
    count += BitConverter.putUInt8(       buffer, index + count, messagesCount);
    count += BitConverter.putInt8(        buffer, index + count, (byte)loggingLevel);
    count += BitConverter.putUInt16(ORDER, buffer, index + count, suspendStatusCheck);
    count += BitConverter.putUInt8(       buffer, index + count, statusFlags);
    return count;
  }

  /* (non-Javadoc)
   * @see com.brivono.fs.ekey.tools.IBitConvertible#get(byte[], int)
   */
  public int get(final byte[] buffer, final int index) {
    // Reads at fixed offsets from index (8, 16, 20 up to 25) rather than through count, so these
    // offsets must change together with put's field order.
    int count = 0;
    startTime                = BitConverter.getInt64(ORDER, buffer, index + count);
    count += 8;
    endTime                  = BitConverter.getInt64(ORDER, buffer, index + 8);
    count += 8;
    exitCode                 = BitConverter.getInt32(ORDER, buffer, index + 16);
    count += 4;
    showingNotificationCount = BitConverter.getUInt8( buffer, index + 20);
    count += 1;
    messagesCount            = BitConverter.getUInt8( buffer, index + 21);
    count += 1;
    loggingLevel             = BitConverter.getInt8(  buffer, index + 22);
    count += 1;
    suspendStatusCheck       = BitConverter.getUInt16(ORDER, buffer, index + 23);
    count += 2;
    statusFlags              = BitConverter.getUInt8( buffer, index + 25);
    count += 1;
    return count;
  }

  //------------------------------------------------------------------------------------------------
  // Public Functions
  //------------------------------------------------------------------------------------------------

  public boolean getStatusBit(final int bit) {
    // Callers pass a DOWNLOAD_BIT_* mask from HeartbeatClient.
    return BitConverter.isBitSet(statusFlags, bit);
  }
}
