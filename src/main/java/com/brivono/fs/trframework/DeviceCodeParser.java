package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

/**
 * Packs a 7-character code into 4 bytes: the low nibbles of characters 0..5 two per byte,
 * and the low nibble of character 6 alone in the last byte.
 */
class DeviceCodeParser {

    /**
     * Parses a 7-character string into a packed 4-byte code.
     *
     * @param hex 7-character code, or null
     * @return 4-byte packed code; all zero if the input is null or not 7 characters long
     */
    static byte[] parseCode(@Nullable String hex) {
        final int REQUIRED_LENGTH = 7;
        final byte ZERO = 0;
        final byte NIBBLE_MASK = 0x0F;

        byte[] empty = {ZERO, ZERO, ZERO, ZERO};

        if (hex == null || hex.length() != REQUIRED_LENGTH) {
            return empty;
        }

        byte[] digits = ByteCodec.parseDigits(hex);
        byte[] result = new byte[4];

        // high nibble from the first digit, low nibble from the second
        result[0] = (byte) (((digits[0] & NIBBLE_MASK) << 4) | (digits[1] & NIBBLE_MASK));
        result[1] = (byte) (((digits[2] & NIBBLE_MASK) << 4) | (digits[3] & NIBBLE_MASK));
        result[2] = (byte) (((digits[4] & NIBBLE_MASK) << 4) | (digits[5] & NIBBLE_MASK));
        result[3] = (byte) (digits[6] & NIBBLE_MASK);  // single half-byte

        return result;
    }
}
