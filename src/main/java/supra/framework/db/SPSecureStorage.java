package supra.framework.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uu.toolbox.core.UUJsonConvertible;

/**
 * Typed key/value storage with Object keys. The one-argument getters fall back to 0, false or null
 * when a key is missing (see SPSecureStorageDefaults). Booleans are kept as ints, 1 or 0, and JSON
 * objects as strings.
 */
public interface SPSecureStorage
{
    void clearSecureStorage();

    @Nullable
    <T extends UUJsonConvertible> T getJsonObject(@NonNull Class<T> cls, @NonNull Object key);

    @Nullable
    byte[] getSecureBlob(@NonNull Object key);

    @Nullable
    byte[] getSecureBlob(@NonNull Object key, @Nullable byte[] defaultValue);

    boolean getSecureBoolean(@NonNull Object key);

    boolean getSecureBoolean(@NonNull Object key, boolean defaultValue);

    double getSecureDouble(@NonNull Object key);

    double getSecureDouble(@NonNull Object key, double defaultValue);

    float getSecureFloat(@NonNull Object key);

    float getSecureFloat(@NonNull Object key, float defaultValue);

    int getSecureInt(@NonNull Object key);

    int getSecureInt(@NonNull Object key, int defaultValue);

    long getSecureLong(@NonNull Object key);

    long getSecureLong(@NonNull Object key, long defaultValue);

    @Nullable String getSecureString(@NonNull Object key);

    @Nullable String getSecureString(@NonNull Object key, @Nullable String defaultValue);

    /**
     * Returns an empty string instead of null when the key is missing.
     */
    @NonNull
    String getSecureStringNonNull(@NonNull Object key);

    void removeSecureObject(@NonNull Object key);

    void resetSecureStorage();

    void setJsonObject(@NonNull Object key, @NonNull UUJsonConvertible jsonObject);

    void setSecureBlob(@NonNull Object key, @Nullable byte[] blob);

    void setSecureBoolean(@NonNull Object key, boolean value);

    void setSecureDouble(@NonNull Object key, double value);

    void setSecureFloat(@NonNull Object key, float value);

    void setSecureInt(@NonNull Object key, int value);

    void setSecureLong(@NonNull Object key, long value);

    void setSecureString(@NonNull Object key, @Nullable String value);
}
