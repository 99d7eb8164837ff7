package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

import uu.toolbox.logging.UULog;

/**
 * Class for storing and retrieving data types in and out of a byte array.
 * The put methods return the number of bytes written (for chaining).
 * The byteOrder value selects LITTLE_ENDIAN or BIG_ENDIAN for multi-byte types.
 */
public final class BitConverter
{
    /**
     * Constant for little endian
     */
    public static final int LITTLE_ENDIAN = 0;

    /**
     * Constant for big endian
     */
    public static final int BIG_ENDIAN = 1;

    /**
     * Size of a boolean value in bytes.
     */
    public static final int BOOLEAN_SIZE = 1;

    /**
     * Size of an int16 (short) in bytes.
     */
    public static final int INT16_SIZE = 2;

    /**
     * Size of an int64 (long) in bytes.
     */
    public static final int INT64_SIZE = 8;

    /**
     * Size of an int32 in bytes.
     */
    public static final int INT32_SIZE = 4;

    /**
     * Size of an int8 (byte) in bytes.
     */
    public static final int INT8_SIZE = 1;

    /**
     * Min value of an Unsigned int32 (long).
     */
    public static final long UINT32_MIN = 0;

    /**
     * Max value of an Unsigned int32 (long).
     */
    public static final long UINT32_MAX = 0xffffffffL;

    /**
     * Size of an Unsigned int32 (long) in bytes.
     */
    public static final int UINT32_SIZE = INT32_SIZE;

    /**
     * Min value of an Unsigned int16 (int/char/short).
     */
    public static final int UINT16_MIN = 0;

    /**
     * Max value of an Unsigned int16 (int/char/short).
     */
    public static final int UINT16_MAX = 0xffff;

    /**
     * Size of an Unsigned int16 (int) in bytes.
     */
    public static final int UINT16_SIZE = INT16_SIZE;

    /**
     * Min value of an Unsigned int8 (short).
     */
    public static final short UINT8_MIN = 0;

    /**
     * Max value of an Unsigned int8 (short).
     */
    public static final short UINT8_MAX = 0xff;

    /**
     * Size of an Unsigned int8 (short) in bytes.
     */
    public static final int UINT8_SIZE = INT8_SIZE;

    /**
     * Converts the ascii hex characters in the given range to their byte values.
     * 
     * @param bytes byte array
     * @param stIndex Starting Position
     * @param length Number of bytes
     * @return byte array of hex values
     */
    public static final byte[] asciiHexToByte(byte[] bytes, int stIndex, int length)
    {
        return StringTools.hexToByte(StringTools.byteToAscii(bytes, stIndex, length));
    }

    /**
     * Converts an array of ascii hex characters to their byte values.
     * @param bytes Array of bytes
     * @return byte array of hex values
     */
    public static final byte[] asciiHexToByte(byte[] bytes)
    {
        // The whole array is converted, and a null array throws here.
        return asciiHexToByte(bytes,  0, bytes.length);
    }

