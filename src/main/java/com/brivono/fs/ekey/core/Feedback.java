package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

import java.util.Calendar;

/**
 * Holds feedback entered for a keybox: source, interest, price and notes.
 */
public class Feedback implements IBitConvertible
{
	public static final int		KEYBOX_SERIAL_ORDER							= 0;
	public static final int		KEYBOX_SERIAL_OFFSET						= 0;
	public static final int		TIME_STAMP_ORDER							= 0;
	public static final int		TIME_STAMP_OFFSET							= 4;

	/**
	 * 4 bytes serial + 8 bytes timestamp + 4 string terminators = 16.
	 */
	public static final int		FIXED_BYTE_SIZE								= 16;

	public static final int		SOURCE_MAX_LENGTH							= 20;
	public static final int		INTEREST_MAX_LENGTH							= 15;
	public static final int		PRICE_MAX_LENGTH							= 22;
	public static final int		NOTES_MAX_LENGTH							= 60;

	/**
	 * 16 + 20 + 15 + 22 + 60 = 133 bytes.
	 */
	public static final int		MAX_BYTE_SIZE								= FIXED_BYTE_SIZE + SOURCE_MAX_LENGTH
																					+ INTEREST_MAX_LENGTH
																					+ PRICE_MAX_LENGTH
																					+ NOTES_MAX_LENGTH;
	public static String		VALID_NOTE_CHARS							= CoreTools.VALID_ASCII_CHARS_CRLF;

	public long					keyboxSerialNumber;
	public long					timeStamp;
	public String				source;
	public String				interest;
	public String				price;
	public String				notes;

	/**
	 * @param noteCharacter One of the characters you want to validate
	 * @return Returns <b>true</b> if the passed <i>noteCharacter</i> is considered valid, <b>false</b> if not.
	 */
	public static final boolean isValidNoteChar(char noteCharacter)
	{
		// indexOf takes an int, so the char is widened to its code.
		return (VALID_NOTE_CHARS.indexOf((int)noteCharacter) != -1);
	}

	/**
	 * Parse the date from "MM/DD/YYHH:MMaa" format where aa is AM or PM. The two digit year value is used as is. This
	 * function will return zero on error.
	 * @param date "MM/DD/YYHH:MMaa" date to parse
	 * @return Milliseconds from Jan 1, 1970 is successful, zero on error
	 */
	public static final long parseDate(String date)
	{
		// Returns 0 for null, any length other than 15, or any unparsable number, because
		// exceptions are swallowed. Characters at positions 2, 5 and 10 are never checked.
		long result = 0;
		if (date != null)
		{
			// MM/DD/YYHH:MMaa
			// 012345678901234
			if (date.length() == 15)
			{
				try
				{
					int month = Integer.parseInt(date.substring(0, 2).trim(), 10);
					int day = Integer.parseInt(date.substring(3, 5).trim(), 10);
					// The two-digit year is used as is: "03/15/2409:45PM" gives year 24, month 3,
					// day 15, 9:45 PM in the default time zone.
					int year = Integer.parseInt(date.substring(6, 8).trim(), 10);
					int hour = Integer.parseInt(date.substring(8, 10).trim(), 10);
					int minute = Integer.parseInt(date.substring(11, 13).trim(), 10);
					String apmstr = date.substring(13, 15);
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month - 1);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					calendar.set(Calendar.HOUR, hour % 12);
					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					// Anything other than exactly "AM" is treated as PM.
					calendar.set(Calendar.AM_PM, apmstr.equals("AM") ? Calendar.AM : Calendar.PM);
					result = calendar.getTime().getTime();
				}
				catch (Exception e)
				{
				}
			}
		}
		return (result);
	}

	/**
	 * Standard constructor for the <code>Feedback</code> class
	 */
	public Feedback()
	{
	}

	/**
	 * Required base class function
	 * @return Returns a newly constructed <code>IBitConvertible</code>
	 */
	public IBitConvertible create()
	{
		return (new Feedback());
	}

	/**
	 * Required base class function
	 * @return Returns the byte length of the <code>Feedback</code> class
	 */
	public int getByteSize()
	{
		// Counts one byte per character; throws NullPointerException if any string is null.
		int numBytes = FIXED_BYTE_SIZE;
		numBytes += source.length();
		numBytes += interest.length();
		numBytes += price.length();
		numBytes += notes.length();
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer Information in the <code>Feedback</code> class is placed into <code>buffer</code>
	 * @param offset Beginning offset inside <code>buffer</code>
	 * @return Returns the total number of bytes placed into <code>buffer</code>
	 */
	public int put(byte[] buffer, int offset)
	{
		int numBytes = 0;
		// Layout: serial as UInt32 at offset 0, timestamp as Int64 at offset 4, then source,
		// interest, price and notes, each followed by a zero byte.
		numBytes += BitConverter.putUInt32(KEYBOX_SERIAL_ORDER, buffer, offset + numBytes, keyboxSerialNumber);
		numBytes += BitConverter.putInt64(TIME_STAMP_ORDER, buffer, offset + numBytes, timeStamp);
		// Strings are written at full length, but get reads at most each MAX_LENGTH, so longer
		// values do not read back unchanged.
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, source, source.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, interest, interest.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, price, price.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, notes, notes.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer Bytes from <code>buffer</code> are inserted into the <code>Feedback</code> class
	 * @param offset Beginning offset inside <code>buffer</code>
	 * @return Returns the total number of bytes read from <code>buffer</code>
	 */
	public int get(byte[] buffer, int offset)
	{
		int numBytes = 0;
		keyboxSerialNumber = BitConverter.getUInt32(KEYBOX_SERIAL_ORDER, buffer, offset + numBytes);
		numBytes += 4;
		timeStamp = BitConverter.getInt64(TIME_STAMP_ORDER, buffer, offset + numBytes);
		numBytes += 8;
		// Advances by the string length plus one for the zero byte that put writes after it.
		source = BitConverter.getAsciiString(buffer, offset + numBytes, SOURCE_MAX_LENGTH);
		numBytes += source.length();
		numBytes++;
		interest = BitConverter.getAsciiString(buffer, offset + numBytes, INTEREST_MAX_LENGTH);
		numBytes += interest.length();
		numBytes++;
		price = BitConverter.getAsciiString(buffer, offset + numBytes, PRICE_MAX_LENGTH);
		numBytes += price.length();
		numBytes++;
		notes = BitConverter.getAsciiString(buffer, offset + numBytes, NOTES_MAX_LENGTH);
		numBytes += notes.length();
		numBytes++;
		return (numBytes);
	}
}
