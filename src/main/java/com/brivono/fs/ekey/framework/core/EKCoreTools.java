package com.brivono.fs.ekey.framework.core;

import com.brivono.fs.trframework.DateTools;

public class EKCoreTools
{
    // ------------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------------

    public static final long JAN_01_2000_MILLIS = DateTools.getDateMilliseconds(2000, 1, 1, 0, 0, 0);
    /**
     * Cookie expiration windows are counted from this UTC value. JAN_01_2000_MILLIS comes from a
     * different DateTools call and need not equal it.
     */
    public static final long JAN_01_2000_MILLIS_UTC = DateTools.getUtcDateMilliseconds(2000, 1, 1, 0, 0, 0);

    public static final String VALID_NUM_CHARS = "0123456789";

    public static final String VALID_ALPHA_NUM_CHARS =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + VALID_NUM_CHARS;

    /**
     * Punctuation accepted on top of letters and digits. Anything not listed, such as quotes,
     * slash or ampersand, is outside the set.
     */
    public static final String VALID_EKEY_CHARACTERS =
        // @formatter:off
            "~" // tilda
        +   "!" // exclamation
        +   "@" // at symbol
        +   "#" // pound symbol
        +   "$" // dollar sign
        +   "%" // percentage
        +   "*" // asterisk
        +   "(" // left paren
        +   ")" // right paren
        +   "-" // minus
        +   "+" // plus
        +   "=" // equals
        +   ";" // semicolon
        +   ":" // colon
        +   "," // comma
        +   "." // dot
        +   "?" // question mark
        +   " " // space
        // @formatter:on
        ;

    public static final String VALID_ASCII_CHARS =
        VALID_ALPHA_NUM_CHARS + VALID_EKEY_CHARACTERS;

    public static final String VALID_ASCII_CHARS_CRLF =
        VALID_ASCII_CHARS + "\r\n";

    /**
     * Letters are already included, so the trailing "x" repeats a character from
     * VALID_ALPHA_NUM_CHARS.
     */
    public static final String VALID_PHONE_CHARS =
        // @formatter:off
                VALID_ALPHA_NUM_CHARS
            +   "(" // left paren
            +   ")" // right paren
            +   "-" // minus
            +   "+" // plus
            +   " " // space
            +   "#" // pound symbol
            +   "*" // asterisk
            +   "?" // question mark
            +   "." // dot
            +   "x" // extension
        ;
        // @formatter:on
}
