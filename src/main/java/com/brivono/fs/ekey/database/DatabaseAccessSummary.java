/*
 * Records one timed database operation, with its start and end stamps, which database, which
 * action and the exit code. It is stored as a 22-byte record: 8 + 8 bytes for the times, one byte
 * each for the id and action, and 4 bytes for the exit code. put and get use the same order and
 * byte order 0.
 */
package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class DatabaseAccessSummary implements IBitConvertible
{
	public static final int ORDER = 0;
	
	public long startTime;
	public long endTime;
	public int databaseId;
	public int databaseAction;
	public int exitCode;
	
	public final static int BYTE_SIZE = 22;
	
        /**
         * The start time, long, index is 0.
         */
	public final static int START_TIME_INDEX = 0;
        
	public DatabaseAccessSummary()
	{
	}
	
	/**
	 * Zeroes every field, so the same instance can hold a fresh operation.
	 */
	public void clear()
	{
		startTime = 0;
		endTime = 0;
		databaseId = 0;
		databaseAction = 0;
		exitCode = 0;
	}
	
	/**
	 * The result is in whatever unit the two stamps were stored in. It is negative if endTime is
	 * still 0 after startTime was set.
	 */
	public long getTotalTime()
	{
		return (endTime - startTime);
	}
	
	public IBitConvertible create()
	{
		return new DatabaseAccessSummary();
	}
	
        public int getByteSize()
        {
            return BYTE_SIZE;
        }

	public int put(byte[] data, int offset)
	{
		int bytesPut = 0;
                bytesPut += BitConverter.putInt64(ORDER, data, offset + bytesPut, startTime);
                bytesPut += BitConverter.putInt64(ORDER, data, offset + bytesPut, endTime);
		// The id and action get one unsigned byte each, so only values 0–255 fit.
		bytesPut += BitConverter.putUInt8(data, offset + bytesPut, databaseId);
		bytesPut += BitConverter.putUInt8(data, offset + bytesPut, databaseAction);
		// The exit code is stored as a signed 32-bit value, so negative codes keep their sign when
		// read back.
		bytesPut += BitConverter.putInt32(ORDER, data, offset + bytesPut, exitCode);
		return bytesPut;
	}
	
	public int get(byte[] data, int offset)
	{
		int bytesRead = 0;
                startTime = BitConverter.getInt64(ORDER, data, offset + bytesRead); bytesRead += 8;
                endTime = BitConverter.getInt64(ORDER, data, offset + bytesRead); bytesRead += 8;
		databaseId = BitConverter.getUInt8(data, offset + bytesRead); bytesRead += 1;
		databaseAction = BitConverter.getUInt8(data, offset + bytesRead); bytesRead += 1;
		exitCode = BitConverter.getInt32(ORDER, data, offset + bytesRead); bytesRead += 4;
		return bytesRead;
	}
	
}
