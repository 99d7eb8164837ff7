/*
 * Wraps an ASCII string so it can be read from or written to a byte buffer in a slot of at most
 * maxSize bytes, with the encoding done by BitConverter.
 */
package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

//------------------------------------------------------------------------------------
// StringConvertible
//------------------------------------------------------------------------------------
/**
 * Turns a String into a bit convertible object
 */
final class StringConvertible implements IBitConvertible
{
	//------------------------------------------------------------------------------------
	// public members
	//------------------------------------------------------------------------------------

	public String message;

	//------------------------------------------------------------------------------------
	// private members
	//------------------------------------------------------------------------------------

	private final int maxSize;

	//------------------------------------------------------------------------------------
	// public				StringConvertible
	//------------------------------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param maxSize The max size of this string
	 */
	public StringConvertible(int maxSize)
	{
		this.maxSize = maxSize;
	}

	//------------------------------------------------------------------------------------
	// public				create
	//------------------------------------------------------------------------------------

	public IBitConvertible create()
	{
		// The copy keeps the size limit but starts with no message.
		return new StringConvertible(maxSize);
	}

	//------------------------------------------------------------------------------------
	// public				getByteSize
	//------------------------------------------------------------------------------------

	public int getByteSize()
	{
		// Reports the fixed slot size, independent of how long message is.
		return maxSize;
	}

	//------------------------------------------------------------------------------------
	// public				get
	//------------------------------------------------------------------------------------

	public int get(byte[] buffer, int offset)
	{
		// Reads at most maxSize bytes starting at offset into message.
		message = BitConverter.getAsciiString(buffer, offset, maxSize);
		// Returns the length of the decoded string, which can be less than the maxSize reported by
		// getByteSize, so a caller stepping through a buffer by this result advances by characters
		// read rather than by the slot size.
		return message.length();
	}

	//------------------------------------------------------------------------------------
	// public				put
	//------------------------------------------------------------------------------------

	public int put(byte[] buffer, int offset)
	{
		// message must be assigned before put; the write is bounded by maxSize and returns what
		// putAsciiString reports.
		return BitConverter.putAsciiString(buffer, offset, message, maxSize);
	}

}
