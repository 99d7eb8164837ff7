package com.brivono.fs.ekey.tools;

/**
 * Basic bit-wise conversion methods to help with binary byte manipulation.
 * 
 */
public final class BitConverter
{
	/**
	 * Each put method returns how many bytes it wrote, matching these sizes, so a caller can
	 * advance its write offset by the return value.
	 */
	public static final int		INT8_SIZE		= 1;
	public static final int		INT16_SIZE		= 2;
	public static final int		INT32_SIZE		= 4;
	public static final int		INT64_SIZE		= 8;

	public static final int		UINT8_SIZE		= 1;
	public static final short	UINT8_MIN		= 0;
	public static final short	UINT8_MAX		= 255;
	public static final int		UINT16_SIZE		= 2;
	public static final int		UINT16_MIN		= 0;
	public static final int		UINT16_MAX		= 65535;
	public static final int		UINT32_SIZE		= 4;
	public static final long	UINT32_MIN		= 0;
	public static final long	UINT32_MAX		= 4294967295L;

	public static final int		BOOLEAN_SIZE	= 1;

	/**
	 * Methods test only for LITTLE_ENDIAN, so any other order value, not just BIG_ENDIAN, is read
	 * and written big-endian.
	 */
	public static final int		LITTLE_ENDIAN	= 0;
	public static final int		BIG_ENDIAN		= 1;

	/**
	 * Get the value of an integer 8 data type.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the integer 8.
	 * @throws IndexOutOfBoundsException
	 */
	public static final byte getInt8(byte[] data, int index)
	{
		byte value = 0;
		// The compound assignment narrows back to byte, so the result is signed and 0xFF reads as
		// -1.
		value |= (data[index] & 0xFF) << 0;
		return value;
	}

	/**
	 * Get the value of an integer 16 data type.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the integer 16.
	 * @throws IndexOutOfBoundsException
	 */
	public static final short getInt16(int order, byte[] data, int index)
	{
		// The |= on a short narrows the result, so bit 15 becomes the sign. Little-endian {0x34,
		// 0x12} gives 0x1234, while {0xFF, 0xFF} gives -1.
		short value = 0;
		if (order == LITTLE_ENDIAN)
		{
			value |= (data[index + 0] & 0xFF) << 0;
			value |= (data[index + 1] & 0xFF) << 8;
		}
		else
		{
			value |= (data[index + 1] & 0xFF) << 0;
			value |= (data[index + 0] & 0xFF) << 8;
		}
		return value;
	}

	/**
	 * Get the value of an integer 32 data type.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the integer 32.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int getInt32(int order, byte[] data, int index)
	{
		int value = 0;
		if (order == LITTLE_ENDIAN)
		{
			value |= (data[index + 0] & 0xFF) << 0;
			value |= (data[index + 1] & 0xFF) << 8;
			value |= (data[index + 2] & 0xFF) << 16;
			// The byte shifted by 24 lands in the sign bit, so a top byte of 0x80 or more yields a
			// negative int.
			value |= (data[index + 3] & 0xFF) << 24;
		}
		else
		{
			value |= (data[index + 3] & 0xFF) << 0;
			value |= (data[index + 2] & 0xFF) << 8;
			value |= (data[index + 1] & 0xFF) << 16;
			value |= (data[index + 0] & 0xFF) << 24;
		}
		return value;
	}

	/**
	 * Get the value of an integer 64 data type.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the integer 64.
	 * @throws IndexOutOfBoundsException
	 */
	public static final long getInt64(int order, byte[] data, int index)
	{
		long value = 0;
		if (order == LITTLE_ENDIAN)
		{
			// The 0xFFL mask makes each shift happen in long arithmetic. With an int operand, a
			// shift of 32 or more would wrap modulo 32 and place bytes in the wrong position.
			value |= ((data[index + 0] & 0xFFL) << 0);
			value |= ((data[index + 1] & 0xFFL) << 8);
			value |= ((data[index + 2] & 0xFFL) << 16);
			value |= ((data[index + 3] & 0xFFL) << 24);
			value |= ((data[index + 4] & 0xFFL) << 32);
			value |= ((data[index + 5] & 0xFFL) << 40);
			value |= ((data[index + 6] & 0xFFL) << 48);
			value |= ((data[index + 7] & 0xFFL) << 56);
		}
		else
		{
			value |= ((data[index + 7] & 0xFFL) << 0);
			value |= ((data[index + 6] & 0xFFL) << 8);
			value |= ((data[index + 5] & 0xFFL) << 16);
			value |= ((data[index + 4] & 0xFFL) << 24);
			value |= ((data[index + 3] & 0xFFL) << 32);
			value |= ((data[index + 2] & 0xFFL) << 40);
			value |= ((data[index + 1] & 0xFFL) << 48);
			value |= ((data[index + 0] & 0xFFL) << 56);
		}
		return value;
	}

