/*
 * Maps the one-byte type codes found in raw cookies to named constants. EKCookieParser reads the
 * type byte at offset 2, resolves it with fromInt, and switches on the result to pick field
 * offsets. Codes are sparse, so values such as 0x02 or 0x04 have no constant.
 */
package com.brivono.fs.ekey.framework.core;

public enum EKCookieType
{
    // @formatter:off
        KeyId                       (0x00)
    ,   Configuration               (0x01)
    ,   RemoteProgrammingDeprecated (0x03)
    ,   RemoteProgramSystemWide     (0x05)
    ,   RemoteProgramSingleLock     (0x06)
    ,   CryptoUpdate                (0x10)
    ,   IndividualLockCryptoUpdate  (0x11)
    ,   SingleLock                  (0x30)
    ,   SystemCode                  (0x31)
    ,   SystemCodePermission        (0x32)
    ,   SystemCodeWithCodePerBox    (0x33)
    ,   TrustedVendorAccess         (0x34)
    // @formatter:on
    ;

    // ------------------------------------------------------------------------
    // instance variables
    // ------------------------------------------------------------------------

    private int code;

    // ------------------------------------------------------------------------
    // construction
    // ------------------------------------------------------------------------

    private EKCookieType (int code)
    {
        // The wire value is kept apart from the ordinal, so reordering the constants does not
        // change what a code byte means.
        this.code = code;
    }

    // ------------------------------------------------------------------------
    // static methods
    // ------------------------------------------------------------------------

    /**
     * Retrieves enum equivalent from an integer cookie type code
     *
     * @param code integer cookie type
     *
     * @return enum value, or null of there is no match
     */
    public static EKCookieType fromInt (int code)
    {
        // Stays null for any code without a constant, and every parser method treats that as an
        // unknown cookie.
        EKCookieType type = null;

        for (EKCookieType t : EKCookieType.values())
        {
            // A linear scan over twelve constants. The first match wins, and since the codes are
            // unique there is only one.
            if (t.code == code)
            {
                type = t;
                break;
            }
        }

        return type;
    }

    // ------------------------------------------------------------------------
    // instance methods
    // ------------------------------------------------------------------------

    public int integerValue()
    {
        return this.code;
    }

    /**
     * Returns decimal text, so SingleLock (0x30) gives "48", not "30".
     */
    public String stringValue()
    {
        return String.valueOf(this.code);
    }
}
