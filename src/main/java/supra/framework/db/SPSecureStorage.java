/*
 * Declares a typed key-value store keyed by any Object. Implementations supply only the
 * two-argument getters, the setters, removal, clearing and resetting. Every default method
 * delegates to a static helper in SPSecureStorageDefaults, passing this storage in. Booleans are
 * kept as ints 1 and 0, and JSON objects are kept as strings, so both go through
 * setSecureInt/getSecureInt and setSecureString/getSecureString.
 */
package supra.framework.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uu.toolbox.core.UUJsonConvertible;

public interface SPSecureStorage
{
    void clearSecureStorage();

    /**
     * Returns null when no string is stored under the key or when the stored text does not parse
     * to a JSON object; otherwise it builds an instance of cls from that object.
     */
    @Nullable
    @SuppressWarnings("unchecked") default <T extends UUJsonConvertible> T getJsonObject(@NonNull Class<T> cls, @NonNull Object key) { return (T) SPSecureStorageDefaults.$default$getJsonObject(this, cls, key); }

    /**
     * Same as the two-argument form with a null default.
     */
    @Nullable
    default byte[] getSecureBlob(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureBlob(this, key); }

    @Nullable
    byte[] getSecureBlob(@NonNull Object key, @Nullable byte[] defaultValue);

    /**
     * Missing keys read as false.
     */
    default boolean getSecureBoolean(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureBoolean(this, key); }

    /**
     * True only when the stored int is exactly 1.
     */
    default boolean getSecureBoolean(@NonNull Object key, boolean defaultValue) { return SPSecureStorageDefaults.$default$getSecureBoolean(this, key, defaultValue); }

    /**
     * The one-argument numeric getters read missing keys as zero.
     */
    default double getSecureDouble(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureDouble(this, key); }

    double getSecureDouble(@NonNull Object key, double defaultValue);

    default float getSecureFloat(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureFloat(this, key); }

    float getSecureFloat(@NonNull Object key, float defaultValue);

    default int getSecureInt(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureInt(this, key); }

    int getSecureInt(@NonNull Object key, int defaultValue);

    default long getSecureLong(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureLong(this, key); }

    long getSecureLong(@NonNull Object key, long defaultValue);

    @Nullable default String getSecureString(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureString(this, key); }

    @Nullable String getSecureString(@NonNull Object key, @Nullable String defaultValue);

    @NonNull
    default String getSecureStringNonNull(@NonNull Object key) { return SPSecureStorageDefaults.$default$getSecureStringNonNull(this, key); }

    void removeSecureObject(@NonNull Object key);

    void resetSecureStorage();

    /**
     * Stores the object's JSON text through setSecureString, replacing any string already under
     * that key.
     */
    default void setJsonObject(@NonNull Object key, @NonNull UUJsonConvertible jsonObject) { SPSecureStorageDefaults.$default$setJsonObject(this, key, jsonObject); }

    void setSecureBlob(@NonNull Object key, @Nullable byte[] blob);

    /**
     * Writes 1 or 0 through setSecureInt, so the same key read with getSecureInt returns that
     * number.
     */
    default void setSecureBoolean(@NonNull Object key, boolean value) { SPSecureStorageDefaults.$default$setSecureBoolean(this, key, value); }

    void setSecureDouble(@NonNull Object key, double value);

    void setSecureFloat(@NonNull Object key, float value);

    void setSecureInt(@NonNull Object key, int value);

    void setSecureLong(@NonNull Object key, long value);

    void setSecureString(@NonNull Object key, @Nullable String value);
}
