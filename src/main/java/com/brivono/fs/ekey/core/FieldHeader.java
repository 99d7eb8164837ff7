package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Describes a data field: its type, name, search and comparison rules and enumeration values.
 */
public class FieldHeader implements IBitConvertible
{
	public static final int	TYPE_STRING									= 0;
	public static final int	TYPE_SIGNED_INTEGER							= 1;
	public static final int	TYPE_ENUMERATION							= 2;

	/**
	 * Comparison constants overlap numerically across types; what a value means depends on
	 * fieldType.
	 */
	public static final int	COMPARISON_TYPE_STRING_CASE_SENSITIVE_EXACT			= 0;
	public static final int	COMPARISON_TYPE_STRING_CASE_INSENSITIVE_EXACT		= 1;
	public static final int	COMPARISON_TYPE_STRING_CASE_INSENSITIVE_SUBSTRING	= 2;

	public static final int	COMPARISON_TYPE_INT_EXACT							= 0;
	public static final int	COMPARISON_TYPE_INT_MIN_ONLY						= 1;
	public static final int	COMPARISON_TYPE_INT_MAX_ONLY						= 2;
	public static final int	COMPARISON_TYPE_INT_EXACT_CHOOSE					= 3;
	public static final int	COMPARISON_TYPE_INT_MIN_CHOOSE						= 4;
	public static final int	COMPARISON_TYPE_INT_MAX_CHOOSE						= 5;

	public static final int	COMPARISON_TYPE_ENUM_EXACT							= 0;
	public static final int	COMPARISON_TYPE_ENUM_MIN_ONLY						= 1;
	public static final int	COMPARISON_TYPE_ENUM_MAX_ONLY						= 2;
	public static final int	COMPARISON_TYPE_ENUM_EXACT_CHOOSE					= 3;
	public static final int	COMPARISON_TYPE_ENUM_MIN_CHOOSE						= 4;
	public static final int	COMPARISON_TYPE_ENUM_MAX_CHOOSE						= 5;

	/**
	 * searchType is stored in one byte.
	 */
	public static final int	SEARCH_TYPE_SUPRA_SEARCHABLE						= 0;
	public static final int	SEARCH_TYPE_SUPRA_UNSEARCHABLE						= 1;
	public static final int	SEARCH_TYPE_CUSTOM_SEARCHABLE						= 2;
	public static final int	SEARCH_TYPE_CUSTOM_UNSEARCHABLE						= 3;

	public static final int	MAX_FIELD_NAME_LENGTH								= 7;

	public static final int	FIELD_HEADER_INDEX									= 1;

	/**
	 * 1 type + 1 index + 7 name + 1 search type + 2 data length + 1 comparison type = 13 bytes.
	 */
	public static final int	FIXED_BYTE_SIZE										= 13;

	public String			fieldName									= "";
	public int				fieldType;
	public int				dataLength;
	public int				searchType;
	public String[]			enumValues;
	public int				comparisonType;
	public int				fieldIndex;

	/**
	 * Standard constructor for the <code>FieldHeader</code> class
	 */
	public FieldHeader()
	{
	}

	/**
	 * Required base class function
	 * @return Returns a newly constructed <code>IBitConvertible</code>
	 */
	public IBitConvertible create()
	{
		return (new FieldHeader());
	}

	/**
	 * Required base class function
	 * @return Returns the byte length of the <code>FieldHeader</code> class
	 */
	public int getByteSize()
	{
		// One terminator per enum value plus its characters. This matches put only when fieldType
		// is TYPE_ENUMERATION and enumValues.length equals dataLength, because put writes nothing
		// else.
		int numBytes = FIXED_BYTE_SIZE;
		if (enumValues != null)
		{
			int enumValueCount = enumValues.length;
			numBytes += enumValueCount;
			for (int i = 0; i < enumValueCount; i++)
			{
				numBytes += enumValues[i].length();
			}
		}
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer Information in the <code>FieldHeader</code> class is placed into <code>buffer</code>
	 * @param offset Beginning offset inside <code>buffer</code>
	 * @return Returns the total number of bytes placed into <code>buffer</code>
	 */
	public int put(byte[] buffer, int offset)
	{
		int numBytes = 0;
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, fieldType);
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, fieldIndex);
		// The name always takes a fixed 7-byte slot; get advances by 7 whatever the name's length.
		numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, fieldName, MAX_FIELD_NAME_LENGTH);
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, searchType);
		// For enumeration fields this is the number of enum values. As a UInt16 it ranges from 0
		// to 65535, so after get the check dataLength >= 0 always holds.
		numBytes += BitConverter.putUInt16(0, buffer, offset + numBytes, dataLength);
		numBytes += BitConverter.putUInt8(buffer, offset + numBytes, comparisonType);
		if ((fieldType == TYPE_ENUMERATION) && (dataLength >= 0) && (enumValues != null))
		{
			// Load the enums.
			for (int i = 0; (i < dataLength) && (i < enumValues.length); i++)
			{
				numBytes += BitConverter.putAsciiString(buffer, offset + numBytes, enumValues[i],
						enumValues[i].length());
				numBytes += BitConverter.putUInt8(buffer, offset + numBytes, 0);
			}
		}
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer Bytes from <code>buffer</code> are inserted into the <code>FieldHeader</code> class
	 * @param offset Beginning offset inside <code>buffer</code>
	 * @return Returns the total number of bytes read from <code>buffer</code>
	 */
	public int get(byte[] buffer, int offset)
	{
		int numBytes = 0;
		fieldType = BitConverter.getUInt8(buffer, offset + numBytes);
		numBytes += 1;
		fieldIndex = BitConverter.getUInt8(buffer, offset + numBytes);
		numBytes += 1;
		fieldName = BitConverter.getAsciiString(buffer, offset + numBytes, MAX_FIELD_NAME_LENGTH);
		numBytes += MAX_FIELD_NAME_LENGTH;
		searchType = BitConverter.getUInt8(buffer, offset + numBytes);
		numBytes += 1;
		dataLength = BitConverter.getUInt16(0, buffer, offset + numBytes);
		numBytes += 2;
		comparisonType = BitConverter.getUInt8(buffer, offset + numBytes);
		numBytes += 1;
		if ((fieldType == TYPE_ENUMERATION) && (dataLength >= 0))
		{
			// Load the enums.
			enumValues = new String[dataLength];
			for (int i = 0; i < dataLength; i++)
			{
				// The limit is the distance to Integer.MAX_VALUE, so offset plus limit never
				// overflows an int.
				enumValues[i] = BitConverter.getAsciiString(buffer, offset + numBytes, Integer.MAX_VALUE
						- (offset + numBytes));
				numBytes += enumValues[i].length();
				numBytes += 1;
			}
		}
		return (numBytes);
	}
}