	/**
	 * Get the value of an unsigned integer 8 data type (range 0 - 255).
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the unsigned integer 8.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int getUInt8(byte[] data, int index)
	{
		// Returned as int so the whole 0-255 range stays positive: 0xFF gives 255, not -1.
		int value = 0;
		value |= (data[index] & 0xFF) << 0;
		value &= 0xFF;
		return value;
	}

	/**
	 * Get the value of an unsigned integer 16 data type (range 0 - 65535).
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the unsigned integer 16.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int getUInt16(int order, byte[] data, int index)
	{
		int value = 0;
		if (order == LITTLE_ENDIAN)
		{
			value |= (data[index + 0] & 0xFF) << 0;
			value |= (data[index + 1] & 0xFF) << 8;
		}
		else
		{
			value |= (data[index + 1] & 0xFF) << 0;
			value |= (data[index + 0] & 0xFF) << 8;
		}
		// Bit 15 is not a sign bit here because the value is held in an int, so the result is
		// always 0-65535.
		value &= 0xFFFF;
		return value;
	}

	/**
	 * Get the value of an unsigned integer 32 data type (range 0 - 4294967295).
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the unsigned integer 32.
	 * @throws IndexOutOfBoundsException
	 */
	public static final long getUInt32(int order, byte[] data, int index)
	{
		// Returned as long because 0-4294967295 exceeds int. The long masks keep byte 3 from
		// sign-extending, so big-endian {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295.
		long value = 0;
		if (order == LITTLE_ENDIAN)
		{
			value |= ((data[index + 0] & 0xFFL) << 0);
			value |= ((data[index + 1] & 0xFFL) << 8);
			value |= ((data[index + 2] & 0xFFL) << 16);
			value |= ((data[index + 3] & 0xFFL) << 24);
		}
		else
		{
			value |= ((data[index + 3] & 0xFFL) << 0);
			value |= ((data[index + 2] & 0xFFL) << 8);
			value |= ((data[index + 1] & 0xFFL) << 16);
			value |= ((data[index + 0] & 0xFFL) << 24);
		}
		value &= 0xFFFFFFFFL;
		return value;
	}

	/**
	 * Get the value of an boolean data type.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the boolean.
	 * @throws IndexOutOfBoundsException
	 */
	public static final boolean getBoolean(byte[] data, int index)
	{
		int value = 0;
		value |= (data[index] & 0xFF) << 0;
		value = value & 0xFF;
		// Only exactly 0x01 counts as true, so 0x02 or 0xFF reads as false. This matches
		// putBoolean, which writes only 1 or 0.
		return value == 0x01;
	}

