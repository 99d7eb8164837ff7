/*
 * Base for fixed-length cookies whose records begin with a 4-byte header (2-byte number in
 * NUMBER_ORDER, 1-byte type, 1-byte length) and carry a 4-byte checksum footer. Subclass put and
 * get call putHeader or getHeader first and the footer helpers where their layout places them.
 * getByteSize reports length, which the constructor sets and getHeader replaces with the stored
 * byte.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

public abstract class Cookie implements IBitConvertible
{
	// types
	public static final int TYPE_KEY_ID = 0;
	public static final int TYPE_CONFIGURATION = 1;
	public static final int TYPE_CONFIGURATION_CHANGE_REQUEST = 2;
	public static final int TYPE_SYSTEM_CODE_CALL_PER_ACCESS = 51;
	public static final int TYPE_SYSTEM_CRYPTO_UPDATE = 16;
	public static final int TYPE_INDIVIDUAL_LOCK_CRYPTO_UPDATE = 17;
	public static final int TYPE_SYSTEM_CODE = 49;
	public static final int TYPE_SINGLE_LOCK = 48;
	public static final int TYPE_SYSTEM_CODE_PERMISSION = 50;
	
	// number order
	public static final int NUMBER_ORDER = 1;
	
	// stuffing
	public static final int UPDATE_CODE_NEG_OFFSET = 6;
	
	// byte offsets for general
	public static final int OFFSET_NUMBER		= 0;	// 2 bytes
	/**
	 * getHeader reads type here and length at the next byte.
	 */
	public static final int OFFSET_TYPE			= 2;
	
	// members
	public int number;
	/**
	 * Copied as stored; no checksum is computed in this class.
	 */
	public byte [] checksum = new byte [4];
	public int type;
	public int length;
	
	// constructor
	protected Cookie(int type, int length)
	{
		this.type = type;
		this.length = length;
	}
	
	// methods
	public int getByteSize()
	{
		return length;
	}
	
	protected int putHeader(byte [] buffer, int index)
	{
		int count = 0;
		count += BitConverter.putUInt16(Cookie.NUMBER_ORDER, buffer, index + count, number);
		count += BitConverter.putUInt8(buffer, index + count, type);
		count += BitConverter.putUInt8(buffer, index + count, length);
		return count;
	}
	
	protected int putFooter(byte [] buffer, int index)
	{
		BitConverter.copyBytes(checksum, 0, buffer, index, checksum.length);
		// Always 4 bytes, the array's length.
		return checksum.length;
	}
	
	protected int getHeader(byte [] buffer, int index)
	{
		int count = 0;
		number = BitConverter.getUInt16(Cookie.NUMBER_ORDER, buffer, index + count);
			count += 2;
		// Reads at fixed offsets from index, which match index + count since count is 2 and then
		// 3.
		type = BitConverter.getUInt8(buffer, index + Cookie.OFFSET_TYPE);
			count++;
		length = BitConverter.getUInt8(buffer, index + Cookie.OFFSET_TYPE + 1);
			count++;
		return count;
	}
	
	protected int getFooter(byte [] buffer, int index)
	{
		BitConverter.copyBytes(buffer, index, checksum, 0, checksum.length);
		return checksum.length;
	}
	
	public static void stuffUpdateCode(byte [] rawCookie, byte [] updateCode)
	{
		// Overwrites the bytes starting 6 before the end of rawCookie; updateCode must be at most
		// 6 bytes to fit.
		System.arraycopy(updateCode, 0, rawCookie, rawCookie.length - Cookie.UPDATE_CODE_NEG_OFFSET, updateCode.length);
	}
}