    /**
     * Transforms 3 single byte into a 24 integer using the indicated byte order.
     * @param order LITTLE_ENDIAN or BIG_ENDIAN
     * @param bytes array of 3 bytes
     * @return 24 bit integer
     */
    public static final int byte3toInteger(final int order, final byte[] bytes)
    {
        int value = 0;
        // A null array or one that is not exactly three bytes gives 0, which cannot be told apart
        // from a stored zero.
        if (bytes == null || bytes.length != 3) return 0;

        // Any order value other than LITTLE_ENDIAN is read as big endian. The same holds for every
        // byte-order switch in this class.
        switch (order)
        {
            case LITTLE_ENDIAN:
                // Example: little endian {0x01, 0x02, 0x03} -> 0x030201.
                value = ((bytes[0] & 0xFF) << 0) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16);
                break;

            default: // BIG_ENDIAN
                value = ((bytes[2] & 0xFF) << 0) | ((bytes[1] & 0xFF) << 8) | ((bytes[0] & 0xFF) << 16);
                break;
        }
        // The result is never sign-extended, so {0xFF, 0xFF, 0xFF} gives 16777215, not -1.
        value &= 0xFFFFFF;
        return value;
    }

    /**
     * Transforms an array of bytes to an array of nibbles.
     * @param bytes Array of bytes
     * @return byte array of nibbles
     */
    public static final byte[] byteToNibble(final byte[] bytes)
    {
        byte nibbles[] = null;

        if (bytes == null) return null;
        nibbles = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking before the shift avoids sign extension, so (byte)0xAB gives 0xA, not a
            // negative value. Output length is twice the input. This is the inverse of
            // nibbleToByte.
            nibbles[i * 2 + 0] = (byte)((bytes[i] & 0xF0) >> 4);
            nibbles[i * 2 + 1] = (byte)((bytes[i] & 0x0F) >> 0);
        }
        return nibbles;
    }

    /**
     * @param bytes the bytes to read from
     * @param stIndex where to start getting from
     * @return the long datetime of the calendar time stored at stIndex
     */
    public static long calendarTimeAtIndex(@NonNull byte[] bytes, int stIndex)
    {
        CalendarTime calTime = new CalendarTime();
        calTime.get(bytes, stIndex);
        return calTime.toLongDateTime();
    }

    /**
     * Copies bytes from the srcPos of the source byte array to the destPos of the destination byte array.
     * @param srcData Source byte array
     * @param srcPos Source start positition
     * @param dstData Destination byte array
     * @param destPos Destination start position
     * @param length Number of bytes to copy
     * @return number of bytes copied
     */
    public static final int copyBytes(byte[] srcData, int srcPos, byte[] dstData, int destPos, int length)
    {
        // Returns length so callers can advance a write position. Null arrays or an out-of-range
        // span throw.
        System.arraycopy(srcData, srcPos, dstData, destPos, length);
        return length;
    }

    private static final String formatDataOutOfBoundsString(long data, long bounds, char op)
    {
        // Example: formatDataOutOfBoundsString(300, 255, '>') -> "Data out of bounds, 300 > 255".
        return new StringBuffer().append("Data out of bounds, ").append(String.valueOf(data)).append(" ").append(op).append(" ").append(String.valueOf(bounds)).toString();
    }

    /**
     * Return 24 bit integer starting at index after converting it to a integer.
     * @param byteOrder Byte Order
     * @param bytes Array of bytes
     * @param stIndex Starting position
     * @return integer containing 24 bits of significance
     */
    public static final int get3ByteIntegerAtIndex(int byteOrder, byte[] bytes, int stIndex)
    {
        byte[] b = new byte[3];
        // Exactly three bytes are copied, so arraycopy throws when fewer than three remain after
        // stIndex.
        BitConverter.copyBytes(bytes, stIndex, b, 0 , 3);
        return byte3toInteger(byteOrder, b);
    }

    /**
     * Returns the ascii string after converting the bytes.
     * @param b Byte array
     * @param index Starting position
     * @param length Number of bytes
     * @return ascii string
     */
    public static final String getAsciiString(byte[] b, int index, int length)
    {
        return StringTools.byteToAscii(b, index, length);
    }

    /**
     * Returns the ascii string after converting the bytes.  The byte will be considered to be a raw-bytes for a string of numbers.
     * For example, the integer 123 (a four-byte value) converted to a string (would require 3 bytes to rep).  The byte array would
     * look like this: | 1 | 2 | 3 | .  This function would then return "123" as the string (with no null term).
     * @param b Byte array
     * @param index Starting position
     * @param length Number of bytes
     * @return ascii string
     */
    public static final String getAsciiStringFromRawNumberBytes(byte[] b, int index, int length)
    {
        return StringTools.byteNumberToAscii(b, index, length);
    }

    /**
     * Returns a 4 digit BCD(Binary Coded Decimal) integer value.
     * Takes the starting position and derives the value.
     * Each byte holds two decimal digits, one per nibble, the high nibble first.
     * @param bytes Array of bytes
     * @param setPos Starting position
     * @return Integer
     */
    public static final int getBCD16(byte[] bytes, int setPos)
    {
        int value = 0;
        int pos = setPos;

        // Nibbles are not checked to be 0 to 9, so a nibble of 0xA adds 10000 here. Example:
        // {0x12, 0x34} -> 1234. Reads bytes[setPos] and bytes[setPos + 1].
        value += ((bytes[pos] & 0xF0) >> 4) * 1000;
        value += ((bytes[pos] & 0x0F) >> 0) * 100;
        pos += 1;
        value += ((bytes[pos] & 0xF0) >> 4) * 10;
        value += ((bytes[pos] & 0x0F) >> 0) * 1;

        return value;
    }

    /**
     * Returns an 8 digit BCD(Binary Coded Decimal) integer value.
     * Takes the starting position and derives the value.
     * Each byte holds two decimal digits, one per nibble, the high nibble first.
     * @param bytes Array of bytes
     * @param setPos Starting Position
     * @return Long integer
     */
    public static final long getBCD32(byte[] bytes, int setPos)
    {
        long value = 0L;
        int pos = setPos;

        // Reads four bytes from setPos. Example: {0x12, 0x34, 0x56, 0x78} -> 12345678.
        value += ((bytes[pos] & 0xF0) >> 4) * 10000000L;
        value += ((bytes[pos] & 0x0F) >> 0) * 1000000L;
        pos += 1;
        value += ((bytes[pos] & 0xF0) >> 4) * 100000L;
        value += ((bytes[pos] & 0x0F) >> 0) * 10000L;
        pos += 1;
        value += ((bytes[pos] & 0xF0) >> 4) * 1000;
        value += ((bytes[pos] & 0x0F) >> 0) * 100;
        pos += 1;
        value += ((bytes[pos] & 0xF0) >> 4) * 10;
        value += ((bytes[pos] & 0x0F) >> 0) * 1;

        return value;
    }

    /**
     * Returns a 2 digit BCD(Binary Coded Decimal) integer value.
     * Takes the starting position and derives the value.
     * The byte holds two decimal digits, one per nibble, the high nibble first.
     * @param bytes Array of bytes
     * @param stIndex Starting position
     * @return Integer
     */
    public static final int getBCD8(byte[] bytes, int stIndex)
    {
        int value = 0;
        int pos = stIndex;

        // Example: 0x42 -> 42. A nibble above 9 is not rejected.
        value += ((bytes[pos] & 0xF0) >> 4) * 10;
        value += ((bytes[pos] & 0x0F) >> 0) * 1;

        return value;
    }

    /**
     *   Returns true if the byte is 0x01, otherwise false.
     * @param b Byte array
     * @param index Starting position
     * @return true if the byte is one
     */
    public static final boolean getBoolean(byte[] b, int index)
    {
        // Only exactly 0x01 reads as true. 0x02 or 0xFF read as false.
        return ((b[index] & 0xff) == 1);
    }

    /**
     *   Returns the ascii hex string after converting the bytes to ascii.
     * @param b Byte array
     * @param index Starting position
     * @param length Number of bytes
     * @return hex string
     */
    public static final String getHexString(byte[] b, int index, int length)
    {
        return StringTools.byteToHex(b, index, length);
    }

    /**
     * Returns an 16 bit integer of the array of bytes starting at index
     * @param byteOrder Byte order
     * @param bytes byte array
     * @param stIndex Starting position
     * @return A signed short
     */
    public static final short getInt16(int byteOrder, byte[] bytes, int stIndex)
    {
        short value = 0;
        int pos = stIndex;

        switch (byteOrder)
        {
            case LITTLE_ENDIAN:
                // The shift binds tighter than &, so each byte is masked with 0xFF. This keeps a
                // negative byte from sign-extending over the other byte. The short cast makes the
                // result signed: big endian {0xFF, 0xFE} -> -2.
                value = (short)((value << 0)  | (short)( bytes[pos + 1] & 0xFFL << 0));
                value = (short)((value << 8)  | (short)( bytes[pos + 0] & 0xFFL << 0));
                break;

            default: // BIG_ENDIAN
                value = (short)((value << 0) | (short)( bytes[pos + 0] & 0xFFL << 0));
                value = (short)((value << 8) | (short)( bytes[pos + 1] & 0xFFL << 0));
                break;
        }

        return value;
    }

    /**
     * Returns an 32 bit integer of the array of bytes starting at index
     * @param byteOrder Byte order
     * @param bytes Array of bytes
     * @param stIndex Starting position
     * @return Signed integer
     */
    public static final int getInt32(int byteOrder, byte[] bytes, int stIndex)
    {
        int value = 0;
        int pos = stIndex;
        switch (byteOrder)
        {
            case LITTLE_ENDIAN:
                // Each step shifts the bytes read so far up by 8 and ORs in the next one. Little
                // endian therefore starts from the highest index. Example: {0xFF, 0xFF, 0xFF,
                // 0xFF} -> -1.
                value = ((value << 0) | (bytes[pos + 3] & 0xFF << 0));
                value = ((value << 8) | (bytes[pos + 2] & 0xFF << 0));
                value = ((value << 8) | (bytes[pos + 1] & 0xFF << 0));
                value = ((value << 8) | (bytes[pos + 0] & 0xFF << 0));
                break;

            default: // BIG_ENDIAN
                value = ((value << 0) | (bytes[pos + 0] & 0xFF << 0));
                value = ((value << 8) | (bytes[pos + 1] & 0xFF << 0));
                value = ((value << 8) | (bytes[pos + 2] & 0xFF << 0));
                value = ((value << 8) | (bytes[pos + 3] & 0xFF << 0));
                break;
        }

        return value;
    }

    /**
     * Returns an 64 bit integer of the array of bytes starting at index.
     * @param order Byte order
     * @param bytes byte array
     * @param stIndex starting position
     * @return Long integer
     */
    public static final long getInt64(int order, byte[] bytes, int stIndex)
    {
        long value = 0L;
        int pos = stIndex;

        switch (order)
        {
            case LITTLE_ENDIAN:
                // The long mask keeps each byte to 8 bits before the OR. All 8 bytes from stIndex
                // must exist.
                value = ((value << 0) | (long)( bytes[pos + 7] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 6] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 5] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 4] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 3] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 2] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 1] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 0] & 0xFFL << 0));
                break;

            default: // BIG_ENDIAN
                value = ((value << 0) | (long)( bytes[pos + 0] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 1] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 2] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 3] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 4] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 5] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 6] & 0xFFL << 0));
                value = ((value << 8) | (long)( bytes[pos + 7] & 0xFFL << 0));
                break;
        }

        return value;
    }

    /**
     * Returns an 8 bit integer of the array of bytes starting at index 
     * @param b Array of bytes
     * @param index starting position
     * @return byte
     */
    public static final byte getInt8(byte[] b, int index)
    {
        return b[index];
    }

    /**
     * Returns the nth-ascii string after converting the bytes.
     * Strings are separated by zero bytes; the first len strings from index are skipped
     * and the rest of the array from there is returned as ascii.
     * @param b Byte array
     * @param index The start position
     * @param len Number of zero terminated strings to skip
     * @return ascii string, or an empty string if there are not enough strings
     */
    public static final String getNthAsciiString(byte[] b, int index, int len)
    {
        int subIndex = index;
        int max = b.length;

        // With len 0 no strings are skipped, and the text starts at index.
        for (int i = 0; i < len; i++)
        {
            // Finds the zero byte ending the current string. A missing terminator returns ""
            // instead of a partial string.
            subIndex = indexOf(b, subIndex, max, (byte)0);
            if (subIndex == -1) return "";
            // Step past the zero byte. Without this, the next search would find the same
            // terminator again.
            subIndex++;
        }
        return getAsciiString(b, subIndex, max - subIndex);
    }

    /**
     * Returns an 16 bit unsigned integer of the array of bytes starting at index
     * @param order Byte order
     * @param bytes Array of bytes
     * @param stIndex Starting position
     * @return Integer
     */
    public static final int getUInt16(int order, byte[] bytes, int stIndex)
    {
        int value = 0;
        int pos = stIndex;

        switch (order)
        {
            case LITTLE_ENDIAN:
                // Always 0 to 65535. Example: little endian {0x34, 0x12} -> 0x1234 = 4660.
                value = ((value << 0)  | ( bytes[pos + 1] & 0x0000FF << 0));
                value = ((value << 8)  | ( bytes[pos + 0] & 0x0000FF << 0));
                break;

            default: // BIG_ENDIAN
                value = ((value << 0)  | ( bytes[pos + 0] & 0x0000FF << 0));
                value = ((value << 8)  | ( bytes[pos + 1] & 0x0000FF << 0));
                break;
        }

        return value;
    }

    /**
     * Returns an 32 bit unsigned integer of the array of bytes starting at index
     * @param order Byte order
     * @param bytes Array of bytes
     * @param stIndex int
     * @return Long integer
     */

    public static final long getUInt32(int order, byte[] bytes, int stIndex)
    {
        long value = 0L;
        int pos = stIndex;
        switch (order)
        {
            case LITTLE_ENDIAN:
                // The long mask keeps each byte unsigned, so the result is 0 to UINT32_MAX.
                // Example: big endian {0xFF, 0xFF, 0xFF, 0xFE} -> 4294967294.
                value = ((value << 0) | ( bytes[pos + 3] & 0x000000FFL << 0));
                value = ((value << 8) | ( bytes[pos + 2] & 0x000000FFL << 0));
                value = ((value << 8) | ( bytes[pos + 1] & 0x000000FFL << 0));
                value = ((value << 8) | ( bytes[pos + 0] & 0x000000FFL << 0));
                break;

            default: // BIG_ENDIAN
                value = ((value << 0) | ( bytes[pos + 0] & 0x000000FFL << 0));
                value = ((value << 8) | ( bytes[pos + 1] & 0x000000FFL << 0));
                value = ((value << 8) | ( bytes[pos + 2] & 0x000000FFL << 0));
                value = ((value << 8) | ( bytes[pos + 3] & 0x000000FFL << 0));
                break;
        }

        value &= 0xFFFFFFFFL;
        return value;
    }

    /**
     * Returns an 8 bit unsigned integer of the array of bytes starting at index
     * @param bytes Array of bytes
     * @param index Index
     * @return unsigned byte
     */
    public static final int getUInt8(byte[] bytes, int index)
    {
        // Masking gives 0 to 255, so 0xFF reads as 255 rather than -1.
        return (bytes[index] & 0x00FF);
    }

    /**
     *   Returns the index of the byte indicated starting at stIndex
     * @param bytes The array of bytes
     * @param stIndex The starting index
     * @param len Size of array
     * @param b The byte
     * @return index
     */
    public static final int indexOf(byte[] bytes, int stIndex, int len, byte b)
    {
        if (bytes == null)         return -1;
        // Searches [stIndex, len). stIndex equal to len finds nothing, and a len past the array
        // end stops at the array end.
        if (stIndex > len)         return -1;
        if (stIndex < 0)           return -1;

        int max = bytes.length;

        for (int i = stIndex; i < len; i++)
        {
            if (i >= max) return -1;
            if (bytes[i] == b)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     *   Returns the index of the byte sequence indicated starting at stIndex
     * @param bytes The array of bytes
     * @param stIndex The starting index
     * @param len End of the search range
     * @param pattern The byte sequence to look for
     * @return index
     */
    public static final int indexOf(byte[] bytes, int stIndex, int len, byte[] pattern)
    {
        if (bytes == null)                   return -1;
        if (pattern == null)                 return -1;
        if (stIndex > len)                   return -1;
        if (stIndex < 0)                     return -1;
        if (pattern.length > bytes.length)   return -1;

        int patternLength = pattern.length;
        int lastStart = bytes.length - patternLength;
        int end = len;
        // Capping the end at bytes.length - pattern.length + 1 keeps bytes[i + j] inside the array. An
        // empty pattern matches at stIndex whenever the loop runs.
        if (lastStart + 1 < end) end = lastStart + 1;

        for (int i = stIndex; i < end; i++)
        {
            boolean match = true;
            for (int j = 0; j < patternLength && match; j++)
            {
                match = (bytes[i + j] == pattern[j]);
            }
            if (match)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Transforms an array of nibbles to bytes.
     * It is required to be a array with an even number of entries.
     * @param nibbles Array of bytes
     * @return byte array
     */
    public static final byte[] nibbleToByte(final byte[] nibbles)
    {
        byte bytes[] = null;

        if (nibbles == null) return null;

        // An odd count gives null rather than a partial result.
        if (nibbles.length % 2 != 0)
        {
            return null;
        }
        bytes = new byte[nibbles.length / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = 0;
            // Only the low four bits of each nibble are used, so entries above 15 lose their high
            // bits. Example: {0x1, 0x2} -> 0x12.
            bytes[i] |= (byte)((nibbles[i * 2 + 0] & 0x0F) << 4);
            bytes[i] |= (byte)((nibbles[i * 2 + 1] & 0x0F) << 0);
        }
        return bytes;
    }

    /**
     *   Copies bytes from the ascii string numBytes long based on the start position.
     *   "HELLO" with 10 bytes is : H,E,L,L,O,0,0,0,0,0
     * @param b Array of bytes
     * @param index Start position
     * @param asciiStr ascii string
     * @param numBytes Number of bytes
     * @return The number of bytes copied into.
     */
    public static final int putAsciiString(byte[] b, int index, String asciiStr, int numBytes)
    {
        // The field is zeroed first, so a shorter string leaves trailing zero bytes. A string that
        // converts to null leaves the field all zero.
        zeroBytes(b, index, numBytes);
        final byte[] ascii = StringTools.asciiToByte(asciiStr);
        if (ascii != null)
        {
            final int tmp = ascii.length;
            // Bytes beyond numBytes are dropped. The return value is numBytes whatever the string
            // length.
            System.arraycopy(ascii, 0, b, index, (tmp > numBytes ? numBytes : tmp));
        }
        return numBytes;
    }

    /**
     * Accepts an integer and puts a 4-digit BCD(Binary Coded Decimal) 
     * value into the byte array.
     * Takes bcdInt and puts it into the array.
     * Each byte holds two decimal digits, one per nibble, the high nibble first.
     * @param b Array of bytes
     * @param index starting position
     * @param bcdInt Integer
     * @return The number of bytes added to the array 
     */
    public static final int putBCD16(byte[] b, int index, final int bcdInt)
    {
        int pos = index;
        int put = bcdInt;
        int pow = 1000;

        // The divisor runs 1000, 100, 10, 1 across the two bytes and ends at 0. More iterations
        // would divide by zero.
        for (int i = 0; i < UINT16_SIZE; i++)
        {
            // The byte must be cleared first, because both nibbles are OR-ed in and old bits would
            // otherwise mix into the result.
            b[pos] = 0;
            // Expects 0 to 9999, giving 1234 -> {0x12, 0x34}. For larger values put / 1000 exceeds
            // 9, and only its low four bits survive.
            b[pos] |= (byte)(((put / pow) & 0x0F) << 4);
            put = put % pow;
            pow = pow / 10;
            b[pos] |= (byte)(((put / pow) & 0x0F) << 0);
            put = put % pow;
            pow = pow / 10;
            pos += 1;
        }
        return pos - index;
    }

    /**
     * Puts a 8-digit BCD(Binary Coded Decimal) value into the byte array.
     * Takes bcdLong and puts in the array.
     * Each byte holds two decimal digits, one per nibble, the high nibble first.
     * @param b Array of bytes
     * @param index starting position
     * @param bcdLong Long Integer
     * @return The number of bytes added to the array
     */
    public static final int putBCD32(byte[] b, int index, long bcdLong)
    {
        int pos = index;
        long put = bcdLong;
        int pow = 10000000;

        // The divisor runs 10000000 down to 1 over four bytes, two digits per byte, and ends at 0
        // after the last byte.
        for (int i = 0; i < UINT32_SIZE; i++)
        {
            b[pos] = 0;
            // Expects 0 to 99999999, giving 12345678 -> {0x12, 0x34, 0x56, 0x78}. Only the low
            // four bits of each quotient are stored.
            b[pos] |= (byte)((put / pow & 0x0F) << 4);
            put = put % pow; pow = pow / 10;
            b[pos] |= (byte)((put / pow & 0x0F) << 0);
            put = put % pow; pow = pow / 10;
            pos += 1;
        }
        return pos - index;
    }

    /**
     * Puts a 2-digit BCD(Binary Coded Decimal) value into the byte array.
     * Takes bcdByte and puts it into the array.
     * The byte holds two decimal digits, one per nibble, the high nibble first.
     * @param b Array of bytes
     * @param index Starting position
     * @param bcdByte byte
     * @return the number of bytes added to the array, always one
     */
    public static final int putBCD8(byte[] b, int index, int bcdByte)
    {
        // Cleared before the nibbles are OR-ed in. Expects 0 to 99, giving 42 -> 0x42.
        b[index] = 0;
        b[index] |= (byte)(((bcdByte / 10) & 0x0F) << 4);
        b[index] |= (byte)(((bcdByte % 10) & 0x0F) << 0);
        return 1;
    }

    /**
     * Puts a boolean value into the array.
     * If boolVal is true, b[index] = 0x01 else b[index] = 0x00.
     * @param b Array of bytes
     * @param index Index
     * @param boolVal boolean
     * @return the number of bytes added to the array, always size of BOOLEAN_SIZE
     */
    public static final int putBoolean(byte[] b, int index, boolean boolVal)
    {
        b[index] = (byte)((boolVal) ? 1 : 0);
        return 1;
    }

    /**
     *   Copies bytes based on the String hex value numBytes long, based on the start position.
     * If the length of the hex string is actually longer than the requested length that much is 
     * copied into the bin buffer.  The bin buffer end result should never be bigger than the 
     * requested length. Hex = "e8f", len = 1
     * bin : 0xe8
     * Hex = e8f, len = 2
     * Bin : 0x0e, 0x8f
     * Hex = e8f, len = 3
     * Bin : 0x00, 0x0e, 0x8f
     * 
     * @param b Array of bytes
     * @param index Starting position
     * @param hexStr Hex string
     * @param numBytes Number of bytes
     * @return The number of bytes copied into.
     *     
     */
    public static final int putHexString(byte[] b, int index, String hexStr, int numBytes)
    {
        // Zeroing first means unused bytes stay zero. Converted bytes are copied from index
        // onward, and any beyond numBytes are dropped.
        zeroBytes(b, index, numBytes);
        final byte[] hex = StringTools.hexToByte(hexStr);

        if (hex != null)
        {
            final int tmp = hex.length;
            System.arraycopy(hex, 0, b, index, (tmp > numBytes ? numBytes : tmp));
        }
        return numBytes;
    }

    /**
     * Takes s 16 bit integer and puts it into the array.
     * @param byteOrder Endianness
     * @param b Array of bytes
     * @param index Starting position
     * @param val 16 bit integer
     * @return the number of bytes added to the array, always INT16_SIZE
     */
    public static final int putInt16(int byteOrder, byte[] b, int index, short val)
    {
        switch (byteOrder)
        {
            case LITTLE_ENDIAN:
                b[index + 0] = (byte)((( val & 0x00FF) >> 0));
                // The short is promoted to int with sign extension. Masking with 0xFF00 still
                // isolates the high byte.
                b[index + 1] = (byte)((( val & 0xFF00) >> 8));
                break;

            default: // BIG ENDIAN
                b[index + 1] = (byte)((( val & 0x00FF) >> 0));
                b[index + 0] = (byte)((( val & 0xFF00) >> 8));
                break;
        }
        return INT16_SIZE;
    }

    /**
     * Takes a signed integer and puts it into the array.
     * 
     * @param byteOrder Endianness
     * @param b Array of bytes
     * @param index Starting position
     * @param val 32 bit integer
     * @return The number of bytes added to the array, always INT32_SIZE
     */
    public static final int putInt32(int byteOrder, byte[] b, int index, int val)
    {
        switch (byteOrder)
        {
            case LITTLE_ENDIAN:
                b[index + 0] = (byte)(((val & 0x000000FF) >> 0));
                b[index + 1] = (byte)(((val & 0x0000FF00) >> 8));
                b[index + 2] = (byte)(((val & 0x00FF0000) >> 16));
                // The arithmetic shift sign-extends the top byte, but the byte cast keeps only its
                // low 8 bits, so negative values are written correctly.
                b[index + 3] = (byte)(((val & 0xFF000000) >> 24));
                break;

            default: // BIG ENDIAN
                b[index + 3] = (byte)(((val & 0x000000FF) >> 0));
                b[index + 2] = (byte)(((val & 0x0000FF00) >> 8));
                b[index + 1] = (byte)(((val & 0x00FF0000) >> 16));
                b[index + 0] = (byte)(((val & 0xFF000000) >> 24));
                break;
        }
        return INT32_SIZE;
    }

    /**
     * Puts a long int into the array.
     * @param byteOrder Big or Little endian
     * @param b Array of bytes
     * @param index Index
     * @param val Long
     * @return Always INT64_SIZE
     */
    public static final int putInt64(int byteOrder, byte[] b, int index, long val)
    {
        switch (byteOrder)
        {
            case LITTLE_ENDIAN:
                b[index + 0] = (byte)(((val & 0x00000000000000FFL) >> 0));
                b[index + 1] = (byte)(((val & 0x000000000000FF00L) >> 8));
                b[index + 2] = (byte)(((val & 0x0000000000FF0000L) >> 16));
                b[index + 3] = (byte)(((val & 0x00000000FF000000L) >> 24));
                b[index + 4] = (byte)(((val & 0x000000FF00000000L) >> 32));
                b[index + 5] = (byte)(((val & 0x0000FF0000000000L) >> 40));
                b[index + 6] = (byte)(((val & 0x00FF000000000000L) >> 48));
                // As with putInt32, the sign-extending shift is harmless because only the low 8
                // bits reach the array.
                b[index + 7] = (byte)(((val & 0xFF00000000000000L) >> 56));
                break;

            default: // BIG ENDIAN
                b[index + 7] = (byte)(((val & 0x00000000000000FFL) >> 0));
                b[index + 6] = (byte)(((val & 0x000000000000FF00L) >> 8));
                b[index + 5] = (byte)(((val & 0x0000000000FF0000L) >> 16));
                b[index + 4] = (byte)(((val & 0x00000000FF000000L) >> 24));
                b[index + 3] = (byte)(((val & 0x000000FF00000000L) >> 32));
                b[index + 2] = (byte)(((val & 0x0000FF0000000000L) >> 40));
                b[index + 1] = (byte)(((val & 0x00FF000000000000L) >> 48));
                b[index + 0] = (byte)(((val & 0xFF00000000000000L) >> 56));
                break;
        }
        return INT64_SIZE;
    }

    /**
     * Takes a signed byte and puts it into the array.
     * The value is to be in the range -128 to 127.
     * @param b Array of bytes
     * @param index Starting position
     * @param val byte
     * @return The number of bytes added to the array is always one.
     */
    public static final int putInt8(byte[] b, int index, byte val)
    {
        b[index] = val;
        return 1;
    }

    /**
     * Takes a 16 bit unsigned integer and puts it into the array.
     * @param order Byte order
     * @param b Array of bytes
     * @param index index
     * @param val Unsigned integer
     * @return The number of bytes added to the array is always two
     * @throws IllegalArgumentException if val is outside 0 to 0xFFFF
     */
    public static final int putUInt16(int order, byte[] b, int index, int val)
        throws IllegalArgumentException
    {
        // Range checks come before any write, so a rejected value leaves the array untouched.
        // Example message: "Data out of bounds, 70000 > 65535".
        if (val < 0)
            throw new IllegalArgumentException(formatDataOutOfBoundsString(val, 0, '<'));
        if (val > 0xffffL)
            throw new IllegalArgumentException(formatDataOutOfBoundsString(val, 0xffffL, '>'));
        switch (order)
        {
            case LITTLE_ENDIAN:
                b[index + 0] = (byte)(((val & 0x000000FF) >> 0));
                b[index + 1] = (byte)(((val & 0x0000FF00) >> 8));
                break;

            default: // BIG_ENDIAN
                b[index + 1] = (byte)(((val & 0x000000FF) >> 0));
                b[index + 0] = (byte)(((val & 0x0000FF00) >> 8));
                break;
        }
        return UINT16_SIZE;
    }

    /**
     * Takes a 32 bit unsigned integer and puts it into the array.
     * @param order Byte order
     * @param b Array of bytes
     * @param starPos starting position
     * @param val 32 bit unsigned integer
     * @return The number of bytes added to the array, always UINT32_SIZE
     * @throws IllegalArgumentException if val is outside 0 to UINT32_MAX
     */
    public static final int putUInt32(int order, byte[] b, int starPos, long val)
        throws IllegalArgumentException
    {
        // Both checks come before writing. The value is taken as a long so the full 0 to
        // 0xFFFFFFFF range can be passed.
        if (val < 0)
            throw new IllegalArgumentException(formatDataOutOfBoundsString(val, 0L, '<'));
        if (val > UINT32_MAX)
            throw new IllegalArgumentException(formatDataOutOfBoundsString(val, UINT32_MAX, '>'));
        switch (order)
        {
            case LITTLE_ENDIAN:
                b[starPos + 0] = (byte)((0xFFL & val) >> 0);
                b[starPos + 1] = (byte)((0xFF00L & val) >> 8);
                b[starPos + 2] = (byte)((0xFF0000L & val) >> 16);
                b[starPos + 3] = (byte)((0xFF000000L & val) >> 24);
                break;

            default: // BIG_ENDIAN
                b[starPos + 3] = (byte)((0xFFL & val) >> 0);
                b[starPos + 2] = (byte)((0xFF00L & val) >> 8);
                b[starPos + 1] = (byte)((0xFF0000L & val) >> 16);
                b[starPos + 0] = (byte)((0xFF000000L & val) >> 24);
                break;
        }
        return UINT32_SIZE;
    }

    /**
     * Takes an 8 bit unsigned integer and puts it into the array.
     * The value is to be within 0x00 to 0xFF.
     * @param b Array of bytes
     * @param index Index of the position to start at.
     * @param val unsigned integer
     * @return The number of bytes added to the array is always one.
     * @throws IllegalArgumentException if val is outside 0 to 0xFF
     */
    public static final int putUInt8(byte[] b, int index, int val)
        throws IllegalArgumentException
    {
        // Rejects values outside 0 to 255 before writing anything.
        if (val < 0)
            throw new IllegalArgumentException(formatDataOutOfBoundsString(val, 0L, '<'));
        if (val > 0xFFL)
            throw new IllegalArgumentException(formatDataOutOfBoundsString(val, 0xFFL, '>'));
        b[index] = (byte)(0xFF & val);
        return 1;
    }

    /**
     * Rotate an array of bytes, treating bits within the array as if they are contiguous,
     * and start from the lowest order byte.
     * @param bytes bytes to cycle over
     * @param bitCount bits to shift
     * @return the shifted bytes
     */
    public static final byte[] rotateLeft(final byte[] bytes, int bitCount)
    {
        byte[] copyBytes = new byte[bytes.length];
        // The whole-byte part of the rotation moves bytes toward index 0 and wraps the leading
        // ones to the end. bitCount / 8 must not exceed bytes.length, or the copy length goes
        // negative and arraycopy throws.
        int byteShiftOffset = bitCount / 8;

        if (byteShiftOffset > 0)
        {
            System.arraycopy((byte[]) bytes, byteShiftOffset, (byte[]) copyBytes, 0, bytes.length - byteShiftOffset);
            System.arraycopy((byte[]) bytes, 0, (byte[]) copyBytes, bytes.length - byteShiftOffset, byteShiftOffset);
        }
        else
        {
            System.arraycopy((byte[]) bytes, 0, (byte[]) copyBytes, 0, bytes.length);
        }
        final int tmpBitShift = bitCount % 8;
        final int mask = 8 - tmpBitShift;
        // The first byte must be saved before the loop, because the loop overwrites copyBytes[0]
        // first and the last byte needs the original top bits to wrap them around.
        final byte topByte = copyBytes[0];
        int i = 0;
        while (i < copyBytes.length - 1)
        {
            // Each byte is shifted left by the bit remainder and takes its low bits from the top
            // (8 - remainder) bits of the next byte; the byte cast drops the bit pushed past bit
            // 7. With a remainder of 0, mask is 8 and the next byte adds nothing. Example: {0x80,
            // 0x01} rotated by 1 gives {0x00, 0x03}.
            copyBytes[i] = (byte)(((short)(copyBytes[i] & 255)) << tmpBitShift | ((short)(255 & (copyBytes[(i + 1)]))) >> mask & 255);
            ++i;
        }
        copyBytes[i] = (byte)(((int)(((short)(255 & topByte)) >> mask | (short)(255 & (copyBytes[i])) << tmpBitShift)) & 255);
        return copyBytes;
    }

    /**
     * Reads a few bytes in likely indicating Ticks
     * DayTicks is 2 bytes, the days since 1/1/2000
     * TimeTIcks is 2 bytes, 16 ticks per min
     * @param bytes the bytes
     * @param stIndex where to start reading
     * @return the long datetime
     */
    public static final long rtcTimeAtIndex(byte[] bytes, int stIndex)
    {
        // Time ticks are read from the first two bytes and day ticks from the next two, both
        // little endian. This is the reverse of the order in the method comment.
        long timeTicks = getUInt16(LITTLE_ENDIAN, bytes, stIndex);
        long dayTicks = getUInt16(LITTLE_ENDIAN, bytes, stIndex + 2);
        long longDateTime = 0;
        String string = "";
        // Sixteen ticks per minute makes one tick 3750 ms. The division is done in double so
        // partial minutes are kept, and the cast truncates to whole milliseconds. Example:
        // dayTicks 1 and timeTicks 32 give the base plus one day and two minutes.
        longDateTime = (long)(DateTools.getUtcDateMilliseconds(2000, 1, 1, 0, 0, 0)
            + (dayTicks * 24 * 60 * 60 * 1000)
            + ((timeTicks / 16.0d) * 60 * 1000));
        // The formatted string is used only for the debug log line below. It does not affect the
        // returned value.
        string =  DateTools.formatExtendedUtc(longDateTime);
        UULog.debug(BitConverter.class, "rtcTimeAtIndex", "DayTicks: " + dayTicks + ", TimeTicks: " + timeTicks + ", Time: " + string);
        return longDateTime;
    }

    /**
     * Creates an array of bytes with a value of the digit represented as a 
     * byte for the length of the input String 'value'.
     * @param value string to be converted to byte
     * @return byte array of digits
     */
    public static final byte[] toDigits(String value)
    {
        if (value == null) return null;
        byte[] digitList = new byte[value.length()];
        for (int i = 0; i < digitList.length; i++)
        {
            // Any character outside '0' to '9', including a sign, makes the whole result null. An
            // empty string gives an empty array. Example: "1203" -> {1, 2, 0, 3}.
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return null;
            digitList[i] = (byte)((int)value.charAt(i) - (int)'0');
        }
        return digitList;
    }

    /**
     *   Zeros the bytes in the buffer starting at index for len bytes.
     * @param bytes byte array
     * @param index Index
     * @param size Size
     */
    public static final void zeroBytes(byte[] bytes, int index, int size)
    {
        // Clears [index, index + size). A size of 0 or less writes nothing, and a range past the
        // end throws.
        int j = (index + size);
        for (int i = index; i < j; i++)
        {
            bytes[i] = (byte)0;
        }
    }

    /**
     *   Zero pads the byteArray to the next multiple of the length of byteTwos.
     * @param byteArray byte array
     * @param byteTwos byte array whose length is the block size
     * @return The byte array
     */
    public static final byte[] zeroPad(byte[] byteArray, byte[] byteTwos)
    {
        byte[] tmp = null;
        int t = 0;
        // A null byteArray gives null. An empty one gives an empty array.
        if (byteArray != null)
        {
            t = byteTwos.length;
            // Rounds the length up to a multiple of byteTwos.length. 10 bytes with a block of 8
            // gives 16, and an exact multiple keeps its length. An empty byteTwos divides by zero
            // and throws.
            int ret = byteArray.length / t;
            if (byteArray.length % t != 0) ret++;
            tmp = new byte[ret * t];
            zeroBytes(tmp, 0, tmp.length);
            copyBytes(byteArray, 0, tmp, 0, byteArray.length);
        }
        return tmp;
    }

    /**
     * Accepts an integer and returns a byte array of size bytes where the value of each index is the digit 
     * represented as a byte, left padded with zeros.
     * @param termialNum Terminal Number
     * @param size Number of digits
     * @return byte array of digits
     */
    public static final byte[] toDigits(int termialNum, int size)
    {
        return toDigits(StringTools.padLeft(String.valueOf(termialNum), '0', size));
    }

    /**
     * Checks to see if a certain bit(s) in a bit array is set.
     * @param memWrite check bit
     * @param bit bit
     * @return true if set
     */
    public final static boolean isBitSet(int memWrite, int bit)
    {
        // True only when every bit in the mask is set. A mask of 0 is always true.
        return ((memWrite & bit) == bit);
    }

    /**
     * Checks to see if a certain bit(s) in a bit array is set.
     * @param memWrite check bit
     * @param bit bit
     * @return true if set
     */
    public final static boolean isBitSet(long memWrite, long bit)
    {
        return ((memWrite & bit) == bit);
    }

    /**
     * Sets or Clears the bit(s) within the value
     * @param value value
     * @param bits bit
     * @param set true if set
     * @return int
     */
    public final static int setBits(int value, int bits, boolean set)
    {
        // Example: setBits(0x0F, 0x04, false) -> 0x0B, and setBits(0x0F, 0x30, true) -> 0x3F.
        return set ? value | bits : value & ~bits;
    }
}
