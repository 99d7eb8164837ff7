package com.brivono.fs.ekey.framework.core;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brivono.fs.trframework.BitConverter;

import uu.toolbox.core.UUString;

/**
 * Parses and validates update codes: strings of 10 to 12 digits whose last digit is a checksum
 * of the preceding digits.
 */
public class EKUpdateCode {

    // region Constants

    /**
     * Shortest accepted update code, in digits.
     */
    public static final int MIN_LENGTH = 10;

    /**
     * Longest accepted update code, in digits.
     */
    public static final int MAX_LENGTH = 12;

    // endregion

    // region Public Members

    public final byte[] renewalBytes = new byte[4];
    public int cookieNumber = 0;

    // endregion

    // region Static Methods

    @VisibleForTesting
    public static int calculateChecksum(String data) {
        if (data == null)
            return -1;

        byte[] converted = BitConverter.toDigits(data);
        int endVal = 0;

        // Sums every digit except the last and keeps the units digit. For 0123456786, 0+1+…+8 is
        // 36, which gives 6 and matches the final digit.
        for (int i = 0; i < converted.length - 1; i++) {
            endVal += converted[i];
        }
        return endVal % 10;
    }

    @Nullable
    public static EKUpdateCode parse(@Nullable String data) {
        if (!verifyFormat(data)) {
            return null;
        }

        EKUpdateCode responseCode = new EKUpdateCode();

        // Calculate the checksum for this update code and make sure it matches
        int testVal = calculateChecksum(data);
        // verifyFormat has already ensured a non-null digit string, so neither this parse nor
        // calculateChecksum sees null.
        int endVal = Integer.parseInt(data.substring(data.length() - 1));

        /* A checksum mismatch means this is an invalid update code. */
        if (testVal != endVal) {
            return null;
        }

        // The first eight digits are packed two per byte, high nibble first; for example, 12345678
        // gives 0x12, 0x34, 0x56, 0x78.
        byte[] digits = BitConverter.toDigits(data.substring(0, 8));
        responseCode.renewalBytes[0] = (byte) (((digits[0] & 0xf) << 4) | (digits[1] & 0xf));
        responseCode.renewalBytes[1] = (byte) (((digits[2] & 0xf) << 4) | (digits[3] & 0xf));
        responseCode.renewalBytes[2] = (byte) (((digits[4] & 0xf) << 4) | (digits[5] & 0xf));
        responseCode.renewalBytes[3] = (byte) (((digits[6] & 0xf) << 4) | (digits[7] & 0xf));

        // The cookie number is the decimal value of the digits between the renewal bytes and the checksum
        responseCode.cookieNumber =  Integer.parseInt(data.substring(8, data.length() -1), 10);

        return responseCode;
    }

    public static boolean verifyFormat(@Nullable String data) {
        if (data == null) {
            return false;
        }

        int length = data.length();
        if (length < MIN_LENGTH) {
            return false;
        }

        if (length > MAX_LENGTH) {
            return false;
        }

        // The length is checked first, so only 10 to 12 characters are tested as digits.
        return UUString.isDigits(data);
    }

    // endregion
}
