/*
 * Turns decimal or radix-based text into int or long values without throwing: each parser catches
 * any exception, such as a NumberFormatException for null, empty, malformed or out-of-range text,
 * logs it at debug level and returns the caller's default.
 */
package com.brivono.fs.trframework;

/**
 * Total parsers for wire-format strings.
 */
class SafeParser {

    public static int parseIntOr(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            TRLog.logDebugError(SafeParser.class, "safeParse", e);
            return defaultValue;
        }
    }

    /**
     * A radix outside 2 to 36, or a value past the int range such as "80000000" in radix 16, also
     * gives the default.
     */
    public static int parseIntRadixOr(String value, int radix, int defaultValue) {
        try {
            return Integer.parseInt(value, radix);
        } catch (Exception e) {
            TRLog.logDebugError(SafeParser.class, "safeParse", e);
            return defaultValue;
        }
    }

    public static long parseLongRadixOr(String value, int radix, long defaultValue) {
        try {
            return Long.parseLong(value, radix);
        } catch (Exception e) {
            TRLog.logDebugError(SafeParser.class, "safeParseLong", e);
            return defaultValue;
        }
    }

    public static Long parseHexLongOr(String value, Long defaultValue) {
        try {
            return Long.parseLong(value, 16);
        } catch (Exception e) {
            TRLog.logDebugError(SafeParser.class, "safeParseHexLongOpt", e);
            return defaultValue;
        }
    }

    /**
     * True only if every bit of mask is set: value 6 with mask 4 gives true, with mask 3 false;
     * mask 0 always gives true.
     */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) == mask;
    }

    public static Long parseLong(String value, Long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            TRLog.logDebugError(SafeParser.class, "safeParseLong", e);
            return defaultValue;
        }
    }
}
