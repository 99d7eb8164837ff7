/*
 * Encodes one tracking event as a binary record and decodes it back. The record holds the action,
 * the key and key box serials, their clock readings, battery bytes and, optionally, a GPS fix. put
 * and get share one field order. The first 48 bytes are written and read on every call. A 38-byte
 * GPS block follows only when the whole buffer is exactly BYTE_SIZE long, so one class handles
 * records both with and without a location.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;

public class Tracking implements IBitConvertible
{
	/**
	 * Byte-order selector passed to BitConverter for every multi-byte field in this record.
	 */
	private static final int ORDER = 0;

	public static final int DATETIME_LENGTH = 14;
	/**
	 * Codes for the action byte; get stores whatever value the byte holds, including values
	 * outside 0–6.
	 */
	public static final int ACTION_OBTAIN_KEY = 0;
	public static final int ACTION_RELEASE_SHACKLE = 1;
	public static final int ACTION_READ_KEY_BOX = 2;
	public static final int ACTION_PROGRAM_KEY_BOX = 3;
	public static final int ACTION_UPDATE_CODE = 4;
	public static final int ACTION_CBS_CODE = 5;
        public static final int ACTION_KEY_BOX_TIME_CHANGED = 6;

	public int action;
	public long keySerial;
	public long keyBoxSerial;
        public final byte[] keyBoxBatteryStatus = new byte[11];
        public String keyTime;
        public String keyBoxTime;
        public String gpsTime;
	public double gpsLatitude;
	public double gpsLongitude;
	public double gpsAccuracy;

        /**
         * 48 bytes of base fields (1 action + 4 + 4 serials + 14 + 14 times + 11 battery) plus 38
         * bytes of GPS (three 8-byte doubles + a 14-byte time) makes 86.
         */
        public static final int BYTE_SIZE = 86;

	public Tracking()
	{
	}
	
	public IBitConvertible create()
	{
		return new Tracking();
	}
	
        public int getByteSize()
        {
            return BYTE_SIZE;
        }

	public int put(byte[] data, int offset)
	{
		int bytesPut = 0;
                bytesPut += BitConverter.putUInt8(data, offset + bytesPut, action);
                bytesPut += BitConverter.putUInt32(ORDER, data, offset + bytesPut, keySerial);
                bytesPut += BitConverter.putUInt32(ORDER, data, offset + bytesPut, keyBoxSerial);
                // Key-box time is written before key time, the reverse of the field declarations;
                // get reads them in this same order.
                bytesPut += BitConverter.putAsciiString(data, offset + bytesPut, keyBoxTime, DATETIME_LENGTH);
                bytesPut += BitConverter.putAsciiString(data, offset + bytesPut, keyTime, DATETIME_LENGTH);
                bytesPut += BitConverter.copyBytes(keyBoxBatteryStatus, 0, data, offset + bytesPut, keyBoxBatteryStatus.length);

                // The test uses the length of the whole buffer, not what remains after offset, so
                // a 48-byte buffer produces a record without GPS.
                if(data.length == Tracking.BYTE_SIZE)
                {
                    // Each double is stored as its raw 64-bit IEEE 754 pattern, so the value read
                    // back is bit for bit the one written.
                    bytesPut += BitConverter.putInt64(ORDER, data, offset + bytesPut, Double.doubleToLongBits(gpsLatitude));
                    bytesPut += BitConverter.putInt64(ORDER, data, offset + bytesPut, Double.doubleToLongBits(gpsLongitude));
                    bytesPut += BitConverter.putInt64(ORDER, data, offset + bytesPut, Double.doubleToLongBits(gpsAccuracy));
                    bytesPut += BitConverter.putAsciiString(data, offset + bytesPut, gpsTime, DATETIME_LENGTH);
                }

                return bytesPut;
	}
	
	public int get(byte[] data, int offset)
	{
		int bytesRead = 0;
		action = BitConverter.getUInt8(data, offset + bytesRead); bytesRead += 1;
		keySerial = BitConverter.getUInt32(ORDER, data, offset + bytesRead); bytesRead += 4;
                keyBoxSerial = BitConverter.getUInt32(ORDER, data, offset + bytesRead); bytesRead += 4;
                keyBoxTime = BitConverter.getAsciiString(data, offset + bytesRead, DATETIME_LENGTH); bytesRead += DATETIME_LENGTH;
                keyTime = BitConverter.getAsciiString(data, offset + bytesRead, DATETIME_LENGTH); bytesRead += DATETIME_LENGTH;
                bytesRead += BitConverter.copyBytes(data, offset + bytesRead, keyBoxBatteryStatus, 0, keyBoxBatteryStatus.length);

                if(data.length == Tracking.BYTE_SIZE)
                {
                    gpsLatitude = Double.longBitsToDouble(BitConverter.getInt64(ORDER, data, offset + bytesRead)); bytesRead += 8;
                    gpsLongitude = Double.longBitsToDouble(BitConverter.getInt64(ORDER, data, offset + bytesRead)); bytesRead += 8;
                    gpsAccuracy = Double.longBitsToDouble(BitConverter.getInt64(ORDER, data, offset + bytesRead)); bytesRead += 8;
                    gpsTime = BitConverter.getAsciiString(data, offset + bytesRead, DATETIME_LENGTH); bytesRead += DATETIME_LENGTH;
                }
                else
                {
                    // Without a GPS block only gpsTime is reset; latitude, longitude and accuracy
                    // keep the values they had before this call.
                    gpsTime = "";
                }

		return bytesRead;
	}

        /**
         * Left-pads the action number with '0' to width 2, so action 5 reads as "05".
         */
        public String getActionString()
        {
                return StringTools.padLeft(String.valueOf(action), '0', 2);
        }

}
