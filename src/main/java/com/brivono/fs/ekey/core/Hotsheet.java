package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Holds one Hotsheet entry: a listing that was added, or whose price or status changed.
 */
public class Hotsheet implements IBitConvertible
{
	/**
	 * TYPE_NONE is the digit character '0', not the zero char.
	 */
	public static final char	TYPE_NONE					= '0';
	public static final char	TYPE_PRICE_CHANGE			= 'P';
	public static final char	TYPE_ADD					= 'A';
	public static final char	TYPE_STATUS_CHANGE			= 'S';

	/**
	 * One zero terminator for each of the four strings.
	 */
	public static final int		FIXED_BYTE_SIZE				= 4;

	public static final int		LISTING_ID_INDEX			= 0;
	public static final int		REASON_INDEX				= 1;
	public static final int		CHANGE_DATE_INDEX			= 2;
	public static final int		LPRICE_INDEX				= 3;

	public String				listingId;
	/**
	 * Stored as a String although the type constants are chars.
	 */
	public String				type;
	public String				date;
	public String				listPrice;
	
	

	/**
	 * Determines the Hotsheet type of the given string (case insensitive).
	 * @param hotsheetType
	 * @return One of the supported Hotsheet types:<br>
	 *             TYPE_PRICE_CHANGE<br>
	 *             TYPE_ADD<br>
	 *             TYPE_STATUS_CHANGE<br>
	 *             TYPE_NONE
	 */
	public static final char getHotsheetType(String hotsheetType)
	{
		char type = TYPE_NONE;
		// Null or any length other than 1 gives TYPE_NONE. Lower-case letters are accepted and
		// mapped to the upper-case types.
		if ((hotsheetType != null) && (hotsheetType.length() == 1))
		{
			type = hotsheetType.charAt(0);
			switch (type)
			{
				case 'a':
				case TYPE_ADD:
					type = TYPE_ADD;
					break;
				case 'p':
				case TYPE_PRICE_CHANGE:
					type = TYPE_PRICE_CHANGE;
					break;
				case 's':
				case TYPE_STATUS_CHANGE:
					type = TYPE_STATUS_CHANGE;
					break;
				default:
					type = TYPE_NONE;
					break;
			}
		}
		return (type);
	}

	/**
	 * Determines if it is a part of the Hotsheet
	 * @param hotsheetType
	 * @return <b>True</b> if the <i>hotsheetType</i> is a supported type, <b>False</b> if it is not
	 */
	public static final boolean isHotsheet(String hotsheetType)
	{
		boolean result = false;
		// True only for 'A', 'P' or 'S' in either case.
		switch (getHotsheetType(hotsheetType))
		{
			case TYPE_PRICE_CHANGE:
			case TYPE_ADD:
			case TYPE_STATUS_CHANGE:
				result = true;
				break;
		}
		return (result);
	}

	/**
	 * Standard constructor for the <code>Hotsheet</code> class
	 */
	public Hotsheet()
	{
	}

	/**
	 * Required base class function
	 * @return Returns a newly constructed <code>IBitConvertible</code>
	 */
	public IBitConvertible create()
	{
		return (new Hotsheet());
	}

	/**
	 * Required base class function
	 * @return Returns the byte length of the <code>Hotsheet</code> class
	 */
	public int getByteSize()
	{
		// Counts one byte per character; throws NullPointerException if any field is null.
		int numBytes = FIXED_BYTE_SIZE;
		numBytes += listingId.length();
		numBytes += date.length();
		numBytes += type.length();
		numBytes += listPrice.length();
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer Information in the <code>Hotsheet</code> class is placed into <code>buffer</code>
	 * @param offset Beginning offset inside <code>buffer</code>
	 * @return Returns the total number of bytes placed into <code>buffer</code>
	 */
	public int put(byte[] buffer, int offset)
	{
		int numBytes = 0;
		// Order is listingId, type, date, listPrice, each zero-terminated; getByteSize lists them
		// in a different order but the sum is the same.
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, listingId, listingId.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, type, type.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, date, date.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, listPrice, listPrice.length());
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer Bytes from <code>buffer</code> are inserted into the <code>Hotsheet</code> class
	 * @param offset Beginning offset inside <code>buffer</code>
	 * @return Returns the total number of bytes read from <code>buffer</code>
	 */
	public int get(byte[] buffer, int offset)
	{
		int numBytes = 0;
		// The last argument is the string's position in put's order, 0 to 3, matching the *_INDEX
		// constants.
		listingId = BitConverter.getNthAsciiString(buffer, offset, 0);
		numBytes += listingId.length();
		numBytes++;
		type = BitConverter.getNthAsciiString(buffer, offset, 1);
		numBytes += type.length();
		numBytes++;
		date = BitConverter.getNthAsciiString(buffer, offset, 2);
		numBytes += date.length();
		numBytes++;
		listPrice = BitConverter.getNthAsciiString(buffer, offset, 3);
		numBytes += listPrice.length();
		numBytes++;
		return (numBytes);
	}
}
