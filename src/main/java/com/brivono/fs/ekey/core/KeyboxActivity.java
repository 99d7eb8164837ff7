/*
 * Records one keybox access event as a fixed 55-byte record: the keybox and key serial numbers,
 * two flags, the read and transaction times, and '^'-separated agent contact text. put and get
 * process the fields in the same sequence. The two CalendarTime objects are final and serialize
 * themselves in place, so get fills the existing instances. The agent accessors split the contact
 * text on every call rather than caching the parts.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;

import java.util.Vector;

public class KeyboxActivity implements IBitConvertible
{
	public final CalendarTime readTime;

	public long keyboxSerialNumber;

	public long keySerialNumber;

	public boolean extraShowing;

	public boolean synced;

	public final CalendarTime transactionTime;

	public String agentContactInfo;

	/**
	 * Byte position of each field within the record. put and get do not read these constants but
	 * produce the same layout: the 6-byte readTime puts the keybox serial at 6 and the two flags
	 * at 10 and 11.
	 */
	public static final int READ_TIME_OFFSET = 0;

	public static final int KEYBOX_SERIAL_NUMBER_OFFSET = 6;

	public static final int EXTRA_SHOWING_FLAG_OFFSET = 10;
	public static final int SYNC_FLAG_OFFSET = 11;

	public static final int KEY_SERIAL_NUMBER_OFFSET = 12;

	public static final int TRANSACTION_TIME_OFFSET = 16;

	public static final int AGENT_INFO_OFFSET = 22;

	public static final int AGENT_CONTACT_INFO_LENGTH = 33;

	/**
	 * 22 bytes of fixed fields plus 33 bytes of agent contact text gives 55.
	 */
	public static final int BYTE_SIZE = 55;

	public static final int KEYBOX_SERIAL_NUMBER_ORDER = 0;

	public static final int KEY_SERIAL_NUMBER_ORDER = 0;

	// Positions within the '^' separated agent contact info
	private static final int AGENT_NAME_INDEX = 0;
	private static final int AGENT_PHONE_INDEX = 1;

	public KeyboxActivity()
	{
		readTime = new CalendarTime();
		keySerialNumber = 0;
		extraShowing = false;
		synced = false;
		keyboxSerialNumber = 0;
		transactionTime = new CalendarTime();
		agentContactInfo = "";
	}

	public IBitConvertible create()
	{
		return new KeyboxActivity();
	}

	public int getByteSize()
	{
		return KeyboxActivity.BYTE_SIZE;
	}

	public int put(byte[] bytes, int startIndex)
	{
		int index = 0;
		index += readTime.put(bytes, startIndex + index);
		index += BitConverter.putUInt32(KeyboxActivity.KEYBOX_SERIAL_NUMBER_ORDER, bytes, startIndex + index, keyboxSerialNumber);
		index += BitConverter.putBoolean(bytes, startIndex + index, extraShowing);
		index += BitConverter.putBoolean(bytes, startIndex + index, synced);
		index += BitConverter.putUInt32(KEY_SERIAL_NUMBER_ORDER, bytes, startIndex + index, keySerialNumber);
		index += transactionTime.put(bytes, startIndex + index);
		index += BitConverter.putAsciiString(bytes, startIndex + index, agentContactInfo, AGENT_CONTACT_INFO_LENGTH);
		return index;
	}

	public int get(byte[] bytes, int startIndex)
	{
		int index = 0;
		// The CalendarTime reports its own width, while the numeric fields and flags after it
		// advance by fixed steps of 4 and 1 bytes.
		index += readTime.get(bytes, startIndex + index);
		keyboxSerialNumber = BitConverter.getUInt32(KeyboxActivity.KEYBOX_SERIAL_NUMBER_ORDER, bytes, startIndex + index);
		index += 4; // keyboxSerialNumber
		extraShowing = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1; // extraShowing
		synced = BitConverter.getBoolean(bytes, startIndex + index);
		index += 1; // synced
		keySerialNumber = BitConverter.getUInt32(KEY_SERIAL_NUMBER_ORDER, bytes, startIndex + index);
		index += 4; // keySerialNumber
		index += transactionTime.get(bytes, startIndex + index);
		agentContactInfo = BitConverter.getAsciiString(bytes, startIndex + index, AGENT_CONTACT_INFO_LENGTH);
		index += AGENT_CONTACT_INFO_LENGTH;
		return index;
	}

	public String getAgentName()
	{
		// For contact text "NAME^PHONE" the first part is "NAME"; an empty string is returned when
		// split yields null or no parts.
		Vector v = StringTools.split(agentContactInfo, '^');
		String name = "";
		if ((v != null) && (v.size() > AGENT_NAME_INDEX))
		{
			name = (String) v.elementAt(AGENT_NAME_INDEX);
		}

		return name;
	}

	public String getAgentPhoneNumber()
	{
		Vector v = StringTools.split(agentContactInfo, '^');
		String number = "";
		// Returns an empty string when split yields null or fewer than two '^'-separated parts.
		if ((v != null) && (v.size() > AGENT_PHONE_INDEX))
		{
			number = (String) v.elementAt(AGENT_PHONE_INDEX);
		}
		return number;
	}
}