	/**
	 * Get the value of a packed BCD8 data type.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the BCD8.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int getBCD8(byte[] data, int index)
	{
		int value = 0;
		// The high nibble is the tens digit and the low nibble the units, so 0x42 gives 42.
		// Nibbles above 9 are weighted as they are, so 0x1A gives 20.
		value += ((data[index] & 0xF0) >> 4) * (10);
		value += ((data[index] & 0x0F) >> 0) * (1);
		return value;
	}

	/**
	 * Get the value of a packed BCD16 data type.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the BCD16.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int getBCD16(byte[] data, int index)
	{
		int value = 0;
		// The first byte holds the most significant digits: {0x12, 0x34} gives 1234, at most 9999.
		value += ((data[index + 0] & 0xF0) >> 4) * (1000);
		value += ((data[index + 0] & 0x0F) >> 0) * (100);
		value += ((data[index + 1] & 0xF0) >> 4) * (10);
		value += ((data[index + 1] & 0x0F) >> 0) * (1);
		return value;
	}

	/**
	 * Get the value of a packed BCD32 data type.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @return The value of the BCD32.
	 * @throws IndexOutOfBoundsException
	 */
	public static final long getBCD32(byte[] data, int index)
	{
		// Summed in an int, which holds the largest eight-digit result 99999999, then widened to
		// long. {0x12, 0x34, 0x56, 0x78} gives 12345678.
		int value = 0;
		value += ((data[index + 0] & 0xF0) >> 4) * (10000000);
		value += ((data[index + 0] & 0x0F) >> 0) * (1000000);
		value += ((data[index + 1] & 0xF0) >> 4) * (100000);
		value += ((data[index + 1] & 0x0F) >> 0) * (10000);
		value += ((data[index + 2] & 0xF0) >> 4) * (1000);
		value += ((data[index + 2] & 0x0F) >> 0) * (100);
		value += ((data[index + 3] & 0xF0) >> 4) * (10);
		value += ((data[index + 3] & 0x0F) >> 0) * (1);
		return value;
	}

