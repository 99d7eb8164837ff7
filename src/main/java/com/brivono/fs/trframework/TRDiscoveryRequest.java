package com.brivono.fs.trframework;

import android.bluetooth.le.ScanSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Represents discovery parameters.
 */
public final class TRDiscoveryRequest {

    /** Creates a discovery request that uses the default values for its parameters. */
    @NonNull
    public static TRDiscoveryRequest discoveryRequest() {
        // Each call builds a new request whose values are copied from the stored defaults at that
        // moment. Later changes to the defaults do not reach requests that already exist.
        return new TRDiscoveryRequest();
    }

    /** @return the default setting for beacon logging mode. */
    @NonNull
    public static TRBeaconLoggingMode getDefaultBeaconLoggingMode() {
        // Reads the stored default on every call. The constant is returned only while TRDatabase
        // has no instance. The other getDefault methods follow the same rule.
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getBeaconLoggingMode();
        }

        return DEFAULT_BEACON_LOGGING_MODE;
    }

    /** @return the default setting for filtering by permission. */
    public static boolean getDefaultFilterByPermission() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.isFilterByPermission();
        }

        return DEFAULT_FILTER_BY_PERMISSION;
    }

    /** @return the default setting for including or excluding owner permissions. */
    public static Boolean getDefaultIncludeOwnerPermissions() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            // May return null, which means no setting and leaves the choice to the system default
            // behavior.
            return database.getIncludeOwnerPermissions();
        }

        return DEFAULT_INCLUDE_OWNER_PERMISSIONS;
    }

    /** @return the default RSSI level, in dB, required to open discovery region for access. */
    public static float getDefaultIntentToOpenRssi() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getDefaultIntentToOpenRssi();
        }

        return DEFAULT_INTENT_TO_OPEN_RSSI;
    }

    /** @return the length of time, in seconds, you must be in the discovery region before access will be opened. */
    public static float getDefaultIntentToOpenTime() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getDefaultIntentToOpenTime();
        }

        return DEFAULT_INTENT_TO_OPEN_TIME;
    }

    /** @return the default timeout in seconds, at which a device that has not been seen is considered 'out of range'. */
    public static float getDefaultOutOfRangeTimeout() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getDefaultOutOfRangeTimeout();
        }

        return DEFAULT_OUT_OF_RANGE_TIMEOUT;
    }

    /**
     * @return the default running average parameter used to smooth the RSSI.
     */
    public static float getDefaultRssiAverageParam() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getDefaultRssiAvgParam();
        }

        return DEFAULT_RSSI_AVG_PARAM;
    }

    /** @return the default level below which devices are filtered by RSSI, in dBm. */
    public static int getDefaultRssiFilterLevel() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getDefaultRssiFilterLevel();
        }

        return DEFAULT_RSSI_FILTER_LEVEL;
    }

    /** @return the default level below which devices are filtered by RSSI during the out of range state. */
    public static int getDefaultRssiOutOfRangeFilterLevel() {
        if (TRDatabase.getInstance() != null) {
            return TRDatabase.getInstance().getDefaultRssiOutOfRangeFilterLevel();
        }

        return DEFAULT_RSSI_OUT_OF_RANGE_FILTER_LEVEL;
    }

    /**
     * @return the default setting determining whether or not to look for a Broker device when performing discovery.
     */
    public static boolean getDefaultScanForBrokerUuid() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.shouldScanForBrokerUuid();
        }

        return DEFAULT_SCAN_FOR_BROKER_UUID;
    }

    /** @return the default scan restart watchdog timeout, in seconds. */
    public static float getDefaultScanRestartWatchdogTimeout() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getScanRestartWatchdog();
        }

        return DEFAULT_SCAN_RESTART_WATCHDOG_TIMEOUT;
    }

    /** @return the default update frequency, in seconds. */
    public static float getDefaultUpdateFrequency() {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            return database.getUpdateFrequency();
        }

        return DEFAULT_UPDATE_FREQUENCY;
    }

    /** Set the default setting for beacon logging mode.
     * @param beaconLoggingMode - logging mode setting to be used by default in any new TRDiscoveryRequest instance.
     */
    public static void setDefaultBeaconLoggingMode(@NonNull final TRBeaconLoggingMode beaconLoggingMode) {
        // When TRDatabase has no instance, the value is dropped without notice and
        // getDefaultBeaconLoggingMode keeps returning the constant. Every setDefault method
        // behaves this way.
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setBeaconLoggingMode(beaconLoggingMode);
        }
    }

    /**
     * Set the default setting for filtering by permission.  New instances of this class are created with this
     * default setting.
     * @param filterByPermission - whether discovery filters devices by permission.
     */
    public static void setDefaultFilterByPermission(final boolean filterByPermission) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setFilterByPermission(filterByPermission);
        }
    }

    /**
     * Set the default setting for including or excluding owner permissions.  New instances of this class are created with this
     * default setting.
     * @param includeOwnerPermissions - the default setting, or null for none.
     */
    public static void setDefaultIncludeOwnerPermissions(final Boolean includeOwnerPermissions)
    {
        // Null is passed on to the database, which gives the same no-setting state that
        // DEFAULT_INCLUDE_OWNER_PERMISSIONS has.
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setIncludeOwnerPermissions(includeOwnerPermissions);
        }
    }


    /**
     * Set the default setting for how long you must be in discovery range before crossing the threshold of opening access.
     * @param time - the length of time, in seconds, you must remain in discovery region before access will be opened.
     */
    public static void setDefaultIntentOpenTime(float time) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultIntentToOpenTime(time);
        }
    }
    /**
     * Set the default RSSI, in dB, required to open discovery region for access. New instances of this class are
     * created with this default setting.
     * @param rssi - the default RSSI, in dB, required to open discovery region for access.
     */
    public static void setDefaultIntentToOpenRssi(float rssi) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultIntentToOpenRssi(rssi);
        }
    }
    /**
     * Set the default timeout in seconds, at which a device that has not been seen is considered 'out of range'.
     * New instances of this class are created with this default setting.
     * @param timeout - the default timeout in seconds, at which a device is considered 'out of range'.
     */
    public static void setDefaultOutOfRangeTimeout(final float timeout) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultOutOfRangeTimeout(timeout);
        }
    }
    /**
     * Set the default running average parameter used to smooth the RSSI.
     * New instances of this class are created with this default setting.
     * @param rssiAverage the running average parameter.
     */
    public static void setDefaultRssiAverageParam(final float rssiAverage) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultRssiAvgParam(rssiAverage);
        }
    }
    /**
     * Set the default level below which devices are filtered by RSSI, in dBm.
     * New instances of this class are created with this default setting.
     * @param rssiFilterLevel the RSSI filter level.
     */
    public static void setDefaultRssiFilterLevel(final int rssiFilterLevel) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultRssiFilterLevel(rssiFilterLevel);
        }
    }
    /**
     * Set the default level below which devices are filtered by RSSI during the out of range state.
     * New instances of this class are created with this default setting.
     * @param rssiOutOfRangeFilterLevel the RSSI filter level during the out of range state.
     */
    public static void setDefaultRssiOutOfRangeFilterLevel(final int rssiOutOfRangeFilterLevel) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultRssiOutOfRangeFilterLevel(rssiOutOfRangeFilterLevel);
        }
    }
    /**
     * Set the default setting for looking for a Broker device when performing discovery.
     * @param scanForBrokerUuid Enable for public Broker scanning.
     */
    public static void setDefaultScanForBrokerUuid(final boolean scanForBrokerUuid) {
        // getDefaultScanForBrokerUuid reads this default, but the constructor does not. New
        // requests start at DEFAULT_SCAN_FOR_BROKER_UUID whatever is set here.
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setScanForBrokerUuid(scanForBrokerUuid);
        }
    }
    /**
     * Set the default scan restart watchdog timeout, in seconds.
     * New instances of this class are created with this default setting.
     * @param scanRestartWatchdogTimeout Timeout for BLE scan restart watchdog.
     */
    public static void setDefaultScanRestartWatchdogTimeout(final float scanRestartWatchdogTimeout) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultScanRestartWatchdog(scanRestartWatchdogTimeout);
        }
    }
    /**
     * Set the default update frequency, in seconds.
     * New instances of this class are created with this default setting.
     * @param frequency - the update frequency, in seconds.
     */
    public static void setDefaultUpdateFreqency(final float frequency) {
        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            database.setDefaultUpdateFrequency(frequency);
        }
    }

    /**
     * Package-private hooks that are not part of the public API. Each one carries only a
     * no-argument trigger.
     */
    interface EnterCallback {
        void onTrigger();
    }
    interface ExitCallback {
        void onTrigger();
    }
    interface StartCallback {
        void onTrigger();
    }

    interface StopCallback {
        void onTrigger();
    }

    /**
     * Fallback values. The constructor and the getDefault methods use them only while TRDatabase
     * has no instance. Units follow the trailing notes.
     */
    public static final float     DEFAULT_INTENT_TO_OPEN_RSSI = -60;             // -60 dB
    public static final float     DEFAULT_INTENT_TO_OPEN_TIME = 1;               // 1 sec
    public static final float     DEFAULT_OUT_OF_RANGE_TIMEOUT = 10;             // 10 sec
    /**
     * Stored as a fraction, so 0.75 stands for 75%.
     */
    public static final float     DEFAULT_RSSI_AVG_PARAM = 0.75f;                // 75%
    public static final float     DEFAULT_SCAN_RESTART_WATCHDOG_TIMEOUT = 6.0f;  // 6 sec
    public static final float     DEFAULT_UPDATE_FREQUENCY = 1;                  // 1 sec

    public static final boolean   DEFAULT_FILTER_BY_PERMISSION = true;
    public static final boolean   DEFAULT_SCAN_FOR_BROKER_UUID = false;

    public static final int       DEFAULT_RSSI_FILTER_LEVEL = -120;              // -120 dB
    /**
     * This is ten below the normal level. With the defaults, a signal at -125 is filtered by the
     * normal level of -120 but passes the out of range level of -130.
     */
    public static final int       DEFAULT_RSSI_OUT_OF_RANGE_FILTER_LEVEL = -130; // -130 dB

    public final static TRBeaconLoggingMode DEFAULT_BEACON_LOGGING_MODE = TRBeaconLoggingMode.Off;
    /**
     * Boxed so that null can mean no setting, which leaves the choice to the system default
     * behavior.
     */
    public final static Boolean DEFAULT_INCLUDE_OWNER_PERMISSIONS = null; // System default behavior

    private boolean     filterByPermission;
    private TRDiscoveryDelegate delegate;

    private TRShouldConnectDelegate deviceShouldConnectDelegate;
    private TRShouldAuthenticateDelegate deviceShouldAuthenticateDelegate;
    private TRDeviceDelegate deviceEnteredIntentRegionDelegate;
    private TRDeviceDelegate deviceExitedIntentRegionDelegate;

    private TRBeaconLoggingMode beaconLoggingMode;

    EnterCallback enterCallback;
    ExitCallback exitCallback;
    private float       intentToOpenRssi;
    private float       intentToOpenTime;
    private float       outOfRangeTimeout;
    private float       rssiAverageParam;
    private float       scanRestartWatchdogTimeout;
    private float       discoveryUpdateFrequency;

    /**
     * Null means no pin code. The constructor always starts it at null.
     */
    private String      pinCodeForAuthentication;

    private int         rssiFilterLevel;
    private int         rssiOutOfRangeFilterLevel;
    private boolean     scanForBrokerUuid;
    /**
     * Null means no scan settings were given. The constructor always starts it at null.
     */
    private ScanSettings scanSettings;

    private Boolean includeOwnerPermissions;
    private StartCallback startCallback;
    private StopCallback stopCallback;

    /**
     * These three are written from within the package. All of them start at 0.
     */
    long scanStartTime = 0;
    long discoveryBeginTime;
    long discoveryEndTime;

    /**
     * Every field gets its constant first, so it has a value even when there is no database. The
     * fields are then overwritten from TRDatabase when it exists. scanForBrokerUuid,
     * pinCodeForAuthentication and scanSettings are not taken from the database and always start
     * at their constant or null.
     */
    private TRDiscoveryRequest() {

        rssiFilterLevel = DEFAULT_RSSI_FILTER_LEVEL;
        rssiOutOfRangeFilterLevel = DEFAULT_RSSI_OUT_OF_RANGE_FILTER_LEVEL;
        rssiAverageParam = DEFAULT_RSSI_AVG_PARAM;
        outOfRangeTimeout = DEFAULT_OUT_OF_RANGE_TIMEOUT;
        discoveryUpdateFrequency = DEFAULT_UPDATE_FREQUENCY;
        scanRestartWatchdogTimeout = DEFAULT_SCAN_RESTART_WATCHDOG_TIMEOUT;
        intentToOpenRssi = DEFAULT_INTENT_TO_OPEN_RSSI;
        intentToOpenTime = DEFAULT_INTENT_TO_OPEN_TIME;
        filterByPermission = DEFAULT_FILTER_BY_PERMISSION;
        pinCodeForAuthentication = null;
        scanForBrokerUuid = DEFAULT_SCAN_FOR_BROKER_UUID;
        scanSettings = null;

        scanStartTime = 0;
        beaconLoggingMode = DEFAULT_BEACON_LOGGING_MODE;
        includeOwnerPermissions = DEFAULT_INCLUDE_OWNER_PERMISSIONS;

        TRDatabase database = TRDatabase.getInstance();
        if (database != null) {
            rssiFilterLevel = database.getDefaultRssiFilterLevel();
            rssiOutOfRangeFilterLevel = database.getDefaultRssiOutOfRangeFilterLevel();
            rssiAverageParam = database.getDefaultRssiAvgParam();
            outOfRangeTimeout = database.getDefaultOutOfRangeTimeout();
            discoveryUpdateFrequency = database.getUpdateFrequency();
            scanRestartWatchdogTimeout = database.getScanRestartWatchdog();
            intentToOpenRssi = database.getDefaultIntentToOpenRssi();
            intentToOpenTime = database.getDefaultIntentToOpenTime();
            filterByPermission = database.isFilterByPermission();
            beaconLoggingMode = database.getBeaconLoggingMode();
            includeOwnerPermissions = database.getIncludeOwnerPermissions();
        }
    }

    final StartCallback getStartCallback() {
        return startCallback;
    }

    final StopCallback getStopCallback() {
        return stopCallback;
    }

    /** @return the beacon logging setting used during discovery. */
    @NonNull
    public TRBeaconLoggingMode beaconLoggingMode() {
        return beaconLoggingMode;
    }

    /** @return the discovery delegate. */
    public final TRDiscoveryDelegate getDelegate() {
        return delegate;
    }

    /** @return the delegate to invoke each time a device enters the intent region. */
    public final TRDeviceDelegate getDeviceEnteredIntentRegionDelegate() {
        return deviceEnteredIntentRegionDelegate;
    }
    /** @return the delegate to invoke each time a device exits the intent region. */
    public final TRDeviceDelegate getDeviceExitedIntentRegionDelegate() {
        return deviceExitedIntentRegionDelegate;
    }
    /** @return the delegate to invoke to determine whether you should authenticate with a device. */
    public final TRShouldAuthenticateDelegate getDeviceShouldAuthenticateDelegate() {
        return deviceShouldAuthenticateDelegate;
    }
    /** @return the delegate to invoke to determine whether you should connect to a device. */
    public final TRShouldConnectDelegate getDeviceShouldConnectDelegate() {
        return deviceShouldConnectDelegate;
    }
    /** @return the time at which discovery began. */
    public long getDiscoveryBeginTime() {
        return discoveryBeginTime;
    }
    /** @return the length of time discovery ran for. */
    public long getDiscoveryDuration() {
        // Both times start at 0. Before discoveryEndTime is set, the result is the begin time
        // negated, for example 0 - 5000 = -5000. The unit is whatever the two fields were written
        // in.
        return discoveryEndTime - discoveryBeginTime;
    }
    /** @return the time at which discovery ended. */
    public long getDiscoveryEndTime() {
        return discoveryEndTime;
    }
    /** @return the discovery update frequency, in seconds. */
    public final float getDiscoveryUpdateFrequency() {
        return discoveryUpdateFrequency;
    }
    /**
     * @return indication of whether to filter by permission. */
    public final boolean getFilterByPermission() {
        return this.filterByPermission;
    }

    /**
     * @return the indication of whether to include or exclude owner permissions, or null if not set.
     */
    @Nullable
    public Boolean getIncludeOwnerPermissions() {
        return includeOwnerPermissions;
    }

    /** @return the RSSI level, in dB, required to open access to devices within the discovery region. */
    public final float getIntentToOpenRssi() {
        return intentToOpenRssi;
    }
    /** @return the length of time, in seconds, you must be in the discovery region before access will be opened. */
    public final float getIntentToOpenTime() {
        return intentToOpenTime;
    }
    /**
     * @return the timeout in seconds, at which a device that has not been seen is considered 'out of range'.
     */
    public final float getOutOfRangeTimeout() {
        return outOfRangeTimeout;
    }
    /**
     * @return the pin code used for authentication, or null if none is set.
     */
    public final String getPinCodeForAuthentication() {
        return pinCodeForAuthentication;
    }
    /** @return the running average parameter used to smooth the RSSI. */
    public final float getRssiAverageParam() {
        return rssiAverageParam;
    }
    /**
     * @return the RSSI filter level.
     */
    public final int getRssiFilterLevel() {
        return rssiFilterLevel;
    }
    /** @return the RSSI filter level during the out of range state. */
    public final int getRssiOutOfRangeFilterLevel() {
        return rssiOutOfRangeFilterLevel;
    }
    /**
     * @return true if public Broker scanning is enabled.
     */
    public boolean getScanForBrokerUuid() {
        return this.scanForBrokerUuid;
    }
    /** @return the scan restart watchdog timeout, in seconds. */

    public final float getScanRestartWatchdogTimeout() {
        return scanRestartWatchdogTimeout;
    }
    /** @return the scan setting */
    public ScanSettings getScanSettings() {
        return this.scanSettings;
    }

    /** Sets the beacon logging mode to be used by the SDK during discovery. */
    public void setBeaconLoggingMode(@NonNull final TRBeaconLoggingMode beaconLoggingMode) {
        // Changes only this request. The stored default stays as it was.
        this.beaconLoggingMode = beaconLoggingMode;
    }
    /** Sets the discovery delegate. */
    public final void setDelegate(final TRDiscoveryDelegate delegate) {
        this.delegate = delegate;
    }
    /** Sets the delegate to invoke each time a device enters the intent region. */
    public final void setDeviceEnteredIntentRegionDelegate(final TRDeviceDelegate delegate) {
        this.deviceEnteredIntentRegionDelegate = delegate;
    }
    /** Sets the delegate to invoke each time a device exits the intent region. */
    public final void setDeviceExitedIntentRegionDelegate(final TRDeviceDelegate delegate) {
        this.deviceExitedIntentRegionDelegate = delegate;
    }
    /**
     * Sets the delegate to invoke to determine whether you should authenticate with a device.
     * @param shouldAuthenticate the delegate, or null for none. */
    public final void setDeviceShouldAuthenticateDelegate(@Nullable final TRShouldAuthenticateDelegate shouldAuthenticate) {
        this.deviceShouldAuthenticateDelegate = shouldAuthenticate;
    }
    /** Sets the delegate to invoke to determine whether you should connect to a device.
     * @param shouldAccess the delegate, or null for none. */
    public final void setDeviceShouldConnectDelegate(@Nullable final TRShouldConnectDelegate shouldAccess) {
        this.deviceShouldConnectDelegate = shouldAccess;
    }
    /**
     * Sets the discovery update frequency, in seconds.
     * @param frequency, in seconds.
     */
    public final void setDiscoveryUpdateFrequency(final float frequency) {
        this.discoveryUpdateFrequency = frequency;
    }
    /**
     * Sets whether to filter by permission. */
    public final void setFilterByPermission(final boolean filterByAccess) {
        filterByPermission = filterByAccess;
    }
    /**
     * Set indication of whether to include or exclude owner permissions, or null for none.
     */
    public void setIncludeOwnerPermissions(Boolean includeOwnerPermissions) {
        // Null puts this request back into the no-setting state.
        this.includeOwnerPermissions = includeOwnerPermissions;
    }
    /**
     * Sets the RSSI, in dB, required to open discovery region for access.
     * @param rssi the RSSI level, in dB, required to intend to open access.
     */
    public final void setIntentToOpenRssi(final float rssi) {
        this.intentToOpenRssi = rssi;
    }
    /**
     * Sets the length of time, in seconds, you must remain in the discovery region before access will be opened.
     * @param time, in seconds.
     */
    public final void setIntentToOpenTime(final float time) {
        this.intentToOpenTime = time;
    }
    /**
     * Sets the timeout in seconds, at which a device that has not been seen is considered 'out of range'.
     */
    public final void setOutOfRangeTimeout(final float timeout) {
        this.outOfRangeTimeout = timeout;
    }
    /**
     * Sets the pin code used for authentication.
     */
    public final void setPinCodeForAuthentication(@Nullable final String pinCode) {
        this.pinCodeForAuthentication = pinCode;
    }
    /**
     * Sets the running average parameter used to smooth the RSSI.
     * @param rssiAverage the running average parameter.
     */
    public final void setRssiAverageParam(final float rssiAverage) {
        this.rssiAverageParam = rssiAverage;
    }
    /**
     * Sets the RSSI value, in dB, under which to filter out devices.
     * @param level, must be negative (e.g. -105dB)
     */
    public final void setRssiFilterLevel(final int level) {
        // The value is stored as given; the negative range from the doc is not checked here.
        this.rssiFilterLevel = level;
    }
    /**
     * Sets the RSSI value, in dB, under which to filter out devices during the out of range state.
     * @param outOfRangeLevel, must be negative (e.g. -105dB)
     */
    public final void setRssiOutOfRangeFilterLevel(final int outOfRangeLevel) { this.rssiOutOfRangeFilterLevel = outOfRangeLevel; }
    /**
     * Sets the setting for looking for a Broker device when performing discovery.
     * @param scanForBrokerUuid Enable for public Broker scanning.
     */
    public void setScanForBrokerUuid(final boolean scanForBrokerUuid) {
        this.scanForBrokerUuid = scanForBrokerUuid;
    }
    /**
     * Sets the scan restart watchdog timeout, in seconds.
     * @param timeout the timeout in seconds.
     */
    public final void setScanRestartWatchdogTimeout(final float timeout) {
        this.scanRestartWatchdogTimeout = timeout;
    }
    /**
     * Sets the setting for scanning mode when performing discovery.
     * @param scanSettings - Scan settings for scanning mode
     */
    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    /** The TRShouldAuthenticateDelegate interface is used to query whether to authenticate with each detected device. */
    public interface TRShouldAuthenticateDelegate {
        boolean shouldAuthenticateDevice(@NonNull final TRDiscoveryRequest request, @NonNull final TRDevice device);
    }

    /** The TRShouldConnectDelegate interface is used to query whether to connect to the device. */
    public interface TRShouldConnectDelegate {
        boolean shouldConnectDevice(@NonNull final TRDiscoveryRequest request, @NonNull final TRDevice device);
    }

    /**
     * The TRDeviceDelegate interface provides callback notification about a device.
     */
    public interface TRDeviceDelegate {
        /**
         * Notifies the delegate about a device.
         * @param device the device.
         */
        void onComplete(@NonNull final TRDevice device);
    }

    /**
     * The TRDiscoveryDelegate interface notifies the calling app of discovery status and of changes to the
     * list of nearby devices.
     */
    public interface TRDiscoveryDelegate {

        /**
         * Notifies the app that discovery has ended.
         */
        void discoveryEnded();

        /**
         * Notifies the app that an error occurred during discovery.
         * @param bSevereError true if the error is severe.
         * @param error the reason for the error.
         */
        void discoveryError(boolean bSevereError, @Nullable final TRError error);

        /**
         * Notifies the app that discovery has started.
         */
        void discoveryStarted();

        /**
         * Gives the app an updated list of nearby devices.
         * @param devices a list of nearby devices.
         */
        void nearbyDevicesChanged(@NonNull final ArrayList<TRDevice> devices);
    }
}
