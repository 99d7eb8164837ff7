/*
 * Turns a 30-digit authorization code into a pod number, system code, key serial, registration
 * flag and a digit string. parse rejects bad format, splits the code into three 10-digit words and
 * compares a 12-bit checksum held in the low bits of the third word with one computed from the
 * words. It then packs the words into 12 bytes, converts them to nibbles, decrypts with
 * CryptoTools.aesDecryptCfb4, converts back and unpacks the fields in fillFromLongs. Any failed
 * step or exception gives null.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.CryptoTools;
import com.brivono.fs.ekey.tools.StringTools;

public final class AuthorizationCode
{
	//----------------
	public static final int POD_1 = 0;
	public static final int POD_2 = 1;
	
	//----------------
	public static final int DIGIT_COUNT = 30;
	
	//----------------
	public int pod 							= 0;
	/**
	 * Defaults for fields that only parse fills.
	 */
	public int primarySystemCode 			= 0;
	public int keySerialNumber 				= 0;
	public boolean registrationRequired 	= false;
	public String phoneNumber				= "";
		// NOTE:	Checksum not stored.
	
	//----------------
	public static final AuthorizationCode parse(String code)
	{
		AuthorizationCode instance = null;
		try
		{
			if(verifyFormat(code))
			{
				// extract data
				long [] words = new long [] {
						Long.parseLong(code.substring(0, 10)),
						Long.parseLong(code.substring(10, 20)),
						Long.parseLong(code.substring(20, 30)),
					};
				
				// checksum handling
				// checksum is intrinsic to last 12 bits.  
				final long inputCode = words[2] & 0xFFF;
				// The checksum bits are cleared before both the checksum and the decryption, e.g.
				// 4101 yields checksum 5 and word 4096.
				words[2] &= 0xFFFFF000L;
				final long outputCode = calculateChecksum(words[0], words[1], words[2]);
	
				if(inputCode == outputCode)
				{
					// Three 32-bit words, four bytes each, in the order they appear in the code.
					byte [] rawData = new byte [3 * 4];
					BitConverter.putUInt32(1, rawData, 0, words[0]);
					BitConverter.putUInt32(1, rawData, 4, words[1]);
					BitConverter.putUInt32(1, rawData, 8, words[2]);
	
					// decrypt
					byte [] rawNibble = BitConverter.byteToNibble(rawData);
					byte [] key = new byte [] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
					byte [] iv = new byte [16];
					byte[] rawDnibble = CryptoTools.aesDecryptCfb4(key, iv, rawNibble, rawNibble.length);
					byte[] rawDbyte = BitConverter.nibbleToByte(rawDnibble);
					
					// Decrypted bytes are read back as three words in the same order they were
					// written.
					final long [] data = new long [] {
						BitConverter.getUInt32(1, rawDbyte, 0),
						BitConverter.getUInt32(1, rawDbyte, 4),
						BitConverter.getUInt32(1, rawDbyte, 8),
					};
	
					instance = new AuthorizationCode();
					instance.fillFromLongs(data[0], data[1], data[2]);
					
					// Only pod values POD_1 and POD_2 are accepted; any other decoded value
					// returns null.
					if(!instance.isValid())
						instance = null;
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception from parsing, packing or decryption is printed and turns into a null
			// result.
			System.err.println("Error in verifyFormat: " + ex);
			instance = null;
		}
		
		return instance;
	}
	
	//----------------
	private void fillFromLongs(long word0, long word1, long word2)
	{
		// Bits 23-25 of word0 give the pod and bits 7-22 the system code.
		pod = (int)((word0 & 0x03800000L) >> 23);
		primarySystemCode = (int)((word0 & 0x007FFF80L) >> 7);
		
		// Despite the names, low holds word0's bottom 7 bits as the upper part of the serial and
		// high holds word1's bits 15 and up; e.g. 1 and 1 give 131073.
		int low = (int)((word0 & 0x7FL) << 17);
		int high = (int)((word1 & 0xFFFF8000L) >> 15);
		keySerialNumber = low + high;
		
		// Bits 1-14 of word1 and bits 12-31 of word2 hold the two numbers written below.
		long dateCode = (word1 & 0x7FFE) >> 1;
		long phoneCode = (word2 & 0xFFFFF000L) >> 12;
		
		StringBuffer s = new StringBuffer();
		
			// lop off 1000's
			long v = dateCode;
			// Each value is zero-padded to 4 and 6 digits: 42 and 1234 give "0042001234"; a value
			// wider than that keeps all its digits, e.g. 16383 stays "16383".
			long m = 1000;
			while(m > 0)
			{
				s.append(String.valueOf(v / m));
				v %= m;
				m /= 10;
			}
			
			// lop off 100000's
			v = phoneCode;
			m = 100000;
			while(m > 0)
			{
				s.append(String.valueOf(v / m));
				v %= m;
				m /= 10;
			}
		
		phoneNumber = s.toString();
		
		// Bit 0 of word1.
		registrationRequired = ((int)(word1 & 0x01) == 1);
	}
	
	//----------------
	public static boolean verifyFormat(String code)
	{
		boolean valid;
		
		// Null, any length other than 30, and non-digit characters are all rejected.
		if(code == null)
			valid = false;
		else if(code.length() != AuthorizationCode.DIGIT_COUNT)
			valid = false;
		else
			valid = StringTools.isDigits(code);
		
		return valid;
	}
	
	//----------------
	private static long calculateChecksum(long word0, long word1, long word2)
	{
		// Each word is split into groups from the top: 1234567890 adds 1234 + 567 + 890; the total
		// is reduced to 12 bits.
		long checksum = (word0 / 1000000L) + (word0 % 1000000L) / 1000L + (word0 % 1000L)
						+ (word1 / 1000000L) + (word1 % 1000000L) / 1000L + (word1 % 1000L)
						+ (word2 / 1000000L) + (word2 % 1000000L) / 1000L + (word2 % 1000L);
		checksum %= 0x1000L;
		return checksum;
	}
	
	//----------------
	private boolean isValid()
	{
		return pod == AuthorizationCode.POD_1 || pod == AuthorizationCode.POD_2;
	}
	
	//----------------
}
