package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static helpers for reading and writing fixed-width fields in byte arrays. Every byte-order
 * argument means little-endian when 0 and big-endian for any other value.
 */
final class ByteCodec {

    /**
     * Builds the range error text, e.g. "Data out of bounds, 70000 > 65535".
     */
    private static final String outOfBoundsMessage(long value, long limit, char comparison) {
        return "Data out of bounds, " + String.valueOf(value) + " " + comparison + " " + String.valueOf(limit);
    }

    /**
     * Write methods return the number of bytes written so callers can advance their offset.
     */
    public static final int putByte(byte[] bArr, int i, byte b) {
        bArr[i] = b;
        return 1;
    }

    public static final int readUInt8(byte[] bArr, int i) {
        return bArr[i] & 0xff;
    }

    // Rotates the whole array left by the given number of bits.
    public static final byte[] rotateLeft(byte[] bArr, int i) {
        int length = bArr.length;
        byte[] bArr2 = new byte[length];
        // Whole bytes are moved first and the remaining 0 to 7 bits after. The whole-byte count
        // must not exceed the array length, since arraycopy throws otherwise.
        int i2 = i / 8;
        if (i2 > 0) {
            System.arraycopy(bArr, i2, bArr2, 0, length - i2);
            System.arraycopy(bArr, 0, bArr2, length - i2, i2);
        } else {
            System.arraycopy(bArr, 0, bArr2, 0, length);
        }
        i %= 8;
        int i3 = 8 - i;
        // The first byte is saved because the loop overwrites it, and its high bits wrap into the
        // last byte. Example: {0x12, 0x34} rotated by 4 gives {0x23, 0x41}.
        byte first = bArr2[0];
        int i4 = 0;
        for (; i4 < length - 1; i4++) {
            bArr2[i4] = (byte) ((((bArr2[i4] & 0xff) << i) | ((bArr2[i4 + 1] & 0xff) >> i3)) & 0xff);
        }
        bArr2[i4] = (byte) ((((first & 0xff) >> i3) | ((bArr2[i4] & 0xff) << i)) & 0xff);
        return bArr2;
    }

    /**
     * Fills count bytes starting at the offset.
     */
    public static void byType(byte[] bArr, int i, int i2, byte b) {
        for (int i3 = i; i3 < i + i2; i3++) {
            bArr[i3] = b;
        }
    }

    public static final int readUInt24(int i, byte[] bArr, int i2) {
        byte[] bytes = new byte[3];
        copy(bArr, i2, bytes, 0, 3);
        return uint24FromBytes(i, bytes);
    }

    public static final String readString(byte[] bArr, int i, int i2) {
        return StringTools.utf8String(bArr, i, i2);
    }

    public static final byte readByte(byte[] bArr, int i) {
        return bArr[i];
    }

