/*
 * Carries a key's serial number, system code and agent contact text as a 49-byte cookie. put
 * writes these between the header and footer that Cookie supplies through putHeader and putFooter,
 * and get reads them back in the same order with getHeader and getFooter.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;

public class KeyIDCookie extends Cookie
{
	public int serialNumber;
	public int systemCode;

	/**
	 * The order argument passed to BitConverter for both ints; put and get must use the same
	 * value.
	 */
	public static final int SERIAL_NUMBER_ORDER = 1;

	public static final int SYSTEM_CODE_ORDER = 1;

	public static final int AGENT_CONTACT_INFO_LENGTH = 33;

	// header + serial number + system code + agent contact info + footer
	public static final int BYTE_SIZE = 49;

	public String agentContactInformation;

	public KeyIDCookie(int serialNumber, int systemCode)
	{
		// Taking 4 + 4 + 33 body bytes from the 49 leaves 8 bytes for the header and footer
		// together.
		super(0, BYTE_SIZE);
		agentContactInformation = "";
		this.serialNumber = serialNumber;
		this.systemCode = systemCode;
	}

	public KeyIDCookie()
	{
		this(0, 0);
	}

	public IBitConvertible create()
	{
		return new KeyIDCookie();
	}

	public int put(byte[] bytes, int startIndex)
	{
		int index = 0;
		index += putHeader(bytes, startIndex + index);
		index += BitConverter.putInt32(KeyIDCookie.SERIAL_NUMBER_ORDER, bytes, startIndex + index, serialNumber);
		index += BitConverter.putInt32(KeyIDCookie.SYSTEM_CODE_ORDER, bytes, startIndex + index, systemCode);
		index += BitConverter.putAsciiString(bytes, startIndex + index, agentContactInformation, KeyIDCookie.AGENT_CONTACT_INFO_LENGTH);
		index += putFooter(bytes, startIndex + index);
		return index;
	}

	public int get(byte[] bytes, int startIndex)
	{
		int index = 0;
		index += getHeader(bytes, startIndex + index);
		// get advances by fixed widths, 4 per int and 33 for the contact text, so these must stay
		// in step with what put writes.
		serialNumber = BitConverter.getInt32(KeyIDCookie.SERIAL_NUMBER_ORDER, bytes, startIndex + index);
		index += 4;
		systemCode = BitConverter.getInt32(KeyIDCookie.SYSTEM_CODE_ORDER, bytes, startIndex + index);
		index += 4;
		agentContactInformation = BitConverter.getAsciiString(bytes, startIndex + index, KeyIDCookie.AGENT_CONTACT_INFO_LENGTH);
		index += KeyIDCookie.AGENT_CONTACT_INFO_LENGTH;
		index += getFooter(bytes, startIndex + index);
		return index;
	}

	public String formatSystemCode()
	{
		// Renders the code as uppercase hex padded to four digits; for example, 42 becomes "2a"
		// and then "002A".
		return StringTools.padLeft(Integer.toHexString(systemCode), '0', 4).toUpperCase();
	}
}
