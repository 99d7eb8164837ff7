package com.brivono.fs.trframework;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database implementation that stores different structures used by the framework itself (for internal use).
 */
final class TRDatabase extends TRBaseDatabase {

    //region Cached values
    private Boolean debugLogging;
    /**
     * For this field and debugLogging above, null means not read yet. Each is filled on first use
     * and kept until its setter runs.
     */
    private Long cachedSerialNumber;
    //endregion

    //region Constructors
    public TRDatabase() {
    }

    /**
     * Casts the shared base-class instance. A ClassCastException follows if that instance is
     * another TRBaseDatabase subclass.
     */
    public static TRDatabase getInstance() {
        return (TRDatabase) TRBaseDatabase.instance;
    }
    //endregion

    //region Properties
    static TRError createError(Context context, String message) {
        return buildError(context, TRDatabase.class, message);
    }

    static TRError createDefaultError(Context context) {
        return buildError(context, TRDatabase.class);
    }
    //endregion

    //region Config values

    private byte[] getBytes(String id) {
        // In these shorthand getters a missing key reads as null bytes, false, 0, a null string
        // and 0L respectively. Use the ...Or variants where absence must be told apart.
        return getBytesOr(id, null);
    }

    private boolean getBoolean(String id) {
        return getBooleanOr(id, false);
    }

    private int getInt(String id) {
        return getIntOr(id, 0);
    }

    private String getString(String id) {
        return getStringOr(id, null);
    }

    private long getLong(String id) {
        return getLongOr(id, 0L);
    }

    private void putBytes(String id, byte[] value) {
        // Every put helper stores a fresh TRConfig keyed by id through replaceRecord. The typed
        // getters read back whatever that row holds.
        replaceRecord(TRConfig.class, new TRConfig(id, value));
    }

    private void putString(String id, String value) {
        replaceRecord(TRConfig.class, new TRConfig(id, value));
    }

    private void putInt(String id, int value) {
        replaceRecord(TRConfig.class, new TRConfig(id, value));
    }

    private void putLong(String id, long value) {
        replaceRecord(TRConfig.class, new TRConfig(id, value));
    }

    private void putBoolean(String id, boolean value) {
        replaceRecord(TRConfig.class, new TRConfig(id, value));
    }

    /**
     * All float settings are stored through this helper and read back with getFloatOr. Widening a
     * float to double loses nothing.
     */
    private void putDouble(String id, double value) {
        replaceRecord(TRConfig.class, new TRConfig(id, value));
    }

    private TRConfig getConfig(String id) {
        // The column name is formatted in and the id is bound. Returns null when no row exists,
        // which is what lets the ...Or defaults apply.
        return queryOne(TRConfig.class, String.format(Locale.US, "%s = ?", "id"), new String[] { id }, null);
    }

