/*
 * Lays out one authentication cookie as a fixed binary record and reads it back. put and get walk
 * the same field order, so a record written by put parses field for field in get. Between the
 * inherited header and footer sit the system code, the option flags, two three-byte expiration
 * values, a 16-byte key and its key number, and six update bytes follow the footer. The remaining
 * methods decode the option bits and turn the expiration values into epoch milliseconds.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class SystemCodeAuthenticationCookie extends Cookie
{
        /**
         * Byte-order selector passed to BitConverter for the key number, as SYSTEM_CODE_ORDER is
         * for the system code; the tracking and database records pass 0 instead.
         */
        public static final int ENCRYPTION_KEY_ORDER = 1;
        /**
         * Masks for the low three bits of optionByte, tested by the three flag accessors at the
         * end of the class.
         */
        private static final int OPTION_UPDATE_REQUIRED_MASK = (1 << 0);
        private static final int OPTION_CBS_REQUIRED_MASK = (1 << 1);
        private static final int OPTION_24_HOUR_ACCESS_MASK = (1 << 2);
        public static final int SYSTEM_CODE_OFFSET = 4;

	public static final int SYSTEM_CODE_ORDER = 1;

        public long systemCode;
        public int optionByte;
        public final byte[] expirationStartTime = new byte[3];
        public final byte[] expirationEndTime = new byte[3];
        public final byte[] pdaEncryptionKey = new byte[16];
        public int encryptionKeyNumber;
        public final byte[] updateBytes = new byte[6];

	public static final int BYTE_SIZE = 43;

	public SystemCodeAuthenticationCookie()
	{
		super(49, BYTE_SIZE);
	}
	
	public IBitConvertible create()
	{
		return new SystemCodeAuthenticationCookie();
	}
	
	/**
	 * Returns the sum of what each helper reports written. The six updateBytes are written after
	 * the footer, so get must read them in that same position.
	 */
	public int put(byte[] data, int offset)
	{
		int bytesPut = 0;
		bytesPut += putHeader(data, offset + bytesPut);
                // The fields from here through the key number take 29 bytes: 4 for the system
                // code, 1 for the option byte, 3 + 3 for expiration, 16 for the key and 2 for the
                // key number.
                bytesPut += BitConverter.putUInt32(SYSTEM_CODE_ORDER, data, offset + bytesPut, systemCode);
                bytesPut += BitConverter.putUInt8(data, offset + bytesPut, optionByte);
                bytesPut += BitConverter.copyBytes(expirationStartTime, 0, data, offset + bytesPut, expirationStartTime.length);
                bytesPut += BitConverter.copyBytes(expirationEndTime, 0, data, offset + bytesPut, expirationEndTime.length);
                bytesPut += BitConverter.copyBytes(pdaEncryptionKey, 0, data, offset + bytesPut, pdaEncryptionKey.length);
		bytesPut += BitConverter.putUInt16(ENCRYPTION_KEY_ORDER, data, offset + bytesPut, encryptionKeyNumber);
		bytesPut += putFooter(data, offset + bytesPut);
                bytesPut += BitConverter.copyBytes(updateBytes, 0, data, offset + bytesPut, updateBytes.length);

		return bytesPut;
	}
	
	/**
	 * Mirrors put step for step, so a change to the order or width of any field in put needs the
	 * same change here.
	 */
	public int get(byte[] data, int offset)
	{
		int bytesRead = 0;
		bytesRead += getHeader(data, offset + bytesRead);
                // Unlike the copy and header helpers, the getters return no length, so the 4, 1
                // and 2 bytes of these fields are added by hand.
                systemCode = BitConverter.getUInt32(SYSTEM_CODE_ORDER, data, offset + bytesRead); bytesRead += 4;
                optionByte = BitConverter.getUInt8(data, offset + bytesRead); bytesRead += 1;
                bytesRead += BitConverter.copyBytes(data, offset + bytesRead, expirationStartTime, 0, expirationStartTime.length);
                bytesRead += BitConverter.copyBytes(data, offset + bytesRead, expirationEndTime, 0, expirationEndTime.length);
                bytesRead += BitConverter.copyBytes(data, offset + bytesRead, pdaEncryptionKey, 0, pdaEncryptionKey.length);
                encryptionKeyNumber = BitConverter.getUInt16(ENCRYPTION_KEY_ORDER, data, offset + bytesRead); bytesRead += 2;
                bytesRead += getFooter(data, offset + bytesRead);
                bytesRead += BitConverter.copyBytes(data, offset + bytesRead, updateBytes, 0, updateBytes.length);

		return bytesRead;
	}

        /**
         * Decodes the three start bytes into one integer with byte order 1, the order also used
         * for the system code.
         */
        public int getExpirationStart()
        {
                return BitConverter.byte3toInteger(1, expirationStartTime);
        }

         public int getExpirationEnd()
        {
                return BitConverter.byte3toInteger(1, expirationEndTime);
        }


         /**
          * Treats the expiration value as a count of 15-minute steps after
          * CoreTools.JAN_01_2000_MILLIS. A value of 4 is 4 × 15 = 60 minutes, so the result is the
          * base plus 3,600,000 ms. The 15L literal makes the product a long, so large three-byte
          * values cannot overflow int arithmetic.
          */
         public long expirationStartToLong()
        {
                return (CoreTools.JAN_01_2000_MILLIS + (getExpirationStart() * 15L) * 60L * 1000);
        }

         /**
          * Same 15-minute scaling as the start time, applied to the end bytes.
          */
         public long expirationEndToLong()
        {
                return (CoreTools.JAN_01_2000_MILLIS + (getExpirationEnd() * 15L) * 60L * 1000);
        }

        /**
         * With optionByte 0x05, bits 0 and 2 are set, so update-required and 24-hour access report
         * true and CBS-required reports false.
         */
        public boolean isUpdateRequired()
        {
                return BitConverter.isBitSet(optionByte, OPTION_UPDATE_REQUIRED_MASK);
        }

        public boolean isCBSRequired()
        {
                return BitConverter.isBitSet(optionByte, OPTION_CBS_REQUIRED_MASK);
        }

        public boolean is24HourAccess()
        {
                return BitConverter.isBitSet(optionByte, OPTION_24_HOUR_ACCESS_MASK);
        }
}
