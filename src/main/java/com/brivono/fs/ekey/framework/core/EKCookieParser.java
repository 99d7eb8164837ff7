package com.brivono.fs.ekey.framework.core;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.data.models.EKCookie;
import com.brivono.fs.trframework.BitConverter;
import com.brivono.fs.trframework.StringTools;

/**
 * Reads fields out of raw cookie bytes. The type code at offset 2 decides each field's position,
 * and a field the type doesn't carry comes back as 0, null or empty.
 */
public final class EKCookieParser
{
    /**
     * Each setter's getter re-reads the type byte, so an unknown type code leaves every
     * type-specific field at its default.
     */
    @NonNull
    public static EKCookie parseCookie(@NonNull byte[] cookieBytes)
    {
        EKCookie cookie = new EKCookie();
        cookie.setType(getCookieTypeCode(cookieBytes));
        cookie.setNumber(getCookieNumber(cookieBytes));
        cookie.setData(cookieBytes);
        cookie.setSerialNumber(getCookieSerialNumber(cookieBytes));
        cookie.setSystemCode(getCookieSystemCode(cookieBytes));
        cookie.setEncryptionKeyNumber(getEncryptionKeyNumber(cookieBytes));
        cookie.setEncryptionKey(getEncryptionKey(cookieBytes));
        cookie.setAe3ProgrammingCookie(isAe3ProgrammingCookie(cookieBytes));

        return cookie;
    }

    /**
     * Writes the update code starting six bytes before the end of the cookie. A code longer than
     * six bytes throws; a shorter one leaves the trailing bytes unchanged.
     */
    public static void stuffUpdateCode(@NonNull byte[] cookie, byte[] updateCode)
    {
        System.arraycopy(updateCode, 0, cookie, (cookie.length - 6), updateCode.length);
    }

