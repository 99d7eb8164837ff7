/*
 * Converts a seven-digit string to a four-byte packed form and back. Each byte holds two digits,
 * high nibble first, and the seventh digit sits alone in the low nibble of the last byte.
 */
package com.brivono.fs.ekey.framework.core;

import androidx.annotation.Nullable;

import com.brivono.fs.trframework.BitConverter;

public class EKCbsCodeParser
{
    public static final int UNPACKED_CBS_LENGTH = 7;
    public static final int PACKED_CBS_LENGTH = 4;

    public static byte[] packCbsCode(@Nullable String cbsCode)
    {
        byte[] bytes = new byte[PACKED_CBS_LENGTH];

        // A null string or any length other than seven leaves the result as four zero bytes. For
        // example, "1234567" packs to 0x12, 0x34, 0x56, 0x07.
        if ((cbsCode != null) && (cbsCode.length() == UNPACKED_CBS_LENGTH))
        {
            byte[] unpackedCbsDigits = BitConverter.toDigits(cbsCode);
            bytes[0] = (byte) ((((unpackedCbsDigits[0] & 0x0f) << 4) | (unpackedCbsDigits[1] & 0x0f)));
            bytes[1] = (byte) ((((unpackedCbsDigits[2] & 0x0f) << 4) | (unpackedCbsDigits[3] & 0x0f)));
            bytes[2] = (byte) ((((unpackedCbsDigits[4] & 0x0f) << 4) | (unpackedCbsDigits[5] & 0x0f)));
            bytes[3] = (byte) (unpackedCbsDigits[6] & 0x0f);
        }

        return bytes;
    }

    public static String unpackCbsCode(byte[] packedCbsCode)
    {
        // Stays null unless exactly four bytes are given.
        String s = null;
        if ((packedCbsCode != null) && (packedCbsCode.length == PACKED_CBS_LENGTH))
        {
            StringBuffer buf = new StringBuffer();
            // Each nibble is appended as a decimal number, so a nibble from 10 to 15 adds two
            // characters and the result can be longer than seven.
            buf.append((byte)(((packedCbsCode[0] & 0xf0) >> 4) & 0x0f));
            buf.append((byte)(((packedCbsCode[0] & 0x0f) >> 0) & 0x0f));
            buf.append((byte)(((packedCbsCode[1] & 0xf0) >> 4) & 0x0f));
            buf.append((byte)(((packedCbsCode[1] & 0x0f) >> 0) & 0x0f));
            buf.append((byte)(((packedCbsCode[2] & 0xf0) >> 4) & 0x0f));
            buf.append((byte)(((packedCbsCode[2] & 0x0f) >> 0) & 0x0f));
            // Only the low nibble of the last byte is read, which mirrors how packCbsCode stores
            // the seventh digit.
            buf.append((byte)(((packedCbsCode[3] & 0x0f) >> 0) & 0x0f));

            s = buf.toString();
        }

        return s;

    }

}
