/*
 * Static helpers that pack and unpack values in byte arrays at an offset the caller gives:
 * unsigned and signed integers, BCD and packed digits, UTF-8 strings, bit rotation, XOR, zero
 * padding and flag masks. Every multi-byte integer method takes byteOrder, where 0 puts the least
 * significant byte first and any other value puts the most significant byte first. The write, put
 * and copy methods return how many bytes they cover, so a caller can advance its offset. The
 * range-checked writers throw IllegalArgumentException before they touch the array. Timestamps are
 * decoded either from a pair of tick counts or through DateTimeRecord, and no state is kept
 * between calls.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class ByteCodec {

    /**
     * Builds the exception text, e.g. (70000, 65535, '>') gives "Data out of bounds, 70000 >
     * 65535".
     */
    private static final String outOfBoundsMessage(long value, long limit, char comparison) {
        return "Data out of bounds, " + String.valueOf(value) + " " + comparison + " " + String.valueOf(limit);
    }

    public static final int putByte(byte[] bytes, int offset, byte value) {
        bytes[offset] = value;
        return 1;
    }

    public static final int readUInt8(byte[] bytes, int offset) {
        return bytes[offset] & 0xff;
    }

    // Rotates the whole array left by the given number of bits.
    public static final byte[] rotateLeft(byte[] bytes, int bits) {
        int length = bytes.length;
        byte[] rotated = new byte[length];
        // The whole-byte part of the shift comes first: the array is copied already rotated by
        // that many bytes, with the leading bytes moved to the end.
        int wholeBytes = bits / 8;
        if (wholeBytes > 0) {
            System.arraycopy(bytes, wholeBytes, rotated, 0, length - wholeBytes);
            System.arraycopy(bytes, 0, rotated, length - wholeBytes, wholeBytes);
        } else {
            System.arraycopy(bytes, 0, rotated, 0, length);
        }
        // The remaining 0 to 7 bits shift each byte left and pull in the top bits of the next
        // byte. The first byte is saved before the loop so that the last byte can take the top
        // bits of the original first byte, which closes the ring. When bits is a multiple of 8,
        // carryShift is 8 and the bytes stay as copied. Example: {0x81, 0x01} rotated by 1 gives
        // {0x02, 0x03}.
        bits %= 8;
        int carryShift = 8 - bits;
        byte first = rotated[0];
        int index = 0;
        for (; index < length - 1; index++) {
            rotated[index] = (byte) ((((rotated[index] & 0xff) << bits) | ((rotated[index + 1] & 0xff) >> carryShift)) & 0xff);
        }
        rotated[index] = (byte) ((((first & 0xff) >> carryShift) | ((rotated[index] & 0xff) << bits)) & 0xff);
        return rotated;
    }

    /**
     * Writes count bytes starting at offset; a count of zero or less writes nothing.
     */
    public static void fill(byte[] bytes, int offset, int count, byte value) {
        for (int index = offset; index < offset + count; index++) {
            bytes[index] = value;
        }
    }

    /**
     * Copies the three bytes into a scratch array so that uint24FromBytes can decode them.
     */
    public static final int readUInt24(int byteOrder, byte[] src, int offset) {
        byte[] bytes = new byte[3];
        copy(src, offset, bytes, 0, 3);
        return uint24FromBytes(byteOrder, bytes);
    }

    public static final String readString(byte[] bytes, int offset, int length) {
        return StringTools.utf8String(bytes, offset, length);
    }

    public static final byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Maps each character from '0' to '9' to its digit value, e.g. "407" gives {4, 0, 7}. Null
     * text, or any other character, gives null, and an empty string gives an empty array.
     */
    public static final byte[] digitsToBytes(String text) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int ch = text.charAt(i);
            if (ch < 48 || ch > 57) {
                return null;
            }
            bytes[i] = (byte) (ch - 48);
        }
        return bytes;
    }

    public static final int writeUInt16(int byteOrder, byte[] bytes, int offset, int v) throws IllegalArgumentException {
        if (v < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(v, 0L, '<'));
        }
        if (v > 65535) {
            throw new IllegalArgumentException(outOfBoundsMessage(v, 65535L, '>'));
        }

        // Both bounds are checked before any byte is written. Order 0 stores 0x1234 as {0x34,
        // 0x12}, and any other order stores it as {0x12, 0x34}.
        if (byteOrder == 0) {
            bytes[offset + 0] = (byte) (v & 0xff);
            bytes[offset + 1] = (byte) ((v & 0xff00) >> 8);
        } else {
            bytes[offset + 1] = (byte) (v & 0xff);
            bytes[offset + 0] = (byte) ((v & 0xff00) >> 8);
        }
        return 2;
    }

    public static final int uint24FromBytes(int byteOrder, byte[] bytes) {
        // Returns 0 for null or for any length other than three, which looks the same as a decoded
        // zero. Order 0 reads {0x01, 0x02, 0x03} as 0x030201; other orders read it as 0x010203.
        if (bytes == null || bytes.length != 3) {
            return 0;
        }
        int low16;
        byte highByte;
        if (byteOrder == 0) {
            low16 = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
            highByte = bytes[2];
        } else {
            low16 = (bytes[2] & 0xff) | ((bytes[1] & 0xff) << 8);
            highByte = bytes[0];
        }
        return (low16 | ((highByte & 0xff) << 16)) & 0xffffff;
    }

    public static final byte[] padToBlockSize(byte[] data, byte[] block) {
        byte[] padded = null;
        if (data != null) {
            // Only the block's length is used, not its contents, and that length must be non-zero.
            // The result rounds data's length up to a multiple of it and fills the tail with
            // zeros, e.g. 5 bytes with a 4-byte block give 8 bytes, the last 3 zero. Null data
            // gives null.
            int blockSize = block.length;
            int blockCount = data.length / blockSize;
            if (data.length % blockSize != 0) {
                blockCount++;
            }
            padded = new byte[blockCount * blockSize];
            zeroBytes(padded, 0, padded.length);
            copy(data, 0, padded, 0, data.length);
        }
        return padded;
    }

    public static final int copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
        return length;
    }

    public static final int writeString(byte[] dst, int offset, String text, int width) {
        // The whole field of width bytes is zeroed first, so shorter text ends in zeros and longer
        // UTF-8 text is cut at width bytes. The method returns width whatever the text length. If
        // StringTools.utf8Bytes gives null, the field stays all zeros.
        zeroBytes(dst, offset, width);
        byte[] bytes = StringTools.utf8Bytes(text);
        if (bytes != null) {
            int length = bytes.length;
            if (length > width) {
                length = width;
            }
            System.arraycopy(bytes, 0, dst, offset, length);
        }
        return width;
    }

    /**
     * The result is signed, because the top byte lands in the sign bit: FF FF FF FF reads as -1
     * here but as 4294967295 through readUInt32.
     */
    public static final int readInt32(int byteOrder, byte[] bytes, int offset) {
        if (byteOrder == 0) {
            return (bytes[offset + 0] & 0xff) | ((bytes[offset + 1] & 0xff) << 8) | ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
        }
        return (bytes[offset + 3] & 0xff) | ((bytes[offset + 2] & 0xff) << 8) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 0] & 0xff) << 24);
    }

    public static final long readUInt32(int byteOrder, byte[] bytes, int offset) {
        // Each byte is widened with a long mask, so the shift by 24 cannot sign-extend into the
        // result.
        long value;
        if (byteOrder == 0) {
            value = (bytes[offset + 0] & 0xffL) | ((bytes[offset + 1] & 0xffL) << 8) | ((bytes[offset + 2] & 0xffL) << 16) | ((bytes[offset + 3] & 0xffL) << 24);
        } else {
            value = (bytes[offset + 3] & 0xffL) | ((bytes[offset + 2] & 0xffL) << 8) | ((bytes[offset + 1] & 0xffL) << 16) | ((bytes[offset + 0] & 0xffL) << 24);
        }
        return value & 0xffffffffL;
    }

    public static final int writeUInt32(int byteOrder, byte[] bytes, int offset, long value) throws IllegalArgumentException {
        // Accepts 0 to 4294967295 and throws outside that range before writing anything. Byte
        // placement follows the same order rule as writeUInt16.
        if (value < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0L, '<'));
        } else if (value > 4294967295L) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 4294967295L, '>'));
        } else {
            if (byteOrder == 0) {
                bytes[offset + 0] = (byte) ((value & 0xffL) >> 0);
                bytes[offset + 1] = (byte) ((value & 0xff00L) >> 8);
                bytes[offset + 2] = (byte) ((value & 0xff0000L) >> 16);
                bytes[offset + 3] = (byte) ((value & 0xff000000L) >> 24);
            } else {
                bytes[offset + 3] = (byte) ((value & 0xffL) >> 0);
                bytes[offset + 2] = (byte) ((value & 0xff00L) >> 8);
                bytes[offset + 1] = (byte) ((value & 0xff0000L) >> 16);
                bytes[offset + 0] = (byte) ((value & 0xff000000L) >> 24);
            }
            return 4;
        }
    }

    // Day ticks and 1/16 minute ticks since 2000-01-01.
    public static final long rtcTimeAtIndex(byte[] bytes, int offset) {
        // The first two bytes hold time ticks and the next two hold day ticks, both read least
        // significant byte first. Each day adds 86,400,000 ms and each tick adds 3,750 ms, a
        // sixteenth of a minute. For example, dayTicks 1 and timeTicks 32 add 86,520,000 ms to the
        // base. The double sum is truncated to long, and every call logs the ticks and the
        // formatted time.
        long timeTicks = readUInt16(0, bytes, offset);
        long dayTicks = readUInt16(0, bytes, offset + 2);
        long time = (long) (DateTimeUtils.toMillisUtc(2000, 1, 1, 0, 0, 0) + 24L * dayTicks * 60L * 60L * 1000L + timeTicks / 16.0 * 60.0 * 1000.0);
        String formatted = DateTimeUtils.formatTimestamp(time);
        TRLog.logInfo(ByteCodec.class, "rtcTimeAtIndex", "DayTicks: " + dayTicks + ", TimeTicks: " + timeTicks + ", Time: " + formatted);
        return time;
    }

    public static final int readBcd8(byte[] bytes, int offset) {
        // The upper nibble is the tens digit and the lower nibble the units, e.g. 0x59 gives 59.
        // The nibbles are not checked, so 0x1A gives 20.
        return ((bytes[offset] & 0xf0) >> 4) * 10 + (bytes[offset] & 0xf);
    }

    public static final int writeUInt8(byte[] bytes, int offset, int value) throws IllegalArgumentException {
        // Accepts only 0 to 255 and throws before writing otherwise.
        if (value < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0L, '<'));
        } else if (value > 255) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 255L, '>'));
        } else {
            bytes[offset] = (byte) (value & 255);
            return 1;
        }
    }

    public static final int readUInt16(int byteOrder, byte[] bytes, int offset) {
        int high;
        int lowIndex;
        // Order 0 takes the low byte at offset, e.g. {0x34, 0x12} gives 0x1234; other orders take
        // the low byte at offset + 1.
        if (byteOrder == 0) {
            high = bytes[offset + 1];
            lowIndex = offset + 0;
        } else {
            high = bytes[offset + 0];
            lowIndex = offset + 1;
        }
        return (bytes[lowIndex] & 0xff) | ((high & 0xff) << 8);
    }

    public static final int setFlags(int value, int mask, boolean set) {
        // mask ^ -1 is the bitwise complement, so set false clears the mask bits, e.g. value
        // 0b1010 with mask 0b0010 gives 0b1000.
        return set ? value | mask : value & (mask ^ (-1));
    }

    public static final boolean hasFlags(int value, int mask) {
        // A zero mask always gives true.
        return (value & mask) == mask;
    }

    public static final int readBcd16(byte[] bytes, int offset) {
        // Four BCD digits over two bytes, most significant first, e.g. {0x12, 0x34} gives 1234.
        return ((bytes[offset + 0] & 0xf0) >> 4) * 1000 + (bytes[offset + 0] & 0xf) * 100
                + ((bytes[offset + 1] & 0xf0) >> 4) * 10 + (bytes[offset + 1] & 0xf);
    }

    static long toUnsignedLong(int value) {
        // Keeps only the low 32 bits, so a negative int maps above Integer.MAX_VALUE, e.g.
        // 0x80000000 gives 2147483648.
        return ((long) value) & 4294967295L;
    }

    public static void zeroBytes(byte[] bytes, int offset, int count) {
        fill(bytes, offset, count, (byte) 0);
    }

    static long readTimestamp(@NonNull byte[] bytes, int offset) {
        // DateTimeRecord reads six BCD bytes (minute, hour, day, month, then a two-byte year), and
        // the conversion uses 0 for seconds.
        DateTimeRecord dateTimeRecord = new DateTimeRecord();
        dateTimeRecord.parse(bytes, offset);
        return dateTimeRecord.toMillis();
    }

    @Nullable
    static byte[] xorBytes(@Nullable byte[] a, @Nullable byte[] b) {
        // Gives null if either input is null or if the lengths differ; two empty arrays give an
        // empty array.
        if (a == null || b == null || a.length != b.length) {
            return null;
        }

        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Same as copy, including the returned length.
     */
    public static final int copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        return copy(src, srcOffset, dst, dstOffset, length);
    }

    public static void fillBytes(byte[] bytes, int offset, int count, byte value) {
        fill(bytes, offset, count, value);
    }

    /** True when every bit of the mask is set; a byte is taken with its sign bit as 0x80. */
    public static final boolean hasBits(int value, int mask) {
        return hasFlags(value, mask);
    }

    public static final int setBits(int value, int mask, boolean set) {
        return setFlags(value, mask, set);
    }

    public static final int readUnsignedByte(byte[] bytes, int offset) {
        return readUInt8(bytes, offset);
    }

    public static final int writeByte(byte[] bytes, int offset, byte value) {
        bytes[offset] = value;
        return 1;
    }

    /** A 32-bit field taken as unsigned, e.g. -1 gives 4294967295. */
    static long toLong(int value) {
        return toUnsignedLong(value);
    }

    /** Rotates the whole array left by the given number of bits (see rotateLeft). */
    static byte[] shiftBits(byte[] bytes, int bits) {
        return rotateLeft(bytes, bits);
    }

    /**
     * Each character is taken as one hex digit, e.g. "1A3" gives {1, 10, 3}; a character that is
     * no hex digit gives 0.
     */
    static byte[] parseDigits(@NonNull String text) {
        byte[] digits = new byte[text.length()];
        for (int i = 0; i < digits.length; i++) {
            int value = Character.digit(text.charAt(i), 16);
            digits[i] = (byte) (value < 0 ? 0 : value);
        }
        return digits;
    }

    /**
     * Packs the decimal digits of text two to a byte (high nibble first) into a field of length
     * bytes, zero-filled first; digits beyond the field are dropped. Returns the field length.
     */
    static int writeDigits(byte[] bytes, int offset, String text, int length) {
        zeroBytes(bytes, offset, length);
        if (text != null) {
            // The loop stops at the end of the text or once i / 2 reaches length, which is after 2
            // × length digits. Even positions write the high nibble alone, clearing the low one,
            // and odd positions OR into the low nibble. So "1234" in a 2-byte field gives {0x12,
            // 0x34}, and "123" gives {0x12, 0x30}. A non-digit character counts as 0.
            for (int i = 0; i < text.length() && i / 2 < length; i++) {
                int digit = Character.digit(text.charAt(i), 10);
                if (digit < 0) {
                    digit = 0;
                }
                int index = offset + i / 2;
                bytes[index] = (byte) ((i % 2 == 0) ? (digit << 4) : (bytes[index] | digit));
            }
        }
        return length;
    }

    /** Unpacks length bytes of packed digits (two to a byte, high nibble first) as text. */
    static String readDigits(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // Stops early at the end of the array. Nibbles above 9 come out as lowercase hex letters,
        // e.g. 0x1A gives "1a".
        for (int i = offset; i < offset + length && i < bytes.length; i++) {
            sb.append(Character.forDigit((bytes[i] >> 4) & 0x0F, 16)).append(Character.forDigit(bytes[i] & 0x0F, 16));
        }
        return sb.toString();
    }
}
