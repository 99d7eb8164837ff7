/*
 * Holds one raw byte payload of at most maxLength bytes and moves it in and out of a shared buffer
 * through the IBitConvertible get/put pair; get fills data, and put writes back whatever data
 * currently holds.
 */
package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * A SQL data table record that contains binary data.
 */
final class SqlBinaryRecord implements IBitConvertible
{
	public byte[] data;
	
	public long recordId;
	
	public final int maxLength;

	//--------------------------------------------------------------------------------
	// public				SqlBinaryRecord
	//--------------------------------------------------------------------------------
	public SqlBinaryRecord(int length)
	{
		maxLength = length;
	}
	
	//--------------------------------------------------------------------------------
	// public				create
	//--------------------------------------------------------------------------------
	public IBitConvertible create()
	{
		// Produces a BinaryConvertible with the same byte limit rather than another
		// SqlBinaryRecord.
		return new BinaryConvertible(maxLength);
	}
	
	//--------------------------------------------------------------------------------
	// public				getByteSize
	//--------------------------------------------------------------------------------
	public int getByteSize()
	{
		return maxLength;
	}

	//--------------------------------------------------------------------------------
	// public				get
	//--------------------------------------------------------------------------------
	public int get(byte[] buffer, int offset)
	{
		// Clamps to the bytes left after offset: with maxLength 100, a 60-byte buffer and offset
		// 10, data gets 50 bytes.
		data = new byte[Math.min(maxLength, buffer.length - offset)];
		return BitConverter.copyBytes(buffer, offset, data, 0, data.length);
	}

	//--------------------------------------------------------------------------------
	// public				put
	//--------------------------------------------------------------------------------
	public int put(byte[] buffer, int offset)
	{
		// Writes data.length bytes, not maxLength, so data must be set first.
		return BitConverter.copyBytes(data, 0, buffer, offset, data.length);
	}
	
}
