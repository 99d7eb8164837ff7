/*
 * Validates and unpacks a decimal update code of 10 to 12 digits. verifyFormat checks the length
 * and that every character is a digit, and calculateChecksum computes the expected final digit;
 * parse runs both before splitting the code. The first eight digits are packed two per byte into
 * renewalBytes, and the digits between them and the check digit become cookieNumber. Any failed
 * check makes parse return null.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.StringTools;

/**
 * Use parse() to parse an update code string
 * to a byte array for transmission to a CHiLLi device.
 *
 */
public final class UpdateCode
{
        public static final int MIN_LENGTH = 10;
        public static final int MAX_LENGTH = 12;
        public static final int RENEWAL_STRING_LENGTH = 8;

	public static final int RENEWAL_BYTE_LENGTH = 4;

        /**
         * Four binary-coded-decimal bytes built from the first eight digits, high nibble first.
         */
        public final byte[] renewalBytes = new byte[RENEWAL_BYTE_LENGTH];
	/**
	 * Parsed from the one to three digits between the renewal digits and the check digit, so its
	 * value is 0 to 999.
	 */
	public int cookieNumber = 0;

	/**
	 * Returns false for null, for a length below MIN_LENGTH or above MAX_LENGTH, and for any
	 * non-digit character.
	 */
	public static boolean verifyFormat(String updateCode)
	{
            boolean result = false;

            if(updateCode != null)
            {
                int updateCodeLength = updateCode.length();

                if(updateCodeLength < MIN_LENGTH)
                    return false;
                if(updateCodeLength > MAX_LENGTH)
                    return false;

                return StringTools.isDigits(updateCode);
            }

            return result;
        }

        /**
         * Sums every digit except the last and keeps the ones digit of that sum. Null returns -1,
         * which never equals a check digit. For "1234567895" the first nine digits sum to 45,
         * which gives 5, matching the final digit.
         */
        public static final int calculateChecksum(String updateCode)
        {
            int checksum = -1;

            if(updateCode != null)
            {
                byte updateCodeBytes[] =
                        BitConverter.toDigits(updateCode);

                checksum = 0;
                int count = updateCodeBytes.length - 1; // - 1 to remove the last digit

                for(int i = 0; i < count; i++)
                {
                    checksum += updateCodeBytes[i];
                }

                checksum = checksum % 10;
            }

            return checksum;
        }

        public static final UpdateCode parse(String updateCode)
        {
                if(!verifyFormat(updateCode))
                    return null;

                int checksum = calculateChecksum(updateCode);

                // verifyFormat has already required all digits, so parseInt gets a single digit
                // here.
                if(checksum != Integer.parseInt(updateCode.substring(updateCode.length() - 1, updateCode.length())))
                    return null;

                UpdateCode updateCodeObject = new UpdateCode();
        
		String renewalCode = updateCode.substring(0, RENEWAL_STRING_LENGTH);
                // digits[0] and digits[1] go to renewalBytes[0]
                // digits[2] and digits[3] go to renewalBytes[1]
                // digits[4] and digits[5] go to renewalBytes[2]
                // digits[6] and digits[7] go to renewalBytes[3]
                byte[] digits = BitConverter.toDigits(renewalCode);
		// Continuing the example, "12345678" packs into renewalBytes 0x12, 0x34, 0x56 and 0x78.
		updateCodeObject.renewalBytes[0] = (byte)((digits[0] & 0x0F) << 4 | (digits[1] & 0x0F));
		updateCodeObject.renewalBytes[1] = (byte)((digits[2] & 0x0F) << 4 | (digits[3] & 0x0F));
		updateCodeObject.renewalBytes[2] = (byte)((digits[4] & 0x0F) << 4 | (digits[5] & 0x0F));
		updateCodeObject.renewalBytes[3] = (byte)((digits[6] & 0x0F) << 4 | (digits[7] & 0x0F));
		// The digits from position 8 up to the check digit form cookieNumber; in the example that
		// is only "9", giving 9.
		updateCodeObject.cookieNumber = Integer.parseInt(updateCode.substring(RENEWAL_STRING_LENGTH, updateCode.length() - 1), 10);
                return updateCodeObject;
        }
}