    private String getStringOr(String id, String defaultValue) {
        // The default applies only when no row exists for the id.
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getStringValue();
        }
        return defaultValue;
    }

    private int getIntOr(String id, int defaultValue) {
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getIntValue();
        }
        return defaultValue;
    }

    private byte[] getBytesOr(String id, byte[] defaultValue) {
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getBytesValue();
        }
        return defaultValue;
    }

    private long getLongOr(String id, long defaultValue) {
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getLongValue();
        }
        return defaultValue;
    }

    private boolean getBooleanOr(String id, boolean defaultValue) {
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getBooleanValue();
        }
        return defaultValue;
    }

    private Boolean getBooleanObjectOr(String id, Boolean defaultValue) {
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getBooleanObjectValue();
        }
        return defaultValue;
    }

    private float getFloatOr(String id, float defaultValue) {
        TRConfig config = getConfig(id);
        if (config != null) {
            return config.getFloatValue();
        }
        return defaultValue;
    }

    //endregion

    //region Methods

    /**
     * Save phone private key
     *
     * @param privateKey Byte array of key information
     */
    final void setPhonePrivateKey(byte[] privateKey) {
        // The wrapping key is derived from the default secret on every call. If it cannot be
        // produced, nothing is stored and any earlier key stays.
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        if (encryptKey == null) return;

        // The IV is drawn fresh on each save, with the same length as the wrapping key.
        byte[] iv = CryptoHelper.randomBytes(encryptKey.length);
        // A null key is ignored, leaving the stored value unchanged.
        if (iv == null || privateKey == null) return;

        // The ciphertext and its IV go into two separate config rows. The getter needs both and
        // returns null if either is absent.
        putBytes("phone_private_key", CryptoHelper.aesCbcEncryptPadded(encryptKey, iv, privateKey));
        putBytes("phone_private_iv_key", iv);
    }

    /**
     * Get phone private key
     */
    final byte[] getPhonePrivateKey() {
        // Returns null when the wrapping key, the IV or the ciphertext is missing. Decryption uses
        // the IV saved alongside the ciphertext.
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        byte[] iv = getBytes("phone_private_iv_key");
        byte[] privateKey = getBytes("phone_private_key");
        if (encryptKey == null || iv == null || privateKey == null) return null;
        return CryptoHelper.aesCbcCrypt(encryptKey, iv, privateKey, true);
    }

    /**
     * Save phone public key.
     *
     * @param publicKey Byte array of key information
     */
    final void setPhonePublicKey(byte[] publicKey) {
        // Uses the same scheme as the private key, under its own pair of config rows. A null key
        // leaves the stored value unchanged.
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        if (encryptKey == null) return;

        byte[] iv = CryptoHelper.randomBytes(encryptKey.length);
        if (iv == null || publicKey == null) return;

        putBytes("phone_public_key", CryptoHelper.aesCbcEncryptPadded(encryptKey, iv, publicKey));
        putBytes("phone_public_iv_key", iv);
    }

    /**
     * Get phone public key
     */
    final byte[] getPhonePublicKey() {
        // Returns null when any of the wrapping key, IV or ciphertext is missing.
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        byte[] iv = getBytes("phone_public_iv_key");
        byte[] publicKey = getBytes("phone_public_key");
        if (encryptKey == null || iv == null || publicKey == null) return null;
        return CryptoHelper.aesCbcCrypt(encryptKey, iv, publicKey, true);
    }

    /**
     * Save the encrypted kpin token and its iv
     */
    final void setKpinToken(byte[] token) {
        // Uses the same scheme as the phone keys, under the kpin_token rows. A null token is
        // ignored.
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        if (encryptKey == null) return;

        byte[] iv = CryptoHelper.randomBytes(encryptKey.length);
        if (iv == null || token == null) return;

        putBytes("kpin_token", CryptoHelper.aesCbcEncryptPadded(encryptKey, iv, token));
        putBytes("kpin_token_iv", iv);
    }

    /**
     * Get the decrypted kpin token
     */
    final byte[] getKpinToken() {
        // Returns null when any of the wrapping key, IV or ciphertext is missing.
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        byte[] iv = getBytes("kpin_token_iv");
        byte[] token = getBytes("kpin_token");
        if (encryptKey == null || iv == null || token == null) return null;
        return CryptoHelper.aesCbcCrypt(encryptKey, iv, token, true);
    }

    final boolean hasPhonePrivateKey() {
        // The stored key is decrypted just to test it. An empty result counts as absent.
        byte[] escKey = getPhonePrivateKey();
        return escKey != null && escKey.length > 0;
    }

    final boolean hasPhonePublicKey() {
        byte[] vk = getPhonePublicKey();
        return vk != null && vk.length > 0;
    }

    final boolean isReadyToSync() {
        // Both are required: a stored config cookie row and a current time inside its validity
        // window.
        return hasConfigCookie() && isCookieValidToday();
    }

    /** Whether a config cookie (legacy type 1 or protobuf type 2) is stored */
    private boolean hasConfigCookie() {
        // queryInt falls back to -1, so a failed query reads as no cookie. Legacy rows match on
        // type, protobuf rows on protobuf_type.
        return queryInt(String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s = %d OR %s = %d;", "tr_cookie", "type",
                Integer.valueOf(1), "protobuf_type", Integer.valueOf(2)), -1) > 0;
    }

    /** Whether the current time lies within the config cookie's validity window */
    private boolean isCookieValidToday() {
        // This is the same cookie that getAlternateCookie picks: protobuf type 2 first, else
        // legacy type 1.
        AuthCookie cookie = getAlternateCookie();
        boolean valid = false;
        if (cookie != null) {
            long cookieStart = cookie.getStartTime();
            long cookieEnd = cookie.getEndTime();
            long now = System.currentTimeMillis();
            String startText = DateFormats.formatIsoUtc(cookieStart);
            String endText = DateFormats.formatIsoUtc(cookieEnd);
            String nowText = DateFormats.formatIsoUtc(now);
            TRLog.logInfo(TRDatabase.class, "isConfigCookieUpdatedForToday",
                    "CookieStart: " + startText + ", CookieEnd: " + endText + ", UTCNow: " + nowText);
            // Both bounds are inclusive. Start and end must be epoch milliseconds to compare with
            // currentTimeMillis. A time exactly equal to the end still counts as valid.
            if (now >= cookieStart && now <= cookieEnd) {
                valid = true;
            }
        }
        return valid;
    }

    /** Returns the 18 byte key of the first certificate, SMP or ESC cookie in the list */
    final byte[] getKeyFromCookies(ArrayList<AuthCookie> authCookies) {
        if (authCookies == null) return null;
        for (AuthCookie cookie : authCookies) {
            int cookieType = cookie.getType();
            // Only types 48, 49 and 51 carry this key, and the first match in list order wins. A
            // null list, or a list with no such type, gives null.
            if (cookieType == 48 || cookieType == 49 || cookieType == 51) {
                byte[] key = new byte[18];
                // The key is bytes 15..32 of the cookie data, so the data must be at least 33
                // bytes long.
                ByteCodec.copyBytes(cookie.getData(), 15, key, 0, 18);
                return key;
            }
        }
        return null;
    }

    /** Save encrypted sync token and iv */
    final void setSyncToken(String syncToken) {
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        if (encryptKey == null) return;

        byte[] iv = CryptoHelper.randomBytes(encryptKey.length);
        // A token that converts to null bytes is not stored, and the previous token stays.
        byte[] syncTokenBytes = StringTools.utf8Bytes(syncToken);
        if (iv == null || syncTokenBytes == null) return;

        putBytes("sync_token", CryptoHelper.aesCbcEncryptPadded(encryptKey, iv, syncTokenBytes));
        putBytes("sync_token_iv", iv);
    }

    /**
     * Get decrypted sync token
     */
    final String getSyncToken() {
        byte[] encryptKey = CryptoHelper.encryptWithDefaultSecret(getContext());
        byte[] iv = getBytes("sync_token_iv");
        byte[] syncToken = getBytes("sync_token");
        if (encryptKey == null || iv == null || syncToken == null) return null;

        // A failed decryption yields null rather than a string.
        byte[] tokenBytes = CryptoHelper.aesCbcCrypt(encryptKey, iv, syncToken, true);
        if (tokenBytes != null) {
            return StringTools.utf8String(tokenBytes);
        }
        return null;
    }

    /** Sets the authorization id */
    final void setAuthorizationId(byte[] value) {
        putBytes("authorization_id", value);
    }

    /** Get the authorization id */
    final byte[] getAuthorizationId() {
        return getBytes("authorization_id");
    }

    final void setEncryptionKey(byte[] value) {
        putBytes("encryption_key", value);
    }

    final byte[] getEncryptionKey() {
        return getBytes("encryption_key");
    }

    final String getDns() {
        return getString("dns");
    }

    final void setDns(String value) {
        putString("dns", value);
    }

    /** Returns the inventory server host, or an empty string when pin release is not allowed */
    final String getInventoryDns() {
        // Without pin release, any stored host is ignored and an empty string is returned. The
        // built-in host is used only when pin release is allowed and nothing is stored.
        if (allowsPinRelease()) {
            return getStringOr("inventory_dns", "api.host.example");
        }
        return "";
    }

    final void setInventoryDns(String value) {
        // Writes are dropped silently while pin release is not allowed. A later read, once it is
        // allowed, then falls back to the built-in host.
        if (allowsPinRelease()) {
            putString("inventory_dns", value);
        }
    }

    final long loadSerialNumber() {
        return getLong("serial_number");
    }

    final void setSerialNumber(long serial) {
        // The cache is cleared before the write, so the next debug log reloads the new serial.
        cachedSerialNumber = null;
        putLong("serial_number", serial);
    }

    final String getPendingUserPin() {
        return getString("pending_user_pin");
    }

    final void setPendingUserPin(@NonNull String pin) {
        putString("pending_user_pin", pin);
    }

    /** Get the scan restart watchdog timeout */
    final float getScanRestartWatchdog() {
        return getFloatOr("default_scan_restart_watchdog", 6.0F);
    }

    /** Get the default update frequency */
    final float getUpdateFrequency() {
        // The key text, spelling included, must stay the same in getter and setter because it
        // names existing rows.
        return getFloatOr("default_update_frequencey", 1.0F);
    }

    /** Get the default RSSI average param value */
    final float getDefaultRssiAvgParam() {
        return getFloatOr("default_rssi_avg_param", 0.75F);
    }

    /** Get the default RSSI filter level */
    final int getDefaultRssiFilterLevel() {
        return getIntOr("default_rssi_filter_level", -120);
    }

    /** Get the default RSSI out of range filter level */
    final int getDefaultRssiOutOfRangeFilterLevel() {
        return getIntOr("default_rssi_out_of_range_filter_level", -130);
    }

    /** Get the default out of range timeout */
    final float getDefaultOutOfRangeTimeout() {
        return getFloatOr("default_out_of_range_timeout", 10.0F);
    }

    /** Get the default intent to open RSSI */
    final float getDefaultIntentToOpenRssi() {
        return getFloatOr("default_intent_to_open_rssi", -60.0F);
    }

    /** Get the default time to display the intent to open message (in seconds) */
    final float getDefaultIntentToOpenTime() {
        return getFloatOr("default_intent_to_open_time", 1.0F);
    }

    /** Returns whether or not to automatically sync 'dumb' key credentials */
    final boolean isAutoSyncEnabled() {
        return getBooleanOr("auto_sync_enabled", true);
    }

    /** Returns credential sync frequency in minutes */
    final int getCredentialSyncFrequency() {
        // The default is 1440 minutes, which is 24 hours.
        return getIntOr("credential_sync_frequency", 1440);
    }

    /** Returns whether default scan with permission filter is on or off */
    final boolean isFilterByPermission() {
        return getBooleanOr("default_filter_by_permission", true);
    }

    /** Returns whether or not to include owner permissions */
    final Boolean getIncludeOwnerPermissions() {
        // Returns a Boolean object. The default comes from TRDiscoveryRequest.
        return getBooleanObjectOr("include_owner_permissions", TRDiscoveryRequest.DEFAULT_INCLUDE_OWNER_PERMISSIONS);
    }

    /** Get the peripheral update timeout */
    final int getBtleMessageTimeout() {
        return getIntOr("btle_message_timeout", 2000);
    }

    /** Get the time to sleep in ms after connecting */
    final int getBtlePostConnectSleep() {
        return getIntOr("btle_post_connect_sleep", 500);
    }

    /** Get the broker connection timeout */
    final long getBrokerConnectTimeout() {
        // The default is 10000 ms, which is 10 seconds.
        return getLongOr("broker_connect_timeout", 10000L);
    }

    /** Get the number of back reads to expect during syncing */
    final int getNumBackReads() {
        // There is no separate default, so an unset value reads as 0.
        return getInt("num_back_reads");
    }

    /** Get the broker communications setup timeout */
    final long getBrokerCommSetupTimeout() {
        // The default is 60000 ms, which is one minute.
        return getLongOr("broker_comm_setup_timeout", 60000L);
    }

    /** Get the number of times that connecting to the broker will be attempted */
    final int getBrokerConnectAttempts() {
        return getIntOr("broker_connect_attempts", 5);
    }

    /** Get the no device on scan sync delay */
    final int getNoDeviceOnScanSyncDelay() {
        return getIntOr("no_device_on_scan_sync_delay", 10);
    }

    /** Get the sync timeout */
    final long getSyncTimeout() {
        return getLongOr("sync_timeout", 60000L);
    }

    /** Get the invalid frame acknowledgement limit */
    final int getInvalidFrameAckLimit() {
        return getIntOr("invalid_frame_ack_limit", 2);
    }

    /** Get the server API version */
    final int getServerApiVersion() {
        return getIntOr("server_api_version", 0);
    }

    /** Get the time stamp of the last credential sync */
    final long getLastCredentialSyncTime() {
        return getLong("last_credential_sync_time");
    }

    /** Is the trust key time field set */
    final boolean isTrustKeyTimeSet() {
        return getBoolean("trust_key_time");
    }

    final void setTrustKeyTime(boolean value) {
        putBoolean("trust_key_time", value);
    }

    /** Should scanning for broker uuid in credential page be enabled */
    final boolean shouldScanForBrokerUuid() {
        return getBooleanOr("scan_for_broker_uuid_key", false);
    }

    /** Should the pin option be shown in the credential list */
    final boolean allowsPinRelease() {
        // Only the config cookie decides. No cookie means no pin release.
        AuthCookie cookie = getAlternateCookie();
        if (cookie == null) return false;

        if (cookie.isProtobufCookie()) {
            /* Do protobuf way */
            Object payload = BrokerMessageParser.parseTypedPayload(cookie);
            // A protobuf payload of any other type, or one without options, gives false.
            if (payload instanceof NextGenCredential.KeyConfigurationCredential) {
                NextGenCredential.KeyConfigurationCredential typedPayload = (NextGenCredential.KeyConfigurationCredential) payload;
                if (typedPayload.getOptions() != null) {
                    return typedPayload.getOptions().getAllowPINReleaseShackle();
                }
            }
            return false;
        } else {
            /* Do legacy way */
            byte[] data = cookie.getData();
            if (data != null) {
                // Legacy cookies keep the flag in the byte at offset 24, tested with hasBits
                // against 8. Null data gives false.
                return ByteCodec.hasBits(ByteCodec.readByte(data, 24), 8);
            }
        }
        return false;
    }

    /** Get the logging mode for beacon logging */
    final TRBeaconLoggingMode getBeaconLoggingMode() {
        String rawValue = getStringOr("beacon_logging_mode", TRBeaconLoggingMode.Off.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant. The
        // setter writes name(), so its own values round-trip.
        return TRBeaconLoggingMode.valueOf(rawValue);
    }

    final void setBeaconLoggingMode(@NonNull TRBeaconLoggingMode mode) {
        putString("beacon_logging_mode", mode.name());
    }

    /**
     * Set default update frequency in the database.
     * @param updateFrequency update frequency in seconds.
     */
    final void setDefaultUpdateFrequency(float updateFrequency) {
        putDouble("default_update_frequencey", updateFrequency);
    }

    /**
     * Update the default scan restart watchdog timout.
     * @param watchdogTimeout scan restart watchdog timout in seconds.
     */
    final void setDefaultScanRestartWatchdog(float watchdogTimeout) {
        putDouble("default_scan_restart_watchdog", watchdogTimeout);
    }

    /**
     * Update the default RSSI average param value.
     * See {@link TRDiscoveryRequest#setRssiAvgParam(float)} for value description.
     * @param rssiAvgParam RSSI average param value.
     */
    final void setDefaultRssiAvgParam(float rssiAvgParam) {
        putDouble("default_rssi_avg_param", rssiAvgParam);
    }

    /**
     * Update the default RSSI filter level.
     * @param defaultRssiFilterLevel RSSI filter level
     */
    final void setDefaultRssiFilterLevel(int defaultRssiFilterLevel) {
        putInt("default_rssi_filter_level", defaultRssiFilterLevel);
    }

    /**
     * Update the default RSSI out of range filter level.
     * @param defaultRssiOutOfRangeFilterLevel RSSI out of range filter level.
     */
    final void setDefaultRssiOutOfRangeFilterLevel(int defaultRssiOutOfRangeFilterLevel) {
        putInt("default_rssi_out_of_range_filter_level", defaultRssiOutOfRangeFilterLevel);
    }

    /**
     * Update auto sync enabled value
     * @param value bool to use for auto sync enabled
     */
    final void setAutoSyncEnabled(boolean value) {
        putBoolean("auto_sync_enabled", value);
    }

    /**
     * Update auto sync frequency value
     * @param value credential sync frequency (minutes)
     */
    final void setCredentialSyncFrequency(int value) {
        putInt("credential_sync_frequency", value);
    }

    /**
     * Update whether scan are filtered by permission default value
     * @param value filter by permission on or off
     */
    final void setFilterByPermission(boolean value) {
        putBoolean("default_filter_by_permission", value);
    }

    /**
     * Update whether or not to incude owner permissions
     * @param value include owner permissions on or off
     */
    final void setIncludeOwnerPermissions(Boolean value) {
        // booleanValue() throws NullPointerException on null, so the value must be non-null. The
        // row stores a plain boolean.
        putBoolean("include_owner_permissions", value.booleanValue());
    }

    /**
     * Update default time of an out of range timout in seconds
     * @param value out of range timeout in seconds
     */
    final void setDefaultOutOfRangeTimeout(float value) {
        putDouble("default_out_of_range_timeout", value);
    }

    /**
     * Update default intent to open minimum rssi
     * @param value rssi
     */
    final void setDefaultIntentToOpenRssi(float value) {
        putDouble("default_intent_to_open_rssi", value);
    }

    /**
     * Update default time to display intent to open
     * @param value intent to open time in seconds
     */
    final void setDefaultIntentToOpenTime(float value) {
        putDouble("default_intent_to_open_time", value);
    }

    /**
     * Update default peripheral update timeout
     * @param value update timeout in ms
     */
    final void setBtleMessageTimeout(int value) {
        putInt("btle_message_timeout", value);
    }

    /**
     * Update the broker connection timeout
     * @param value time in ms
     */
    final void setBrokerConnectTimeout(long value) {
        putLong("broker_connect_timeout", value);
    }

    /**
     * Update the broker comm setup timeout
     * @param value time in ms
     */
    final void setBrokerCommSetupTimeout(long value) {
        putLong("broker_comm_setup_timeout", value);
    }

    /**
     * Update the sync timeout
     * @param value time in ms
     */
    final void setSyncTimeout(long value) {
        putLong("sync_timeout", value);
    }

    /**
     * Update the number of connect attempts when communicating to broker
     * @param value number of connect attempts
     */
    final void setBrokerConnectAttempts(int value) {
        putInt("broker_connect_attempts", value);
    }

    /**
     * Update the length of time to wait until checking to see if a device is on and connected to the phone
     * @param value time to wait
     */
    final void setNoDeviceOnScanSyncDelay(int value) {
        putInt("no_device_on_scan_sync_delay", value);
    }

    /**
     * Update the time to sleep in ms after connecting
     * @param value number of milliseconds to wait
     */
    final void setBtlePostConnectSleep(int value) {
        putInt("btle_post_connect_sleep", value);
    }

    /**
     * Update the number of back reads to expect during syncing
     * @param value value to set
     */
    final void setNumBackReads(int value) {
        putInt("num_back_reads", value);
    }

    /** Set the invalid frame acknowledgement limit */
    void setInvalidFrameAckLimit(int value) {
        putInt("invalid_frame_ack_limit", value);
    }

    /** Set the server API version */
    final void setServerApiVersion(int value) {
        putInt("server_api_version", value);
    }

    /**
     * Update the time stamp of the last credential sync
     * @param value time stamp (ms)
     */
    final void setLastCredentialSyncTime(long value) {
        putLong("last_credential_sync_time", value);
    }

    /**
     * Update the time stamp of the last automatic sync
     * @param value time stamp (ms)
     */
    final void setLastAutoSyncTime(long value) {
        putLong("last_auto_sync_time", value);
    }

    /**
     * Update whether to scan for devices with matching broker uuid in the credential page
     * @param value scan for broker uuid or not
     */
    final void setScanForBrokerUuid(boolean value) {
        putBoolean("scan_for_broker_uuid_key", value);
    }

    /**
     * Reset the last logo update time stamp for the specified owner
     * @param ownerId the owner id
     */
    final void resetOwnerLogoUpdate(long ownerId) {
        String sql = String.format(Locale.US, "UPDATE %s SET %s = 0 WHERE %s = ?",
                "tr_owner_data", "last_logo_update", "id");
        executeSqlWithArgs(sql, new String[] { String.valueOf(ownerId) });
    }

    /**
     * Reset the last update time stamp of the named photo for the specified owner
     */
    final void resetOwnerPhotoUpdate(long ownerId, @NonNull String name) {
        executeSqlWithArgs(String.format(Locale.US, "UPDATE %s SET %s = 0 WHERE %s = ? AND %s = ?", "tr_owner_photo", "last_update",
                "owner_id", "name"), new String[] { String.valueOf(ownerId), name });
    }

    /**
     * Returns whether a cookie of legacy type 52 or protobuf type 5 exists
     */
    final boolean hasCookieType52Or5() {
        // The cookie families are told apart by column: legacy type 52, or protobuf type 5 with
        // any auth subtype.
        String whereClause = String.format(Locale.US,
                "%s = %d OR %s = %d", "type", Integer.valueOf(52),
                "protobuf_type", Integer.valueOf(5));
        int count = countRows("tr_cookie", whereClause, null);
        return count > 0;
    }

    /**
     * Returns whether a server, an authorization id and an encryption key are stored
     */
    final boolean hasValidAuthorization() {
        // Check server and authentication
        String server = getDns();
        // All three values must be present and non-empty. The server is checked first, so the byte
        // reads are skipped when it is missing.
        if (server == null || server.length() <= 0) {
            return false;
        }

        byte[] authId = getAuthorizationId();
        if (authId == null || authId.length <= 0) {
            return false;
        }

        byte[] serverKey = getEncryptionKey();
        return (serverKey != null && serverKey.length > 0);
    }

    /**
     * Returns whether kpin token exist or not
     * @return true if kpin token exist. False otherwise
     */
    final boolean hasValidKpinToken() {
        // A kpin token is not counted without a full authorization.
        if (!hasValidAuthorization()) {
            return false;
        }

        byte[] token = getKpinToken();
        return (token != null && token.length > 0);
    }

    /**
     * Get key for a specified serial #
     *
     * @param serial Serial #
     * @return Key, if it exists
     */
    @Nullable
    final byte[] getEncryptedKey(long serial) {
        // Without a stored kpin token there is no key, whatever the serial.
        byte[] key = getKpinToken();
        if (key == null) {
            return null;
        }
        int offset = 0;
        byte[] encryptionKey = new byte[16];
        // A 12-byte token gets the serial written in front of it. Bytes 0..3 hold the serial and
        // bytes 4..15 the token, 16 bytes in all. A token of any other length is copied from
        // offset 0 and the serial is not used. A 16-byte token fills the buffer exactly; a shorter
        // one leaves zero bytes at the end.
        if (key.length == 12) {
            // Add the serial
            ByteCodec.writeUInt32(1, encryptionKey, 0, serial);
            offset = 4;
        }
        // Copy the user key after the serial
        ByteCodec.copyBytes(key, 0, encryptionKey, offset, key.length);
        return encryptionKey;
    }

    /**
     * Returns 16 bytes from offset 8 of the type 1 cookie data, if it is long enough
     */
    final byte[] getConfigCookieKey() {
        byte[] data = getCookieData(1);
        // The data must be longer than 24 bytes. The key is bytes 8..23.
        if (data != null && data.length > 24) {
            byte[] key = new byte[16];
            ByteCodec.copyBytes(data, 8, key, 0, 16);
            return key;
        }
        return null;
    }

    /**
     * Returns the system code of the identity cookie, or 0 when there is none
     */
    final long getCredentialSystemCode() {
        AuthCookie cookie = getIdentityCookie();
        if (cookie != null) {
            // Protobuf identity cookies take the system code from the typed payload; legacy ones
            // read a 32-bit value at offset 8. A result of 0 covers several cases alike: no
            // cookie, an unexpected payload type, and null data.
            if (cookie.isProtobufCookie()) {
                Object payload = BrokerMessageParser.parseTypedPayload(cookie);
                if (payload instanceof NextGenCredential.KeyIdentityCredential) {
                    return ByteCodec.toLong(((NextGenCredential.KeyIdentityCredential) payload).getSystemCode());
                }
            } else {
                byte[] data = cookie.getData();
                if (data != null) {
                    return ByteCodec.readUInt32(1, data, 8);
                }
            }
        }
        return 0L;
    }

    /**
     * Returns the credential system code as 8 hex digits, or null when there is none
     */
    @Nullable
    final String getFormattedSystemCode() {
        long systemCode = getCredentialSystemCode();
        if (systemCode != 0L) {
            // This gives zero-padded upper-case hex, so 0x1A2B becomes "00001A2B". getCurrentOwner
            // matches owner rows against this exact text.
            return String.format(Locale.US, "%08X", Long.valueOf(systemCode));
        }
        return null;
    }

    /**
     * Restore cookies from a json file
     *
     * @param backup Json file
     */
    final void restoreFromJson(JsonReader backup) {
        // A null reader returns at once and leaves the stored cookies untouched.
        if (backup == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Cookies, their meta data and environment keys are all deleted inside the transaction
            // before the import starts. The backup therefore replaces the stored data rather than
            // merging with it.
            db.delete("tr_cookie", null, null);
            db.delete("tr_cookie_meta_data", null, null);
            db.delete("dk_environment_key", null, null);
            // One AuthCookie, one EnvironmentKeyRecord and one CookieRecord are reused for every
            // entry. Each fill overwrites the previous contents before the insert.
            AuthCookie cookie = new AuthCookie();
            EnvironmentKeyRecord ek = new EnvironmentKeyRecord();
            backup.beginObject();
            CookieRecord cmdRecord = new CookieRecord();
            int cookieCount = 0;
            int peCount = 0;
            while (backup.hasNext()) {
                // Read cookie data
                String cookieType = backup.nextName();
                // The name decides both the target table and which counter is incremented.
                // EnvironmentPublicKeys counts as protobuf but is written to dk_environment_key.
                boolean isProtobuf = cookieType.equals("ProtoCredentials") || cookieType.equals("EnvironmentPublicKeys") || cookieType.equals("KeyDevicePermissionCredentials");
                boolean isEK = cookieType.equals("EnvironmentPublicKeys");
                JsonToken jsonToken = backup.peek();
                // A name may hold either a single object or an array of objects. Only these two
                // value kinds are imported.
                if (jsonToken == JsonToken.BEGIN_OBJECT) {
                    // Import the single object
                    if (isEK) {
                        insertEnvironmentKeyFromJson(db, ek, backup);
                    } else {
                        insertCookieFromJson(db, cookie, cmdRecord, backup);
                    }

                    // Update cookie counts
                    if (isProtobuf) {
                        peCount++;
                    } else {
                        cookieCount++;
                    }
                } else if (jsonToken == JsonToken.BEGIN_ARRAY) {
                    // Open the array of objects
                    backup.beginArray();
                    while (backup.hasNext()) {
                        // Import the single object
                        if (isEK) {
                            insertEnvironmentKeyFromJson(db, ek, backup);
                        } else {
                            insertCookieFromJson(db, cookie, cmdRecord, backup);
                        }

                        // Update cookie counts
                        if (isProtobuf) {
                            peCount++;
                        } else {
                            cookieCount++;
                        }
                    }
                    backup.endArray();
                }
            }
            backup.endObject();
            TRLog.logInfo(getClass(), "bulkInsertCookiesFromJsonReader", "Processed " + (cookieCount + peCount) + " cookies from json (" + cookieCount + " legacy cookies, " + peCount + " protobuf cookies)");

            // The transaction is marked successful only after the whole document has been read.
            // Any exception skips this step and is logged rather than thrown to the caller. The
            // database is closed in every case.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            logFailure("bulkInsertCookiesFromJsonReader", ex);
        } finally {
            closeDatabase(db);
        }
    }

    private void insertCookieFromJson(SQLiteDatabase db, AuthCookie cookie, CookieRecord record, JsonReader reader) {
        cookie.fillFromJsonReader(reader);
        cookie.applyData(cookie.getData());
        db.insert(cookie.getTableName(), null, cookie.toContentValues());
        // Meta data rows are tied to the cookie by its number, so the number must be set before
        // the loop. Each map entry becomes one row.
        record.setCookieNumber(cookie.getCookieNumber());
        for (String key : cookie.getMetaDataMap().keySet()) {
            String value = cookie.getMetaDataMap().get(key);
            record.setKey(key);
            record.setValue(value);
            db.insert(record.getTableName(), null, record.toContentValues());
        }
    }

    private void insertEnvironmentKeyFromJson(SQLiteDatabase db, EnvironmentKeyRecord record, JsonReader reader) {
        record.fillFromJsonReader(reader);
        db.insert(record.getTableName(), null, record.toContentValues());
    }

    //endregion

    //region Cookies

    /** Returns the config cookie (protobuf type 2, else legacy type 1) */
    final AuthCookie getAlternateCookie() {
        Locale locale = Locale.US;
        // The protobuf config cookie (type 2) wins. Legacy type 1 is read only when no type 2 row
        // exists. Among several matches, the first by row_id is returned.
        AuthCookie cookie = queryOne(AuthCookie.class, String.format(locale, "%s = ?", "protobuf_type"), new String[] { String.valueOf(2) }, "row_id");
        return cookie == null
                ? queryOne(AuthCookie.class, String.format(locale, "%s = ?", "type"), new String[] { String.valueOf(1) }, "row_id") : cookie;
    }

    /** Returns the identity cookie (protobuf type 1, else legacy type 0) */
    final AuthCookie getIdentityCookie() {
        Locale locale = Locale.US;
        // The protobuf identity cookie (type 1) wins. Legacy type 0 is read only when no type 1
        // row exists. Among several matches, the first by row_id is returned.
        AuthCookie cookie = queryOne(AuthCookie.class, String.format(locale, "%s = ?", "protobuf_type"), new String[] { String.valueOf(1) }, "row_id");
        return cookie == null
                ? queryOne(AuthCookie.class, String.format(locale, "%s = ?", "type"), new String[] { String.valueOf(0) }, "row_id") : cookie;
    }

    /**
     * Removes every credential: all cookies, their meta data and the environment keys.
     */
    final void resetSessionData() {
        clearTable("tr_cookie");
        clearTable("tr_cookie_meta_data");
        clearTable("dk_environment_key");
    }

    /**
     * Delete all stale cookies from database.
     */
    final void deleteStaleCookies() {
        // Only identity and config cookies survive: legacy rows of type 0 or 1, and protobuf rows
        // of type 1 or 2. A row with both type columns set matches neither branch and is kept. A
        // row with both columns null is also kept, because NOT IN on NULL is never true.
        String whereClause = String.format(Locale.US,
                "(%s NOT IN (?, ?) AND %s IS NULL) OR " +
                        "(%s NOT IN (?, ?) AND %s IS NULL)",
                "type", "protobuf_type",
                "protobuf_type", "type");
        // The argument order follows the placeholders: the first pair belongs to type, the second
        // pair to protobuf_type.
        String[] whereArgs = new String[] {
                String.valueOf(0),
                String.valueOf(1),
                String.valueOf(1),
                String.valueOf(2),
        };
        deleteRows("tr_cookie", whereClause, whereArgs);
    }

    /**
     * Get the number of serial authentication cookies.
     * @return the number of serial authentication cookies
     */
    final int countAuthenticationCookies() {
        // This uses the same filter as both range queries: legacy type 52, or protobuf type 5 with
        // auth type 53.
        String whereClause = String.format(Locale.US,
                "%s = ? OR (%s = ? AND %s = ?)",
                "type",
                "protobuf_type",
                "protobuf_auth_type");
        String[] whereArgs = new String[] {
                String.valueOf(52),
                String.valueOf(5),
                String.valueOf(53),
        };
        return countRows("tr_cookie", whereClause, whereArgs);
    }

    /**
     * Get a page of serial authentication cookies (legacy type 52 or protobuf 5/53)
     * @return the list of cookies
     */
    final ArrayList<AuthCookie> getCookiesInRange52(long offset, long count) {
        String whereClause = String.format(Locale.US, "%s = ? OR (%s = ? AND %s = ?)",
                "type",
                "protobuf_type",
                "protobuf_auth_type");
        String[] whereArgList = new String[] {
                String.valueOf(52),
                String.valueOf(5),
                String.valueOf(53),
        };
        // Ordered by number, so paging with offset and count is repeatable.
        ArrayList<AuthCookie> cookies = queryList(AuthCookie.class, whereClause, whereArgList, "number", buildLimit(offset, count));
        // Loading the meta data costs one extra query per cookie.
        loadCookieMetaData(cookies);
        return cookies;
    }

    /**
     * Get a page of system code authentication cookies (legacy type 51 or protobuf 5/54)
     * @return the list of cookies
     */
    final ArrayList<AuthCookie> getCookiesInRange51(long offset, long count) {
        String whereClause = String.format(Locale.US, "%s = ? OR (%s = ? AND %s = ?)",
                "type",
                "protobuf_type",
                "protobuf_auth_type");
        String[] whereArgList = new String[] {
                String.valueOf(51),
                String.valueOf(5),
                String.valueOf(54),
        };
        // Ordered by number, so paging with offset and count is repeatable.
        ArrayList<AuthCookie> cookies = queryList(AuthCookie.class, whereClause, whereArgList, "number", buildLimit(offset, count));
        loadCookieMetaData(cookies);
        return cookies;
    }

    /**
     * Get list of type 52 cookies that match the specified serial number
     *
     * @param serial serial number
     * @return List of matching cookies
     */
    final ArrayList<AuthCookie> getCookiesBySerial(long serial) {
        // Only legacy type 52 is matched. Protobuf serial cookies come from
        // getProtobufCookiesBySerial.
        String whereClause = String.format(
                Locale.US,
                "%s = %d AND %s = ?",
                "type", Integer.valueOf(52),
                "serial_number");
        String[] whereArgs = new String[] { String.valueOf(serial) };
        ArrayList<AuthCookie> cookies = queryList(AuthCookie.class, whereClause, whereArgs, "number", null);
        loadCookieMetaData(cookies);
        return cookies;
    }

    /**
     * Get list of type 51 cookies that match the specified system code
     *
     * @param systemCode system code
     * @return List of matching cookies
     */
    final ArrayList<AuthCookie> getCookiesBySystemCode(long systemCode) {
        // Only legacy type 51 is matched. Protobuf system code cookies come from
        // getProtobufCookiesBySystemCode.
        String whereClause = String.format(
                Locale.US,
                "%s = %d AND %s = ?",
                "type", Integer.valueOf(51),
                "system_code");
        String[] whereArgs = new String[] { String.valueOf(systemCode) };
        ArrayList<AuthCookie> cookies = queryList(AuthCookie.class, whereClause, whereArgs, "number", null);
        loadCookieMetaData(cookies);
        return cookies;
    }

    /**
     * Get list of protobuf cookies that match the specified serial number
     *
     * @param serial serial number
     * @return List of matching protobuf cookies
     */
    final ArrayList<AuthCookie> getProtobufCookiesBySerial(long serial) {
        String whereClause = String.format(
                Locale.US,
                "%s = %d AND %s = %d AND %s = ?",
                "protobuf_type", Integer.valueOf(5),
                "protobuf_auth_type", Integer.valueOf(53),
                "serial_number");
        String[] whereArgs = new String[] { String.valueOf(serial) };
        ArrayList<AuthCookie> cookies = queryList(AuthCookie.class, whereClause, whereArgs, "number", null);
        loadCookieMetaData(cookies);
        return cookies;
    }

    /**
     * Get list of protobuf cookies that match the specified system code
     *
     * @param systemCode system code
     * @return List of matching protobuf cookies
     */
    final ArrayList<AuthCookie> getProtobufCookiesBySystemCode(long systemCode) {
        String whereClause = String.format(
                Locale.US,
                "%s = %d AND %s = %d AND %s = ?",
                "protobuf_type", Integer.valueOf(5),
                "protobuf_auth_type", Integer.valueOf(54),
                "system_code");
        String[] whereArgs = new String[] { String.valueOf(systemCode) };
        ArrayList<AuthCookie> cookies = queryList(AuthCookie.class, whereClause, whereArgs, "number", null);
        loadCookieMetaData(cookies);
        return cookies;
    }

    @Nullable
    final AuthCookie getSystemAuthCookie(long systemCode) {
        // Returns the first match by number. Unlike the list getters, this does not load meta
        // data.
        return queryOne(AuthCookie.class, String.format(Locale.US, "%s = %d AND %s = ?", "type", Integer.valueOf(51), "system_code"),
                new String[] { String.valueOf(systemCode) }, "number");
    }

    @Nullable
    final AuthCookie getSerialAuthCookie(long serial) {
        return queryOne(AuthCookie.class, String.format(Locale.US, "%s = %d AND %s = ?", "type", Integer.valueOf(52), "serial_number"),
                new String[] { String.valueOf(serial) }, "number");
    }

    final AuthCookie getCookie(int type, long serial) {
        return queryOne(AuthCookie.class, String.format(Locale.US, "%s = %d AND %s = ?", "type", Integer.valueOf(type), "serial_number"),
                new String[] { String.valueOf(serial) }, "number");
    }

    final byte[] getCookieData(int type) {
        return queryBytes(String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d;", "data", "tr_cookie", "type",
                Integer.valueOf(type)), null);
    }

    final byte[] getProtobufCookieData(NextGenCredential.CredentialType type) {
        return queryBytes(String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d;", "data", "tr_cookie", "protobuf_type",
                Integer.valueOf(type.getNumber())), null);
    }

    @Nullable
    final byte[] getEnvironmentKey(int version) {
        return queryBytes(String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d;", "data", "dk_environment_key",
                "environment_key_version", Integer.valueOf(version)), null);
    }

    /**
     * Returns whether a system authentication cookie exists for the system code
     */
    boolean hasSystemAuthCookie(long systemCode) {
        boolean found;
        // This method and getAuthenticationCookies lock the same instance, so the two do not run
        // at the same time.
        synchronized (this) {
            String hexSystemCode = Long.toHexString(systemCode);
            TRLog.logInfo(TRDatabase.class, "hasSystemAuthCookie", "SystemCode: " + hexSystemCode);
            ArrayList<String> args = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            found = true;
            // A system code of 0 adds no condition, so the count runs with an empty clause and no
            // arguments. Otherwise only legacy types 49 and 51 with that system code are counted.
            if (systemCode != 0L) {
                where.append(String.format(Locale.US, "%s = ? AND %s IN (?,?)", "system_code", "type"));
                args.add(String.valueOf(systemCode));
                args.add(String.valueOf(49));
                args.add(String.valueOf(51));
            }
            String[] whereArgs = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                whereArgs[i] = args.get(i);
            }
            String whereText = where.toString();
            String argsText = StringTools.join(whereArgs, ", ");
            TRLog.logInfo(TRDatabase.class, "hasSystemAuthCookie", "WHERE: " + whereText + ", Args: " + argsText);
            if (countRows("tr_cookie", where.toString(), whereArgs) <= 0) {
                found = false;
            }
        }
        return found;
    }

    /**
     * Returns the authentication cookies for the system code and/or serial number
     */
    ArrayList<AuthCookie> getAuthenticationCookies(long systemCode, long serial) {
        ArrayList<AuthCookie> cookies;
        synchronized (this) {
            String hexSystemCode = Long.toHexString(systemCode);
            TRLog.logInfo(TRDatabase.class, "getAuthenticationCookies", "SystemCode: " + hexSystemCode + ", Serial: " + serial);
            ArrayList<String> args = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            // Each nonzero id adds one clause and three arguments in placeholder order: the id,
            // then its two types. The system code selects types 49 and 51; the serial selects
            // types 48 and 52.
            if (systemCode != 0L) {
                where.append(String.format(Locale.US, "%s = ? AND %s IN (?,?)", "system_code", "type"));
                args.add(String.valueOf(systemCode));
                args.add(String.valueOf(49));
                args.add(String.valueOf(51));
            }
            if (serial != 0L) {
                // The clauses are joined with OR. AND binds tighter, so each id keeps its own type
                // list. When both ids are 0 the clause stays empty.
                if (where.length() > 0) {
                    where.append(" OR ");
                }
                where.append(String.format(Locale.US, "%s = ? AND %s IN (?,?)", "serial_number", "type"));
                args.add(String.valueOf(serial));
                args.add(String.valueOf(48));
                args.add(String.valueOf(52));
            }
            String[] whereArgs = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                whereArgs[i] = args.get(i);
            }
            String whereText = where.toString();
            String argsText = StringTools.join(whereArgs, ", ");
            TRLog.logInfo(TRDatabase.class, "getAuthenticationCookies", "WHERE: " + whereText + ", Args: " + argsText);
            cookies = queryList(AuthCookie.class, where.toString(), whereArgs, "number", null);
            // Every returned cookie is written to the info log.
            if (cookies != null) {
                int size = cookies.size();
                TRLog.logInfo(TRDatabase.class, "getAuthenticationCookies", "There are " + size + " authentication cookies.");
                for (AuthCookie cookie : cookies) {
                    TRLog.logInfo(TRDatabase.class, "getAuthenticationCookies", cookie.toString());
                }
            } else {
                TRLog.logInfo(TRDatabase.class, "getAuthenticationCookies", "No authentication cookies!");
            }
        }
        return cookies;
    }

    /**
     * The list must not be null. Each cookie gets its rows from tr_cookie_meta_data by cookie
     * number.
     */
    private void loadCookieMetaData(ArrayList<AuthCookie> cookies) {
        String whereClause = String.format(Locale.US, "%s = ?", "cookie_number");
        for (AuthCookie cookie : cookies) {
            cookie.setMetaData(queryList(CookieRecord.class, whereClause, new String[] { String.valueOf(cookie.getCookieNumber()) }, null, null));
        }
    }

    final ArrayList<AuthCookie> getDeviceNamedCookies() {
        String whereClause = String.format(Locale.US, "%s IS NOT NULL",
                "device_name");
        // These cookies come back without meta data.
        return queryList(AuthCookie.class, whereClause, null, "number", null);
    }

    //endregion

    //region Client meta data

    @NonNull
    final HashMap<String, String> getClientMetaDataMap() {
        HashMap<String, String> map = new HashMap<>();
        for (ClientMetaDataRecord record : queryList(ClientMetaDataRecord.class, null, null, null, null)) {
            map.put(record.getKey(), record.getValue());
        }
        return map;
    }

    @Nullable
    final String getClientMetaData(@NonNull String key) {
        // setClientMetaData stores keys lower-cased, and the lookup lower-cases too, so case does
        // not matter.
        String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?",
                "val", "tr_client_meta_data", "key");
        String[] whereArgs = new String[] {
                key.toLowerCase()
        };

        return queryString(sql, whereArgs, null);
    }

    final void setClientMetaData(@NonNull String key, @NonNull String value) {
        // An empty key is ignored without error.
        if (!StringTools.isNullOrEmpty(key)) {
            ClientMetaDataRecord record = new ClientMetaDataRecord();
            record.setKey(key.toLowerCase());
            record.setValue(value);
            replaceRecord(ClientMetaDataRecord.class, record);
        }
    }

    final void deleteClientMetaData(@NonNull String key) {
        executeSqlWithArgs(String.format(Locale.US, "DELETE FROM %s WHERE %s = ?", "tr_client_meta_data", "key"),
                new String[] { key.toLowerCase() });
    }

    final void clearClientMetaData() {
        clearTable("tr_client_meta_data");
    }
    //endregion

    //region Owners

    /** Returns the owner whose system code matches the credential system code */
    @Nullable
    final TROwner getCurrentOwner() {
        // There is no owner when the credential system code is 0. Unlike getOwnerByName, this does
        // not load photos.
        String systemCode = getFormattedSystemCode();
        if (systemCode == null) {
            return null;
        }
        OwnerRecord record = queryOne(OwnerRecord.class, "system_code = ?", new String[] { systemCode }, null);
        return record != null ? new TROwner(record) : null;
    }

    final TROwner getOwnerByName(String name) {
        TROwner owner = null;
        OwnerRecord record = queryOne(OwnerRecord.class, String.format(Locale.US, "%s = ?", "name"), new String[] { name }, null);
        if (record != null) {
            loadOwnerPhotos(record);
            owner = new TROwner(record);
        }
        return owner;
    }

    final ArrayList<OwnerRecord> getOwners() {
        ArrayList<OwnerRecord> owners = queryList(OwnerRecord.class, null, null, "id", null);
        for (OwnerRecord owner : owners) {
            loadOwnerPhotos(owner);
        }
        return owners;
    }

    @NonNull
    ArrayList<Long> getOwnerIds() {
        return queryLongList(String.format(Locale.US, "SELECT %s FROM %s", "id", "tr_owner_data"), null);
    }

    /** Returns the system code of the named owner, or null */
    final Long getOwnerSystemCode(String name) {
        String value = queryString(String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?", "system_code", "tr_owner_data", "name"),
                new String[] { name }, null);
        if (value == null) {
            return null;
        }
        // A stored value that does not parse as a long also gives null.
        return SafeParser.parseLong(value, null);
    }

    private void loadOwnerPhotos(@NonNull OwnerRecord owner) {
        owner.images = queryList(OwnerImage.class, String.format(Locale.US, "%s = ?", "owner_id"), new String[] { String.valueOf(owner.getOwnerId()) },
                "owner_id", null);
    }

    //endregion

    //region BLE Devices

    /**
     * Returns all firmware sets together with their images
     */
    @NonNull
    ArrayList<TRFirmwareSet> getFirmwareSets() {
        ArrayList<FirmwareSet> tempSets = queryList(FirmwareSet.class, null, null, null, null);
        ArrayList<TRFirmwareSet> trFirmwareSets = new ArrayList<>();
        for (FirmwareSet firmwareSet : tempSets) {
            String whereClause = String.format(Locale.US, "%s = ?", "firmware_set_id");
            String[] whereArgs = new String[] { String.valueOf(firmwareSet.getFirmwareSetId()) };
            firmwareSet.setImages(queryList(FirmwareImage.class, whereClause, whereArgs, null, null));
            trFirmwareSets.add(new TRFirmwareSet(firmwareSet));
        }
        return trFirmwareSets;
    }

    /**
     * Insert a list of firmware sets and their images
     *
     * @param firmwareSets list of firmware sets
     */
    void saveFirmwareSets(@NonNull ArrayList<FirmwareSet> firmwareSets, long ownerId) {
        // Clear All of the old firmware for this owner
        clearFirmwareForOwner(ownerId);

        // Add the owner id to all firmware
        for (FirmwareSet firmwareSet : firmwareSets) {
            // Owner ids must be set on the sets and on their images before either insert. No
            // global firmware (null owner) remains after a save: the clear removed it, and every
            // new row carries ownerId.
            firmwareSet.setOwnerId(ownerId);
            for (FirmwareImage image : firmwareSet.getImages()) {
                image.setOwnerId(ownerId);
            }
        }

        // Insert values into the tables
        insertRecords(FirmwareSet.class, firmwareSets);
        // All images are inserted as one list, after all the sets.
        ArrayList<FirmwareImage> images = new ArrayList<>();
        for (FirmwareSet firmwareSet : firmwareSets) {
            images.addAll(firmwareSet.getImages());
        }
        insertRecords(FirmwareImage.class, images);
    }

    /**
     * Deletes all of the firmware for the owner, including the global firmware (owner_id is null)
     */
    void clearFirmwareForOwner(long ownerId) {
        Locale locale = Locale.US;
        // Rows with no owner are also removed. A save for one owner therefore drops the global
        // firmware shared by all owners.
        deleteRows("tr_firmware_set", String.format(locale, "%s = ? OR %s IS NULL", "owner_id", "owner_id"),
                new String[] { String.valueOf(ownerId) });
        deleteRows("tr_firmware_image", String.format(locale, "%s = ? OR %s IS NULL", "owner_id", "owner_id"),
                new String[] { String.valueOf(ownerId) });
    }

    /**
     * Returns the image data for the specified firmware image
     *
     * @param image the image
     * @return the firmware image data
     */
    @NonNull
    ArrayList<byte[]> getFirmwareImageData(@NonNull TRFirmwareImage image) {
        ArrayList<byte[]> imageData = new ArrayList<>();
        // A null image id, or no matching row, gives an empty list rather than null.
        if (image.firmwareImageId != null) {
            String whereClause = String.format(Locale.US, "%s = ?", "firmware_image_id");
            FirmwareImage firmwareImage = queryOne(FirmwareImage.class, whereClause, new String[] { String.valueOf(image.firmwareImageId) }, null);
            if (firmwareImage != null) {
                imageData.addAll(firmwareImage.getImageBytes());
            }
        }
        return imageData;
    }

    /**
     * Saves a device entity
     *
     * @param deviceEntity the device entity
     */
    void insertRemoteProgrammingCookie(@NonNull DeviceEntity deviceEntity) {
        saveRecord(DeviceEntity.class, deviceEntity);
    }

    /**
     * Retrieves all of the stored device entities
     */
    @NonNull
    ArrayList<DeviceEntity> getRemoteProgrammingCookies() {
        return queryList(DeviceEntity.class, (String) null, (String[]) null, null, null);
    }

    @Nullable
    RemoteProgrammingCookie getRemoteProgrammingCookie(long serial) {
        return queryOne(RemoteProgrammingCookie.class, String.format(Locale.US, "%s = ?", "device_serial_number"), new String[] { String.valueOf(serial) },
                "number");
    }

    @NonNull
    ArrayList<TRDeviceName> getDeviceNames(@NonNull TROwner owner) {
        ArrayList<DeviceName> records = queryList(DeviceName.class, String.format(Locale.US, "%s = ?", "owner_id"),
                new String[] { String.valueOf(owner.getId()) }, null, null);
        ArrayList<TRDeviceName> names = new ArrayList<>();
        for (DeviceName record : records) {
            names.add(new TRDeviceName(record, owner));
        }
        return names;
    }

    void clearDeviceNames(long ownerId) {
        deleteRows("tr_device_name", String.format(Locale.US, "%s = ?", "owner_id"), new String[] { String.valueOf(ownerId) });
    }

    /** Clears all remote programming tables */
    void clearRemoteProgrammingData() {
        clearTable("tr_firmware_image");
        clearTable("tr_firmware_set");
        clearTable("tr_device_name");
        clearTable("tr_device_entity");
        clearTable("tr_remote_programming_cookie");
        clearTable("tr_remote_programming_completion");
    }
    //endregion

    //region Client Device Tracking

    /**
     * Record a type 13 tracking entry with the specified timestamp
     */
    void recordStatusTracking(@NonNull SessionData session, long timestamp) {
        // Create the audit log entry
        AuditLogRecordData audit = new AuditLogRecordData();
        audit.setSession(session);
        // Type 13 carries the caller's timestamp and the serial flag. The row is inserted before
        // the debug log, and the debug log is written only when debug logging is on.
        audit.setType(13);
        audit.setSerial(loadSerialNumber());
        audit.setTimestamp(timestamp);
        audit.setIncludeSerial(true);
        // Write it to the tracking queue
        insertRecord(AuditLogRecordData.class, audit);

        // Log the tracking
        String uuid = audit.getUuid();
        String jsonString = audit.toJsonString(false).toString();
        logDebug("TRTracking", uuid, 0L, session.sessionStart, jsonString, audit.getExtraId());
    }

    /**
     * Record a tracking entry whose type is derived from the session
     *
     * @return the tracking record, or null
     */
    @Nullable
    AuditLogRecordData recordTrackingByCode(@NonNull SessionData session) {
        // Create the audit log entry
        int type = AuditLogRecordData.typeFor(session);
        // A type of -1 from typeFor means no tracking applies, so nothing is stored and null is
        // returned. Timestamp and serial flag keep their defaults here.
        if (type != -1) {
            AuditLogRecordData audit = new AuditLogRecordData();
            audit.setSession(session);
            audit.setType(type);
            audit.setSerial(loadSerialNumber());
            // Write it to the tracking queue
            insertRecord(AuditLogRecordData.class, audit);

            // Log the tracking
            String uuid = audit.getUuid();
            String jsonString = audit.toJsonString(false).toString();
            logDebug("TRTracking", uuid, 0L, session.sessionStart, jsonString, audit.getExtraId());
            return audit;
        }
        return null;
    }

    /**
     * Record a type 1 tracking entry with the specified timestamp
     */
    void recordSerialTracking(@NonNull SessionData session, long timestamp) {
        // Create the audit log entry
        AuditLogRecordData audit = new AuditLogRecordData();
        audit.setSession(session);
        // Type 1 carries the caller's timestamp and the serial flag.
        audit.setType(1);
        audit.setSerial(loadSerialNumber());
        audit.setTimestamp(timestamp);
        audit.setIncludeSerial(true);
        // Write it to the tracking queue
        insertRecord(AuditLogRecordData.class, audit);

        // Log the tracking
        String uuid = audit.getUuid();
        String jsonString = audit.toJsonString(false).toString();
        logDebug("TRTracking", uuid, 0L, session.sessionStart, jsonString, audit.getExtraId());
    }

    /**
     * Record a type 3 tracking entry
     */
    void recordSessionTracking(@NonNull SessionData session) {
        // Create the audit log entry
        AuditLogRecordData audit = new AuditLogRecordData();
        audit.setSession(session);
        // Type 3 keeps the default timestamp and does not set the serial flag.
        audit.setType(3);
        audit.setSerial(loadSerialNumber());
        // Write it to the tracking queue
        insertRecord(AuditLogRecordData.class, audit);

        // Log the tracking
        String uuid = audit.getUuid();
        String jsonString = audit.toJsonString(false).toString();
        logDebug("TRTracking", uuid, 0L, session.sessionStart, jsonString, audit.getExtraId());
    }

    /**
     * Gets the list of tracking records
     * @param maxRows the maximum number of rows to return
     * @return a list of AuditLogRecordData objects
     */
    final ArrayList<AuditLogRecordData> getTrackingsLimited(int maxRows) {
        // Oldest first by key_timestamp; maxRows becomes the row limit.
        return queryList(AuditLogRecordData.class, null, null, String.format(Locale.US, "%s ASC", "key_timestamp"), String.valueOf(maxRows));
    }

    /**
     * Deletes the specified tracking logs
     * @param trackingList the tracking logs to be deleted
     */
    private void deleteTrackings(ArrayList<AuditLogRecordData> trackingList) {
        // One placeholder is added per record, so three records give "id IN (?,?,?)" with their
        // ids as arguments. Callers pass only non-empty batches.
        StringBuilder where = new StringBuilder();
        where.append("id IN (");
        int size = trackingList.size();
        String[] whereArgs = new String[size];
        for (int i = 0; i < size; i++) {
            // Add the specific row
            where.append("?");
            // getId() must be non-null for every record, or toString throws.
            whereArgs[i] = trackingList.get(i).getId().toString();
            // Add a comma for any record but the last one
            if (i < size - 1) {
                where.append(",");
            }
        }
        // Delete data
        deleteRows("tr_tracking", where.append(")").toString(), whereArgs);
    }

    /**
     * Deletes the given tracking records in batches of 100.
     * @param trackings a list of trackings; it is emptied
     */
    final void insertTrackings(ArrayList<AuditLogRecordData> trackings) {
        // Despite its name, this method deletes. It takes records from the front of the list in
        // groups of up to 100 and deletes each group. The caller's list is empty on return, and
        // each DELETE binds at most 100 arguments. For example, 250 records give batches of 100,
        // 100 and 50.
        while (trackings.size() > 0) {
            ArrayList<AuditLogRecordData> batch = new ArrayList<>();
            // Add up to 100 tracking records to the batch
            for (int i = 0; i < 100 && trackings.size() > 0; i++) {
                batch.add(trackings.remove(0));
            }

            if (batch.size() > 0) {
                deleteTrackings(batch);
            }
        }
    }
    //endregion

    //region Debug Logs

    void logDebug(String category, String name, long systemCode, long sessionId, String details, String extra) {
        addLog(category, name, TRDebugLogV1.Level.Debug, systemCode, sessionId, details, extra);
    }

    void logInfo(String category, String name, long systemCode, long sessionId, String details, String extra) {
        addLog(category, name, TRDebugLogV1.Level.Info, systemCode, sessionId, details, extra);
    }

    void logWarning(String category, String name, long systemCode, long sessionId, String details, String extra) {
        addLog(category, name, TRDebugLogV1.Level.Warning, systemCode, sessionId, details, extra);
    }

    void logError(String category, String name, long systemCode, long sessionId, String details, String extra) {
        addLog(category, name, TRDebugLogV1.Level.Error, systemCode, sessionId, details, extra);
    }

    /**
     * Add a debug log entry when debug logging is enabled
     *
     * @param category the log category type
     * @param name the main log entry message
     * @param level the log level
     * @param details the log entry's details
     * @param extra the extra information
     */
    public void addLog(String category, String name, TRDebugLogV1.Level level, long systemCode, long sessionId, String details, String extra) {
        // Nothing is built or stored unless debug logging is on.
        if (isDebugLogging()) {
            DebugLogWithUploadState debugLog = new DebugLogWithUploadState();
            debugLog.setTimestamp(System.currentTimeMillis());
            debugLog.setLevel(level);
            debugLog.setProduct("TRFramework_Android");
            debugLog.setCategory(category);
            debugLog.setName(name);
            // The details are prefixed with app state, lock state and battery text.
            debugLog.setDetails(describeAppState() + details);
            debugLog.setExtra(extra);
            debugLog.setDeviceId(DeviceInfo.getAndroidId(getContext()));
            debugLog.setSystemCode(systemCode);
            // The serial comes from the cache, not from a fresh config read.
            debugLog.setSerialNumber(getCachedSerialNumber());
            debugLog.setSessionId(sessionId);
            // New entries start as pending upload.
            debugLog.markPendingUpload();

            // Save the log
            insertRecord(DebugLogWithUploadState.class, debugLog);
        }
    }

    /**
     * Describes the current state of the app.
     * @return A description of the application's state as a string.
     */
    @NonNull
    private String describeAppState() {
        return String.format(Locale.US, "AppState: %s, PhoneLocked: %s, Battery: %s, ", TRAppLifecycleObserver.getAppStateName(), TRAppLifecycleObserver.isDeviceLockedAsString(), DeviceInfo.getBatteryStatus(getContext()));
    }

    /**
     * Reads the debug logging flag from the config table
     */
    boolean isDebugLoggingEnabled() {
        return getBoolean("debug_logging_enabled");
    }

    /**
     * Is debug logging enabled (cached after the first read)
     */
    final boolean isDebugLogging() {
        if (debugLogging == null) {
            // The flag is read once. Later changes to the row are seen only when they go through
            // setDebugLoggingEnabled.
            debugLogging = isDebugLoggingEnabled();
        }
        return debugLogging;
    }

    final void setDebugLoggingEnabled(boolean enabled) {
        putBoolean("debug_logging_enabled", enabled);
        // The cache is updated right after the write so the two agree.
        debugLogging = enabled;
    }

    /**
     * Cached serial number
     */
    private long getCachedSerialNumber() {
        // The serial is read once. setSerialNumber clears the cache so the next call reloads it.
        if (cachedSerialNumber == null) {
            cachedSerialNumber = loadSerialNumber();
        }
        return cachedSerialNumber;
    }

    /**
     * Resets all debug log upload states back to pending.
     */
    final void resetDebugLogUploadState() {
        // Upload state 1 is the pending value that countPendingDebugLogs and getPendingDebugLogs
        // look for. Every row is reset, whether uploaded or not.
        String sql = String.format(
                Locale.US,
                "UPDATE %s SET %s = %d;",
                "tr_debug_log",
                "upload_state",
                Integer.valueOf(1)
        );
        executeSql(sql);
    }

    /**
     * Counts pending debug logs in database.
     */
    final int countPendingDebugLogs() {
        String[] whereArgs = new String[] { String.valueOf(1) };
        return countRows("tr_debug_log", "upload_state = ?", whereArgs);
    }

    /**
     * Retrieves pending debug logs from the database.
     *
     * @return Array of pending debug logs.
     */
    final ArrayList<DebugLogWithUploadState> getPendingDebugLogs(int limit) {
        // Oldest first, at most limit rows.
        String sortBy = String.format(Locale.US, "%s ASC", "timestamp");
        String[] whereArgs = new String[] { String.valueOf(1) };
        return queryList(DebugLogWithUploadState.class, "upload_state = ?", whereArgs, sortBy, String.valueOf(limit));
    }

    /**
     * Returns a page of debug logs, newest first
     */
    final ArrayList<DebugLogWithUploadState> getDebugLogs(long offset, long count) {
        // Newest first, paged by offset and count.
        return queryList(DebugLogWithUploadState.class, null, null, String.format(Locale.US, "%s DESC", "timestamp"), buildLimit(offset, count));
    }

    /**
     * Deletes debug logs records whose ids match those given within parameter
     *
     * @param debugLogs a list of debug logs
     */
    private void deleteDebugLogs(ArrayList<DebugLogWithUploadState> debugLogs) {
        StringBuilder where = new StringBuilder();
        where.append("id IN (");
        int size = debugLogs.size();
        String[] whereArgs = new String[size];
        for (int i = 0; i < size; i++) {
            // Add the specific row
            where.append("?");
            // getId() must be non-null for every log, or toString throws.
            whereArgs[i] = debugLogs.get(i).getId().toString();

            // Add a comma for any record but the last one
            if (i < size - 1) {
                where.append(",");
            }
        }

        deleteRows("tr_debug_log", where.append(")").toString(), whereArgs);
    }

    /**
     * Deletes the given debug logs in batches of 100.
     * @param debugLogs a list of debug logs; it is emptied
     */
    final void insertDebugLogs(ArrayList<DebugLogWithUploadState> debugLogs) {
        // This works like insertTrackings. It deletes the given debug logs 100 at a time and
        // leaves the caller's list empty.
        while (debugLogs.size() > 0) {
            ArrayList<DebugLogWithUploadState> batch = new ArrayList<>();
            for (int i = 0; i < 100 && debugLogs.size() > 0; i++) {
                batch.add(debugLogs.remove(0));
            }

            if (batch.size() > 0) {
                deleteDebugLogs(batch);
            }
        }
    }

    //endregion

    //region Beacons

    /**
     * Gets beacons recorded before the specified time
     *
     * @param size the maximum number of records to fetch
     * @param ts the time stamp limit
     * @return a list of beacons
     */
    final ArrayList<BeaconRecord> getBeaconsBefore(int size, long ts) {
        String sortBy = String.format(Locale.US, "%s ASC", "timestamp");
        String[] whereArgs = new String[] { String.valueOf(ts) };
        // Only beacons strictly before ts are returned, oldest first, at most size rows.
        return queryList(BeaconRecord.class, "timestamp < ?", whereArgs, sortBy, String.valueOf(size));
    }

    /**
     * Returns a page of beacons, newest first
     */
    public final ArrayList<BeaconRecord> getBeacons(long offset, long count) {
        return queryList(BeaconRecord.class, null, null, String.format(Locale.US, "%s DESC", "timestamp"), buildLimit(offset, count));
    }

    public int countBeacons() {
        return countRows("tr_beacon", (String) null, (String[]) null);
    }

    public void clearBeacons() {
        clearTable("tr_beacon");
    }

    /**
     * Insert a beacon into the database
     *
     * @param record a beacon record
     */
    void insertBeacon(@NonNull BeaconRecord record) {
        insertRecord(BeaconRecord.class, record);
    }

    /**
     * Deletes the given beacons in batches of 100.
     *
     * @param list a list of beacons; it is emptied
     */
    final void insertBeacons(ArrayList<BeaconRecord> list) {
        // This works like insertTrackings. It deletes the given beacons 100 at a time and leaves
        // the caller's list empty.
        while (list.size() > 0) {
            ArrayList<BeaconRecord> beacons = new ArrayList<>();
            for (int i = 0; i < 100 && list.size() > 0; i++) {
                beacons.add(list.remove(0));
            }
            if (beacons.size() > 0) {
                deleteBeacons(beacons);
            }
        }
    }

    /**
     * Deletes beacon records whose ids match those given within parameter
     *
     * @param beacons a list of beacons
     */
    private void deleteBeacons(ArrayList<BeaconRecord> beacons) {
        StringBuilder where = new StringBuilder();
        where.append("id IN (");
        int size = beacons.size();
        String[] whereArgs = new String[size];
        for (int i = 0; i < size; i++) {
            // Add the specific row
            where.append("?");
            // Beacons are identified by getRecordId() rather than getId().
            whereArgs[i] = beacons.get(i).getRecordId().toString();

            // Add a comma for any record but the last one
            if (i < size - 1) {
                where.append(",");
            }
        }

        // Delete data
        deleteRows("tr_beacon", where.append(")").toString(), whereArgs);
    }

    //endregion

    //region Remote Programming Completions

    /**
     * Deletes the given completions in batches of 100.
     *
     * @param list a list of completions; it is emptied
     */
    final void insertRemoteProgrammingCompletions(ArrayList<ProgrammingCompletionRecord> list) {
        // This works like insertTrackings. It deletes the given completions 100 at a time and
        // leaves the caller's list empty.
        while (list.size() > 0) {
            ArrayList<ProgrammingCompletionRecord> completions = new ArrayList<>();
            for (int i = 0; i < 100 && list.size() > 0; i++) {
                completions.add(list.remove(0));
            }
            if (completions.size() > 0) {
                deleteRemoteProgrammingCompletions(completions);
            }
        }
    }

    /**
     * Stores a remote programming completion for the session
     */
    void recordRemoteProgrammingCompletion(@NonNull SessionData session, long programmingId) {
        ProgrammingCompletionRecord record = new ProgrammingCompletionRecord();
        record.setDeviceSerialNumber(session.listener != null ? session.listener.getSerialNumber() : null);
        // The timestamp is taken when the record is made; the device serial comes from the
        // session and the system code from the stored credential.
        record.setProgrammedDate(System.currentTimeMillis());
        record.setProgrammedOwnerId(programmingId);
        record.setProgrammedSystemCode(getCredentialSystemCode());
        insertRecord(ProgrammingCompletionRecord.class, record);
    }

    /**
     * Deletes completion records whose ids match those given within parameter
     *
     * @param completions a list of completions
     */
    private void deleteRemoteProgrammingCompletions(ArrayList<ProgrammingCompletionRecord> completions) {
        StringBuilder where = new StringBuilder();
        where.append("id IN (");
        int size = completions.size();
        String[] whereArgs = new String[size];
        for (int i = 0; i < size; i++) {
            // Add the specific row
            where.append("?");
            // getId() must be non-null for every completion, or toString throws.
            whereArgs[i] = completions.get(i).getId().toString();

            // Add a comma for any record but the last one
            if (i < size - 1) {
                where.append(",");
            }
        }

        // Delete data
        deleteRows("tr_remote_programming_completion", where.append(")").toString(), whereArgs);
    }

    //endregion

    //region Versioning and Upgrades

    @Override
    public String getDatabaseName() {
        return "trframework_db";
    }

    @Override
    public int getVersion() {
        // This must match the version given to getEntitiesForVersion and createDatabase, and the
        // highest step in upgradeDatabase. Raising it needs a new add and drop pair.
        return 14;
    }

    @Override
    public void onOpenDatabase(SQLiteDatabase db) {
    }

    /**
     * Create database using the entities (for internal use)
     *
     * @param db SQLite database
     */
    @Override
    public void createDatabase(SQLiteDatabase db) {
        // For version 14, addVersionStatements yields only the version 3 timestamp index. No
        // CREATE TABLE statement comes from here.
        ArrayList<String> sql = new ArrayList<>();

        // Add statements that create any non-transient tables
        addVersionStatements(sql, 14);

        // Execute the sql lines
        executeStatements(db, sql);
    }

    /**
     * Handle upgrade using the version number
     *
     * @param db SQLite database
     * @param oldVersion old version
     * @param newVersion new version
     */
    @Override
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All steps are collected into one list and run in a single transaction by
        // executeStatements.
        TRLog.logInfo(TRDatabase.class, "handleUpgrade", "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Generate necessary statements based on versions
        ArrayList<String> sql = new ArrayList<>();

        // Add
        if (oldVersion < 2 && newVersion >= 2) {
            // Upgrade steps run in ascending order, each building on the schema before it. For
            // example, going from 11 to 14 runs steps 12, 13 and 14.
            addVersion2Statements(sql);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            addVersion3Statements(sql);
        }
        if (oldVersion < 4 && newVersion >= 4) {
            addVersion4Statements(sql);
        }
        if (oldVersion < 5 && newVersion >= 5) {
            addVersion5Statements(sql);
        }
        if (oldVersion < 6 && newVersion >= 6) {
            addVersion6Statements(sql);
        }
        if (oldVersion < 7 && newVersion >= 7) {
            addVersion7Statements(sql);
        }
        if (oldVersion < 8 && newVersion >= 8) {
            addVersion8Statements(sql);
        }
        if (oldVersion < 9 && newVersion >= 9) {
            addVersion9Statements(sql);
        }
        if (oldVersion < 10 && newVersion >= 10) {
            addVersion10Statements(sql);
        }
        if (oldVersion < 11 && newVersion >= 11) {
            addVersion11Statements(sql);
        }
        if (oldVersion < 12 && newVersion >= 12) {
            addVersion12Statements(sql);
        }
        if (oldVersion < 13 && newVersion >= 13) {
            addVersion13Statements(sql);
        }
        if (oldVersion < 14 && newVersion >= 14) {
            addVersion14Statements(sql);
        }

        // Remove
        if (newVersion < 14 && oldVersion >= 14) {
            // Downgrade steps run newest first, undoing each version before the one it built on.
            // For example, going from 14 to 12 runs drop steps 14 and 13.
            dropVersion14Statements(sql);
        }
        if (newVersion < 13 && oldVersion >= 13) {
            dropVersion13Statements(sql);
        }
        if (newVersion < 12 && oldVersion >= 12) {
            dropVersion12Statements(sql);
        }
        if (newVersion < 11 && oldVersion >= 11) {
            dropVersion11Statements(sql);
        }
        if (newVersion < 10 && oldVersion >= 10) {
            dropVersion10Statements(sql);
        }
        if (newVersion < 9 && oldVersion >= 9) {
            dropVersion9Statements(sql);
        }
        if (newVersion < 8 && oldVersion >= 8) {
            dropVersion8Statements(sql);
        }
        if (newVersion < 7 && oldVersion >= 7) {
            dropVersion7Statements(sql);
        }
        if (newVersion < 6 && oldVersion >= 6) {
            dropVersion6Statements(sql);
        }
        if (newVersion < 5 && oldVersion >= 5) {
            dropVersion5Statements(sql);
        }
        if (newVersion < 4 && oldVersion >= 4) {
            dropVersion4Statements(sql);
        }
        if (newVersion < 3 && oldVersion >= 3) {
            dropVersion3Statements(sql);
        }
        if (newVersion < 2 && oldVersion >= 2) {
            dropVersion2Statements(sql);
        }

        // Execute the sql lines
        executeStatements(db, sql);
    }

    @Override
    public Vector<DatabaseRecord> getEntities() {
        return getEntitiesForVersion(14);
    }

    /** Returns one instance of each record class stored at the given database version */
    private Vector<DatabaseRecord> getEntitiesForVersion(int version) {
        Vector<DatabaseRecord> entities = new Vector<>();
        // Versions grouped under one case share the same record classes. An unknown version
        // returns an empty vector.
        switch (version) {
            case 1:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                break;
            case 2:
            case 3:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new TRDebugLogV1());
                break;
            case 4:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                break;
            case 5:
            case 6:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                entities.add(new OwnerRecord());
                break;
            case 7:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                entities.add(new OwnerRecord());
                entities.add(new CookieRecord());
                break;
            case 8:
            case 9:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                entities.add(new OwnerRecord());
                entities.add(new CookieRecord());
                entities.add(new ClientMetaDataRecord());
                entities.add(new OwnerImage());
                break;
            case 10:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                entities.add(new OwnerRecord());
                entities.add(new CookieRecord());
                entities.add(new ClientMetaDataRecord());
                entities.add(new OwnerImage());
                entities.add(new DeviceEntity());
                entities.add(new DeviceName());
                entities.add(new FirmwareImage());
                entities.add(new FirmwareSet());
                entities.add(new RemoteProgrammingCookie());
                entities.add(new ProgrammingCompletionRecord());
                break;
            case 11:
            case 12:
            case 13:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                entities.add(new OwnerRecord());
                entities.add(new CookieRecord());
                entities.add(new ClientMetaDataRecord());
                entities.add(new OwnerImage());
                entities.add(new DeviceEntity());
                entities.add(new DeviceName());
                entities.add(new FirmwareImage());
                entities.add(new FirmwareSet());
                entities.add(new RemoteProgrammingCookie());
                entities.add(new ProgrammingCompletionRecord());
                entities.add(new BeaconRecord());
                break;
            case 14:
                entities.add(new AuthCookie());
                entities.add(new TRConfig());
                entities.add(new AuditLogRecordData());
                entities.add(new DebugLogWithUploadState());
                entities.add(new OwnerRecord());
                entities.add(new CookieRecord());
                entities.add(new ClientMetaDataRecord());
                entities.add(new OwnerImage());
                entities.add(new DeviceEntity());
                entities.add(new DeviceName());
                entities.add(new FirmwareImage());
                entities.add(new FirmwareSet());
                entities.add(new RemoteProgrammingCookie());
                entities.add(new ProgrammingCompletionRecord());
                entities.add(new BeaconRecord());
                entities.add(new EnvironmentKeyRecord());
                break;
            default:
                break;
        }
        return entities;
    }

    private void executeStatements(SQLiteDatabase db, ArrayList<String> sql) {
        try {
            // A failing statement stops the loop before setTransactionSuccessful. The exception is
            // logged rather than rethrown, and the database is closed in every case.
            db.beginTransaction();
            for (String line : sql) {
                logSql(line);
                db.execSQL(line);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            TRLog.logDebugError(getClass(), "execSqlLines", ex);
        } finally {
            closeDatabase(db);
        }
    }

    //endregion

    //region V1

    private void addVersionStatements(ArrayList<String> sql, int targetVersion) {
        // These version 1 tables are produced only for a target of 1. The version 2 step drops
        // both log tables again.
        if (targetVersion == 1) {
            sql.add("CREATE TABLE tr_keybox_log ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " start_time INTEGER(8),"
                    + " end_time INTEGER(8),"
                    + " keybox_serial_number INTEGER(8),"
                    + " keybox_system_code INTEGER(8),"
                    + " keybox_timestamp INTEGER(8),"
                    + " action INTEGER(4),"
                    + " exit_code INTEGER(4),"
                    + " exit_state INTEGER(4),"
                    + " last_command_id INTEGER(4),"
                    + " battery_status TEXT);");

            sql.add("CREATE TABLE tr_server_log ("
                    + "id INTEGER PRIMARY KEY,"
                    + " start_time INTEGER(8),"
                    + " end_time INTEGER(8),"
                    + " end_network_time INTEGER(8),"
                    + " endpoint TEXT,"
                    + " http_status_code INTEGER(4),"
                    + " http_method TEXT,"
                    + "app_error_code INTEGER(4),"
                    + " app_error_message TEXT,"
                    + " server_error_code TEXT,"
                    + " server_error_message TEXT);");

            sql.add(SqlBuilder.addColumn("tr_tracking", AuditLogRecordData.getTrackingColumn(), null));
        }

        // Any target of 3 or more adds only the version 3 index.
        if (targetVersion >= 3) {
            addVersion3Statements(sql);
        }
    }

    //endregion

    //region V2

    private void addVersion2Statements(ArrayList<String> sql) {
        // tracking changes
        sql.addAll(AuditLogRecordData.upgradeToVersion2());

        // debug logs
        sql.add(SqlBuilder.createTable(new TRDebugLogV1()));

        // remove old tables
        sql.add(SqlBuilder.dropTable("tr_keybox_log"));
        sql.add(SqlBuilder.dropTable("tr_server_log"));
    }

    private void dropVersion2Statements(ArrayList<String> sql) {
        sql.addAll(AuditLogRecordData.downgradeFromVersion2());
        sql.add(SqlBuilder.dropTable("tr_debug_log"));
    }

    //endregion

    //region V3

    private void addVersion3Statements(ArrayList<String> sql) {
        // add debug log timestamp index
        sql.add(SqlBuilder.createIndex("tr_debug_log", "idx_tr_debug_log_timestamp", "timestamp"));
    }

    private void dropVersion3Statements(ArrayList<String> sql) {
        // drop debug log timestamp index
        sql.add(SqlBuilder.dropIndex("idx_tr_debug_log_timestamp"));
    }

    //endregion

    //region V4

    private void addVersion4Statements(ArrayList<String> sql) {
        // add debug log upload state column
        sql.add(SqlBuilder.addColumn("tr_debug_log", "upload_state", "INTEGER(4)"));
    }

    private void dropVersion4Statements(ArrayList<String> sql) {
        // Undoing version 4 adds the create-table statements for TRDebugLogV1 instead of dropping
        // the upload_state column.
        SqlBuilder.appendCreateTable(sql, new TRDebugLogV1());
    }

    //endregion

    //region V5

    private void addVersion5Statements(ArrayList<String> sql) {
        // cookie changes
        sql.addAll(AuthCookie.upgradeToVersion5());

        // owner table
        sql.add(SqlBuilder.createTable(new OwnerRecord()));
    }

    private void dropVersion5Statements(ArrayList<String> sql) {
        sql.addAll(AuthCookie.downgradeFromVersion5());
        sql.add(SqlBuilder.dropTable("tr_owner_data"));
    }

    //endregion

    //region V6

    private void addVersion6Statements(ArrayList<String> sql) {
        // tracking changes
        sql.addAll(AuditLogRecordData.upgradeToVersion6());
    }

    private void dropVersion6Statements(ArrayList<String> sql) {
        sql.addAll(AuditLogRecordData.downgradeFromVersion6());
    }

    //endregion

    //region V7

    private void addVersion7Statements(ArrayList<String> sql) {
        // cookie meta data
        sql.add(SqlBuilder.createTable(new CookieRecord()));
    }

    private void dropVersion7Statements(ArrayList<String> sql) {
        // cookie meta data
        sql.add(SqlBuilder.dropTable("tr_cookie_meta_data"));
    }

    //endregion

    //region V8

    private void addVersion8Statements(ArrayList<String> sql) {
        sql.addAll(AuditLogRecordData.upgradeToVersion8());
        sql.addAll(AuthCookie.upgradeToVersion8());
        sql.addAll(OwnerRecord.getWebUrlUpgradeStatements());

        // client meta data
        sql.add(SqlBuilder.createTable(new ClientMetaDataRecord()));

        // owner photos
        sql.add(SqlBuilder.createTable(new OwnerImage()));
    }

    private void dropVersion8Statements(ArrayList<String> sql) {
        sql.addAll(AuditLogRecordData.downgradeFromVersion8());
        sql.addAll(AuthCookie.downgradeFromVersion8());
        sql.addAll(OwnerRecord.getTableRebuildFromV2Statements());
        sql.add(SqlBuilder.dropTable("tr_client_meta_data"));
        sql.add(SqlBuilder.dropTable("tr_owner_photo"));
    }

    //endregion

    //region V9

    private void addVersion9Statements(ArrayList<String> sql) {
        // cookie changes
        sql.addAll(AuthCookie.upgradeToVersion9());

        // tracking changes
        sql.addAll(AuditLogRecordData.upgradeToVersion9());
    }

    private void dropVersion9Statements(ArrayList<String> sql) {
        sql.addAll(AuthCookie.downgradeFromVersion9());
        sql.addAll(AuditLogRecordData.downgradeFromVersion9());
    }

    //endregion

    //region V10

    private void addVersion10Statements(ArrayList<String> sql) {
        // remote programming
        sql.add(SqlBuilder.createTable(new DeviceEntity()));
        sql.add(SqlBuilder.createTable(new DeviceName()));
        sql.add(SqlBuilder.createTable(new FirmwareImage()));
        sql.add(SqlBuilder.createTable(new FirmwareSet()));
        sql.add(SqlBuilder.createTable(new RemoteProgrammingCookie()));
        sql.add(SqlBuilder.createTable(new ProgrammingCompletionRecord()));

        // tracking changes
        sql.addAll(AuditLogRecordData.upgradeToVersion10());
    }

    private void dropVersion10Statements(ArrayList<String> sql) {
        // Remove device tables
        sql.add(SqlBuilder.dropTable("tr_device_entity"));
        sql.add(SqlBuilder.dropTable("tr_device_name"));
        sql.add(SqlBuilder.dropTable("tr_firmware_image"));
        sql.add(SqlBuilder.dropTable("tr_firmware_set"));
        sql.add(SqlBuilder.dropTable("tr_remote_programming_cookie"));
        sql.add(SqlBuilder.dropTable("tr_remote_programming_completion"));

        // tracking changes
        sql.addAll(AuditLogRecordData.downgradeFromVersion10());
    }

    //endregion

    //region V11

    private void addVersion11Statements(ArrayList<String> sql) {
        // beacon table
        sql.add(SqlBuilder.createTable(new BeaconRecord()));
    }

    private void dropVersion11Statements(ArrayList<String> sql) {
        // Remove beacon table
        sql.add(SqlBuilder.dropTable("tr_beacon"));
    }

    //endregion

    //region V12

    private void addVersion12Statements(ArrayList<String> sql) {
        // owner changes
        sql.addAll(OwnerRecord.getInventoryMeteringStatements());
    }

    private void dropVersion12Statements(ArrayList<String> sql) {
        sql.addAll(OwnerRecord.getTableRebuildFromV3Statements());
    }

    //endregion

    //region V13

    private void addVersion13Statements(ArrayList<String> sql) {
        // cookie changes
        sql.addAll(AuthCookie.upgradeToVersion13());
    }

    private void dropVersion13Statements(ArrayList<String> sql) {
        sql.addAll(AuthCookie.downgradeFromVersion13());
    }

    //endregion

    //region V14

    private void addVersion14Statements(ArrayList<String> sql) {
        // EK
        sql.add(SqlBuilder.createTable(new EnvironmentKeyRecord()));

        // tracking changes
        sql.addAll(AuditLogRecordData.upgradeToVersion14());

        // cookie changes
        sql.addAll(AuthCookie.upgradeToVersion14());
    }

    private void dropVersion14Statements(ArrayList<String> sql) {
        // EK
        sql.add(SqlBuilder.dropTable("dk_environment_key"));

        // tracking changes
        sql.addAll(AuditLogRecordData.downgradeFromVersion14());

        // cookie changes
        sql.addAll(AuthCookie.downgradeFromVersion14());
    }

    //endregion
}
