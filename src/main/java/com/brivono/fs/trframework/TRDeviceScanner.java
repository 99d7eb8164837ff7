package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import uu.toolbox.bluetooth.UUBluetoothScanner;
import uu.toolbox.bluetooth.UUPeripheral;
import uu.toolbox.bluetooth.UUPeripheralFilter;
import uu.toolbox.core.UUTimer;

/**
 * Encapsulates all BLE scanning logic: discovery lifecycle, device filtering, RSSI polling, beacon
 * logging, background/foreground scan mode selection, and quick-connect behaviour.
 *
 * <p>The scanner is either idle ({@link #discoveryRequest} == null) or actively scanning.
 */
class TRDeviceScanner
implements UUBluetoothScanner.Listener,
BluetoothStateReceiver.BluetoothStateListener,
TRAppLifecycleObserver.Listener
{

    // =========================
    // Static Constants
    // =========================

    /** Broker service UUID used for BLE scan filtering. */
    @NonNull
    private static final UUID BROKER_SERVICE_UUID =
            UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");

    // =========================
    // Dependencies
    // =========================

    /** Underlying BLE scanner that manages the platform scan callbacks. */
    @NonNull
    final UUBluetoothScanner scanner;

    /** Application context for Bluetooth adapter access and peripheral creation. */
    private final Context context;

    // =========================
    // Discovery State
    // =========================

    /** Handle to the active discovery request, or null when idle. */
    @Nullable
    private TRDiscoveryRequest discoveryRequest;

    /** Connection options applied when auto-establishing sessions for discovered devices. */
    @Nullable
    private ConnectionConfig sessionOptions;

    /** Interval in milliseconds between device-cache maintenance sweeps. */
    private long discoveryUpdateFrequency = 1000;

    /** Scan restart watchdog timeout in milliseconds; used to schedule scan restarts. */
    private long scanRestartTimeout = 500;

    /** Seconds of silence before a disconnected device is considered out of range. */
    private float outOfRangeTimeout = 10;

    /** RSSI threshold (dBm) below which a device is left out of the nearby device list. */
    private int rssiOutOfRangeLevel = -120;

    // =========================
    // Device Tracking
    // =========================

    /**
     * Maps each discovered device's serial number to its {@link TRDevice} state. The framework
     * uses this map to track discovered devices and construct the nearby device list.
     */
    private final LongSparseArray<TRDevice> devicesBySerial = new LongSparseArray<>();

    /**
     * Cache of matching authentication cookies indexed by device serial number. Populated from
     * {@link TRDatabase} on first access per serial and cleared at discovery start, credential
     * reload and cache reset.
     */
    private final LongSparseArray<ArrayList<AuthCookie>> beaconCache = new LongSparseArray<>();

    /**
     * Cache of credential-presence booleans indexed by device serial number. Avoids repeated DB
     * lookups during beacon filtering. Cleared when credentials change.
     */
    private final LongSparseArray<Boolean> credentialCache = new LongSparseArray<>();

    /**
     * Cache of system-auth-cookie presence indexed by system code. Used by
     * {@link CredentialFilter} when filtering by permission.
     */
    private final LongSparseArray<Boolean> systemAuthCache = new LongSparseArray<>();

    /**
     * Cache of system codes indexed by device serial number. Populated by
     * {@link #lookupSystemCode(long)} for partial beacons, using the owner name of the device's
     * cookie. Used by {@link CredentialFilter} to complete ID resolution.
     */
    private final LongSparseArray<Long> systemCodeCache = new LongSparseArray<>();

    // =========================
    // Scanner Timing State
    // =========================

    /** Timestamp (ms) of the last device list notification from the update timer. */
    private long lastUpdateTime;

    /** Device count from the previous sweep; used to detect changes that warrant a delegate notification. */
    private long lastDeviceCount;

    /** Timestamp of the most recent call to start the OS-level BLE scan. */
    private long lastStartScanTime;

    /** Timestamp of the most recent beacon advertisement received from any peripheral. */
    private long lastBeaconTime;

    /** Timestamp when the current scan session started (for duration logging). */
    private long scanStartTime;

    /** Whether background/passive scanning is allowed for this discovery session. */
    private boolean backgroundScanAllowed;

    /** Timestamp of the start of the current 30-second scan-count window. */
    private long scanCheckStartTime;

    /** Number of scan starts within the current 30-second window; used to detect runaway scanning. */
    private int scanCheckCount;

    // =========================
    // Configuration State
    // =========================

    /** Whether devices without credentials are filtered out of the public callback. */
    private boolean filterByPermission;

    /** Whether cookies looked up by system code are included in credential lookups. */
    private boolean includeOwnerPermissions;

    /** Reference time for measuring the interval since the last discovery update; reset when the update timer starts. */
    private long discoveryTimerStart;

    /** Seconds to wait with no devices found before firing the no-device-found callback. */
    private long noDeviceFoundTimeoutSeconds;

    /** Controls which beacons are recorded to the local database for diagnostics. */
    private TRBeaconLoggingMode beaconLoggingMode = TRBeaconLoggingMode.Off;

    /** Whether the beacon logging feature is supported. */
    private boolean beaconLoggingEnabled;

    /** Per-scan-session identifier attached to every beacon record for correlation. */
    private String scanId = "";

    /** Framework version string included in beacon records. */
    private String sdkVersion = "";

    /** OS version string included in beacon records. */
    private String appId = "";

    /** Platform model string included in beacon records. */
    private String appName = "";

    /** Per-peripheral filter chain built at discovery start. */
    private ArrayList<UUPeripheralFilter> peripheralFilters;

    /** Scan hardware settings built from the discovery request; null lets the OS use defaults. */
    private ScanSettings scanSettings;

    /** BLE service UUIDs to filter the scan output; {@link #BROKER_SERVICE_UUID} when the request asks to scan for it. */
    private UUID[] scanServiceUuids;

    /**
     * Serial numbers of devices that are skipped for quick connect and quick authentication.
     * Cleared at discovery start.
     */
    @NonNull
    private final ArrayList<String> skippedSerials = new ArrayList<>();

    /**
     * Identifiers of peripherals for which a beacon record has already been written during this
     * scan session (only used when {@link #beaconLoggingMode} is First). Cleared at scan start.
     */
    @NonNull
    private final ArrayList<String> loggedBeaconSerials = new ArrayList<>();

    // =========================
    // Construction & Initialization
    // =========================

    /**
     * Creates the device scanner and registers it for Bluetooth on/off events, so discovery can be
     * resumed when Bluetooth is re-enabled, and for app lifecycle events.
     *
     * @param context application context
     * @param stateReceiver the shared Bluetooth state broadcast receiver
     */
    TRDeviceScanner(@NonNull Context context, BluetoothStateReceiver stateReceiver)
    {
        this.context = context;
        scanner = new UUBluetoothScanner(context);
        stateReceiver.addListener(this);
        TRAppLifecycleObserver.registerListener(this);
    }

    // =========================
    // Discovery Lifecycle — Start
    // =========================

    /**
     * Starts BLE discovery with the supplied request and connection options.
     *
     * <p>The method validates prerequisites (framework initialization, Bluetooth availability,
     * passive scanning), captures the request and connection options, clears caches, starts
     * scanning and the periodic update timer, and notifies the discovery delegate.
     *
     * @param request discovery request carrying delegate, timeouts, RSSI threshold, and filters
     * @param options auto-connection options applied to each newly discovered device
     */
    void startDiscovery(@NonNull TRDiscoveryRequest request, @NonNull ConnectionConfig options)
    {
        if (!TRDatabase.getInstance().hasValidKpinToken())
        {
            notifyDiscoveryError(
                    request,
                    true,
                    new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
            return;
        }
        TRError btError = checkBluetoothError();
        if (btError != null)
        {
            notifyDiscoveryError(request, true, btError);
            return;
        }
        boolean shouldPassive = TRFramework.isSharedPassiveScanningEnabled();
        TRError passiveError = TRError.checkPassiveScanning(context, shouldPassive);
        if (passiveError != null)
        {
            notifyDiscoveryError(request, true, passiveError);
            return;
        }
        // The checks above run first, so a request that fails them leaves a running discovery
        // untouched. A different active request is reported cancelled as a fatal error, and no
        // discoveryEnded is sent to it. Starting again with the same request object reports
        // nothing.
        if (discoveryRequest != null && discoveryRequest != request)
        {
            notifyDiscoveryError(
                    discoveryRequest,
                    true,
                    new TRError(TRFrameworkError.TRFrameworkErrorDiscoveryCancelled));
        }
        discoveryRequest = request;
        sessionOptions = options;
        // Seconds are converted to ms with truncation: 1.5 becomes 1500, and 0.0004 becomes 0.
        discoveryUpdateFrequency =
                (long) (discoveryRequest.getDiscoveryUpdateFrequency() * 1000);
        scanRestartTimeout =
                (long) (discoveryRequest.getScanRestartWatchdogTimeout() * 1000);
        outOfRangeTimeout = discoveryRequest.getOutOfRangeTimeout();
        rssiOutOfRangeLevel = discoveryRequest.getRssiOutOfRangeFilterLevel();
        // An explicit setting on the request wins. Otherwise the database's PIN-release setting
        // decides.
        if (discoveryRequest.getIncludeOwnerPermissions() != null)
        {
            includeOwnerPermissions = discoveryRequest.getIncludeOwnerPermissions();
        }
        else
        {
            includeOwnerPermissions =
                    TRDatabase.getInstance().allowsPinRelease();
        }
        noDeviceFoundTimeoutSeconds = discoveryRequest.scanStartTime;
        beaconLoggingMode = discoveryRequest.beaconLoggingMode();
        beaconLoggingEnabled = TRFramework.isFeatureSupportedStatic(TRFeature.BeaconLogging);
        scanId = StringTools.randomUuidString();
        sdkVersion = "4.0.0.279";
        appId = DeviceInfo.getOsVersion();
        appName = DeviceInfo.getDeviceModel();
        // These are built after discoveryRequest is assigned because each builder reads it. Built
        // earlier, they would use the previous request or none.
        peripheralFilters = buildPeripheralFilters();
        scanSettings = buildScanSettings();
        scanServiceUuids = buildScanUuids();
        backgroundScanAllowed = shouldPassive;
        scanStartTime = System.currentTimeMillis();
        discoveryRequest.discoveryBeginTime = lastStartScanTime;
        // Tracking and credential caches start empty for every session, so each broker must send a
        // full beacon again before it is tracked.
        devicesBySerial.clear();
        credentialCache.clear();
        systemAuthCache.clear();
        beaconCache.clear();
        skippedSerials.clear();
        filterByPermission = discoveryRequest.getFilterByPermission();
        discoveryRequest.discoveryBeginTime = System.currentTimeMillis();
        loggedBeaconSerials.clear();
        scanner.clearIgnoredPeripherals();
        logFrameworkDebug(
                "startDiscovery",
                String.format(
                        Locale.US,
                        "Scan Started, OutOfRangeTimeout: %f, UpdateFrequency: %f, RSSI Filter: %d, RSSI Avg Param: %f, ScanId: %s, BeaconLoggingMode: %s",
                        request.getOutOfRangeTimeout(),
                        request.getDiscoveryUpdateFrequency(),
                        request.getRssiFilterLevel(),
                        request.getRssiAverageParam(),
                        scanId,
                        beaconLoggingMode));
        // Peripherals of existing sessions are fed back in before scanning, with isBeaconEvent
        // false so lastBeaconTime is not touched.
        rearmSessionPolling();
        executeScan("startDiscovery");
        startDiscoveryUpdateTimer();
        notifyDiscoveryStarted(discoveryRequest);
        // kickScanRestartTimer refuses to schedule without a request, which is set by this point.
        scheduleScanRestart();
        // The timer fires after noDeviceFoundTimeoutSeconds; for example, 15 becomes 15,000 ms.
        // Only a notification carrying a non-empty device list cancels it.
        startNoDeviceFoundTimer();
    }

    // =========================
    // Discovery Lifecycle — Pause, Resume, Stop
    // =========================

    /**
     * Pauses all active BLE hardware activity: releases session peripherals, stops scanning,
     * cancels timers, and notifies the discovery request. Discovery state is retained so that
     * {@link #resumeDiscovery()} can restart without re-specifying the request.
     */
    void pauseDiscovery()
    {

        logFrameworkDebug("pauseDiscovery", "Pausing discovery");
        if (discoveryRequest != null)
        {
            disconnectAllSessions();
            // The no-device-found timer is left running, so its callback can still fire while
            // discovery is paused.
            cancelDiscoveryUpdateTimer();
            cancelScanRestartTimer();
            cancelPassiveScanSwitchTimer();
            scanner.stopScanning();
            notifyDiscoveryPaused(discoveryRequest);
        }
    }

    /**
     * Resumes a previously paused discovery session. Restores BLE scanning, restarts the update
     * timer, and notifies the discovery request.
     */
    void resumeDiscovery()
    {

        logFrameworkDebug("resumeDiscovery", "Resuming discovery");
        if (discoveryRequest != null)
        {
            // Resuming runs startScanningMode again with the current app state. Pause followed by
            // resume is how the active or passive choice is redone.
            rearmSessionPolling();
            executeScan("resumeDiscovery");
            startDiscoveryUpdateTimer();
            notifyDiscoveryResumed(discoveryRequest);
            scheduleScanRestart();
        }
    }

    /**
     * Stops discovery and releases all associated resources. Releases session peripherals, cancels
     * all timers, sets the stored discovery-end timestamp, and notifies the discovery delegate.
     */
    void stopDiscovery()
    {
        logFrameworkDebug("stopDiscovery", "Stopping discovery");
        // Cleanup runs even when no discovery is active. Only the end timestamp and the
        // notification depend on a request.
        disconnectAllSessions();
        cancelDiscoveryUpdateTimer();
        cancelScanRestartTimer();
        cancelNoDeviceFoundTimer();
        cancelPassiveScanSwitchTimer();
        if (discoveryRequest != null)
        {
            discoveryRequest.discoveryEndTime = System.currentTimeMillis();
        }
        TRDiscoveryRequest rq = discoveryRequest;
        // The request is cleared before stopping and notifying, so timer and peripheral callbacks
        // arriving afterwards see no request. rq keeps it for discoveryEnded, which does nothing
        // for null.
        discoveryRequest = null;
        scanner.stopScanning();
        notifyDiscoveryEnded(rq);
    }

    // =========================
    // Discovery Lifecycle — Queries
    // =========================

    /**
     * Returns the currently active discovery request, or null when the framework is not scanning.
     *
     * @return the active discovery request, or null
     */
    @Nullable
    TRDiscoveryRequest getDiscoveryRequest()
    {

        return discoveryRequest;
    }

    // =========================
    // Session Lifecycle Events
    // =========================

    /**
     * Clears the credential caches and drops tracked devices that no longer have credentials,
     * interrupting their authenticated sessions, then notifies the discovery delegate if the device
     * list changed. Does nothing while discovery is inactive.
     */
    void reloadCredentialsFromDb()
    {
        try
        {
            // While idle nothing is done here; the cache clears in startDiscovery pick up
            // credential changes instead.
            if (discoveryRequest != null)
            {
                credentialCache.clear();
                systemAuthCache.clear();
                beaconCache.clear();
                scanner.clearIgnoredPeripherals();
                // systemCodeCache is cleared only here. Discovery start and resetSessionCaches
                // leave it as it is.
                systemCodeCache.clear();
                ArrayList<Long> reinitSerials = new ArrayList<>();
                boolean changes = false;
                // The caches were cleared above, so hasCredential queries the database again and
                // reflects the current credentials.
                for (int i = 0; i < devicesBySerial.size(); i++)
                {
                    TRDevice d = devicesBySerial.valueAt(i);
                    if (d != null && !hasCredential(d.getPeripheral()))
                    {
                        reinitSerials.add(d.getSerialNumberAsLong());
                        if (d.getPeripheral() != null)
                        {
                            scanner.clearIgnoredPeripheral(d.getPeripheral().getAddress());
                        }
                        closeAuthenticatedSessions(d.getSerialNumber());
                        changes = true;
                    }
                }
                // Removal waits until after the loop because removing from the LongSparseArray
                // while walking it by index would shift later entries and skip some.
                for (Long ds : reinitSerials)
                {
                    devicesBySerial.remove(ds);
                }
                if (changes)
                {
                    // Passing null gives the delegate an empty list. The full list comes back with
                    // the next sweep that notifies.
                    notifyNearbyDevicesChanged(discoveryRequest, null);
                }
            }
        }
        catch (Exception e)
        {
            logError("reloadCredentialsFromDb", e);
        }
    }

    // =========================
    // Device Tracking
    // =========================

    /**
     * Removes all cached per-device state: devices, credential map, system-auth map, and beacon
     * cache. Forces the framework to re-enumerate all cookies from {@link TRDatabase} on the next
     * beacon. Also notifies the discovery delegate that the device list has changed when discovery
     * is active.
     */
    void resetSessionCaches()
    {
        devicesBySerial.clear();
        credentialCache.clear();
        systemAuthCache.clear();
        beaconCache.clear();
        if (discoveryRequest != null)
        {
            notifyNearbyDevicesChanged(discoveryRequest, (ArrayList<TRDevice>) null);
        }
    }

    @Override
    public void onAppStateChanged(@NonNull AppState newState)
    {
        switch (newState)
        {
            // After 30 s in the background, onPassiveScanSwitch restarts scanning so that
            // startScanningMode can pick passive scanning.
            case Background:
                startPassiveScanSwitchTimer();
                break;
            case Foreground:
                // A pending switch is cancelled first. When scanner.isPassiveScanning() is true, discovery
                // restarts through pause and resume so startScanningMode picks active scanning for
                // the foreground.
                cancelPassiveScanSwitchTimer();
                if (discoveryRequest != null && scanner.isPassiveScanning())
                {
                    // Use pause/resume path so discovery is paused first, then resumed.
                    pauseDiscovery();
                    resumeDiscovery();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBluetoothStateChanged(@Nullable Integer state)
    {
        // Only a retained request is resumed. stopDiscovery clears the request, so discovery ended
        // by a Bluetooth error is not restarted when Bluetooth comes back.
        if (discoveryRequest != null
                && state != null
                && state.intValue() == BluetoothAdapter.STATE_ON)
        {
            resumeDiscovery();
        }
    }

    @Override
    public void onIdleModeChanged(boolean isIdleMode)
    {
        // ignored
    }

    // =========================
    // Receiving Peripherals
    // =========================

    @Override
    public void onPeripheralFound(@NonNull UUBluetoothScanner scanner, @NonNull UUPeripheral peripheral)
    {
        // Every peripheral is cast to BrokerPeripheral; any other type would throw
        // ClassCastException here.
        handlePeripheralFound((BrokerPeripheral) peripheral, true);
    }

    // =========================
    // Scan Management
    // =========================

    /**
     * Marks the device as updated, adds it to the internal tracking map and removes it from the
     * skip list.
     *
     * @param device the device to track
     */
    void upsertDevice(@NonNull TRDevice device)
    {
        device.markUpdated();
        devicesBySerial.put(device.getSerialNumberAsLong(), device);
        // Removing the serial makes the device eligible for quick connect again. ArrayList.remove
        // drops only one occurrence, and handleSessionEnded adds without checking, so a serial
        // added twice needs two removals.
        skippedSerials.remove(device.getSerialNumber());
    }

    /**
     * Handles the end of a broker session by releasing its peripheral.
     *
     * <p>When a session ends due to a Bluetooth error, the device is removed from the tracking map
     * so it can be rediscovered via scanning. On any other error the device's serial number is added
     * to the skip list.
     *
     * @param session the session that ended
     * @param sessionData diagnostic data for the session (used to detect Bluetooth errors)
     */
    void handleSessionEnded(@NonNull TRBrokerSession session, @NonNull SessionData sessionData)
    {
        // The peripheral is released on every ending, with or without an error. Only an error with
        // a device changes the tracking state.
        session.releasePeripheral();
        TRError error = TRError.fromSessionData(sessionData);
        if (error == null || session.getDevice() == null)
        {
            return;
        }
        TRDevice d = session.getDevice();

        switch (error.getErrorCode())
        {
            case TRFrameworkErrorDeviceConnectionFailure:
            case TRFrameworkErrorBTLEDisconnected:
            case TRFrameworkErrorDeviceCommunicationFailure:
                String serial = d.getSerialNumber();
                TRLog.logInfo(
                        TRDeviceScanner.class,
                        "handleSessionEnded",
                        "Session ended with bluetooth error for broker: " + serial);
                // Dropping the device means the next full beacon creates it anew, which puts it
                // through the new-device RSSI check again.
                devicesBySerial.remove(d.getSerialNumberAsLong());
                break;
            default:
            {
                String serialNumber = d.getSerialNumber();
                if (serialNumber != null)
                {
                    // A skipped serial gets no quick connect or quick auth until upsertDevice, a
                    // completed interrupt or the next startDiscovery removes it.
                    skippedSerials.add(serialNumber);
                }
                break;
            }
        }
    }

    /**
     * Starts RSSI polling on the given session at the discovery update frequency. Each poll result
     * is handled as a non-beacon peripheral event; when discovery is inactive the session's
     * peripheral is released instead.
     */
    void startRssiPolling(@NonNull TRBrokerSession session)
    {
        session.pollRssi(
                context,
                discoveryUpdateFrequency,
                new PeripheralListener()
                {
                    @Override
                    public void onPeripheralEvent(@NonNull UUPeripheral peripheral)
                    {
                        // Ticks that arrive after discovery has stopped release the session's
                        // peripheral instead of updating the device map.
                        if (discoveryRequest == null)
                        {
                            logDebug("rssiPolling.tick", "No active discovery, ignore RSSI poll result");
                            session.releasePeripheral();
                            return;
                        }
                        UUPeripheral.ConnectionState connectionState =
                                peripheral.getConnectionState(context);

                        logDebug(
                                "rssiPolling.tick",
                                "Device: " + peripheral.getAddress() + ", connection state: "
                                        + connectionState);

                        // Poll results take the same path as beacons but with isBeaconEvent false,
                        // so lastBeaconTime reflects advertisements only.
                        handlePeripheralFound((BrokerPeripheral) peripheral, false);
                    }
                });
    }

    /**
     * Performs one device-cache maintenance sweep. Called periodically by the discovery timer
     * and results in a callback if any devices have changed since the last sweep.
     */
    private synchronized void handleDiscoveryUpdateTimer()
    {
        try
        {
            // This is measured from discoveryTimerStart, which startDiscoveryUpdateTimer sets to
            // 0. From that start the elapsed value equals the current time in ms, so this guard
            // does not hold a sweep back.
            long timeSinceLastUpdate = timeSinceLastUpdate();
            if (timeSinceLastUpdate < discoveryUpdateFrequency)
            {
                // Guards against the timer firing more often than the configured frequency.
                logDebug(
                        "handleDiscoveryUpdateTimer",
                        "Discovery update timer is firing too often! Frequency is "
                                + discoveryUpdateFrequency
                                + ", and time since last fire was "
                                + timeSinceLastUpdate);
                return;
            }
            if (discoveryRequest != null)
            {
                logDebug("handleDiscoveryUpdateTimer", "Time: " + DateTimeUtils.formatMillis(System.currentTimeMillis()));
                TRError error = checkBluetoothError();
                if (error != null)
                {
                    logDebug("handleDiscoveryUpdateTimer", "Bluetooth error, stopping scan");
                    notifyDiscoveryError(discoveryRequest, true, error);
                    // A Bluetooth error ends discovery. It is reported as fatal first; then
                    // stopDiscovery clears the request and reports discoveryEnded.
                    stopDiscovery();
                    return;
                }
                long scanDuration = System.currentTimeMillis() - scanStartTime;
                StringBuilder b = new StringBuilder();
                b.append("\n\n ***** Discovery Update Timer ***** ");
                b.append(
                        String.format(
                                Locale.US,
                                "\n Last Update: %s, Scan Duration: %s",
                                DateTimeUtils.formatMillis(lastUpdateTime),
                                DateTimeUtils.formatDuration(scanDuration, false)));
                boolean hasChanges = false;
                ArrayList<TRDevice> devices = new ArrayList<>();
                for (int i = 0; i < devicesBySerial.size(); i++)
                {
                    TRDevice d = devicesBySerial.valueAt(i);
                    float secondsSinceLastUpdate = d.getSecondsSinceLastUpdate();
                    UUPeripheral.ConnectionState connectionState =
                            d.getPeripheral() != null
                                    ? d.getPeripheral().getConnectionState(context)
                                    : UUPeripheral.ConnectionState.Disconnected;
                    // Only a disconnected device can time out. A connected one stays in range
                    // however long ago it was last updated. Example: with a 10 s timeout, a
                    // disconnected device silent for 12.5 s is out of range.
                    boolean outOfRange =
                            connectionState == UUPeripheral.ConnectionState.Disconnected
                                    && secondsSinceLastUpdate > outOfRangeTimeout;
                    // This uses the averaged RSSI. Example with a level of -120: an average of
                    // -121 is excluded, while -120 is kept.
                    boolean rssiOutOfRange = d.getAverageRssiIntValue() < rssiOutOfRangeLevel;
                    b.append(
                            String.format(
                                    Locale.US,
                                    "\n %s, rssi: %d, %s, timeSinceUpdate: %.2f, outOfRange: %d, rssiBelowThreshold: %d, "
                                            + "DoorOpen: %d, DoorUnlocked: %d, PrivacyBolt: %d, RTC Reset Required: %d",
                                    d.getSerialNumber(),
                                    d.getAverageRssiIntValue(),
                                    connectionState.toString(),
                                    secondsSinceLastUpdate,
                                    outOfRange ? 1 : 0,
                                    rssiOutOfRange ? 1 : 0,
                                    d.isDoorOpen() ? 1 : 0,
                                    d.isDoorUnLocked() ? 1 : 0,
                                    d.isPrivacyDeadboltSet() ? 1 : 0,
                                    d.isRtcResetRequired() ? 1 : 0));
                    // Out-of-range devices are left out of the list but are not removed from
                    // devicesBySerial. While they remain there, every sweep counts as a change and
                    // notifies again.
                    if (!outOfRange && !rssiOutOfRange)
                    {
                        devices.add(d);
                    }
                    // A device updated after the last notification also counts as a change, even
                    // if it is still in range.
                    if (outOfRange
                            || rssiOutOfRange
                            || d.getLastUpdatedValue() > lastUpdateTime)
                    {
                        hasChanges = true;
                    }
                }
                // lastDeviceCount only advances when a notification is sent, so this compares
                // against the count the delegate last received.
                if (lastDeviceCount != devices.size())
                {
                    logDebug(
                            "handleDiscoveryUpdateTimer",
                            "Device count changed from last update, triggering notify to UI");
                    hasChanges = true;
                }
                logDebug(
                        "handleDiscoveryUpdateTimer",
                        "\n\n" + b.append(
                                String.format(
                                        Locale.US,
                                        "\n %sChanges since last update", hasChanges ? "" : "No ")).toString() + "\n\n");
                if (hasChanges)
                {
                    // Both markers move only on notification, so the next sweep measures "updated
                    // since" against what the delegate last saw.
                    lastUpdateTime = System.currentTimeMillis();
                    lastDeviceCount = devices.size();
                    notifyNearbyDevicesChanged(discoveryRequest, devices);
                }
            }
        }
        catch (Exception e)
        {
            logError("handleDiscoveryUpdateTimer", e);
        }
    }

    @NonNull
    private ArrayList<UUPeripheralFilter> buildPeripheralFilters()
    {
        ArrayList<UUPeripheralFilter> result = new ArrayList<>();
        if (discoveryRequest != null)
        {
            // RssiFilter is added only when a request is set, which startDiscovery ensures before
            // calling this.
            result.add(new RssiFilter(discoveryRequest));
        }
        result.add(new CredentialFilter());
        return result;
    }

    @Nullable
    private ScanSettings buildScanSettings()
    {
        return discoveryRequest != null ? discoveryRequest.getScanSettings() : null;
    }

    @Nullable
    private UUID[] buildScanUuids()
    {
        return discoveryRequest != null && discoveryRequest.getScanForBrokerUuid()
                ? new UUID[]{BROKER_SERVICE_UUID}
                : null;
    }

    // =========================
    // Private Methods — Scan Mode Selection
    // =========================

    /**
     * Determines whether Bluetooth availability should be checked, based on whether the app is in
     * the foreground or shared passive scanning is disabled.
     *
     * @return true if the Bluetooth state should be checked now
     */
    private boolean shouldScanNow()
    {
        // Bluetooth is checked in the foreground and whenever shared passive scanning is off. In
        // the background with it on, checkBluetoothError returns null, so Bluetooth problems there
        // neither block startDiscovery nor stop discovery.
        return TRAppLifecycleObserver.getAppState() == AppState.Foreground
                || !TRFramework.isSharedPassiveScanningEnabled();
    }

    // =========================
    // Private Methods — Scan Accounting & Timing
    // =========================

    /**
     * Checks whether the scanner is restarting too frequently and logs a warning if so.
     *
     * <p>On API &lt; 24, timing calculations are skipped and conservative default values are
     * returned.
     *
     * @return true if scanning is happening too often and an extra delay should be imposed
     */
    private boolean isScanningTooOften()
    {
        boolean result = false;
        long timeSinceLastStartScan;
        long timeSinceLastBeacon = 0;

        if (Build.VERSION.SDK_INT >= 24)
        {
            if (lastStartScanTime != 0)
            {
                timeSinceLastStartScan =
                        System.currentTimeMillis() - lastStartScanTime;
                // Less than six seconds since the last start counts as too often. The first start,
                // with lastStartScanTime at 0, never does, and API levels below 24 never do.
                // timeSinceLastBeacon is only logged.
                if (timeSinceLastStartScan < 1000 * 6)
                {
                    logDebug(
                            "executeScan",
                            " ****** WARNING! We might be scanning too often!!! ****** ");
                    result = true;
                }
            }
            else
            {
                timeSinceLastStartScan = 0;
            }

            if (lastBeaconTime != 0)
            {
                timeSinceLastBeacon = System.currentTimeMillis() - lastBeaconTime;
            }
        }
        else
        {
            // Pre-N: skip detailed timing; return a safe conservative default
            timeSinceLastStartScan = 0;
        }

        logDebug(
                "isScanningTooOften",
                result
                        + ", timeSinceLastStartScan: "
                        + timeSinceLastStartScan
                        + ", timeSinceLastBeacon: "
                        + timeSinceLastBeacon);
        return result;
    }

    /**
     * Returns the PIN code used for automatic authentication in quick-connect.
     *
     * @return the configured PIN code, or null if not configured or no discovery is active
     */
    @Nullable
    private String getPinCode()
    {
        return discoveryRequest != null ? discoveryRequest.getPinCodeForAuthentication() : null;
    }

    /**
     * Stops the current scan, checks Bluetooth, and either restarts scanning or delays the restart
     * to avoid system throttling.
     */
    private void restartScan()
    {
        try
        {
            if (discoveryRequest == null)
            {
                logDebug("restartScan", "Scan has been stopped, do not restart it.");
                return;
            }
            scanner.stopScanning();
            TRError error = checkBluetoothError();
            if (error != null)
            {
                logDebug("restartScan", "Bluetooth error, stopping scan");
                notifyDiscoveryError(discoveryRequest, true, error);
                stopDiscovery();
                return;
            }

            // When starts come too often, no scan is started here. restartScan runs again after
            // computeRestartDelay() ms.
            if (isScanningTooOften())
            {
                kickScanRestartDefault(computeRestartDelay());
            }
            else
            {
                executeScan("restartScan");
            }
        }
        catch (Exception e)
        {
            logError("restartScan", e);
        }
    }

    private void startActiveScanning()
    {
        logFrameworkDebug("startActiveScanning", "Starting active scan");
        scanner.startScanning(new BrokerPeripheralFactory(), scanServiceUuids, scanSettings, peripheralFilters, this);
    }

    // =========================
    // Private Methods — Timers
    // =========================

    /**
     * Starts the periodic device-cache maintenance timer. The timer runs {@link
     * #handleDiscoveryUpdateTimer()} every {@link #discoveryUpdateFrequency} ms.
     */
    private void startDiscoveryUpdateTimer()
    {
        cancelDiscoveryUpdateTimer();
        discoveryTimerStart = 0;
        new UUTimer(
                "TRDeviceScanner.DiscoveryUpdateTimerId",
                discoveryUpdateFrequency,
                true,
                null,
                new UUTimer.TimerDelegate()
                {
                    @Override
                    public void onTimer(@NonNull UUTimer timer, @Nullable Object argument)
                    {
                        handleDiscoveryUpdateTimer();
                    }
                })
                .start();
    }

    private void startNoDeviceFoundTimer()
    {
        UUTimer.startTimer(
                "Discovery_NoDeviceFoundTimer",
                noDeviceFoundTimeoutSeconds * 1000,
                null,
                (timer, argument) -> onNoDeviceFoundTimer(timer, argument));
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startPassiveBackgroundScanning()
    {
        logFrameworkDebug(
                "startPassiveBackgroundScanning",
                "Starting passive background scan");
        scanner.startScanning(
                DKPassiveScanReceiver.class,
                context,
                new BrokerPeripheralFactory(),
                scanServiceUuids,
                scanSettings,
                peripheralFilters,
                this);
    }

    /**
     * Starts a one-shot timer that restarts discovery after 30 seconds in the background, so the
     * scan mode can switch from active to passive.
     */
    private void startPassiveScanSwitchTimer()
    {
        UUTimer.startTimer(
                "PassiveScanningSwitch_TimerID",
                30 * 1000L,
                null,
                (timer, argument) -> onPassiveScanSwitch(timer, argument));
    }

    /**
     * Cancels the periodic device-cache maintenance timer.
     */
    private void cancelDiscoveryUpdateTimer()
    {
        UUTimer.cancelActiveTimer("TRDeviceScanner.DiscoveryUpdateTimerId");
    }

    /**
     * Cancels the no-device-found timeout and its associated callback.
     */
    private void cancelNoDeviceFoundTimer()
    {
        UUTimer.cancelActiveTimer("Discovery_NoDeviceFoundTimer");
    }

    /**
     * Cancels the background passive-to-active scan switching timer.
     */
    private void cancelPassiveScanSwitchTimer()
    {
        UUTimer.cancelActiveTimer("PassiveScanningSwitch_TimerID");
    }

    /**
     * Looks up the system code of a device via the owner name of its cookie, caching the result.
     *
     * @param serialNumber the broker serial number
     * @return the system code, or null if none could be found
     */
    private Long lookupSystemCode(long serialNumber)
    {
        // If we already found it, return cached value without pinging DB.
        Long cached = systemCodeCache.get(serialNumber);
        if (cached != null)
        {
            return cached;
        }

        // Only found codes are cached below. A serial without a code queries the database again on
        // each partial beacon.
        AuthCookie cookie = TRDatabase.getInstance().getCookie(52, serialNumber);
        if (cookie == null)
        {
            return null;
        }

        String ownerName = cookie.getOwnerName();
        if (ownerName == null)
        {
            return null;
        }

        Long systemCode = TRDatabase.getInstance().getOwnerSystemCode(ownerName);
        if (systemCode != null)
        {
            logFrameworkDebug(
                    "lookupSystemCode",
                    "Received a partial beacon for device " + serialNumber + ", Found system code by owner: " + systemCode);
            systemCodeCache.put(serialNumber, systemCode);
        }
        return systemCode;
    }

    /**
     * Interrupts all authenticating or authenticated sessions for devices matching {@code serial}.
     * Used when a device's credentials are removed.
     */
    private void closeAuthenticatedSessions(@NonNull String serial)
    {
        try
        {
            for (TRBrokerSession s : TRBrokerSession.getAllSessions())
            {
                TRDevice d = s.getDevice();
                // Serials are compared ignoring case. Locked sessions, and sessions that are not
                // Authenticating or Authenticated, are left alone.
                if (d != null
                        && d.getSerialNumber().equalsIgnoreCase(serial)
                        && !s.isLocked())
                {
                    if (s.state == ConnectionState.Authenticating
                            || s.state == ConnectionState.Authenticated)
                    {
                        logDebug(
                                "interruptSession",
                                "Interrupting session %s - %s",
                                d.getSerialNumber(),
                                d.getDeviceName());
                        final TRDevice device = d;
                        s.interrupt(
                                new TRBrokerSession.InterruptDelegate()
                                {
                                    @Override
                                    public void onInterrupted(@NonNull TRBrokerSession session)
                                    {
                                        logDebug(
                                                "interruptSession",
                                                "Session interrupt done for %s - %s",
                                                device.getSerialNumber(),
                                                device.getDeviceName());
                                        // A completed interrupt clears the skip entry, so quick
                                        // connect may try this device again.
                                        skippedSerials.remove(device.getSerialNumber());
                                    }
                                });
                    }
                }
            }
        }
        catch (Exception e)
        {
            logError("closeAllAuthenticatedSessions", e);
        }
    }

    /**
     * Releases the peripheral held by every {@link TRBrokerSession}. Called at discovery stop and
     * pause.
     */
    private void disconnectAllSessions()
    {
        for (TRBrokerSession session : TRBrokerSession.getAllSessions())
        {
            session.releasePeripheral();
        }
    }

    /**
     * Returns the elapsed milliseconds since {@link #discoveryTimerStart}.
     *
     * @return milliseconds since the reference time
     */
    private long timeSinceLastUpdate()
    {
        long timeSinceLastUpdate = System.currentTimeMillis() - discoveryTimerStart;
        return timeSinceLastUpdate;
    }

    /**
     * Handles the peripheral of every broker session as a non-beacon event. Called when discovery
     * starts or resumes.
     */
    private void rearmSessionPolling()
    {
        for (TRBrokerSession session : TRBrokerSession.getAllSessions())
        {
            handlePeripheralFound(session.peripheral, false);
        }
    }

    // =========================
    // Private Methods — State Queries
    // =========================

    /**
     * Returns the current Bluetooth error, or null if Bluetooth is available or does not need to
     * be checked.
     *
     * @return a {@link TRError} when Bluetooth has an issue, or null when it is ready
     */
    @Nullable
    private TRError checkBluetoothError()
    {
        if (shouldScanNow())
        {
            return TRError.checkBluetooth(context);
        }
        return null;
    }

    /**
     * Returns true if the given device is eligible for a quick-connect session, based on the
     * application-registered connect callback and skip-list membership.
     *
     * @param device the device to evaluate
     * @return true if a session should be started for this device
     */
    private boolean shouldConnectDevice(@NonNull TRDevice device)
    {
        boolean result = false;
        // A skipped serial or a missing callback both mean no connection.
        if (discoveryRequest != null && !skippedSerials.contains(device.getSerialNumber()))
        {
            TRDiscoveryRequest.TRShouldConnectDelegate callback = discoveryRequest.getDeviceShouldConnectDelegate();
            if (callback != null)
            {
                result = callback.shouldConnectDevice(discoveryRequest, device);
            }
        }
        return result;
    }

    /**
     * Returns true if the given device is eligible for an automatic authentication session (quick
     * auth mode), based on the application-registered authenticate callback and skip-list membership.
     *
     * @param device the device to evaluate
     * @return true if the automatic PIN authentication flow should be started for this device
     */
    private boolean shouldAuthenticateDevice(@NonNull TRDevice device)
    {
        boolean result = false;
        if (discoveryRequest != null && !skippedSerials.contains(device.getSerialNumber()))
        {
            TRDiscoveryRequest.TRShouldAuthenticateDelegate callback =
                    discoveryRequest.getDeviceShouldAuthenticateDelegate();
            if (callback != null)
            {
                result = callback.shouldAuthenticateDevice(discoveryRequest, device);
            }
        }
        return result;
    }

    /**
     * Returns true if a system auth cookie exists in {@link TRDatabase} for the given system code,
     * using a cache to avoid repeated DB queries.
     *
     * @param brokerSn the system code to check
     * @return true if a system auth cookie exists
     */
    private boolean hasSystemAuthCookie(long brokerSn)
    {
        // The key is whatever code the caller passes. CredentialFilter passes the broker ID, after
        // any system-code fill-in for a partial beacon.
        Boolean result = systemAuthCache.get(brokerSn);
        if (result == null)
        {
            result =
                    TRDatabase.getInstance().hasSystemAuthCookie(brokerSn);
            systemAuthCache.put(brokerSn, result);
        }
        return result;
    }

    /**
     * Returns the cookies matching the given peripheral by serial number and, when owner permissions
     * are included, by system code. Results are cached per serial number.
     *
     * @param peripheral the peripheral to look up
     * @return the matching cookies, or null if the peripheral is null
     */
    @Nullable
    private ArrayList<AuthCookie> getBeaconEntries(@Nullable BrokerPeripheral peripheral)
    {
        if (peripheral == null)
        {
            return null;
        }

        long brokerSn = peripheral.getSerialNumber();
        long systemCode = peripheral.getBrokerId();

        // If we have already computed beacon cookies, return cached result.
        ArrayList<AuthCookie> cached = beaconCache.get(brokerSn);
        if (cached != null)
        {
            return cached;
        }

        ArrayList<AuthCookie> cookieResult = new ArrayList<>();

        ArrayList<AuthCookie> resultBySerial;
        // Mode-eight-compatible peripherals read protobuf cookies; others read the plain ones. The
        // same choice applies to the system-code lookup below.
        if (peripheral.isModeEightCompatible())
        {
            resultBySerial =
                    TRDatabase.getInstance().getProtobufCookiesBySerial(brokerSn);
        }
        else
        {
            resultBySerial = TRDatabase.getInstance().getCookiesBySerial(brokerSn);
        }
        // Serial matches come first, then system-code matches. The two lookups are not
        // de-duplicated, so a cookie returned by both appears twice.
        if (resultBySerial != null)
        {
            cookieResult.addAll(resultBySerial);
        }

        if (includeOwnerPermissions)
        {
            ArrayList<AuthCookie> resultBySystemCode;
            if (peripheral.isModeEightCompatible())
            {
                resultBySystemCode =
                        TRDatabase.getInstance().getProtobufCookiesBySystemCode(systemCode);
            }
            else
            {
                resultBySystemCode =
                        TRDatabase.getInstance().getCookiesBySystemCode(systemCode);
            }
            if (resultBySystemCode != null)
            {
                cookieResult.addAll(resultBySystemCode);
            }
        }

        // Empty results are cached too, so a device without cookies does not query the database
        // again until the next cache clear (discovery start, credential reload or
        // resetSessionCaches).
        beaconCache.put(brokerSn, cookieResult);
        return cookieResult;
    }

    /**
     * Filters and expands a device list based on available cookies. Devices with cookies are
     * expanded into one {@link TRDevice} per cookie. Devices with no cookies are dropped when the
     * request filters by permission.
     *
     * @param request the discovery request
     * @param devices the devices to filter
     * @return the filtered list of devices
     */
    private ArrayList<TRDevice> filterDevices(@NonNull TRDiscoveryRequest request, @NonNull ArrayList<TRDevice> devices)
    {
        ArrayList<TRDevice> result = new ArrayList<>();
        for (TRDevice device : devices)
        {
            ArrayList<AuthCookie> matchingCookies = getBeaconEntries(device.getPeripheral());
            if (matchingCookies != null && matchingCookies.size() > 0)
            {
                // The permission flags are gathered across all matching cookies and set on every
                // expanded device. Example: with two cookies, one with device permission and one
                // with owner permission, both resulting devices report both permissions.
                boolean hasDevicePermission = false;
                boolean hasOwnerPermission = false;
                for (AuthCookie cookie : matchingCookies)
                {
                    if (cookie.hasDevicePermission())
                    {
                        hasDevicePermission = true;
                    }
                    if (cookie.hasOwnerPermission())
                    {
                        hasOwnerPermission = true;
                    }
                }
                // One TRDevice is made per cookie, so a broker with three matching cookies appears
                // three times in the list given to the delegate and to quick connect.
                for (AuthCookie cookie : matchingCookies)
                {
                    TRDevice newDevice = new TRDevice();
                    newDevice.update(device.getPeripheral(), cookie, request);
                    newDevice.copyFrom(device);
                    newDevice.setKeyDevicePermission(hasDevicePermission);
                    newDevice.setKeyOwnerPermission(hasOwnerPermission);
                    result.add(newDevice);
                }
            }
            else
            {
                // A device with no matching cookies passes through unchanged only when the request
                // does not filter by permission.
                if (!request.getFilterByPermission())
                {
                    result.add(device);
                }
            }
        }
        return result;
    }

    /**
     * Fires the delegate callback notifying that the nearby device list has changed, after running
     * the quick-connect logic. Posts to the main thread. Cancels the no-device-found timer when the
     * list is not empty.
     *
     * @param request the discovery request holding the delegate
     * @param devices the current device list
     */
    private void notifyNearbyDevicesChanged(TRDiscoveryRequest request, ArrayList<TRDevice> devices)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.TRDiscoveryDelegate del = request.getDelegate();
                if (del != null)
                {
                    devices = devices == null ? new ArrayList<TRDevice>() : devices;
                    final ArrayList<TRDevice> finalList = sortAndFilterDevices(request, devices);
                    // Quick connect runs on the calling thread before the delegate call is posted,
                    // and the delegate receives the same list.
                    processQuickConnect(finalList);
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                del.nearbyDevicesChanged(finalList);
                            }
                            catch (Exception e)
                            {
                                logError("notifyNearbyDeviceListChanged.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("notifyNearbyDeviceListChanged", e);
        }
        finally
        {
            // This uses the list before permission filtering, so brokers later dropped for missing
            // credentials still cancel the no-device-found timer. Null and empty lists leave it
            // running.
            if (devices != null && devices.size() > 0)
            {
                cancelNoDeviceFoundTimer();
            }
        }
    }

    /**
     * Sorts the device list by RSSI, then filters and expands it by credentials.
     *
     * @param request the discovery request
     * @param devices the devices to sort and filter
     * @return filtered and sorted device list
     */
    private ArrayList<TRDevice> sortAndFilterDevices(@NonNull TRDiscoveryRequest request, @NonNull ArrayList<TRDevice> devices)
    {
        // The caller's list is sorted in place. Expansion in filterDevices keeps this order, with
        // one device's cookies next to each other.
        Collections.sort(devices, TRDevice.getRssiComparator(false));
        return filterDevices(request, devices);
    }

    // =========================
    // Private Methods — Delegate Notifications
    // =========================

    /**
     * Fires the callback notifying that the no-device-found timeout has elapsed without any devices
     * being discovered.
     */
    private void notifyNoDevicesFound(@Nullable TRDiscoveryRequest request)
    {
        try
        {
            if (request != null && request.exitCallback != null)
            {
                request.exitCallback.onTrigger();
            }
        }
        catch (Exception e)
        {
            logError("notifyNoDevicesFound", e);
        }
    }

    /**
     * Fires the delegate callback notifying that a device has entered the configured intent region.
     * Posts to the main thread.
     *
     * @param request the discovery request holding the delegate
     * @param device the device that entered the intent region
     */
    private void notifyDeviceEnteredIntentRegion(TRDiscoveryRequest request, TRDevice device)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.TRDeviceDelegate del = request.getDeviceEnteredIntentRegionDelegate();
                if (del != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                del.onComplete(device);
                            }
                            catch (Exception e)
                            {
                                logError("notifyDeviceEnteredIntentRegion.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("notifyDeviceEnteredIntentRegion", e);
        }
    }

    /**
     * Fires the delegate callback notifying that a device has exited the configured intent region.
     * Posts to the main thread.
     *
     * @param request the discovery request holding the delegate
     * @param device the device that exited the intent region
     */
    private void notifyDeviceExitedIntentRegion(TRDiscoveryRequest request, TRDevice device)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.TRDeviceDelegate del = request.getDeviceExitedIntentRegionDelegate();
                if (del != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                del.onComplete(device);
                            }
                            catch (Exception e)
                            {
                                logError("deviceExitedIntentRegion.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("deviceExitedIntentRegion", e);
        }
    }

    /**
     * Fires the delegate callback notifying that discovery has begun. Posts to the main thread.
     *
     * @param request the discovery request holding the delegate
     */
    private void notifyDiscoveryStarted(TRDiscoveryRequest request)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.TRDiscoveryDelegate del = request.getDelegate();
                if (del != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                del.discoveryStarted();
                            }
                            catch (Exception e)
                            {
                                logError("notifyDiscoveryStarted.run", e);
                            }
                        }
                    });
                }
                notifyInternalDiscoveryStarted(request);
            }
        }
        catch (Exception e)
        {
            logError("notifyDiscoveryStarted", e);
        }
    }

    // =========================
    // Private Methods — Discovery Notifications
    // =========================

    /**
     * Fires the delegate callback notifying that the scan has been stopped. Posts to the main thread.
     *
     * @param request the discovery request holding the delegate
     */
    private void notifyDiscoveryEnded(TRDiscoveryRequest request)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.TRDiscoveryDelegate del = request.getDelegate();
                if (del != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                del.discoveryEnded();
                            }
                            catch (Exception e)
                            {
                                logError("notifyDiscoveryEnded.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("notifyDiscoveryEnded", e);
        }
    }

    /**
     * Fires the callback notifying that the scan has been paused. Posts to the main thread.
     *
     * @param request the discovery request holding the callback
     */
    private void notifyDiscoveryPaused(TRDiscoveryRequest request)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.StartCallback c = request.getStartCallback();
                if (c != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                c.onTrigger();
                            }
                            catch (Exception e)
                            {
                                logError("notifyDiscoveryPaused.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("notifyDiscoveryPaused", e);
        }
    }

    /**
     * Fires the callback notifying that the scan has been resumed. Posts to the main thread.
     *
     * @param request the discovery request holding the callback
     */
    private void notifyDiscoveryResumed(TRDiscoveryRequest request)
    {
        try
        {
            if (request != null)
            {
                TRDiscoveryRequest.StopCallback c = request.getStopCallback();
                if (c != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                c.onTrigger();
                            }
                            catch (Exception e)
                            {
                                logError("notifyDiscoveryResumed.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("notifyDiscoveryResumed", e);
        }
    }

    /**
     * Fires the delegate callback notifying that a discovery error has occurred. Posts to the main
     * thread.
     *
     * @param request the discovery request holding the delegate
     * @param fatal whether discovery cannot continue because of the error
     * @param error the error that occurred
     */
    private void notifyDiscoveryError(
            TRDiscoveryRequest request, final boolean fatal, final TRError error)
    {
        logFrameworkDebug("notifyDiscoveryError", "Discovery Error: " + String.valueOf(error));
        try
        {
            if (request != null)
            {
                final TRDiscoveryRequest.TRDiscoveryDelegate del = request.getDelegate();
                if (del != null)
                {
                    MainThreadDispatcher.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                del.discoveryError(fatal, error);
                            }
                            catch (Exception e)
                            {
                                logError("notifyDiscoveryError.run", e);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            logError("notifyDiscoveryError", e);
        }
    }

    // =========================
    // Private Methods — Notification Helpers
    // =========================

    /**
     * Fires device-entered and device-exited intent-region delegate callbacks for the given device,
     * if region enter/exit transitions have been detected.
     *
     * @param device the device to evaluate for intent-region transitions
     */
    private void notifyIntentRegionChanges(@NonNull TRDevice device)
    {
        if (discoveryRequest != null)
        {
            boolean notifyEntered =
                    discoveryRequest.getDeviceEnteredIntentRegionDelegate() != null
                            && device.getDidEnterIntentRegion();
            boolean notifyExited =
                    discoveryRequest.getDeviceExitedIntentRegionDelegate() != null
                            && device.getDidExitIntentRegion();
            if (notifyEntered || notifyExited)
            {
                ArrayList<TRDevice> devices = new ArrayList<>();
                devices.add(device);
                // Region callbacks go through the same credential filtering and expansion as the
                // nearby list. With filterByPermission, a device without cookies fires none, and
                // one with several cookies fires once per cookie.
                devices = filterDevices(discoveryRequest, devices);
                if (devices != null)
                {
                    for (TRDevice irdevice : devices)
                    {
                        if (notifyEntered)
                        {
                            notifyDeviceEnteredIntentRegion(discoveryRequest, irdevice);
                        }
                        if (notifyExited)
                        {
                            notifyDeviceExitedIntentRegion(discoveryRequest, irdevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires the request's internal callback notifying that discovery has started. Does not post to
     * the main thread.
     *
     * @param request the discovery request holding the callback
     */
    private void notifyInternalDiscoveryStarted(@NonNull TRDiscoveryRequest request)
    {
        try
        {
            TRDiscoveryRequest.EnterCallback enterCallback =
                    request.enterCallback;
            if (enterCallback != null)
            {
                enterCallback.onTrigger();
            }
        }
        catch (Exception e)
        {
            logError("notifyInternalDiscoveryStarted", e);
        }
    }

    /**
     * Starts quick authentication or quick connect sessions for the given devices, as decided by
     * the discovery request's callbacks.
     *
     * @param devices the current device list
     */
    private void processQuickConnect(@NonNull ArrayList<TRDevice> devices)
    {
        if (sessionOptions != null)
        {
            // This runs over the filtered, expanded list, which has one entry per matching cookie.
            for (TRDevice device : devices)
            {
                // Authentication is checked first. A device chosen for authentication is never
                // also connected here, even when no PIN is set.
                if (shouldAuthenticateDevice(device))
                {
                    String pinCode = getPinCode();
                    if (pinCode != null)
                    {
                        // Each session gets its own sessionOptions.copy() result. Device and
                        // authentication are set on that result, not on sessionOptions.
                        ConnectionConfig options = sessionOptions.copy();
                        options.device = device;
                        options.deviceAuthentication =
                                new DeviceAuthentication(options.device, new DKUserPinAuthentication(pinCode));
                        TRBrokerSession.startAuthentication(this, options);
                    }
                    else
                    {
                        logDebug(
                                "processQuickConnectLogic",
                                "Null pin code, cannot authenticate with %s - %s",
                                device.getSerialNumber(),
                                device.getDeviceName());
                    }
                }
                else if (shouldConnectDevice(device))
                {
                    TRBrokerSession.startSession(this, device, sessionOptions.copy());
                }
            }
        }
        else
        {
            logDebug(
                    "processQuickLogic",
                    "Broker session options are null, unable to perform quick connect or quick auth");
        }
    }

    /**
     * Schedules a scan restart timer at the given delay unless the scanner state makes it
     * unnecessary.
     */
    private void kickScanRestartDefault(long kickValueMilliseconds)
    {
        kickScanRestartTimer(kickValueMilliseconds, false);
    }

    /**
     * Returns the scan restart timeout reduced by the time since the last scan start (API 24+).
     *
     * @return delay in milliseconds before the next scan restart
     */
    private long computeRestartDelay()
    {
        long timeSinceLastScanStart = 0;
        if (Build.VERSION.SDK_INT >= 24 && lastStartScanTime != 0)
        {
            timeSinceLastScanStart =
                    System.currentTimeMillis() - lastStartScanTime;
        }
        // Example: scanRestartTimeout is 8,000 ms and the last start was 2,500 ms ago, which gives
        // 5,500 ms, so the next start lands about 8,000 ms after the previous one. When more than
        // scanRestartTimeout has passed, the result is zero or negative and goes to the timer
        // unchanged. Below API 24 the full timeout is used.
        return scanRestartTimeout - timeSinceLastScanStart;
    }

    /**
     * Handles the no-device-found timer expiry by invoking the configured callback.
     *
     * @param timer unused — the timer object
     * @param argument unused — the timer argument
     */
    private void onNoDeviceFoundTimer(UUTimer timer, Object argument)
    {
        notifyNoDevicesFound(discoveryRequest);
    }

    /**
     * Restarts discovery via pause/resume when discovery is active and the scanner's d() check is
     * false.
     *
     * @param timer unused — the timer object
     * @param argument unused — the timer argument
     */
    private void onPassiveScanSwitch(UUTimer timer, Object argument)
    {
        if (discoveryRequest != null && !scanner.isPassiveScanning())
        {
            pauseDiscovery();
            resumeDiscovery();
        }
    }

    /**
     * Processes a beacon or RSSI poll event received from a peripheral, updating the internal device
     * map and notifying the discovery delegate as needed.
     *
     * @param peripheral the peripheral that was seen by the Android Bluetooth stack
     * @param isBeaconEvent true if this event originated from a beacon advertisement; false for other events
     */
    private void handlePeripheralFound(@NonNull BrokerPeripheral peripheral, boolean isBeaconEvent)
    {
        if (isBeaconEvent)
        {
            lastBeaconTime = System.currentTimeMillis();
        }
        logDebug(
                "handlePeripheralFound",
                "Got beacon from: " + peripheral.toString()
                        + ", appState: "
                        + TRAppLifecycleObserver.getAppStateName()
                        + ", isLocked: "
                        + TRAppLifecycleObserver.isDeviceLocked());
        boolean isFullBeacon = peripheral.hasValidIds() ? true : false;
        TRDevice device =
                devicesBySerial.get(peripheral.getSerialNumber());
        // Partial beacons, without valid IDs, can update a device already tracked but cannot
        // create one. They still push the restart timer out.
        if (device == null && isFullBeacon == false)
        {
            logFrameworkDebug(
                    "handlePeripheralFound",
                    "Received a partial beacon for device " + peripheral.getAddress() + ", " + peripheral.getName());
            scheduleScanRestart();
            return;
        }
        boolean isNewBeacon = false;
        if (device == null)
        {
            isNewBeacon = true;
            device = new TRDevice();
        }
        if (discoveryRequest != null)
        {
            int rssiThreshold = discoveryRequest.getRssiFilterLevel();
            // Only reject new devices whose signal is below the RSSI filter level
            if (isNewBeacon && peripheral.getRssi() < rssiThreshold)
            {
                logDebug(
                        "handlePeripheralFound",
                        "New beacon from device " + device.getSerialNumber() + " not above RSSI threshold, ignoring");
                return;
            }

            // Nothing is stored while no discovery is active.
            device.update(peripheral, null, discoveryRequest);
            // The lookup above uses the peripheral's serial, while this put uses the device's
            // serial after update. The two must agree for later beacons to find this entry.
            devicesBySerial.put(device.getSerialNumberAsLong(), device);
            // Each accepted beacon reschedules the restart with the full scanRestartTimeout.
            scheduleScanRestart();
            notifyIntentRegionChanges(device);
        }
    }

    // =========================
    // Private Methods — Scan Restart Scheduling
    // =========================

    /**
     * Schedules a scan restart timer using the configured scan restart timeout.
     */
    private void scheduleScanRestart()
    {
        kickScanRestartDefault(scanRestartTimeout);
    }

    // =========================
    // Private Methods — Scan Execution
    // =========================

    /**
     * Increments the scan-count window and detects runaway scan loops. If scanning starts too many
     * times within the window, fires an error callback and schedules a delayed scan restart.
     *
     * @param caller identifier of the calling method, used for logging
     */
    private void executeScan(@NonNull String caller)
    {
        // This is set before the throttle check. A start refused below therefore still counts as
        // the latest start for isScanningTooOften and computeRestartDelay.
        lastStartScanTime = System.currentTimeMillis();
        logFrameworkDebug("executeScan", "Start Scanning Now from: " + caller);
        // A count of 0 occurs only before the first scan in this object's life. After that the
        // window is reset to 1, never to 0, and startDiscovery does not reset it, so the window
        // carries across discovery sessions.
        if (scanCheckCount == 0)
        {
            scanCheckStartTime = System.currentTimeMillis();
            scanCheckCount = 1;
        }
        else
        {
            if (System.currentTimeMillis() - scanCheckStartTime < 1000 * 30)
            {
                scanCheckCount++;
            }
            else
            {
                scanCheckStartTime = System.currentTimeMillis();
                scanCheckCount = 1;
            }
        }
        logDebug(
                "executeScan",
                "ScanCheckCount: "
                        + scanCheckCount
                        + ", ScanCheckStartTime: "
                        + DateFormats.formatIsoLocal(scanCheckStartTime));
        // Android 7.0 and later stop delivering scan results to an app that starts more than five
        // scans in 30 seconds. At the fifth start in one window no scan is started; the error is
        // reported as non-fatal and a forced restart is scheduled past the window instead.
        if (scanCheckCount >= 5)
        {
            logDebug("executeScan", "WARNING - System is not scanning!!!");
            // The wait runs until one second after the 30-second window that began at
            // scanCheckStartTime has closed, so the next executeScan opens a fresh window with a
            // count of 1. Example: the window started at 0 ms and it is now 12,000 ms, so the
            // delay is 0 + 30,000 - 12,000 + 1,000 = 19,000 ms.
            long delay = scanCheckStartTime + (1000 * 30) - System.currentTimeMillis() + 1000;
            // let the program know we're scanning too often and will automatically resume scanning in a bit
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorScanningTooFrequently);
            error.setMessage("Scanning too frequently, scan will automatically resume in " + delay + " milliseconds.");
            notifyDiscoveryError(discoveryRequest, false, error);
            // Passing true skips the scanner.isScanning() check in kickScanRestartTimer, so this delayed
            // restart is always scheduled while a request is active.
            kickScanRestartTimer(delay, true);
            return;
        }
        startScanningMode();
    }

    /**
     * Selects and starts the appropriate scan mode (active or passive background) based on the
     * current app state and SDK version.
     */
    private void startScanningMode()
    {
        // Passive background scanning needs API 26, backgroundScanAllowed (shared passive scanning
        // was on at discovery start) and an app not in the foreground. Every other case scans
        // actively.
        if (Build.VERSION.SDK_INT >= 26 && backgroundScanAllowed && TRAppLifecycleObserver.getAppState() != AppState.Foreground)
        {
            startPassiveBackgroundScanning();
        }
        else
        {
            startActiveScanning();
        }
    }

    /**
     * Schedules (or reschedules) a scan restart timer at the given delay.
     *
     * @param delay milliseconds to wait before restarting the scan
     * @param disableStopThreadScan true to schedule regardless of the scanner's current state
     */
    private void kickScanRestartTimer(long delay, boolean disableStopThreadScan)
    {
        // Unless forced, no restart is scheduled while scanner.isScanning() is true.
        if (!disableStopThreadScan && scanner.isScanning())
        {
            return;
        }

        // Ensure discovery is still active before scheduling a restart.
        if (discoveryRequest == null)
        {
            logDebug("kickScanRestartTimer", "Scan has been stopped, do not kick scan timer.");
            return;
        }
        final long startTime = System.currentTimeMillis();
        final long nanoStartTime = System.nanoTime();
        logDebug("kickScanRestartTimer", "Kicking scan restart timer to fire in: " + delay + " millis.");
        // The fixed ID here is the same one cancelScanRestartTimer cancels.
        UUTimer.startTimer(
                "TRDeviceScanner.ScanRestartTimerId",
                delay,
                null,
                new UUTimer.TimerDelegate()
                {
                    @Override
                    public void onTimer(@NonNull UUTimer timer, @Nullable Object argument)
                    {
                        // The timing values below are only logged; they do not change when
                        // restartScan runs.
                        long end = System.currentTimeMillis();
                        long diff = end - startTime;
                        long diffFromDesired = delay - diff;
                        long nanoDiff = System.nanoTime() - nanoStartTime;
                        logDebug(
                                "kickScanRestartTimer.onTimer",
                                "Timer fired in " + diff + " millis. Delta from desired fire time: " + diffFromDesired + " millis., nanoDiff: "
                                        + nanoDiff);
                        restartScan();
                    }
                });
    }

    /**
     * Returns true if any cookie matches the given peripheral, using a per-serial cache.
     */
    private boolean hasCredential(@Nullable BrokerPeripheral peripheral)
    {
        if (peripheral == null)
        {
            return false;
        }
        // The answer is cached per serial and follows whether getBeaconEntries found any cookie.
        // It is cleared together with the other caches.
        Boolean result = credentialCache.get(peripheral.getSerialNumber());
        if (result == null)
        {
            ArrayList<AuthCookie> beaconEntries = getBeaconEntries(peripheral);
            result = Boolean.valueOf(beaconEntries != null && beaconEntries.size() > 0);
            credentialCache.put(peripheral.getSerialNumber(), result);
        }
        return result.booleanValue();
    }

    /**
     * Remembers that a beacon record was written for the given peripheral during this scan session.
     */
    private void recordLoggedBeacon(@NonNull BrokerPeripheral peripheral)
    {
        synchronized (loggedBeaconSerials)
        {
            loggedBeaconSerials.add(peripheral.getAddress());
        }
    }

    private boolean isBeaconLogged(@NonNull BrokerPeripheral peripheral)
    {
        synchronized (loggedBeaconSerials)
        {
            return loggedBeaconSerials.contains(peripheral.getAddress());
        }
    }

    private void logBeaconIfEnabled(@NonNull BrokerPeripheral peripheral, boolean hasCredential)
    {
        if (beaconLoggingEnabled && hasCredential)
        {
            if (beaconLoggingMode != TRBeaconLoggingMode.Off)
            {
                // In First mode a peripheral is written once per discovery session, tracked by
                // peripheral.getAddress(). All writes every beacon. Both modes add to loggedBeaconSerials.
                if (beaconLoggingMode == TRBeaconLoggingMode.All
                        || (beaconLoggingMode == TRBeaconLoggingMode.First
                        && isBeaconLogged(peripheral) == false))
                {
                    recordLoggedBeacon(peripheral);
                    BeaconRecord r = new BeaconRecord(peripheral);
                    r.setScanId(scanId);
                    r.setFrameworkVersion(sdkVersion);
                    r.setOsVersion(appId);
                    r.setOsPlatform(appName);
                    TRDatabase.getInstance().insertBeacon(r);
                }
            }
        }
    }

    private void cancelScanRestartTimer()
    {
        UUTimer.cancelActiveTimer("TRDeviceScanner.ScanRestartTimerId");
    }

    private static void logError(@NonNull String caller, @NonNull Exception ex)
    {
    }

    private static void logDebug(@NonNull String caller, @NonNull String format, Object... args)
    {
    }

    private static void logFrameworkDebug(@NonNull String caller, @NonNull String format, Object... args)
    {
        TRFramework.logFrameworkDebug(TRDeviceScanner.class, caller, format, args);
    }

    /**
     * Discovers peripherals whose RSSI is above the request's filter level; others are ignored
     * once.
     */
    private class RssiFilter
            implements UUPeripheralFilter
    {
        private int rssiFilterLevel;

        RssiFilter(TRDiscoveryRequest request)
        {
            rssiFilterLevel = request.getRssiFilterLevel();
        }

        @Override
        public Result shouldDiscoverPeripheral(@NonNull UUPeripheral peripheral)
        {
            // The comparison is strictly greater. With a level of -80, -79 dBm is discovered and
            // -80 is ignored once. The level is captured at construction, which happens at
            // discovery start.
            if (peripheral.getRssi() > rssiFilterLevel)
            {
                return Result.Discover;
            }
            else
            {
                return Result.IgnoreOnce;
            }
        }
    }

    /**
     * Accepts broker advertisements and logs their beacons. When filtering by permission, drops
     * peripherals without credentials or without a system auth cookie.
     */
    private class CredentialFilter
            implements UUPeripheralFilter
    {
        @Override
        public Result shouldDiscoverPeripheral(@NonNull UUPeripheral peripheral)
        {
            if (peripheral instanceof BrokerPeripheral)
            {
                BrokerPeripheral bp = (BrokerPeripheral) peripheral;
                if (!bp.isBrokerAdvertisement())
                {
                    // - Framework does not support devices other than regular broker devices in
                    // scan list.
                    return Result.IgnoreForever;
                }
                // Logging happens before the credential decision, so when enabled, beacons are
                // recorded even for brokers filtered out below.
                logBeaconIfEnabled(bp, true);
                boolean hasCredential = hasCredential(bp);
                // Without filterByPermission, every broker advertisement is discovered, whether or
                // not it has credentials.
                if (filterByPermission)
                {
                    if (!hasCredential)
                    {
                        logFrameworkDebug(
                                "handlePeripheralFound",
                                "Found no credential for device " + peripheral.getAddress() + ", " + peripheral.getName());
                        return Result.IgnoreForever;
                    }

                    // For a partial beacon the broker ID is filled in from the owner lookup so the
                    // system auth check below uses it. If no code is found, the ID stays as
                    // advertised.
                    if (!bp.hasValidIds())
                    {
                        // Partial beacon: look up the system code by the cookie owner.
                        Long systemCode = lookupSystemCode(bp.getSerialNumber());
                        if (systemCode != null)
                        {
                            bp.setBrokerId(systemCode);
                        }
                    }
                    // Mode-eight-compatible brokers skip the system auth cookie check.
                    if (!bp.isModeEightCompatible() && hasSystemAuthCookie(bp.getBrokerId()) == false)
                    {
                        // - This device does not have a system auth cookie, so skip it.
                        logFrameworkDebug(
                                "handlePeripheralFound",
                                "Found no system auth cookie for device " + peripheral.getAddress() + ", " + peripheral.getName());
                        return Result.IgnoreForever;
                    }
                }
                return Result.Discover;
            }
            else
            {
                return Result.IgnoreForever;
            }
        }
    }
}
