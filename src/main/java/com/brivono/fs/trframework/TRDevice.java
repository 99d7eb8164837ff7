package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class represents the information that exists on the API for a particular device. It also has in it a BrokerPeripheral object,
 * which is the device contained in the advertisement packets of the Broker device when encountered by this application.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public final class TRDevice implements Parcelable {

    // Android rebuilds parcelled devices through this creator. It must stay consistent with
    // writeToParcel, which writes the whole device as one JSON string.
    public static final Creator<TRDevice> CREATOR = new Creator<TRDevice>() {
        @Override
        public TRDevice createFromParcel(Parcel source) {
            return new TRDevice(source);
        }

        @Override
        public TRDevice[] newArray(int size) {
            return new TRDevice[size];
        }
    };

    //<editor-fold desc="Control Variables">
    //The broker system code, an identifier for this physical device.
    long brokerSystemCode;
    // Each persisted field needs the same key in toJsonObject and fillFromJson2. A key written but
    // not read, or read but not written, loses that value on a parcel or cache round trip.
    private Long accessEndDate;
    private Long accessStartDate;
    private String accessCategory;
    private String accessCategoryDescription;
    private String serialNumber;
    private Long permissionId;
    private String permissionName;
    private String permissionDescription;
    private String deviceName;
    private String deviceDescription;
    private String ownerName;
    private String cardCategoryName;
    private String cardCategoryDescription;
    private String setId;
    private Long lastUpdated;
    //The RSSI of the most recent advertisement from the broker
    private Integer lastRssiValue;
    //The average RSSI of all advertisement packets.
    private Integer averageRssiValue;
    //The position of the device
    private Double latitude;
    private Double longitude;
    //The summary of the most recent session with this device
    SessionData summary;
    // Set by updateIntentRegion and copyFrom. The two flags below mark only the update on which
    // membership changed.
    private boolean isWithinIntentRegion;
    private boolean didEnterIntentRegion;
    private boolean didExitIntentRegion;
    //Is this a newly encountered device? This is only set to true on construction.
    private Boolean isNew;
    //The peripheral information of the physical device, could be null if we don't have this information yet.
    private BrokerPeripheral peripheral;
    //Contains meta-data related to the owner/device association.
    private final HashMap<String, String> metaData = new HashMap<>();
    // The has_* flags change only through their setters and JSON. The *Type flags are set from the
    // cookie in update and are never cleared there.
    private boolean keyDevicePermission = false;
    private boolean keyOwnerPermission = false;
    private boolean keyDevicePermissionType = false;
    private boolean keyOwnerPermissionType = false;
    // These three timing fields are not written to JSON, so a device rebuilt from a parcel or
    // cache starts with all three null.
    private Long firstDiscoveryTime;
    private Long discoveryStartTime;
    private Long intentEntryTime;
    private AuthCookie authCookie;
    //</editor-fold>

    //<editor-fold desc="Constructors">

    /**
     * Protected constructor. TRDevices should only be created directly by the broker library.
     */
    protected TRDevice() {
        super();

        // Only this constructor marks a device as new. The parcel constructor leaves isNew to the
        // JSON, and fillFromJson2 always overwrites it.
        isNew = true;
    }

    /**
     * Protected parcel constructor.
     *
     * @param source The parcel to read from.
     */
    protected TRDevice(Parcel source) {
        // If the string does not parse, the device keeps its defaults: no peripheral, no summary,
        // and isNew and the other nullable fields null.
        JSONObject json = JsonFieldReader.parseJson(source.readString());
        if (json != null) {
            fillFromJson2(json);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Public getters/setters">

    /**
     * Get whether this device can connect.
     * @return True if there is a peripheral available for connection.
     */
    public final boolean canConnect() {
        // Only the presence of a peripheral is checked. Session and permission state are not
        // consulted.
        return (peripheral != null);
    }

    /**
     * Get the peripheral representation of the device, for the purpose of creating connections.
     * @return The BrokerPeripheral object, or null.
     */
    @Nullable
    BrokerPeripheral getPeripheral() {
        return peripheral;
    }

    /**
     * Get the amount of time since the last advertisement packet was received for this device, in ms.
     * @return The amount of time in between scan results.
     */
    public final Long getTimeSinceLastUpdate() {
        // Null rather than zero for a device never updated, so callers can tell "never seen" from
        // "just seen".
        return (lastUpdated != null) ? (System.currentTimeMillis() - lastUpdated) : null;
    }

    /**
     * Prioritization helper to extract the last updated time and prevent null pointer exceptions.
     * @return A long representing the last updated time, or 0
     */
    final long getLastUpdatedValue() {
        Long u = getLastUpdated();
        // Zero for a never-updated device makes it order as the oldest when ranking by update
        // time.
        return (u != null) ? u : 0;
    }

    /**
     * Get the amount of seconds since the last advertisement packet was received for this device, in seconds.
     * @return The amount of time in between scan results, in seconds.
     */
    final float getSecondsSinceLastUpdate() {
        Long timeSinceLastUpdate = getTimeSinceLastUpdate();
        // For example, 1,500 ms since the last update gives 1.5. A device never updated gives 0
        // rather than null.
        return (timeSinceLastUpdate != null) ? (timeSinceLastUpdate / 1000F) : 0f;
    }

    /**
     * Marks the device as having been updated now.
     */
    void markUpdated() {
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * The access category of the device.
     * @return The access category name.
     */
    public final String getAccessCategory() {
        return accessCategory;
    }

    /**
     * The access category description.
     * @return The access category description.
     */
    public final String getAccessCategoryDescription() {
        return accessCategoryDescription;
    }

    /**
     * Get the access end date of the device
     * @return A Long representing the end date/time of the device's relationship with a particular owner.
     */
    public final Long getAccessEndDate() {
        return accessEndDate;
    }

    /**
     * Get the access start date of the device
     * @return A Long representing the start of the device's relationship to the owner.
     */
    public final Long getAccessStartDate() {
        return accessStartDate;
    }

    /**
     * Gets the cookie number of the stored auth cookie.
     * @return The cookie number, or zero if there is none.
     */
    public int getAuthCookieNumber() {
        // Zero both when there is no cookie and when the cookie carries no number.
        int i = 0;
        if (authCookie != null) {
            Integer uVal = authCookie.getCookieNumber();
            if (uVal != null) {
                i = uVal;
            }
        }
        return i;
    }

    /**
     * Get the average RSSI value for this device
     * @return The average rssi value of all advertisement packets or null
     */
    public final Integer getAverageRssiValue() {
        return averageRssiValue;
    }

    /**
     * Get the battery level of the broker
     * @return The battery level, as encoded in the advertisement packets, or null if there is no peripheral.
     */
    public final Integer getBrokerBatteryLevel() {
        return (peripheral != null) ? peripheral.getProtocolVersion() : null;
    }

    /**
     * Gets the broker time adjustment from the latest session summary.
     * @return The broker time adjustment, or null if there is not an available summary.
     */
    public final Double getBrokerTimeAdjustment() {
        return (summary != null) ? summary.adjustedTicks : null;
    }

    /**
     * Gets this device's broker system code.
     * @return The broker system code, formatted as eight hexadecimal digits.
     */
    @NonNull
    public final String getBrokerSystemCode() {
        // Zero-padded upper-case hex, so 255 becomes "000000FF". Eight is a minimum width: a code
        // above 0xFFFFFFFF prints more digits, and a negative long prints as sixteen
        // two's-complement digits.
        return String.format(Locale.US, "%08X", brokerSystemCode);
    }

    /**
     * Get the broker time stored in the latest session summary.
     * @return The broker time, or null if there is not an available summary.
     */
    public final Long getBrokerTime() {
        return (summary != null) ? summary.brokerTime : null;
    }

    /**
     * The card category description
     * @return The card category description
     */
    public final String getCardCategoryDescription() {
        return cardCategoryDescription;
    }

    /**
     * Gets the card category name.
     * @return The card category name.
     */
    public final String getCardCategoryName() {
        return cardCategoryName;
    }

    /**
     * Get the number of times the framework attempted connection retries.
     * @return The number of connection retries, or null if there is not an available summary.
     */
    public final Integer getConnectRetries() {
        return (summary != null) ? summary.metrics.getPendingConnectAttempts() : null;
    }

    /**
     * Get the connection state of this device.
     * @return One of the TRDeviceConnectionState states.
     */
    @NonNull
    public final TRDeviceConnectionState getConnectionState() {
        // With no session for the peripheral, including when there is no peripheral, the state
        // stays Disconnected.
        ConnectionState state = ConnectionState.Disconnected;

        //Take the state of the session for this device's peripheral, if any
        TRBrokerSession session = TRBrokerSession.getSessionForPeripheral(peripheral);
        if (session != null) {
            state = session.state;
        }

        // If the session's device does not share this device's auth cookie, an authenticating or authenticated
        // session belongs to another device.
        if (!hasSameAuthCookie(session)) {
            // Only the two auth states have an Other variant. A connecting or connected session
            // for a different cookie still reports plain Connecting or Connected. With no session
            // and no cookie of our own, both cookies are absent and count as equal.
            if (state == ConnectionState.Authenticating) {
                return TRDeviceConnectionState.AuthenticatingOther;
            } else if (state == ConnectionState.Authenticated) {
                return TRDeviceConnectionState.AuthenticatedOther;
            }
        }

        // Several internal setup and teardown states collapse into one public state each. Any
        // state not listed here reports Disconnected.
        switch (state) {
            case Authenticated: {
                return TRDeviceConnectionState.Authenticated;
            }
            case Authenticating: {
                return TRDeviceConnectionState.Authenticating;
            }
            case Connected: {
                return TRDeviceConnectionState.Connected;
            }
            case Connecting:
            case ServiceDiscovery:
            case CharNotificationSetup:
            case WaitForRestart: {
                return TRDeviceConnectionState.Connecting;
            }
            case ClosingConnection:
            case CharNotificationTeardown:
            case Disconnecting: {
                return TRDeviceConnectionState.Disconnecting;
            }
            default:
                return TRDeviceConnectionState.Disconnected;
        }
    }

    /**
     * The device description
     * @return The device description.
     */
    public final String getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * The device name.
     * @return The device name
     */
    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns if the device has entered the intent region.
     * @return True if the region was entered.
     */
    public final boolean getDidEnterIntentRegion() {
        // True only for the single update on which the device moved into the region. The next
        // update clears it unless the state changes again.
        return this.didEnterIntentRegion;
    }

    /**
     * Returns if the device has exited the intent region.
     * @return True if the region was exited.
     */
    public final boolean getDidExitIntentRegion() {
        // True only for the single update on which the device left the region.
        return this.didExitIntentRegion;
    }

    /**
     * The exit code from the latest session summary
     * @return An integer containing the exit code
     */
    public final int getExitCode() {
        // Unlike the summary getters that return null, this reads the summary directly, so a
        // session summary must have been stored first.
        return summary.exitCode;
    }

    /**
     * Get the time in ms between the start of the discovery request and the first update of this device
     * @return The amount of time to first discover the device, in ms, or null
     */
    public final Long getFirstDiscoveryTime() {
        return firstDiscoveryTime;
    }

    /**
     * Get the host time stored in the latest session summary.
     * @return The host time, or null if there is not an available summary.
     */
    public final Long getHostTime() {
        return (summary != null) ? summary.brokerReferenceTime : null;
    }

    /**
     * Returns if device is within the intent region. For use in user intent detection API.
     * @return True if within the region. False if intent is not enabled.
     */
    public final boolean getIsWithinIntentRegion() {
        // Always false after an update whose request was null or had either intent threshold set
        // to 0.
        return this.isWithinIntentRegion;
    }

    /**
     * Gets the key time from the latest session summary
     * @return The key time value or null if there is not an available summary
     */
    public final Long getKeyTime() {
        return (summary != null) ? summary.keyTime : null;
    }

    /**
     * The active duration of the last action.
     * @return The active duration, or null if there is not an available summary.
     */
    public final Long getLastActionActiveDuration() {
        return (summary != null) ? summary.metrics.getActiveDuration() : null;
    }

    /**
     * The communication duration of the last action.
     * @return The communication duration, or null if there is not an available summary.
     */
    public final Long getLastActionCommDuration() {
        return (summary != null) ? summary.metrics.getCommDuration() : null;
    }

    /**
     * The connect duration of the last action.
     * @return The connect duration, or null if there is not an available summary.
     */
    public final Long getLastActionConnectDuration() {
        return (summary != null) ? summary.metrics.getConnectDuration() : null;
    }

    /**
     * The duration of the last action
     * @return The amount of time, or null if there is not an available summary.
     */
    public final Long getLastActionDuration() {
        return (summary != null) ? summary.metrics.openLockTime.getDurationMillis() : null;
    }

    /**
     * Gets the user intent duration of the last action.
     * @return The user intent duration, or null if there is not an available summary.
     */
    public final Long getLastActionUserIntentDuration() {
        return (summary != null) ? summary.metrics.userIntentTime.getDurationMillis() : null;
    }

    /**
     * Get the most recent RSSI value for this device
     * @return The last rssi value or null
     */
    public final Integer getLastRssiValue() {
        return lastRssiValue;
    }

    /**
     * Get the last updated time in milliseconds
     * @return The time in milliseconds, or null
     */
    public final Long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Gets the latitude value assigned for this device
     * @return The latitude value that is assigned to this device.
     */
    public final Double getLatitude() {
        return latitude;
    }

    /**
     * Gets the longitude value assigned for this device
     * @return The longitude value that is assigned to this device.
     */
    public final Double getLongitude() {
        return longitude;
    }

    /**
     * Get access to the metadata on the device.
     * @return A hash map that contains the metadata key/value pairs.
     */
    public final HashMap<String, String> getMetaData() {
        // The live map is returned, not a copy. Changes made by the caller alter this device's
        // metadata until the next update or fillFromJson2 clears it.
        return metaData;
    }

    /**
     * Get meta data value
     * @param key The key that they are trying to get, if the key does not exist on the device a blank string is returned.
     * @return A string value output for the meta data name.
     */
    public final String getMetaDataField(String key) {
        // A missing key gives "", but a key stored with a null value still returns null.
        return metaData.containsKey(key) ? metaData.get(key) : "";
    }

    /**
     * Gets the MTU size from the latest session summary
     * @return The MTU Size
     */
    public final int getMtuSize() {
        // Reads the summary directly, so a session summary must have been stored first.
        return summary.mtu;
    }

    /**
     * Get the device owner
     * @return An instance representing the device's owner.
     */
    public final TROwner getOwner() {
        // Looked up by name on every call, so the result reflects the database at call time.
        return TRDatabase.getInstance().getOwnerByName(ownerName);
    }

    /**
     * Gets the name of the device's owner.
     * @return Null or the name of the device's owner.
     */
    public final String getOwnerName() {
        return ownerName;
    }

    /**
     * The permission description
     * @return The permission description
     */
    public final String getPermissionDescription() {
        return permissionDescription;
    }

    /**
     * The permission id
     * @return The permission id
     */
    public final Long getPermissionId() {
        return permissionId;
    }

    /**
     * The permission name
     * @return The permission name
     */
    public final String getPermissionName() {
        return permissionName;
    }

    /**
     * Get the encrypted RMS event data payload
     * @return The encrypted RMS event data payload, or null if invalid
     */
    @Nullable
    public byte[] getRmsEncryptedEventData() {
        return (peripheral != null) ? peripheral.getRawPayload() : null;
    }

    /**
     * Get the RMS event counter
     * @return The RMS event counter, or null if invalid
     */
    @Nullable
    public Integer getRmsEventCounter() {
        return (peripheral != null) ? peripheral.getVendorId() : null;
    }

    /**
     * Get number of Rx missed packet requests.
     * @return The number of packets we missed and had to do a recovery request for
     */
    public final Integer getRxMissedPacketRequestCount() {
        return (summary != null) ? summary.metrics.rxMissedPacketRequestCount : null;
    }

    /**
     * Rx total number of packets
     * @return The amount of incoming packets
     */
    public final Integer getRxTotalPackets() {
        return (summary != null) ? summary.metrics.rxTotalPackets : null;
    }

    /**
     * Get the device's serial number
     * @return The serial number of the device
     */
    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Helper function that returns the serial number of this device as a Long object.
     * @return The serial number of this device as a Long primitive encased in a Long object.
     */
    public final Long getSerialNumberAsLong() {
        // Throws NumberFormatException when the serial number is null or not a decimal number.
        // update sets it to null for key owner type cookies carrying serial "0".
        return Long.valueOf(serialNumber);
    }

    /**
     * The set id
     * @return The set id
     */
    public final String getSetId() {
        return setId;
    }

    /**
     * Get number of Tx missed packet requests.
     * @return The number of packets host received and had to do a recovery request for
     */
    public final Integer getTxMissedPacketRequestCount() {
        return (summary != null) ? summary.metrics.txMissedPacketRequestCount : null;
    }

    /**
     * Tx retry packets
     * @return The number of retry packets
     */
    public final Integer getTxRetryPackets() {
        return (summary != null) ? summary.metrics.txRetryPackets : null;
    }

    /**
     * Tx total packets sent
     * @return The number of outgoing packets
     */
    public final Integer getTxTotalPackets() {
        return (summary != null) ? summary.metrics.txTotalPackets : null;
    }

    /**
     * Returns this object as a JSON object.
     * @return A JSON object representing this TRDevice, which can be stored locally in a cache.
     */
    JSONObject toJsonObject() {
        // This JSON is both the parcel payload and the cache format. Keys here must match the ones
        // read in fillFromJson2.
        JSONObject json = new JSONObject();

        JsonFieldReader.put(json, "serialNumber", serialNumber);
        JsonFieldReader.put(json, "deviceName", deviceName);
        JsonFieldReader.put(json, "deviceDescription", deviceDescription);
        JsonFieldReader.put(json, "lastRssiValue", lastRssiValue);
        JsonFieldReader.put(json, "averageRssiValue", averageRssiValue);
        JsonFieldReader.put(json, "accessCategory", accessCategory);
        JsonFieldReader.put(json, "accessCategoryDescription", accessCategoryDescription);
        JsonFieldReader.put(json, "accessStartDate", accessStartDate);
        JsonFieldReader.put(json, "accessEndDate", accessEndDate);
        JsonFieldReader.put(json, "ownerName", ownerName);
        JsonFieldReader.put(json, "lastUpdated", lastUpdated);
        JsonFieldReader.put(json, "permissionId", permissionId);
        JsonFieldReader.put(json, "permissionName", permissionName);
        JsonFieldReader.put(json, "permissionDescription", permissionDescription);
        JsonFieldReader.put(json, "cardCategoryName", cardCategoryName);
        JsonFieldReader.put(json, "cardCategoryDescription", cardCategoryDescription);
        JsonFieldReader.put(json, "setId", setId);
        JsonFieldReader.put(json, "latitude", latitude);
        JsonFieldReader.put(json, "longitude", longitude);
        JsonFieldReader.put(json, "isNew", isNew);
        JsonFieldReader.put(json, "brokerSystemCode", brokerSystemCode);
        JsonFieldReader.put(json, "isWithinIntentRegion", isWithinIntentRegion);
        JsonFieldReader.put(json, "didEnterIntentRegion", didEnterIntentRegion);
        JsonFieldReader.put(json, "didExitIntentRegion", didExitIntentRegion);

        // The has_* keys hold the flags set through the setters, and the is_* keys hold the
        // cookie-derived type flags. The two pairs are stored independently.
        JsonFieldReader.put(json, "has_kdp", keyDevicePermission);
        JsonFieldReader.put(json, "has_kop", keyOwnerPermission);
        JsonFieldReader.put(json, "is_kdp", keyDevicePermissionType);
        JsonFieldReader.put(json, "is_kop", keyOwnerPermissionType);

        // Only the cookie type and its raw bytes are written, so fillFromJson2 can restore no more
        // than these two.
        if (authCookie != null) {
            JsonFieldReader.put(json, "protobuf_cookie_type", authCookie.getCookieType());
            JsonFieldReader.put(json, "authCookie", StringTools.byteToHex(authCookie.getRawCookie()));
        }

        if (peripheral != null) {
            JsonFieldReader.put(json, "peripheral", peripheral.toJsonObject());
        }

        if (summary != null) {
            JsonFieldReader.put(json, "summary", summary.toJsonObject());
        }

        if (metaData != null) {
            JsonFieldReader.put(json, "metaData", JsonFieldReader.mapToJson(metaData));
        }

        return json;
    }

    /**
     * Gets if the key device permission of the device is set
     * @return The key device permission
     */
    public boolean hasKeyDevicePermission() {
        return keyDevicePermission;
    }

    /**
     * Gets if the key owner permission of the device is set
     * @return The key owner permission
     */
    public boolean hasKeyOwnerPermission() {
        return keyOwnerPermission;
    }

    /**
     * If a user has permission for this device.
     * @return Returns true if there is an auth cookie for the device.
     */
    public final boolean hasPermission() {
        // Only the presence of a cookie counts. The access start and end dates are not checked.
        return authCookie != null;
    }

    /**
     * Gets if the door is open.
     * @return True if open, false if closed.
     */
    public final boolean isDoorOpen() {
        return (peripheral != null) && peripheral.isFlag2Set();
    }

    /**
     * If the locking mechanism is unlocked.
     * @return True if the locking mechanism is unlocked.
     */
    public final boolean isDoorUnLocked() {
        return (peripheral != null) && peripheral.isFlag1Set();
    }

    /**
     * Gets whether this is a key device permission type.
     * @return True or false, depending on the type.
     */
    public boolean isKeyDevicePermission() {
        return keyDevicePermissionType;
    }

    /**
     * Gets whether this is a key owner permission type.
     * @return True or false, depending on the type.
     */
    public boolean isKeyOwnerPermission() {
        return keyOwnerPermissionType;
    }

    /**
     * Determine if the device is newly discovered
     * @return True/false
     */
    public final Boolean isNew() {
        return isNew;
    }

    /**
     * If the "Privacy" flag is set.
     * @return True if the flag is set.
     */
    public final boolean isPrivacyDeadboltSet() {
        return (peripheral != null) && peripheral.isFlag4Set();
    }

    /**
     * If the "RTC reset required" flag is set.
     * @return True if the flag is set.
     */
    public final boolean isRtcResetRequired() {
        return (peripheral != null) && peripheral.isFlag128Set();
    }

    /**
     * Returns the state of the TRBroker session on intent. These states will be
     * ConnectionState types.
     * @return A string with the name of the state, or an empty string if unable to determine the state.
     */
    @NonNull
    public String sessionStateOnIntent() {
        String state = null;
        if ((summary != null) && (summary.config != null) && (summary.config.maxMtu != null)) {
            state = String.valueOf(ConnectionState.fromCode(summary.config.maxMtu));
        }
        return (state != null) ? state : "";
    }

    /**
     * Does this broker support BLE protocol mode 6?
     * @return True if mode 6 is supported, else false.
     */
    public boolean supportsMode6() {
        return (peripheral != null) && peripheral.supportsModeSix();
    }

    /**
     * Does this broker support BLE protocol mode 7?
     * @return True if mode 7 is supported, else false.
     */
    public boolean supportsMode7() {
        return (peripheral != null) && peripheral.supportsModeSeven();
    }

    /**
     * Does this broker support BLE protocol mode 8?
     * @return True if mode 8 is supported, else false.
     */
    public boolean supportsMode8() {
        return (peripheral != null) && peripheral.supportsModeEight();
    }

    /**
     * Get string representation of this object.
     * @return A user friendly string representation of this object.
     */
    @Override
    public String toString() {
        try {
            return String.format(
                    Locale.US,
                    "SerialNumber: %s, Name: %s, Desc: %s, AccessCategory: %s, AccessCategoryDesc: %s, Owner: %s, PermissionId: %d, PermissionName: %s, PermissionDesc: %s, CardCategoryName: %s, CardCategoryDescription: %s, SupportsMode6: %s, SupportsMode7: %s, SupportsMode8: %s",
                    serialNumber,
                    deviceName,
                    deviceDescription,
                    accessCategory,
                    accessCategoryDescription,
                    ownerName,
                    permissionId,
                    permissionName,
                    permissionDescription,
                    cardCategoryName,
                    cardCategoryDescription,
                    supportsMode6(),
                    supportsMode7(),
                    supportsMode8());
        } catch (Exception e) {
            // Any formatting failure falls back to Object's default string instead of propagating.
            return super.toString();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored. The parcel holds a single string, which the parcel
        // constructor parses back.
        dest.writeString(this.toJsonObject().toString());
    }
    //</editor-fold>

    //<editor-fold desc="Package Protected">

    /**
     * Sets the cached key owner permission flag.
     * @param val True if the key owner permission exists on the device, false otherwise.
     */
    void setKeyOwnerPermission(boolean val) {
        this.keyOwnerPermission = val;
    }

    final int getAverageRssiIntValue() {
        Integer r = getAverageRssiValue();
        // Integer.MIN_VALUE for a missing average ranks such a device below every measured one
        // when sorting by signal strength.
        return (r != null) ? r : Integer.MIN_VALUE;
    }

    @Nullable
    static TRDevice fromJson(JSONObject json) {
        TRDevice device = null;
        if (json != null) {
            // fillFromJson2 assigns isNew unconditionally, so the true set by this constructor is
            // replaced by whatever the JSON yields.
            device = new TRDevice();
            device.fillFromJson2(json);
        }
        return device;
    }
    //</editor-fold>

    //<editor-fold desc="Private Methods">

    /**
     * Calculate the amount of time the device has been in the intent region.
     * @return The difference between current time and the device entry time.
     */
    private long timeSinceIntentEntry() {
        // Precondition: intentEntryTime must be set. updateIntentRegion sets it just before
        // calling this.
        return System.currentTimeMillis() - this.intentEntryTime;
    }

    /**
     * Used for sorting our list.
     * @return a comparison that compares by battery level
     */
    public static java.util.Comparator<TRDevice> getBatteryComparator(final boolean ascending) {
        return new java.util.Comparator<TRDevice>() {
            @Override
            public int compare(TRDevice dev1, TRDevice dev2) {
                // A null device compares equal to anything, so its position is left to the sort.
                // The same holds for every comparator below.
                if ((dev1 == null) || (dev2 == null)) {
                    return 0;
                }
                // Both devices need a peripheral, because compareIntegers unboxes both levels.
                return compareIntegers(dev1.getBrokerBatteryLevel(), dev2.getBrokerBatteryLevel(), ascending);
            }
        };
    }

    /**
     * Used for sorting our list.
     * @return a comparison that compares by device name
     */
    public static java.util.Comparator<TRDevice> getDeviceNameComparator(final boolean ascending) {
        return new java.util.Comparator<TRDevice>() {
            @Override
            public int compare(TRDevice dev1, TRDevice dev2) {
                if ((dev1 == null) || (dev2 == null)) {
                    return 0;
                }
                // Null names sort as "" and case is ignored.
                return compareStrings(dev1.getDeviceName(), dev2.getDeviceName(), ascending);
            }
        };
    }

    /**
     * Used for sorting our list.
     * @return a comparison that compares by average RSSI
     */
    public static java.util.Comparator<TRDevice> getRssiComparator(final boolean ascending) {
        return new java.util.Comparator<TRDevice>() {
            @Override
            public int compare(TRDevice dev1, TRDevice dev2) {
                if ((dev1 == null) || (dev2 == null)) {
                    return 0;
                }
                // Both devices need an average RSSI, because compareIntegers unboxes both values.
                // Ascending puts the weakest, most negative signal first.
                return compareIntegers(dev1.getAverageRssiValue(), dev2.getAverageRssiValue(), ascending);
            }
        };
    }

    /**
     * Used for sorting our list.
     * @return a comparison that compares by serial number
     */
    public static java.util.Comparator<TRDevice> getSerialNumberComparator(final boolean ascending) {
        return new java.util.Comparator<TRDevice>() {
            @Override
            public int compare(TRDevice dev1, TRDevice dev2) {
                if ((dev1 == null) || (dev2 == null)) {
                    return 0;
                }
                // Every serial number must parse as a long; see getSerialNumberAsLong.
                return compareLongs(dev1.getSerialNumberAsLong(), dev2.getSerialNumberAsLong(), ascending);
            }
        };
    }

    /**
     * Used for sorting our list.
     * @return a comparison that compares by time since last update.
     */
    public static java.util.Comparator<TRDevice> getTimeSinceLastUpdateComparator(final boolean ascending) {
        return new java.util.Comparator<TRDevice>() {
            @Override
            public int compare(TRDevice dev1, TRDevice dev2) {
                if ((dev1 == null) || (dev2 == null)) {
                    return 0;
                }
                // Ascending puts the most recently updated device first, since a smaller elapsed
                // time means a newer update. Both devices must have been updated at least once.
                return compareLongs(dev1.getTimeSinceLastUpdate(), dev2.getTimeSinceLastUpdate(), ascending);
            }
        };
    }

    /**
     * Updates the device characteristics from the given peripheral and auth cookie, then updates the RSSI values.
     * @param brokerPeripheral The current broker peripheral, or null.
     * @param cookie           The auth cookie holding the device information. If this parameter is null, those values will not be updated.
     * @param request          The discovery request, or null.
     */
    protected void update(@Nullable BrokerPeripheral brokerPeripheral, @Nullable AuthCookie cookie, @Nullable TRDiscoveryRequest request) {
        // Peripheral and cookie are replaced even when null, so passing null drops the previous
        // one. The cookie-derived fields below keep their old values in that case.
        this.peripheral = brokerPeripheral;
        this.authCookie = cookie;

        // Metadata is cleared on every call and refilled only from a non-null cookie.
        metaData.clear();
        // -127 stands in for the RSSI when there is no peripheral. updateRssi folds a reading of
        // 127 into this same value.
        lastRssiValue = -127;

        if (brokerPeripheral != null) {
            lastRssiValue = brokerPeripheral.getRssi();
        }

        if (cookie != null) {
            this.serialNumber = String.valueOf(cookie.getSerialNumber());
            this.deviceName = cookie.getDeviceName();
            this.deviceDescription = cookie.getDeviceDescription();
            this.accessCategory = cookie.getAccessCategory();
            this.accessCategoryDescription = cookie.getAccessCategoryDescription();
            this.ownerName = cookie.getOwnerName();
            this.permissionId = cookie.getPermissionId();
            this.permissionName = cookie.getPermissionName();
            this.permissionDescription = cookie.getPermissionDescription();
            this.accessStartDate = cookie.getAccessStartDate();
            this.accessEndDate = cookie.getAccessEndDate();
            this.cardCategoryName = cookie.getCardCategoryName();
            this.cardCategoryDescription = cookie.getCardCategoryDescription();
            this.setId = cookie.getSetId();
            this.latitude = (cookie.getLatitude());
            this.longitude = (cookie.getLongitude());

            // Copy the metadata of the cookie.
            metaData.putAll(cookie.getMetaData());

            // Determine if this is a device keying or an owner keying permission type.
            int kt = -1;
            if (cookie.getPermissionType() != null) {
                kt = (cookie.getPermissionType());
            }

            // Permission type 51 sets the owner type flag and 52 the device type flag. Any other
            // value, or -1 when absent, leaves both flags as they were. Nothing here clears them.
            switch (kt) {
                case 51:
                    this.keyOwnerPermissionType = true;
                    break;
                case 52:
                    this.keyDevicePermissionType = true;
                    break;
            }

            // Similar to the logic above, check the sub type now.
            Integer ct = cookie.getCookieType();
            if (ct != null) {
                // Only cookie type 5 consults the sub type: 53 sets the device type flag and 54
                // the owner type flag. Both switches can run, so a cookie may end up with both
                // flags set.
                if (ct == 5) {
                    Integer st = cookie.getCookieSubType();
                    if (st != null) {
                        switch (st) {
                            case 53:
                                this.keyDevicePermissionType = true;
                                break;
                            case 54:
                                this.keyOwnerPermissionType = true;
                                break;
                        }
                    }
                }
            }

            // A key owner type cookie with serial "0" has its serial cleared so the peripheral's
            // serial can fill it below. This block must stay ahead of the peripheral block.
            if (this.keyOwnerPermissionType && "0".equalsIgnoreCase(serialNumber)) {
                this.serialNumber = null;
            }
        }

        if (brokerPeripheral != null) {
            // A cookie serial number takes precedence. The peripheral's serial only fills an empty
            // one.
            if (StringTools.isNullOrEmpty(this.serialNumber)) {
                this.serialNumber = String.valueOf(brokerPeripheral.getSerialNumber());
            }

            // The system code is replaced only when the peripheral reports valid IDs. Otherwise
            // the previous code is kept.
            if (brokerPeripheral.hasValidIds()) {
                this.brokerSystemCode = brokerPeripheral.getBrokerId();
            }
        }

        // Runs last so the average and the intent region use the RSSI chosen above.
        updateRssi(lastRssiValue, request);
    }

    /**
     * Passes the given value on to the peripheral, if there is one.
     * @param brokerTime The value to pass to the peripheral.
     */
    void setBrokerTime(long brokerTime) {
        if (peripheral != null) {
            peripheral.setBrokerId(brokerTime);
        }
    }

    /**
     * Sets the cached key device permission flag.
     * @param val True if the key device permission exists on the device, false otherwise.
     */
    void setKeyDevicePermission(boolean val) {
        this.keyDevicePermission = val;
    }

    /**
     * Update the RSSI and calculated average.
     * @param rssi The current RSSI value.
     */
    private void updateRssi(int rssi, @Nullable TRDiscoveryRequest request) {
        // With no request, alpha stays 0 and both thresholds stay 0. The average then simply
        // follows the latest reading, and the device is never within the intent region.
        float alpha = 0;
        float rssiThreshold = 0;
        float timeThreshold = 0;

        if (request != null) {
            alpha = request.getRssiAverageParam();
            rssiThreshold = request.getIntentToOpenRssi();
            timeThreshold = request.getIntentToOpenTime();
        }

        // A reading of 127 is folded into -127, the value used when there is no peripheral.
        if (rssi == 127) {
            rssi = -127;
        }

        // The first reading seeds the average, so the first result equals that reading.
        int avg = (averageRssiValue != null) ? averageRssiValue : rssi;
        // An averaging parameter outside of 0..1 falls back to 0.5.
        if (!(alpha >= 0) || !(alpha <= 1)) {
            // The negated comparisons also catch NaN, which plain range checks would let through.
            alpha = 0.5f;
        }
        // Alpha weights the previous average. For example, alpha 0.25, reading -60 and average -80
        // give 0.75 × -60 + 0.25 × -80 = -65. The cast truncates toward zero, so -65.6 becomes
        // -65.
        averageRssiValue = (int) (((1 - alpha) * rssi) + (alpha * avg));

        lastUpdated = System.currentTimeMillis();
        // discoveryStartTime is set once per device and never reset here, so firstDiscoveryTime
        // reflects only the first request that saw the device. For example, a request begun at
        // 10,000 with a first update at 12,500 gives 2,500 ms.
        if ((discoveryStartTime == null) && (request != null)) {
            discoveryStartTime = lastUpdated;
            firstDiscoveryTime = discoveryStartTime - request.discoveryBeginTime;
        }

        // Ensure the intent region functionality is updated.
        updateIntentRegion(rssiThreshold, timeThreshold);
    }

    /**
     * Helper method used to update our intent region status.
     * @param rssiThreshold    If set to 0, the device is always outside the intent region.
     * @param secondsThreshold The time the device must dwell in the region, compared against the elapsed milliseconds. If set to 0, the device is always outside the intent region.
     */
    private void updateIntentRegion(float rssiThreshold, float secondsThreshold) {
        // Remember whether the device was within the region before this update.
        final boolean wasWithin = this.isWithinIntentRegion;

        // If either threshold is 0, the device is never within the region. Otherwise the average RSSI must reach the
        // RSSI threshold, and the device is within the region once it has stayed there longer than the time threshold.
        if ((rssiThreshold == 0) || (secondsThreshold == 0)) {
            // Clearing the entry time here means that later nonzero thresholds start the dwell
            // afresh.
            this.intentEntryTime = null;
            this.isWithinIntentRegion = false;
        } else if (averageRssiValue >= rssiThreshold) {
            // RSSI values are negative, so a threshold of -70 admits averages of -70 and stronger,
            // such as -65. The entry time is kept across updates while the average stays at or
            // above the threshold.
            if (this.intentEntryTime == null) {
                this.intentEntryTime = System.currentTimeMillis();
            }

            // Elapsed milliseconds are compared directly with the threshold. For example, with a
            // threshold of 2,000 and entry at 10,000, an update at 11,500 is not within the region
            // but one at 12,100 is.
            long elapsedTimeInRegion = this.timeSinceIntentEntry();
            if (elapsedTimeInRegion > secondsThreshold) {
                this.isWithinIntentRegion = true;
            } else {
                this.isWithinIntentRegion = false;
            }
        } else {
            // device does not satisfy the intent region parameters. Set false and clear the entry time.
            this.intentEntryTime = null;
            // Because the entry time is cleared, the dwell restarts from zero on the next
            // qualifying update.
            this.isWithinIntentRegion = false;
        }

        // If we were in the region before and are not now, then we are leaving.
        this.didExitIntentRegion = wasWithin && !(this.isWithinIntentRegion);

        // If we were not in the region before and we are now, then were entering.
        this.didEnterIntentRegion = !(wasWithin) && (this.isWithinIntentRegion);
    }

    /**
     * Copy values from another TRDevice object into this associated TRDevice.
     * @param source The device object that holds information to copy.
     */
    void copyFrom(TRDevice source) {
        // Only the RSSI values, the update time and region membership are carried over.
        // intentEntryTime and the enter and exit flags stay this device's own, so the dwell timer
        // does not transfer.
        isWithinIntentRegion = source.isWithinIntentRegion;
        averageRssiValue = source.averageRssiValue;
        lastRssiValue = source.lastRssiValue;
        lastUpdated = source.lastUpdated;
    }

    /**
     * Updates the TRDevice with information from the session summary, marking it as updated now.
     * @param summary The session summary that holds information about the device at the time of session close.
     */
    final void updateFromSummary(SessionData summary) {
        this.summary = summary;
        this.lastUpdated = System.currentTimeMillis();
        this.brokerSystemCode = summary.sessionEnd;
    }

    /**
     * Sets the cached auth cookie information.
     * @param cookie The auth cookie for the device.
     */
    void setAuthCookie(@NonNull AuthCookie cookie) {
        // Unlike update, this sets only the cookie. The fields derived from a cookie are not
        // refreshed.
        this.authCookie = cookie;
    }

    /**
     * Populates this TRDevice object from a JSON object.
     * @param json A JSON object with values that can populate an in-memory TRDevice object.
     */
    void fillFromJson2(@NonNull JSONObject json) {
        this.serialNumber = JsonFieldReader.getString(json, "serialNumber");
        this.deviceName = JsonFieldReader.getString(json, "deviceName");
        this.deviceDescription = JsonFieldReader.getString(json, "deviceDescription");
        this.lastRssiValue = JsonFieldReader.getInteger(json, "lastRssiValue");
        this.averageRssiValue = JsonFieldReader.getInteger(json, "averageRssiValue");
        this.accessCategory = JsonFieldReader.getString(json, "accessCategory");
        this.accessCategoryDescription = JsonFieldReader.getString(json, "accessCategoryDescription");
        this.accessStartDate = JsonFieldReader.getLong(json, "accessStartDate");
        this.accessEndDate = JsonFieldReader.getLong(json, "accessEndDate");
        this.ownerName = JsonFieldReader.getString(json, "ownerName");
        this.lastUpdated = JsonFieldReader.getLong(json, "lastUpdated");
        this.permissionId = JsonFieldReader.getLong(json, "permissionId");
        this.permissionName = JsonFieldReader.getString(json, "permissionName");
        this.permissionDescription = JsonFieldReader.getString(json, "permissionDescription");
        this.cardCategoryName = JsonFieldReader.getString(json, "cardCategoryName");
        this.cardCategoryDescription = JsonFieldReader.getString(json, "cardCategoryDescription");
        this.setId = JsonFieldReader.getString(json, "setId");
        this.latitude = JsonFieldReader.getDouble(json, "latitude", (Double) null);
        this.longitude = JsonFieldReader.getDouble(json, "longitude", (Double) null);
        this.isNew = JsonFieldReader.getBoolean(json, "isNew");
        this.brokerSystemCode = JsonFieldReader.getLong(json, "brokerSystemCode");
        this.isWithinIntentRegion = JsonFieldReader.getBoolean(json, "isWithinIntentRegion");
        this.didEnterIntentRegion = JsonFieldReader.getBoolean(json, "didEnterIntentRegion");
        this.didExitIntentRegion = JsonFieldReader.getBoolean(json, "didExitIntentRegion");

        this.keyDevicePermission = JsonFieldReader.getBoolean(json, "has_kdp");
        this.keyOwnerPermission = JsonFieldReader.getBoolean(json, "has_kop");
        this.keyDevicePermissionType = JsonFieldReader.getBoolean(json, "is_kdp");
        this.keyOwnerPermissionType = JsonFieldReader.getBoolean(json, "is_kop");

        // Set the authentication cookie.
        byte[] b = StringTools.hexToByte(JsonFieldReader.getString(json, "authCookie"));
        // A missing or unconvertible cookie string leaves any existing authCookie in place. The
        // peripheral, summary and metadata, by contrast, are reset when absent.
        if (b != null) {
            authCookie = new AuthCookie();
            int ct = JsonFieldReader.getInt(json, "protobuf_cookie_type", -1);
            // -1 marks an absent type, so a stored type of -1 is never applied.
            if (ct != -1) {
                authCookie.setCookieType(ct);
            }
            authCookie.setRawCookie(b);
        }

        // Cleared first so a stale peripheral does not survive when the JSON has none. The local
        // variable of the same name shadows the field, hence the this. prefix below.
        peripheral = null;
        JSONObject peripheral = JsonFieldReader.getObject(JSONObject.class, json, "peripheral");
        if (peripheral != null) {
            this.peripheral = new BrokerPeripheral();
            this.peripheral.fillFromJson(peripheral);
        }

        // Cleared first for the same reason, so an old summary does not outlive a JSON without
        // one.
        summary = null;
        JSONObject summaryObj = JsonFieldReader.getObject(JSONObject.class, json, "summary");
        if (summaryObj != null) {
            summary = new SessionData();
            summary.fillFromJson(summaryObj);
        }

        HashMap<String, String> metaData = JsonFieldReader.jsonToMap(JsonFieldReader.getJsonObject(json, "metaData"));
        // Cleared before filling so keys absent from the JSON do not linger.
        this.metaData.clear();
        if (metaData != null) {
            this.metaData.putAll(metaData);
        }
    }

    /**
     * Creates a TRDevice object from a JSON object nested in the given JSON object.
     * @param key The object key in the provided JSON object that contains the JSON object to convert into a TRDevice object.
     * @return A TRDevice instance that was populated with information from the provided JSON object.
     */
    @Nullable
    static TRDevice fromJsonKey(@Nullable JSONObject jsonObject, @NonNull Object key) {
        // The key is converted with toString. A missing entry yields null through fromJson.
        JSONObject json = JsonFieldReader.getObject(JSONObject.class, jsonObject, key.toString());
        return fromJson(json);
    }

    /**
     * Compares two integers and returns an integer representing the comparison result.
     * @param left      The integer to compare.
     * @param right     The integer to compare.
     * @param ascending If true, returns ascending order. False, descending.
     * @return -1 for Less than, 1 for Greater than, 0 for Equal to.
     */
    private static int compareIntegers(Integer left, Integer right, boolean ascending) {
        int result;
        // Both arguments are unboxed, so neither may be null. Unequal values give exactly -1 or 1.
        if (left < right) {
            result = ascending ? -1 : 1;
        } else if (left > right) {
            result = ascending ? 1 : -1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Compares two longs and returns an integer representing the comparison result.
     * @param left      The long to compare.
     * @param right     The long to compare.
     * @param ascending If true, returns ascending order. False, descending.
     * @return -1 for Less than, 1 for Greater than, 0 for Equal to.
     */
    private static int compareLongs(Long left, Long right, boolean ascending) {
        int result;
        // Both arguments are unboxed, so neither may be null. Unequal values give exactly -1 or 1.
        if (left < right) {
            result = ascending ? -1 : 1;
        } else if (left > right) {
            result = ascending ? 1 : -1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Compares two strings in a case-insensitive manner.
     * @param left      The string to use as the subject for the comparison.
     * @param right     The string to compare against.
     * @param ascending If true, returns ascending order. False, descending.
     * @return A negative value for less than, a positive value for greater than, 0 for equal to.
     */
    private static int compareStrings(String left, String right, boolean ascending) {
        // Descending swaps the arguments instead of negating the result. Null strings compare as
        // "".
        return ascending ?
                String.CASE_INSENSITIVE_ORDER.compare(nullToEmpty(left), nullToEmpty(right)) :
                String.CASE_INSENSITIVE_ORDER.compare(nullToEmpty(right), nullToEmpty(left));
    }

    /**
     * If a given string is null, returns "" instead.
     * @param val A string to verify. May be null.
     * @return The given string, or "" if the string was null.
     */
    private static String nullToEmpty(@Nullable String val) {
        return (val != null) ? val : "";
    }

    /**
     * Gets whether the auth cookie of this device is the same as the auth cookie of the session's device.
     * @param session The current broker session, or null.
     * @return True if both auth cookies are equal.
     */
    private boolean hasSameAuthCookie(@Nullable TRBrokerSession session) {
        byte[] otherCookie = null;
        TRDevice otherDevice = (session != null) ? session.getDevice() : null;
        AuthCookie otherAuthCookie = (otherDevice != null) ? otherDevice.getAuthCookie() : null;
        if (otherAuthCookie != null) {
            otherCookie = otherAuthCookie.getRawCookie();
        }
        byte[] cookie = authCookie != null ? authCookie.getRawCookie() : null;
        // Compares contents, not identity. Separate cookie objects with the same bytes match, and
        // two absent cookies also match.
        return Arrays.equals(otherCookie, cookie);
    }

    /**
     * Gets the auth cookie, if any, for this device.
     * @return An AuthCookie object, or null if not set.
     */
    final AuthCookie getAuthCookie() {
        return authCookie;
    }
    //</editor-fold>

    /**
     * The available connection states for TRDevice objects, a way to glance at the current
     * device state.
     */
    public enum TRDeviceConnectionState {
        /**
         * Disconnected state.
         */
        Disconnected,
        /**
         * Connecting state.
         */
        Connecting,
        /**
         * Connected state.
         */
        Connected,
        /**
         * Authenticating state.
         */
        Authenticating,
        /**
         * Authenticated state.
         */
        Authenticated,
        /**
         * The session is authenticating with an auth cookie other than this device's.
         */
        AuthenticatingOther,
        /**
         * The session is authenticated with an auth cookie other than this device's.
         */
        AuthenticatedOther,
        /**
         * Disconnecting state.
         */
        Disconnecting
    }
}