    /**
     * Maps each character '0'..'9' to its value, e.g. "0429" gives {0, 4, 2, 9}. Any other
     * character returns null, and an empty string gives an empty array.
     */
    public static final byte[] digitsToBytes(String str) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        byte[] bArr = new byte[length];
        for (int i = 0; i < length; i++) {
            int charAt = str.charAt(i);
            if (charAt < 48 || charAt > 57) {
                return null;
            }
            bArr[i] = (byte) (charAt - 48);
        }
        return bArr;
    }

    /**
     * Range is checked before anything is written, so a rejected value leaves the array unchanged.
     * Example: 0x1234 in order 0 is stored as 34 12.
     */
    public static final int writeUInt16(int byteOrder, byte[] bArr, int i, int v) throws IllegalArgumentException {
        if (v < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(v, 0L, '<'));
        }
        if (v > 65535) {
            throw new IllegalArgumentException(outOfBoundsMessage(v, 65535L, '>'));
        }

        if (byteOrder == 0) {
            bArr[i + 0] = (byte) (v & 0xff);
            bArr[i + 1] = (byte) ((v & 0xff00) >> 8);
        } else {
            bArr[i + 1] = (byte) (v & 0xff);
            bArr[i + 0] = (byte) ((v & 0xff00) >> 8);
        }
        return 2;
    }

    /**
     * Returns 0 for null input or a length other than 3, so bad input cannot be told apart from a
     * decoded zero.
     */
    public static final int uint24FromBytes(int i, byte[] bArr) {
        if (bArr == null || bArr.length != 3) {
            return 0;
        }
        int i2;
        byte b;
        if (i == 0) {
            i2 = (bArr[0] & 0xff) | ((bArr[1] & 0xff) << 8);
            b = bArr[2];
        } else {
            i2 = (bArr[2] & 0xff) | ((bArr[1] & 0xff) << 8);
            b = bArr[0];
        }
        return (i2 | ((b & 0xff) << 16)) & 0xffffff;
    }

    /**
     * Only the length of the second array is used, and it must be non-zero. Data is zero-padded up
     * to the next multiple, e.g. 20 bytes with a block of 16 gives 32. An exact multiple is not
     * extended, and null data gives null.
     */
    public static final byte[] padToBlockSize(byte[] bArr, byte[] bArr2) {
        byte[] bArr3 = null;
        if (bArr != null) {
            int length = bArr2.length;
            int length2 = bArr.length / length;
            if (bArr.length % length != 0) {
                length2++;
            }
            bArr3 = new byte[length2 * length];
            zeroBytes(bArr3, 0, bArr3.length);
            copy(bArr, 0, bArr3, 0, bArr.length);
        }
        return bArr3;
    }

    public static final int copy(byte[] bArr, int i, byte[] bArr2, int i2, int i3) {
        System.arraycopy(bArr, i, bArr2, i2, i3);
        return i3;
    }

    /**
     * The field is fixed-width and zero-filled first. Longer strings are cut off, and the full
     * width is always returned whatever the string length.
     */
    public static final int writeString(byte[] bArr, int i, String str, int i2) {
        zeroBytes(bArr, i, i2);
        byte[] bytes = StringTools.utf8Bytes(str);
        if (bytes != null) {
            int length = bytes.length;
            if (length > i2) {
                length = i2;
            }
            System.arraycopy(bytes, 0, bArr, i, length);
        }
        return i2;
    }

    /**
     * Signed result, so FF FF FF FF reads as -1.
     */
    public static final int readInt32(int i, byte[] bArr, int i2) {
        if (i == 0) {
            return (bArr[i2 + 0] & 0xff) | ((bArr[i2 + 1] & 0xff) << 8) | ((bArr[i2 + 2] & 0xff) << 16) | ((bArr[i2 + 3] & 0xff) << 24);
        }
        return (bArr[i2 + 3] & 0xff) | ((bArr[i2 + 2] & 0xff) << 8) | ((bArr[i2 + 1] & 0xff) << 16) | ((bArr[i2 + 0] & 0xff) << 24);
    }

    /**
     * Masks with long values so the top bit does not sign-extend, so FF FF FF FF reads as
     * 4294967295.
     */
    public static final long readUInt32(int i, byte[] bArr, int i2) {
        long value;
        if (i == 0) {
            value = (bArr[i2 + 0] & 0xffL) | ((bArr[i2 + 1] & 0xffL) << 8) | ((bArr[i2 + 2] & 0xffL) << 16) | ((bArr[i2 + 3] & 0xffL) << 24);
        } else {
            value = (bArr[i2 + 3] & 0xffL) | ((bArr[i2 + 2] & 0xffL) << 8) | ((bArr[i2 + 1] & 0xffL) << 16) | ((bArr[i2 + 0] & 0xffL) << 24);
        }
        return value & 0xffffffffL;
    }

    public static final int writeUInt32(int i, byte[] bArr, int i2, long j) throws IllegalArgumentException {
        if (j < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(j, 0L, '<'));
        } else if (j > 4294967295L) {
            throw new IllegalArgumentException(outOfBoundsMessage(j, 4294967295L, '>'));
        } else {
            if (i == 0) {
                bArr[i2 + 0] = (byte) (int) ((j & 0xffL) >> 0);
                bArr[i2 + 1] = (byte) (int) ((j & 0xff00L) >> 8);
                bArr[i2 + 2] = (byte) (int) ((j & 0xff0000L) >> 16);
                bArr[i2 + 3] = (byte) (int) ((j & 0xff000000L) >> 24);
            } else {
                bArr[i2 + 3] = (byte) (int) ((j & 0xffL) >> 0);
                bArr[i2 + 2] = (byte) (int) ((j & 0xff00L) >> 8);
                bArr[i2 + 1] = (byte) (int) ((j & 0xff0000L) >> 16);
                bArr[i2 + 0] = (byte) (int) ((j & 0xff000000L) >> 24);
            }
            return 4;
        }
    }

    // Day ticks and 1/16 minute ticks since 2000-01-01.
    public static final long rtcTimeAtIndex(byte[] bArr, int i) {
        // The layout is two little-endian 16-bit words, time first and days second. Example:
        // dayTicks 1 and timeTicks 24 give the base plus 86,400,000 + 90,000 ms. Every call is
        // logged.
        long timeTicks = readUInt16(0, bArr, i);
        long dayTicks = readUInt16(0, bArr, i + 2);
        long time = (long) (DateTimeUtils.toMillisUtc(2000, 1, 1, 0, 0, 0) + 24L * dayTicks * 60L * 60L * 1000L + timeTicks / 16.0 * 60.0 * 1000.0);
        String formatted = DateTimeUtils.formatTimestamp(time);
        TRLog.logInfo(ByteCodec.class, "rtcTimeAtIndex", "DayTicks: " + dayTicks + ", TimeTicks: " + timeTicks + ", Time: " + formatted);
        return time;
    }

    /**
     * Packed BCD, e.g. 0x59 gives 59. Nibbles above 9 are not rejected, so 0x1A gives 20.
     */
    public static final int readBcd8(byte[] bArr, int i) {
        return ((bArr[i] & 0xf0) >> 4) * 10 + (bArr[i] & 0xf);
    }

    public static final int writeUInt8(byte[] bArr, int i, int i2) throws IllegalArgumentException {
        if (i2 < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(i2, 0L, '<'));
        } else if (i2 > 255) {
            throw new IllegalArgumentException(outOfBoundsMessage(i2, 255L, '>'));
        } else {
            bArr[i] = (byte) (i2 & 255);
            return 1;
        }
    }

    /**
     * Example: bytes 34 12 give 0x1234 in order 0 and 0x3412 otherwise.
     */
    public static final int readUInt16(int i, byte[] bArr, int i2) {
        int b;
        int i3;
        if (i == 0) {
            b = bArr[i2 + 1];
            i3 = i2 + 0;
        } else {
            b = bArr[i2 + 0];
            i3 = i2 + 1;
        }
        return (bArr[i3] & 0xff) | ((b & 0xff) << 8);
    }

    public static final int setFlags(int i, int i2, boolean z) {
        // XOR with -1 is bitwise NOT, so false clears exactly the bits in the mask.
        return z ? i | i2 : i & (i2 ^ (-1));
    }

    public static final boolean hasFlags(int i, int i2) {
        // True only when every bit of the mask is set, so a zero mask always matches.
        return (i & i2) == i2;
    }

    /**
     * Four BCD digits across two bytes, e.g. 0x20 0x24 gives 2024.
     */
    public static final int readBcd16(byte[] bArr, int i) {
        return ((bArr[i + 0] & 0xf0) >> 4) * 1000 + (bArr[i + 0] & 0xf) * 100
                + ((bArr[i + 1] & 0xf0) >> 4) * 10 + (bArr[i + 1] & 0xf);
    }

    static long toUnsignedLong(int i) {
        // Example: -1 gives 4294967295.
        return ((long) i) & 4294967295L;
    }

    public static void zeroBytes(byte[] bArr, int i, int i2) {
        byType(bArr, i, i2, (byte) 0);
    }

    /**
     * Reads a 6-byte BCD record in DateTimeRecord layout.
     */
    static long readTimestamp(@NonNull byte[] bytes, int offset) {
        DateTimeRecord dateTimeRecord = new DateTimeRecord();
        dateTimeRecord.parse(bytes, offset);
        return dateTimeRecord.toMillis();
    }

    @Nullable
    static byte[] xorBytes(@Nullable byte[] a, @Nullable byte[] b) {
        // A null result covers both a null input and a length mismatch. Two empty arrays give an
        // empty result.
        if (a == null || b == null || a.length != b.length) {
            return null;
        }

        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    public static final int copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        return copy(src, srcOffset, dst, dstOffset, length);
    }

    public static void fillBytes(byte[] bArr, int offset, int count, byte value) {
        byType(bArr, offset, count, value);
    }

    /** True when every bit of the mask is set; a byte is taken with its sign bit as 0x80. */
    public static final boolean hasBits(int value, int mask) {
        return hasFlags(value, mask);
    }

    public static final int setBits(int value, int mask, boolean set) {
        return setFlags(value, mask, set);
    }

    public static final int readUnsignedByte(byte[] bArr, int offset) {
        return readUInt8(bArr, offset);
    }

    public static final int writeByte(byte[] bArr, int offset, byte value) {
        bArr[offset] = value;
        return 1;
    }

    /** A 32-bit field taken as unsigned, e.g. -1 gives 4294967295. */
    static long toLong(int value) {
        return toUnsignedLong(value);
    }

    /** Rotates the whole array left by the given number of bits (see rotateLeft). */
    static byte[] shiftBits(byte[] bArr, int bits) {
        return rotateLeft(bArr, bits);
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
    static int writeDigits(byte[] bArr, int offset, String text, int length) {
        zeroBytes(bArr, offset, length);
        if (text != null) {
            for (int i = 0; i < text.length() && i / 2 < length; i++) {
                int digit = Character.digit(text.charAt(i), 10);
                if (digit < 0) {
                    digit = 0;
                }
                int index = offset + i / 2;
                bArr[index] = (byte) ((i % 2 == 0) ? (digit << 4) : (bArr[index] | digit));
            }
        }
        return length;
    }

    /** Unpacks length bytes of packed digits (two to a byte, high nibble first) as text. */
    static String readDigits(byte[] bArr, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length && i < bArr.length; i++) {
            sb.append(Character.forDigit((bArr[i] >> 4) & 0x0F, 16)).append(Character.forDigit(bArr[i] & 0x0F, 16));
        }
        return sb.toString();
    }
}