    /**
     * Retrieves the serial number from specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return serial number
     */
    public static long getCookieSerialNumber(byte[] cookieBytes)
    {
        // Unlisted types and unknown type codes report serial number 0.
        long nSerialNumber = 0;
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case RemoteProgrammingDeprecated:
                    //
                    // AE3 style cookie: the length byte is less than the cookie length
                    //
                    if (BitConverter.getUInt8(cookieBytes, 3) < cookieBytes.length)
                    {
                        // serial is 4 bytes starting 14 bytes up from the end
                        int cdstart = cookieBytes.length - 14;

                        // For example, a 30-byte AE3 cookie reads the serial from offsets 16 to
                        // 19.
                        nSerialNumber = BitConverter.getUInt32(1, cookieBytes, cdstart);
                    }
                    //
                    // otherwise the serial number is at offset 17
                    //
                    else
                    {
                        nSerialNumber = BitConverter.getUInt32(1, cookieBytes, 17);
                    }
                    break;

                case KeyId:
                case RemoteProgramSingleLock:
                case IndividualLockCryptoUpdate:
                case SingleLock:
                case TrustedVendorAccess:
                    // These types keep the serial at offset 4, the same offset the system-code
                    // types use for the system code.
                    nSerialNumber = BitConverter.getUInt32(1, cookieBytes, 4);
                    break;
            }
        }

        return nSerialNumber;
    }

    /**
     * Retrieves the system code from specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return system code
     */
    public static long getCookieSystemCode(byte[] cookieBytes)
    {
        long nSystemCode = 0;
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                // Falls through, so system-wide remote programming cookies read the system code at
                // offset 4 like the SystemCode types.
                case RemoteProgramSystemWide:

                case SystemCode:
                case SystemCodeWithCodePerBox:
                    nSystemCode = BitConverter.getUInt32(1, cookieBytes, 4);
                    break;

                case KeyId:
                    // KeyId cookies hold the serial at offset 4, so the system code follows it at
                    // offset 8.
                    nSystemCode = BitConverter.getUInt32(1, cookieBytes, 8);
                    break;
            }
        }

        return nSystemCode;
    }

    /**
     * Retrieves the type code from specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return type code
     */
    private static int getCookieTypeCode(byte[] cookieBytes)
    {
        // Byte 2 is the type code that every type-dependent getter switches on.
        int nTypeCode = BitConverter.getUInt8(cookieBytes, 2);

        return nTypeCode;
    }

    /**
     * Retrieves the cookie number from specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return cookie number
     */
    private static int getCookieNumber(byte[] cookieBytes)
    {
        // The cookie number is the two bytes ahead of the type byte.
        int nCookieNumber = BitConverter.getUInt16(1, cookieBytes, 0);
        return nCookieNumber;
    }

    /**
     * Only Configuration cookies carry this flag, in bit 2 of byte 24; every other type returns
     * false.
     */
    public static boolean isConfigCbsRequired(@NonNull byte[] cookieBytes)
    {
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case Configuration:
                {
                    return BitConverter.isBitSet(BitConverter.getInt8(cookieBytes, 24), 2);
                }
            }
        }

        return false;
    }

    /**
     * Signed byte at offset 25, counted in 15-minute units, so -20 means minus five hours.
     * Non-Configuration cookies give 0.
     */
    public static int getConfigTimezoneOffset(@NonNull byte[] cookieBytes)
    {
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case Configuration:
                {
                    return BitConverter.getInt8(cookieBytes, 25);
                }
            }
        }

        return 0;
    }

    /**
     * Retrieves the encryption key from the specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return encryption key raw byte array
     */
    private static byte[] getEncryptionKey(byte[] cookieBytes)
    {
        // KeyId, other types and unknown codes return null. The key types share a 16-byte key at
        // offsets 15 to 30.
        byte[] encryptionKey = null;
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case KeyId:
                    break;

                case SystemCode:
                case SingleLock:
                case SystemCodeWithCodePerBox:
                {
                    encryptionKey = new byte[16];

                    BitConverter.copyBytes(cookieBytes, 15, encryptionKey, 0, encryptionKey.length);

                    break;
                }
            }
        }
        return encryptionKey;
    }

    /**
     * Retrieves the encryption key number from the specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return encryption key number
     */
    private static int getEncryptionKeyNumber(byte[] cookieBytes)
    {
        int nEncryptionKeyNumber = 0;
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case SystemCode:
                case SingleLock:
                case SystemCodeWithCodePerBox:
                    // The key number sits right after the key, which ends at offset 30.
                    nEncryptionKeyNumber = (int) BitConverter.getUInt16(1, cookieBytes, 31);
                    break;
            }
        }

        return nEncryptionKeyNumber;
    }

    /**
     * Retrieves the AE3 cookie encrypted kPin from the specified raw cookie
     *
     * @param cookieBytes raw cookie
     *
     * @return encrypted kPin raw byte array
     */
    public static byte[] getEncryptedKPin(byte[] cookieBytes)
    {
        // Only Configuration cookies carry the encrypted kPin, 16 bytes at offsets 8 to 23, just
        // ahead of the flag byte at 24. Other types yield null.
        byte[] encryptedkPin = null;
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case Configuration:
                {
                    encryptedkPin = new byte[16];
                    BitConverter.copyBytes(cookieBytes, 8, encryptedkPin, 0, encryptedkPin.length);
                    break;
                }
            }
        }
        return encryptedkPin;
    }

    private static boolean isAe3ProgrammingCookie(byte[] cookieBytes)
    {
        boolean bIsAe3 = false;
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookieBytes));

        if (type != null)
        {
            switch (type)
            {
                case RemoteProgramSingleLock:
                case RemoteProgramSystemWide:
                    // Remote programming cookies flag AE3 in bit 1 of byte 8.
                    bIsAe3 = BitConverter.isBitSet(BitConverter.getUInt8(cookieBytes, 8), 1);
                    break;

                case RemoteProgrammingDeprecated:
                    // if the update length byte is less than we expect, then this is an AE3 style
                    if (BitConverter.getUInt8(cookieBytes, 3) < cookieBytes.length)
                    {
                        bIsAe3 = true;
                    }
                    break;

                default:
                    break;
            }
        }

        return bIsAe3;
    }

    /**
     * Only deprecated remote programming cookies carry these two raw bytes, at offsets 23 and 24.
     * Other types get two zero bytes, not null.
     */
    public static byte[] getCryptoRollWorkaroundPublicMemoryOffsetRawBytes(byte[] cookie)
    {
        byte[] offset = new byte[2];
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookie));

        if (type != null)
        {
            switch (type)
            {
                case RemoteProgrammingDeprecated:

                    BitConverter.copyBytes(cookie, 23, offset, 0, offset.length);
                    break;

                default:
                    break;


            }
        }

        return offset;
    }

    @NonNull
    public static String getRemoteProgrammingCode(byte[] cookie) {
        // Empty for every type except deprecated remote programming, whose code is read as BCD
        // from offset 21 and zero-padded to four characters.
        String teCode = "";
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookie));

        if (type != null) {
            switch (type) {
                case RemoteProgrammingDeprecated:

                    teCode = StringTools.padWithZeros(BitConverter.getBCD16(cookie, 21), 4);
                    break;

            }
        }

        return teCode;
    }

    /**
     * Retrieves the expiration window from the specified cookie in milliseconds since 1/1/1970, or null if the cookie
     * does not have an expiration window.
     */
    @Nullable
    public static Pair<Long, Long> getExpirationWindow(@NonNull byte[] cookie)
    {
        EKCookieType type = EKCookieType.fromInt(getCookieTypeCode(cookie));
        if (type == null)
        {
            return null;
        }

        switch (type)
        {
            case Configuration:
                break;

            default:
                // this isn't a type of cookie that has an expiration date, so there is nothing to return
                return null;
        }

        // timezone is in 15 minutes offsets
        long timezoneOffset = 15L * (60L * 1000L) * getConfigTimezoneOffset(cookie);

        // Although named as days, both 3-byte values (offsets 26 and 29) are scaled as 15-minute
        // units from JAN_01_2000_MILLIS_UTC. A value of 96 lands 24 hours after that epoch.
        int daysSince2000Start = BitConverter.get3ByteIntegerAtIndex(1, cookie, 26);
        int daysSince2000End = BitConverter.get3ByteIntegerAtIndex(1, cookie, 29);

        // 15 minutes per unit offset
        long startTime = EKCoreTools.JAN_01_2000_MILLIS_UTC + 15L * (60L * 1000L) * daysSince2000Start;
        // Subtracting the zone offset turns local units into UTC, so offset 4 moves both bounds
        // back one hour. Start is never checked against end.
        startTime -= timezoneOffset;

        long endTime = EKCoreTools.JAN_01_2000_MILLIS_UTC + 15L * (60L * 1000L) * daysSince2000End;
        endTime -= timezoneOffset;

        return new Pair<>(startTime, endTime);
    }
}
