/*
 * Reads and writes a 42-byte configuration cookie: the 4-byte Cookie header, 4 PIN bytes, 16
 * location bytes, two option bytes, 3-byte expiration start and end, the 4-byte checksum footer,
 * then 6 renewal bytes. The expiration values count 15-minute slots from
 * CoreTools.JAN_01_2000_MILLIS and are converted to milliseconds or compared with a given time.
 * Because the renewal bytes are last, Cookie.stuffUpdateCode, which writes 6 bytes from the end,
 * lands on them.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class ConfigurationCookie extends Cookie
{
	/**
	 * 4 + 4 + 16 + 1 + 1 + 3 + 3 + 4 + 6 = 42.
	 */
	public static final int BYTE_SIZE = 42;

	/**
	 * Bit masks tested against optionByte0 only.
	 */
	private static final int OPTION0_ENABLE_EXPIRATION_MASK 	= 0x01;
	private static final int OPTION0_CBS_REQUIRED_MASK 			= 0x02;
	
	public final byte [] securePinCode 	= new byte [4];
	public final byte [] kPinLocation	= new byte [16];
	public int optionByte0;				// Option flags bit field
	public int optionByte1;
	
	public final byte [] expirationStartTime 	= new byte [3];	// in 15 minute intervals
	public final byte [] expirationEndTime		= new byte [3];	// in 15 minute intervals
	
	public final byte [] renewalBytes			= new byte [6];

	public ConfigurationCookie()
	{
		super(Cookie.TYPE_CONFIGURATION, ConfigurationCookie.BYTE_SIZE);
	}
	
	public IBitConvertible create()
	{
		return new ConfigurationCookie();
	}
	
	public int put(byte [] buffer, int index)
	{
		int count = 0;
		count += this.putHeader(buffer, index + count);

		count += BitConverter.copyBytes(securePinCode, 0, buffer, index + count, securePinCode.length);
		count += BitConverter.copyBytes(kPinLocation, 0, buffer, index + count, kPinLocation.length);
		count += BitConverter.putUInt8(buffer, index + count, optionByte0);
		count += BitConverter.putUInt8(buffer, index + count, optionByte1);
		count += BitConverter.copyBytes(expirationStartTime, 0, buffer, index + count, expirationStartTime.length);
		count += BitConverter.copyBytes(expirationEndTime, 0, buffer, index + count, expirationEndTime.length);
		
		// The checksum footer sits before the renewal bytes, not at the end of the cookie.
		count += this.putFooter(buffer, index + count);

		count += BitConverter.copyBytes(renewalBytes, 0, buffer, index + count, renewalBytes.length);
		
		return count;
	}
	
	public int get(byte [] buffer, int index)
	{
		int count = 0;
		count += this.getHeader(buffer, index + count);

		count += BitConverter.copyBytes(buffer, index + count, securePinCode, 0, securePinCode.length);
		count += BitConverter.copyBytes(buffer, index + count, kPinLocation, 0, kPinLocation.length);
		// Same field order as put; the one-byte fields advance count by hand.
		optionByte0 = BitConverter.getUInt8(buffer, index + count); count++;
		optionByte1 = BitConverter.getUInt8(buffer, index + count); count++;
		count += BitConverter.copyBytes(buffer, index + count, expirationStartTime, 0, expirationStartTime.length);
		count += BitConverter.copyBytes(buffer, index + count, expirationEndTime, 0, expirationEndTime.length);

		count += this.getFooter(buffer, index + count);
		
		count += BitConverter.copyBytes(buffer, index + count, renewalBytes, 0, renewalBytes.length);
		
		return count;
	}
	
	//----------------------
	public int getExpirationStart()
	{
		// Decoded with the shared Cookie.NUMBER_ORDER, as the header's number is.
		return BitConverter.byte3toInteger(Cookie.NUMBER_ORDER, expirationStartTime);
	}
	
	public int getExpirationEnd()
	{
		return BitConverter.byte3toInteger(Cookie.NUMBER_ORDER, expirationEndTime);
	}
	
	public long expirationStartToLong()
	{
		// The cast to long comes before multiplying, since slots times 900000 ms pass the int
		// range above about 2386 slots; slot 4 adds 3,600,000 ms, one hour.
		return CoreTools.JAN_01_2000_MILLIS + ((long)getExpirationStart() * 15 * 60 * 1000);
	}
	
	public long expirationEndToLong()
	{
		return CoreTools.JAN_01_2000_MILLIS + ((long)getExpirationEnd() * 15 * 60 * 1000);
	}
	
	public boolean isExpirationEnabled()
	{
		return BitConverter.isBitSet(optionByte0, ConfigurationCookie.OPTION0_ENABLE_EXPIRATION_MASK);
	}
	
	public boolean isCBSRequired()
	{
		return BitConverter.isBitSet(optionByte0, ConfigurationCookie.OPTION0_CBS_REQUIRED_MASK);
	}
	
	public boolean isUpdatedFor(long date)
	{
		// convert date to timeslot
		int currentTime = (int)((date - CoreTools.JAN_01_2000_MILLIS) / 1000 / 60 / 15);
		final int start = getExpirationStart();
		final int end = getExpirationEnd();
		
		// Both ends are inclusive; the expiration flag is not checked here.
		final boolean updated = (currentTime >= start && currentTime <= end);
		return updated;
	}
	
	public boolean isUpdatedForToday()
	{
		return isUpdatedFor(System.currentTimeMillis());
	}
}
