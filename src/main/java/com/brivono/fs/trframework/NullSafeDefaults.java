/*
 * Turns nullable boxed values, strings and byte arrays into plain values, using the given default
 * when the input is null; for example intOrDefault(null, 7) gives 7 and intOrDefault(3, 7) gives
 * 3. The OrZero, OrFalse and OrEmpty forms pass a fixed default to the OrDefault forms.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class NullSafeDefaults {

    public static long longOrDefault(@Nullable final Long val, final long defaultValue) {
        long result = defaultValue;
        if (val != null)
            result = val;
        return result;
    }

    public static int intOrDefault(@Nullable final Integer val, final int defaultValue) {
        int result = defaultValue;
        if (val != null)
            result = val;
        return result;
    }

    public static boolean booleanOrDefault(@Nullable final Boolean val, final boolean defaultValue) {
        boolean result = defaultValue;
        if (val != null)
            result = val;
        return result;
    }

    public static double doubleOrDefault(@Nullable final Double val, @NonNull final Double defaultValue) {
        // defaultValue is unboxed on return, so it must not be null.
        return val == null ? defaultValue : val;
    }

    public static long longOrZero(@Nullable final Long val) {
        return longOrDefault(val, 0L);
    }

    public static int intOrZero(@Nullable final Integer val) {
        return intOrDefault(val, 0);
    }

    public static boolean booleanOrFalse(@Nullable final Boolean val) {
        return booleanOrDefault(val, false);
    }

    @NonNull
    public static String stringOrEmpty(@Nullable final String val) {
        return stringOrDefault(val, "");
    }

    @NonNull
    public static byte[] bytesOrEmpty(@Nullable final byte[] val) {
        // A new empty array is made on each call, so callers never share it.
        return bytesOrDefault(val, new byte[]{});
    }

    @NonNull
    public static String stringOrDefault(@Nullable final String val, @NonNull final String defaultValue) {
        String result = defaultValue;
        if (val != null)
            result = val;
        return result;
    }

    @NonNull
    public static byte[] bytesOrDefault(@Nullable final byte[] val, @NonNull final byte[] defaultValue) {
        byte[] result = defaultValue;
        // Returns the given array itself, not a copy.
        if (val != null)
            result = val;
        return result;
    }
}
