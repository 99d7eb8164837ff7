/*
 * Carries one unsigned 32-bit value and converts it to and from four bytes in a buffer, with the
 * byte order chosen at construction and applied by BitConverter on every read and write.
 */
package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

//------------------------------------------------------------------------------------
// UInt32Convertible
//------------------------------------------------------------------------------------
/**
 * Four byte convertible object
 */
final class UInt32Convertible implements IBitConvertible
{
	//------------------------------------------------------------------------------------
	// private members
	//------------------------------------------------------------------------------------

	private final int order;
	/**
	 * Kept in a long so the full unsigned range fits; 4000000000, for instance, exceeds int's
	 * maximum of 2147483647 but is a valid value here.
	 */
	private long data;

	//------------------------------------------------------------------------------------
	// public				UInt32Convertible
	//------------------------------------------------------------------------------------
	/**
	 * Constructor with initial value parameter
	 * 
	 * @param order big endian or little endian
	 * @param data The initial value
	 */
	public UInt32Convertible(int order, long data)
	{
		this.order = order;
		this.data = data;
	}

	//------------------------------------------------------------------------------------
	// public				create
	//------------------------------------------------------------------------------------

	public IBitConvertible create()
	{
		// The new instance keeps this byte order and starts at zero.
		return new UInt32Convertible(order, 0x0);
	}

	//------------------------------------------------------------------------------------
	// public				getByteSize
	//------------------------------------------------------------------------------------

	public int getByteSize()
	{
		return 4;
	}

	//------------------------------------------------------------------------------------
	// public				get
	//------------------------------------------------------------------------------------

	public int get(byte[] buffer, int offset)
	{
		// Replaces the held value with the four bytes at offset, interpreted in this object's byte
		// order.
		data = BitConverter.getUInt32(order, buffer, offset);
		// Reports four bytes consumed regardless of the value read, matching getByteSize.
		return 4;
	}

	//------------------------------------------------------------------------------------
	// public				put
	//------------------------------------------------------------------------------------

	public int put(byte[] buffer, int offset)
	{
		BitConverter.putUInt32(order, buffer, offset, data);
		// Reports four bytes written, so callers can advance their offset by the return value.
		return 4;
	}

}
