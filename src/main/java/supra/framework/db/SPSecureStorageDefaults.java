/*
 * Holds the bodies of the SPSecureStorage default methods as static functions that take the
 * storage as _this. Each one reduces to an abstract two-argument getter, or to setSecureInt or
 * setSecureString, so implementations only need those primitives.
 */
package supra.framework.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;

public final class SPSecureStorageDefaults
{

    @Nullable
    public static byte[] $default$getSecureBlob(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureBlob(key, null); }

    @Nullable
    public static String $default$getSecureString(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureString(key, null); }

    @NonNull
    public static String $default$getSecureStringNonNull(SPSecureStorage _this, @NonNull Object key) { String value = _this.getSecureString(key, null);
        // Maps a missing string to "".
        return value != null ? value : ""; }

    /**
     * Boolean true is stored as int 1 and false as int 0.
     */
    public static void $default$setSecureBoolean(SPSecureStorage _this, @NonNull Object key, boolean value) { _this.setSecureInt(key, value ? 1 : 0); }

    public static boolean $default$getSecureBoolean(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureBoolean(key, false); }

    /**
     * Passes the default as 1 or 0 and then tests for 1. A stored 1 gives true and a stored 2
     * gives false; with nothing stored and a default of true, the read returns 1, so the result is
     * true.
     */
    public static boolean $default$getSecureBoolean(SPSecureStorage _this, @NonNull Object key, boolean defaultValue) { return _this.getSecureInt(key, defaultValue ? 1 : 0) == 1; }

    public static long $default$getSecureLong(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureLong(key, 0L); }

    public static int $default$getSecureInt(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureInt(key, 0); }

    public static float $default$getSecureFloat(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureFloat(key, 0.0F); }

    public static double $default$getSecureDouble(SPSecureStorage _this, @NonNull Object key) { return _this.getSecureDouble(key, 0.0D); }

    /**
     * Takes a raw Class; the cast to the caller's type happens in SPSecureStorage.getJsonObject.
     */
    @Nullable
    public static UUJsonConvertible $default$getJsonObject(SPSecureStorage _this, Class cls, @NonNull Object key) { String json = _this.getSecureString(key);
        // A missing key returns null before any parsing is tried.
        if (json == null) return null;
        JSONObject jsonObject = UUJson.toJsonObject(json);
        // If the text does not convert to a JSONObject the result is null, so the caller cannot
        // tell a missing key from unparsable text.
        return jsonObject == null ? null : UUJson.parseJsonObject(cls, jsonObject); }

    /**
     * The JSON text replaces any value stored under the key.
     */
    public static void $default$setJsonObject(SPSecureStorage _this, @NonNull Object key, @NonNull UUJsonConvertible jsonObject) { _this.setSecureString(key, UUJson.toJsonString(jsonObject)); }
}