	/**
	 * Extract bytes from one array to another. No verification is done on the
	 * byte array, only indexes and sizes are used.
	 * 
	 * @param src
	 *            Extract from the source byte array.
	 * @param srcPos
	 *            The index in the src byte array to start.
	 * @param dest
	 *            Extract into the destination byte array.
	 * @param destPos
	 *            The index in the dest byte array to start.
	 * @param size
	 *            The number of bytes to copy from src into dest.
	 * @return The number of bytes copied.
	 * @throws ArrayIndexOutOfBoundsException
	 * @throws ArrayStoreException
	 * @throws NullPointerException
	 * @see System#arraycopy(Object, int, Object, int, int)
	 */
	public static final int copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int size)
	{
		// Returning size lets this advance an offset the same way the put methods do.
		System.arraycopy(src, srcPos, dest, destPos, size);
		return size;
	}

	/**
	 * Place an integer 8 data type into the data stream.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putInt8(byte[] data, int index, byte value)
	{
		data[index] = value;
		return INT8_SIZE;
	}

	/**
	 * Place an integer 16 data type into the data stream.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putInt16(int order, byte[] data, int index, short value)
	{
		if (order == LITTLE_ENDIAN)
		{
			// The short is promoted to int with sign extension before masking, and the 0xFF00 mask
			// drops the extended bits. So 0x1234 writes {0x34, 0x12}.
			data[index + 0] = (byte) ((value & 0xFF) >> 0);
			data[index + 1] = (byte) ((value & 0xFF00) >> 8);
		}
		else
		{
			data[index + 1] = (byte) ((value & 0xFF) >> 0);
			data[index + 0] = (byte) ((value & 0xFF00) >> 8);
		}
		return INT16_SIZE;
	}

	/**
	 * Place an integer 32 data type into the data stream.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putInt32(int order, byte[] data, int index, int value)
	{
		if (order == LITTLE_ENDIAN)
		{
			data[index + 0] = (byte) ((value & 0x000000FF) >> 0);
			data[index + 1] = (byte) ((value & 0x0000FF00) >> 8);
			data[index + 2] = (byte) ((value & 0x00FF0000) >> 16);
			// The >> is arithmetic, so for a negative value the bits above the byte are ones. The
			// byte cast keeps only the low 8 bits, which are the wanted byte.
			data[index + 3] = (byte) ((value & 0xFF000000) >> 24);
		}
		else
		{
			data[index + 3] = (byte) ((value & 0x000000FF) >> 0);
			data[index + 2] = (byte) ((value & 0x0000FF00) >> 8);
			data[index + 1] = (byte) ((value & 0x00FF0000) >> 16);
			data[index + 0] = (byte) ((value & 0xFF000000) >> 24);
		}
		return INT32_SIZE;
	}

	/**
	 * Place an integer 64 data type into the data stream.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putInt64(int order, byte[] data, int index, long value)
	{
		if (order == LITTLE_ENDIAN)
		{
			data[index + 0] = (byte) ((value & 0xFF) >> 0L);
			data[index + 1] = (byte) ((value & 0xFF00) >> 8L);
			data[index + 2] = (byte) ((value & 0xFF0000) >> 16L);
			// The int literal 0xFF000000 is negative and widens to a long mask covering bits
			// 24-63. The byte cast after the shift still keeps only bits 24-31.
			data[index + 3] = (byte) ((value & 0xFF000000) >> 24L);
			data[index + 4] = (byte) ((value & 0xFF00000000L) >> 32L);
			data[index + 5] = (byte) ((value & 0xFF0000000000L) >> 40L);
			data[index + 6] = (byte) ((value & 0xFF000000000000L) >> 48L);
			data[index + 7] = (byte) ((value & 0xFF00000000000000L) >> 56L);
		}
		else
		{
			data[index + 7] = (byte) ((value & 0xFF) >> 0L);
			data[index + 6] = (byte) ((value & 0xFF00) >> 8L);
			data[index + 5] = (byte) ((value & 0xFF0000) >> 16L);
			data[index + 4] = (byte) ((value & 0xFF000000) >> 24L);
			data[index + 3] = (byte) ((value & 0xFF00000000L) >> 32L);
			data[index + 2] = (byte) ((value & 0xFF0000000000L) >> 40L);
			data[index + 1] = (byte) ((value & 0xFF000000000000L) >> 48L);
			data[index + 0] = (byte) ((value & 0xFF00000000000000L) >> 56L);
		}
		return INT64_SIZE;
	}

	/**
	 * Place an unsigned integer 8 data type into the data stream.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public static final int putUInt8(byte[] data, int index, int value) throws IllegalArgumentException
	{
		// The range is checked before anything is written, so an out-of-range value throws with
		// data unchanged, e.g. "Data out of bounds, 256 > 255".
		if (value < UINT8_MIN)
		{
			throw new IllegalArgumentException(formatDataOutOfBoundsString(value, UINT8_MIN, '<'));
		}
		else if (value > UINT8_MAX)
		{
			throw new IllegalArgumentException(formatDataOutOfBoundsString(value, UINT8_MAX, '>'));
		}
		data[index] = (byte) ((value & 0xFF) >> 0);
		return UINT8_SIZE;
	}

	/**
	 * Place an unsigned integer 16 data type into the data stream.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public static final int putUInt16(int order, byte[] data, int index, int value)
			throws IllegalArgumentException
	{
		// Same check as putUInt8: 70000 throws "Data out of bounds, 70000 > 65535" before any byte
		// is written.
		if (value < UINT16_MIN)
		{
			throw new IllegalArgumentException(formatDataOutOfBoundsString(value, UINT16_MIN, '<'));
		}
		else if (value > UINT16_MAX)
		{
			throw new IllegalArgumentException(formatDataOutOfBoundsString(value, UINT16_MAX, '>'));
		}
		if (order == LITTLE_ENDIAN)
		{
			data[index + 0] = (byte) ((value & 0xFF) >> 0);
			data[index + 1] = (byte) ((value & 0xFF00) >> 8);
		}
		else
		{
			data[index + 1] = (byte) ((value & 0xFF) >> 0);
			data[index + 0] = (byte) ((value & 0xFF00) >> 8);
		}
		return UINT16_SIZE;
	}

	/**
	 * Place an unsigned integer 32 data type into the data stream.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	public static final int putUInt32(int order, byte[] data, int index, long value)
			throws IllegalArgumentException
	{
		// Taking a long lets callers pass the full 0-4294967295 range. Values outside it throw
		// before writing.
		if (value < UINT32_MIN)
		{
			throw new IllegalArgumentException(formatDataOutOfBoundsString(value, UINT32_MIN, '<'));
		}
		else if (value > UINT32_MAX)
		{
			throw new IllegalArgumentException(formatDataOutOfBoundsString(value, UINT32_MAX, '>'));
		}
		if (order == LITTLE_ENDIAN)
		{
			data[index + 0] = (byte) ((value & 0xFFL) >> 0);
			data[index + 1] = (byte) ((value & 0xFF00L) >> 8);
			data[index + 2] = (byte) ((value & 0xFF0000L) >> 16);
			data[index + 3] = (byte) ((value & 0xFF000000L) >> 24);
		}
		else
		{
			data[index + 3] = (byte) ((value & 0xFFL) >> 0);
			data[index + 2] = (byte) ((value & 0xFF00L) >> 8);
			data[index + 1] = (byte) ((value & 0xFF0000L) >> 16);
			data[index + 0] = (byte) ((value & 0xFF000000L) >> 24);
		}
		return UINT32_SIZE;
	}

	/**
	 * Place an boolean data type into the data stream.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putBoolean(byte[] data, int index, boolean value)
	{
		data[index] = (byte) ((value) ? 1 : 0);
		return BOOLEAN_SIZE;
	}

	/**
	 * Place a packed BCD8 data type into the data stream.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putBCD8(byte[] data, int index, int value)
	{
		// Clearing first lets the two nibbles be ORed in. Only 0-99 round-trip through getBCD8;
		// for larger values the tens count is masked to 4 bits, so 123 writes 0xC3.
		data[index] = 0;
		data[index] |= ((((((value / 10) & 0x0F)) & 0xFF) << 4) & 0xFF);
		data[index] |= ((((value % 10) & 0x0F) & 0xFF) << 0);
		return 1;
	}

	/**
	 * Place a packed BCD16 data type into the data stream.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putBCD16(byte[] data, int index, int value)
	{
		int tmp = value;
		int div = 1000;
		// Each pass writes one byte, the high nibble from div and then the low nibble from div /
		// 10. For 1234 the divisors run 1000, 100, 10, 1 and the bytes are {0x12, 0x34}. div
		// reaches 0 only after its last use. Only 0-9999 round-trip, since a larger leading
		// quotient is masked to 4 bits.
		for (int i = 0; i < 2; i++)
		{
			data[index + i] = 0;
			data[index + i] |= ((((((tmp / div)) & 0x0F) & 0xFF) << 4) & 0xFF);
			tmp = tmp % div;
			div = div / 10;
			data[index + i] |= ((((tmp / div) & 0x0F) & 0xFF) << 0);
			tmp = tmp % div;
			div = div / 10;
		}
		return 2;
	}

	/**
	 * Place a packed BCD32 data type into the data stream.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The value to place into the data stream.
	 * @return The size (in bytes) of the written data.
	 * @throws IndexOutOfBoundsException
	 */
	public static final int putBCD32(byte[] data, int index, long value)
	{
		long tmp = value;
		// Eight digits fill four bytes, so the divisor starts at 10^7 and falls to 1 on the last
		// nibble. Only 0-99999999 round-trip.
		int div = 10000000;
		for (int i = 0; i < 4; i++)
		{
			data[index + i] = 0;
			data[index + i] |= ((((((tmp / div)) & 0x0F) & 0xFF) << 4) & 0xFF);
			tmp = tmp % div;
			div = div / 10;
			data[index + i] |= ((((tmp / div) & 0x0F) & 0xFF) << 0);
			tmp = tmp % div;
			div = div / 10;
		}
		return 4;
	}

	/**
	 * Place an ascii character string into the data stream. Any remaining
	 * bytes between the beginning index and the given length will be
	 * zero-padded. If the size param is less than the size of the input String
	 * <i>value</i>, the value parameter will be truncated.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The String to place into the data stream.
	 * @param size
	 *            The length to write (not necessarily the length of String
	 *            <i>value</i>).
	 * @return The <i>size</i> param, the length of the resulting data
	 *         (zero-padded if necessary).
	 * @throws IndexOutOfBoundsException
	 * @throws NullPointerException
	 */
	public static final int putAsciiString(byte[] data, int index, String value, int size)
	{
		// Zeroing the whole field first pads any bytes the string does not fill. It also leaves
		// the field all zero if conversion returns null. Example: "AB" with size 4 writes 'A',
		// 'B', 0, 0.
		zeroBytes(data, index, size);
		byte[] tmp = StringTools.asciiToByte(value);
		if (tmp != null)
		{
			int sizeToCopy = tmp.length;
			// The copy is truncated to size, and the return value is size whatever the string's
			// length.
			if (sizeToCopy > size)
			{
				sizeToCopy = size;
			}
			System.arraycopy(tmp, 0, data, index, sizeToCopy);
		}
		return size;
	}

	/**
	 * Place a hexadecimal character string into the data stream. Any remaining
	 * bytes between the beginning index and the given length will be
	 * zero-padded. If the size param is less than the size of the input String
	 * <i>value</i>, the value parameter will be truncated.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param value
	 *            The String to place into the data stream.
	 * @param size
	 *            The length to write (not necessarily the length of String
	 *            <i>value</i>).
	 * @return The <i>size</i> param, the length of the resulting data
	 *         (zero-padded if necessary).
	 * @throws IndexOutOfBoundsException
	 * @throws NullPointerException
	 */
	public static final int putHexString(byte[] data, int index, String value, int size)
	{
		// Same padding as putAsciiString. Here size limits the converted bytes, not the characters
		// of value.
		zeroBytes(data, index, size);
		byte[] tmp = StringTools.hexToByte(value);
		if (tmp != null)
		{
			int sizeToCopy = tmp.length;
			if (sizeToCopy > size)
			{
				sizeToCopy = size;
			}
			System.arraycopy(tmp, 0, data, index, sizeToCopy);
		}
		return size;
	}

	/**
	 * Set a range of bytes in the data stream to zero.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param size
	 *            The number of bytes to set to zero.
	 */
	public static final void zeroBytes(byte[] data, int index, int size)
	{
		// A size of zero or less writes nothing. The range is not clipped to the array, so running
		// past the end throws ArrayIndexOutOfBoundsException.
		for (int i = index; i < (index + size); i++)
		{
			data[i] = 0;
		}
	}

	/**
	 * Get the value of an ASCII character string.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param size
	 *            The length to read.
	 * @return The decoded string.
	 * @throws IndexOutOfBoundsException
	 * @see StringTools#byteToAscii(byte[], int, int)
	 */
	public static final String getAsciiString(byte[] data, int index, int size)
	{
		return StringTools.byteToAscii(data, index, size);
	}

	/**
	 * Get the value of a hexadecimal character string.
	 * 
	 * @param data
	 *            The data.
	 * @param index
	 *            The index in data to start.
	 * @param size
	 *            The length to read.
	 * @return The decoded string.
	 * @throws IndexOutOfBoundsException
	 * @see StringTools#byteToHex(byte[], int, int)
	 */
	public static final String getHexString(byte[] data, int index, int size)
	{
		return StringTools.byteToHex(data, index, size);
	}

	/**
	 * Rotate a data stream bitwise to the left.
	 * 
	 * @param data
	 *            The data stream to rotate.
	 * @param by
	 *            The number of bits to rotate the data stream. A value of 0
	 *            will perform a copy.
	 * @return The rotated data stream.
	 */
	public static final byte[] rotateLeft(byte[] data, int by)
	{
		// Whole bytes are rotated with arraycopy first, then the remaining 0-7 bits across bytes.
		// by may go up to 8 * data.length + 7; a larger count makes the first copy length
		// negative, which throws. An empty array throws at dest[0] below. Example: {0x81, 0x02}
		// rotated by 1 gives {0x02, 0x05}.
		byte[] dest = new byte[data.length];

		int bits = by;
		int bytes = bits / 8;

		if (bytes > 0)
		{
			//rotate by bytes
			System.arraycopy(data, bytes, dest, 0, data.length - bytes);
			System.arraycopy(data, 0, dest, data.length - bytes, bytes);
		}
		else
		{
			//simply copy src to dest
			System.arraycopy(data, 0, dest, 0, data.length);
		}
		// bits now left to rotate
		bits = bits % 8;
		// left shift count
		int leftShift = bits;
		//right shift count
		int rightShift = 8 - bits;
		// save the left most byte to later feed its high bits into the right most byte
		byte leftover = dest[0];

		// With no leftover bits the right shift is 8, which yields 0 from any masked byte, so the
		// byte rotation stands unchanged. i is declared outside the loop so it indexes the last
		// byte afterwards. For a one-byte array the loop is skipped and that byte rotates with
		// itself.
		int i = 0;
		//start at the left most byte and shift in the high bits
		// of the byte to the right of it
		for (i = 0; i < dest.length - 1; i++)
		{
			dest[i] = (byte) ((((dest[i] & 0xFF) << leftShift) | ((dest[i + 1] & 0xFF) >> rightShift)) & 0xFF);
		}
		// The last byte takes in the high bits of the saved first byte, since the loop has already
		// overwritten dest[0].
		dest[i] = (byte) ((((dest[i] & 0xFF) << leftShift) | ((leftover & 0xFF) >> rightShift)) & 0xFF);

		return dest;
	}//End rotateLeft

	/**
	 * Get a string-formatted data out of bounds description.
	 * 
	 * @param data
	 *            The current data.
	 * @param boundary
	 *            The boundary the current data exceeds.
	 * @param comparison
	 *            The comparison of the current data to the boundary.
	 * @return The data out of bounds description.
	 */
	private static final String formatDataOutOfBoundsString(long data, long boundary, char comparison)
	{
		// Takes longs so the int and long put methods can share it. The message reads like "Data
		// out of bounds, -1 < 0".
		StringBuffer sb = new StringBuffer();
		sb.append("Data out of bounds, ");
		sb.append(String.valueOf(data));
		sb.append(" ");
		sb.append(comparison);
		sb.append(" ");
		sb.append(String.valueOf(boundary));
		return sb.toString();
	}//End formatDataOutOfBoundsString

	/**
	 * Get a 24bit integer from a 3 byte array.
	 * 
	 * @param order
	 *            Endian order (LITTLE_ENDIAN = 0, BIG_ENDIAN = 1).
	 * @param data
	 *            The source data
	 * @return The integer, or 0 if data is null or not 3 bytes long
	 */
	public static final int byte3toInteger(int order, byte[] data)
	{
		int value = 0;

		// A null or wrong-length array returns 0, which cannot be told apart from a real zero
		// value.
		if ((data == null) || (data.length != 3))
		{
			return value;
		}
		if (order == LITTLE_ENDIAN)
		{
			value |= (data[0] & 0xFF) << 0;
			value |= (data[1] & 0xFF) << 8;
			value |= (data[2] & 0xFF) << 16;
		}
		else
		{
			value |= (data[2] & 0xFF) << 0;
			value |= (data[1] & 0xFF) << 8;
			value |= (data[0] & 0xFF) << 16;
		}
		// Only 24 bits are set, so the result is 0-16777215 and never negative. Big-endian {0x01,
		// 0x02, 0x03} gives 66051.
		value &= 0xFFFFFF;
		return value;
	}

	/**
	 * Check the status of a bitfield
	 * 
	 * @param value
	 *            The value to check
	 * @param bit
	 *            The bit field to check.
	 * @return True if all the bits are on, otherwise false
	 */
	public static final boolean isBitSet(int value, int bit)
	{
		// With a multi-bit mask this is true only if every bit is on. A mask of 0 is always true.
		return ((value & bit) == bit);
	}

	/**
	 * Turn on or off one or more bits in a 32bit integer.
	 * 
	 * @param value
	 *            The value to update
	 * @param bit
	 *            The bit field to update.
	 * @param on
	 *            True for on, otherwise false
	 * @return The updated value
	 */
	public static final int setBits(int value, int bit, boolean on)
	{
		int val = value;
		// bit may hold several bits, and all are set or all cleared together.
		if (on)
		{
			val |= bit;
		}
		else
		{
			val &= ~bit;
		}
		return val;
	}

	/**
	 * Convert an decimal string to a byte array
	 * 
	 * @param value
	 *            The decimal string
	 * @return The value as bytes, or null if a character is not a digit
	 */
	public static final byte[] toDigits(String value)
	{
		if (value != null)
		{
			int size = value.length();
			byte[] result = new byte[size];
			char c;
			int p = 0;

			for (int i = 0; i < size; i++)
			{
				c = value.charAt(i);
				// Any character outside '0'-'9', including signs and spaces, gives null. "123"
				// gives {1, 2, 3}, and "" gives an empty array.
				p = c - '0';
				if ((p < 0) || (p > 9))
				{
					return null;
				}
				result[i] = (byte) p;
			}
			return result;
		}

		return null;
	}

	/**
	 * Convert a byte array into an array of 4bit nibbles.
	 * 
	 * @param data
	 *            The data to convert
	 * @return The data in nibble form
	 */
	public static final byte[] byteToNibble(byte[] data)
	{
		if (data == null)
		{
			return null;
		}

		int size = data.length;
		byte[] result = new byte[size * 2];

		for (int i = 0; i < size; i++)
		{
			// The high nibble comes first, so {0xAB} becomes {0x0A, 0x0B}, and the result is
			// always twice as long.
			result[(i * 2) + 0] = (byte) ((data[i] & 0xF0) >> 4);
			result[(i * 2) + 1] = (byte) ((data[i] & 0x0F) >> 0);
		}

		return result;
	}

	/**
	 * Convert a nibble array into an array of 8bit bytes.
	 * 
	 * @param data
	 *            The data to convert
	 * @return The data in byte form
	 */
	public static final byte[] nibbleToByte(byte[] data)
	{
		byte[] result = null;

		if (data == null)
		{
			return result;
		}

		// Two nibbles make one byte, so an odd-length input returns null rather than a partial
		// result.
		int d = data.length % 2;
		if (d != 0)
		{
			return result;
		}

		int size = data.length / 2;
		result = new byte[size];

		for (int i = 0; i < size; i++)
		{
			result[i] = 0;
			// The upper 4 bits of each input byte are ignored, making this the inverse of
			// byteToNibble: {0x0A, 0x0B} gives {0xAB}.
			result[i] |= ((data[(i * 2) + 0] & 0x0F) << 4);
			result[i] |= ((data[(i * 2) + 1] & 0x0F) << 0);
		}

		return result;
	}

	/**
	 * Get the index of the first occurrence of a byte in a byte array
	 * 
	 * @param data
	 *            The data
	 * @param index
	 *            The start index
	 * @param s
	 *            The end index (exclusive)
	 * @param lookFor
	 *            The byte to locate
	 * @return The indexed position of the byte, -1 if not found
	 */
	public static final int indexOf(byte[] data, int index, int s, byte lookFor)
	{
		if (data == null)
		{
			return -1;
		}
		// s is an exclusive end and may exceed data.length, since the loop also stops at the array
		// end. The returned position is absolute, not relative to index.
		if (index > s)
		{
			return -1;
		}
		if (index < 0)
		{
			return -1;
		}

		int size = data.length;

		for (int i = index; (i < s) && (i < size); i++)
		{
			if (data[i] == lookFor)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get an ASCII string from a byte array that contains NULL terminated
	 * strings.
	 * 
	 * @param data
	 *            The data containing the string
	 * @param index
	 *            The start index
	 * @param idx
	 *            The number of NULL terminated strings to skip.
	 * @return The ascii string result, or an empty string if not found
	 */
	public static final String getNthAsciiString(byte[] data, int index, int idx)
	{
		int start = index;
		// data must be non-null, because its length is read before indexOf's null check.
		int s = data.length;
		int i = 0;
		// Each pass moves start just past the next NUL. If fewer than idx terminators remain, ""
		// is returned; an idx of 0 reads from index itself.
		for (; i < idx; i++)
		{
			start = indexOf(data, start, s, (byte) '\0');
			if (start == -1)
			{
				return "";
			}
			start++;
		}

		return getAsciiString(data, start, s - start);
	}

}
