/*
 * Central singleton facade of the framework. initFramework opens the encrypted database, starts
 * the server layer and creates the one shared instance. After that the app authorizes with an
 * activation code and PIN, syncs with the server, discovers nearby devices and runs operations on
 * them. Device operations build a ConnectionConfig from stored settings and hand off to
 * TRBrokerSession, and most results come back through callbacks posted to the main thread.
 * Firmware flashing and installation are chains of asynchronous steps; each step checks for an
 * error and for the request's busy flag before moving on. The active sync, payload, flash and
 * install fields are shared state: an active sync blocks new syncs and device jobs, and all four
 * suppress autosync. Many events call runAutosync, which starts an automatic sync only when
 * needsToSync finds pending work.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;
import uu.toolbox.bluetooth.UUBluetoothPowerManager;
import uu.toolbox.bluetooth.UUBluetoothScanner;
import uu.toolbox.core.UUTimer;

public final class TRFramework {

    public static final String VERSION_STRING = "4.0.0.279";
    public static final String BUILD_COMMIT_HASH = "03acf598f73539f037cec2fc45ed87f2b0d9dc0d";
    public static final String BUILD_BRANCH = "ng_ibox_trfw_master";
    public static final String BUILD_DATE = "2020-11-13 15:28:18 -0800";
    /**
     * Action of the local broadcast sent by onAutoSyncComplete; the two extras below carry the
     * error and the trigger name passed to runAutosync.
     */
    public static final String AUTO_SYNC_NOTIFICATION = "trframework.AutoSyncStatus";
    public static final String AUTO_SYNC_EXTRA_ERROR = "AutoSyncError";
    public static final String AUTO_SYNC_EXTRA_TRIGGERED_FROM = "AutoSyncTriggeredFrom";
    /**
     * 24 * 60 = 1440, which is one day when read in the minutes that needsToSync multiplies by 60
     * * 1000.
     */
    public static final int DEFAULT_CREDENTIAL_SYNC_FREQUENCY = 24 * 60;
    public static final int DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY = 10;

    /**
     * Set by initFramework and cleared by resetSharedFramework. Static helpers such as
     * isSharedPassiveScanningEnabled and getDataStore fall back to defaults while it is null.
     */
    private static TRFramework instance;

    /**
     * Non-null while a server sync is running. requestSyncWithServer, flashFirmware,
     * installDevice, updatePayload and resetSharedFramework refuse to start while it is set.
     */
    private TRSyncRequest activeSyncRequest;
    /**
     * Set only for the duration of updatePayload's server call. While it is set, needsToSync
     * reports no need to sync.
     */
    private TRPayloadRequest activePayloadRequest;
    /**
     * Set when flashFirmware starts its chain and cleared in notifyFlashComplete. flashFirmware
     * refuses a second flash while it is set, and autosync is skipped.
     */
    private TRDeviceFlashRequest activeFlashRequest;
    /**
     * Set by installDevice and cleared in onInstallFinished; autosync is skipped while it is
     * non-null.
     */
    private TRDeviceInstallRequest activeInstallRequest;
    /**
     * Package-visible so getBluetoothScanner can reach its scanner. Device operations pause and
     * resume it around a broker session.
     */
    final TRDeviceScanner discoveryManager;
    private final UUBluetoothPowerManager bluetoothPowerManager;
    private final BluetoothStateReceiver bluetoothStateNotifier;
    private final BinaryDataStore dataStore;
    final Context appContext;
    /**
     * Guarded by this instance's monitor through isAuthorizing, startAuthorizing and
     * finishAuthorization. It is true between the start of key derivation and the server-ready
     * callback in setAuthorizationCode.
     */
    private boolean authorizing;
    private TRLocationProvider locationProvider;
    private TRSyncGeoLocationProvider syncGeoLocationProvider;
    /**
     * Kept as passed to initFramework and may be null. Only passiveScanningEnabled is read later;
     * autosyncEnabled is copied into the database at init.
     */
    private InitOptions initOptions;
    /**
     * Holds the adapter created from the most recent watcher so registerForBluetoothStateChanges
     * can remove it before adding a new one.
     */
    private BluetoothStateReceiver.BluetoothStateListener bluetoothStateListener = null;
    /**
     * Registered in the constructor. Idle-mode changes are ignored, while every app state change
     * runs the autosync check.
     */
    private TRAppLifecycleObserver.Listener appLifecycleListener = new TRAppLifecycleObserver.Listener() {
        @Override
        public void onIdleModeChanged(boolean isEnabled) {
        }

        @Override
        public void onAppStateChanged(@NonNull AppState appState) {
            // The trigger name is the same whatever the new state is; runAutosync still decides
            // whether any sync is needed.
            runAutosync("TRSyncTriggerAppDidBecomeActive");
        }
    };

    /**
     * Both fields are nullable Booleans so that null means "leave as is". applyInitOptions only
     * writes autosyncEnabled when it is non-null, and isPassiveScanningEnabled treats null as
     * false.
     */
    public static class InitOptions {
        public Boolean autosyncEnabled;
        public Boolean passiveScanningEnabled;
    }

    public static class Notifications {
        public static final String NEED_FRAMEWORK_INSTANCE = "com.onity.directkey.framework.notification.NEED_FRAMEWORK_INSTANCE";
    }

    /**
     * The state is the nullable Integer from BluetoothUtils, delivered through the receiver's
     * listener. Only one watcher is registered at a time.
     */
    public interface BluetoothStateWatcher {
        void onBluetoothStateChanged(@Nullable Integer state);
    }

    /**
     * Convenience overload that initializes with no InitOptions, so the stored autosync setting is
     * left unchanged and passive scanning stays off.
     */
    @Nullable
    public static synchronized TRError initFramework(@NonNull Context context, @Nullable String userPassword) {
        return initFramework(context, userPassword, null);
    }

    /**
     * Synchronized on the class so two concurrent calls cannot both see a null instance. It
     * returns null on success or the first error, and nothing is created when an error comes back.
     */
    @Nullable
    public static synchronized TRError initFramework(@NonNull Context context, @Nullable String userPassword, @Nullable InitOptions options) {
        // A second init is refused, not merged; resetSharedFramework must clear the instance
        // first.
        if (instance != null) {
            return TRError.invalidState("initFramework", "Framework already initialized.");
        }

        // Checked before any database work so a null password never reaches the key derivation in
        // openEncryptedDatabase.
        if (userPassword == null) {
            return TRError.invalidArgument("userPassword", "User password must not be nil");
        }

        // The database must open before the instance exists, because construction,
        // applyInitOptions and runAutosync all read or write TRDatabase.
        TRError databaseError = openEncryptedDatabase(context, userPassword);
        if (databaseError != null) {
            return databaseError;
        }

        // The server layer is initialized before the autosync below, which may call
        // TRServer.getInstance().startSync.
        TRServer.initialize(context);

        // The instance is assigned before applyInitOptions and runAutosync run, so
        // logFrameworkDebug and static lookups made during them already see it.
        instance = new TRFramework(context);
        // Options are applied before the first autosync so an autosyncEnabled override is in
        // effect for the check that follows.
        instance.applyInitOptions(options);
        // Runs only if needsToSync passes; on a fresh, unauthorized install it logs and returns
        // without syncing.
        instance.runAutosync("TRSyncTriggerAfterFrameworkInit");

        // Logged through logFrameworkDebug, so with an instance present the message also goes into
        // the database debug log.
        String state = BluetoothStateReceiver.describeState(instance.getBluetoothState());
        logFrameworkDebug(TRFramework.class, "initFramework", "Bluetooth state: " + state);
        return null;
    }

    /**
     * Returns null before initFramework succeeds and after resetSharedFramework.
     */
    public static TRFramework sharedInstance() {
        return instance;
    }

    /**
     * Returns an error and keeps everything when authorization, a sync or any broker-session
     * device is in progress. Otherwise it resets the database and clears the shared instance. With
     * no instance it still resets the database.
     */
    @Nullable
    public static TRError resetSharedFramework(Context context) {
        String FUNC = "resetSharedFramework";
        TRFramework frameworkInstance = TRFramework.sharedInstance();
        if (frameworkInstance != null) {

            // Checked first, so a reset during authorization reports the authorization error even
            // if a sync is also running.
            if (frameworkInstance.isAuthorizing()) {
                return TRError.invalidState(FUNC, "Authorization in progress");
            }

            // A running sync holds database state that the reset would replace, so the reset is
            // refused with the sync-active code.
            if (frameworkInstance.getActiveSyncRequest() != null) {
                return new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            }

            // Any broker session that still has a device attached counts as active, even when
            // discovery is stopped.
            ArrayList<TRDevice> devices = frameworkInstance.getActiveDevices();
            if (devices != null && devices.size() > 0) {
                return new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive);
            }
        }

        // Whatever this returns is handed back to the caller, and the instance is cleared below
        // even when it is non-null.
        TRError err = TRDatabase.createDefaultError(context);
        // After this, sharedInstance returns null and initFramework may be called again.
        instance = null;
        return err;
    }

    /**
     * Validates the inputs and derives two 16-byte keys from the activation code, a fixed
     * server-name hash and the PIN hash. It stores them with the DNS name, then asks the server
     * layer to get ready. Every outcome reaches completion through notifyErrorDelegate, which
     * delivers on the main thread.
     */
    public final void setAuthorizationCode(@NonNull String authCode, @NonNull String dnsServerAddress, @NonNull String newUserPin,
                                           @NonNull TRErrorDelegate completion) {
        String FUNC = "setAuthorizationCode";

        byte[] sessionKey;
        byte[] encryptedServerInfo;
        TRError error = null;

        // Only the first failing condition is reported: empty inputs are checked in parameter
        // order, then the authorizing flag, then an existing authorization.
        if (StringTools.isNullOrEmpty(authCode)) {
            error = TRError.invalidArgument("authorizationCode", "authorizationCode is nil");
        } else if (StringTools.isNullOrEmpty(dnsServerAddress)) {
            error = TRError.invalidArgument("syncUrl", "syncUrl is nil");
        } else if (StringTools.isNullOrEmpty(newUserPin)) {
            error = TRError.invalidArgument("pinCode", "pinCode is nil");
        } else if (isAuthorizing()) {
            error = TRError.invalidState(FUNC, "Authorization in progress");
        } else if (isAuthorized()) {
            error = new TRError(TRFrameworkError.TRFrameworkErrorAlreadyAuthorized);
        }

        if (error == null) {
            // Set before the asynchronous server call, so a second call or a reset made meanwhile
            // is refused until finishAuthorization runs in the callback.
            startAuthorizing();
            // The hash of this fixed name is the same on every call, so the derived keys depend
            // only on the activation code and the PIN.
            byte[] serverHash = CryptoHelper.doubleSha256("ElectronicKeyWebApplicationInterface");
            TRDatabase db = TRDatabase.getInstance();
            // Stored before the server call so ensureServerReady can resolve the server from the
            // database.
            db.setDns(dnsServerAddress);

            // The keys are derived from the activation code, the server name hash and the PIN hash
            byte[] activationCode = new Base32().decode(authCode);
            // The PIN is mixed in only as a hash; the raw PIN string is not copied into
            // saltMaterial.
            byte[] userPinHash = CryptoHelper.doubleSha256(newUserPin);
            // Layout is activation code, then server hash, then PIN hash, back to back. Sixteen
            // Base32 characters decode to 10 bytes, so in that case the server hash starts at
            // index 10.
            byte[] saltMaterial = new byte[activationCode.length + serverHash.length + userPinHash.length];
            ByteCodec.copyBytes(activationCode, 0, saltMaterial, 0, activationCode.length);
            // The offset of the server hash equals the decoded activation code length; the PIN
            // hash then starts at that offset plus the server hash length.
            int offset = activationCode.length + 0;
            ByteCodec.copyBytes(serverHash, 0, saltMaterial, offset, serverHash.length);
            ByteCodec.copyBytes(userPinHash, 0, saltMaterial, offset + serverHash.length, userPinHash.length);
            // Hashing the first hash again gives a second value from the same input. The first
            // becomes the session key and the second the authorization id, so the two never share
            // bytes.
            byte[] firstSaltHash = CryptoHelper.sha256(saltMaterial);
            byte[] secondSaltHash = CryptoHelper.sha256(firstSaltHash);

            // Only the first 16 bytes of each hash are kept, so each hash must be at least 16
            // bytes long for the copies below.
            sessionKey = new byte[16];
            ByteCodec.copyBytes(firstSaltHash, 0, sessionKey, 0, sessionKey.length);

            encryptedServerInfo = new byte[16];
            ByteCodec.copyBytes(secondSaltHash, 0, encryptedServerInfo, 0, encryptedServerInfo.length);

            // Both values are written before ensureServerReady, so the server layer can use them
            // for the readiness check.
            db.setEncryptionKey(sessionKey);
            db.setAuthorizationId(encryptedServerInfo);

            // finishAuthorization runs first so the authorizing flag is clear before the app's
            // completion and the follow-up autosync see the result.
            TRServer.getInstance().ensureServerReady(new TRErrorDelegate() {
                @Override
                public void onComplete(TRError syncError) {
                    finishAuthorization();
                    notifyErrorDelegate(syncError, completion);
                    if (syncError == null) {
                        // Autosync follows only a successful authorization; after a failure,
                        // needsToSync would stop at the unauthorized check anyway.
                        runAutosync("TRSyncTriggerAfterAuthentication");
                    }
                }
            });
        }


        // Validation errors skip the whole derivation and server call, so no keys or DNS name are
        // written for them.
        if (error != null) {
            notifyErrorDelegate(error, completion);
        }
    }

    /**
     * Runs one sync at a time. Both refusal paths still record begin and end times and report
     * through the request's own completion callback. On completion it clears the active request
     * before updating credential state and notifying the caller.
     */
    public final void requestSyncWithServer(@NonNull final TRSyncRequest request) {
        // The geolocation provider is taken at call time; changing it later does not affect a sync
        // that has already started.
        request.setGeoLocationProvider(getSyncGeoLocationProvider());
        request.setSyncBeginTime(System.currentTimeMillis());
        // Without a valid stored authorization the request ends at once with the not-initialized
        // error and no server call.
        if (!TRDatabase.getInstance().hasValidAuthorization()) {
            final TRError error = new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
            request.setSyncEndTime(System.currentTimeMillis());
            notifyErrorDelegate(error, request.getSyncCompletedCallback());
            return;
        }
        // A second request while one is active is refused, not queued; onAutoSyncComplete
        // suppresses the broadcast for this error.
        if (activeSyncRequest != null) {
            final TRError error = new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            request.setSyncEndTime(System.currentTimeMillis());
            notifyErrorDelegate(error, request.getSyncCompletedCallback());
            return;
        }
        final long startTime = System.currentTimeMillis();
        // Set before startSync so any autosync triggered meanwhile sees the active sync and is
        // refused.
        activeSyncRequest = request;
        TRServer.getInstance().startSync(request, new TRFramework.TRErrorDelegate() {
            @Override
            public void onComplete(TRError error) {
                // Cleared before the caller is notified, so a completion callback that starts
                // another sync or a device job is not refused as sync-active.
                activeSyncRequest = null;
                // Starts true only for requests that include credentials, and is forced true below
                // for rejected or expired sessions.
                boolean includeCookies = request.includesCredentials();
                if (error != null) {
                    // For a server rejection or expired session, stale cookies are deleted and the
                    // credentials are always reloaded into the scanner.
                    if (TRError.isServerRejected(error) || TRError.isSessionExpired(error)) {
                        includeCookies = true;
                        TRDatabase.getInstance().deleteStaleCookies();
                    }
                }

                // The scanner reloads credentials from the database whenever they may have
                // changed, so discovery matches newly synced or deleted cookies.
                if (includeCookies) {
                    // Reload device credentials from db
                    discoveryManager.reloadCredentialsFromDb();
                    // The credential sync time is stamped on success and on rejection or expiry,
                    // but not after other errors. After those, needsToSync's elapsed-time check
                    // can still trigger another sync.
                    if (error == null || TRError.isServerRejected(error) || TRError.isSessionExpired(error)) {
                        TRDatabase.getInstance().setLastCredentialSyncTime(System.currentTimeMillis());
                    }
                }
                TRLog.logLong(getClass(), startTime, "executeSync");
                request.setSyncEndTime(System.currentTimeMillis());
                long duration = request.getSyncDuration();
                TRLog.logInfo(getClass(), "requestSyncWithServer", "Sync took: " + duration);
                // Notified last, after timing is recorded, so getSyncDuration already covers the
                // whole call including the refusal checks.
                notifyErrorDelegate(error, request.getSyncCompletedCallback());
            }
        });
    }

    /**
     * Measures the time from this call to the status callback; the JSON body, error and elapsed
     * milliseconds are delivered on the main thread.
     */
    public final void pingServer(@NonNull final TRFramework.TRPingDelegate completionDelegate) {
        final long startTime = System.currentTimeMillis();
        TRServer.getInstance().fetchServerStatus(new TRServer.TRJsonDelegate() {
            @Override
            public void onComplete(TRError error, JSONObject body) {
                long duration = System.currentTimeMillis() - startTime;
                notifyPingDelegate(error, body, duration, completionDelegate);
            }
        });
    }

    /**
     * The overloads without a messageId pass 0, and every level writes a row through TRDatabase
     * with the given category, method, RSSI value and serial number.
     */
    public void logDebug(String category, String method, long offScanRssi, String message, String deviceSerialNumber) {
        logDebug(category, method, offScanRssi, 0L, message, deviceSerialNumber);
    }

    public void logDebug(String category, String method, long offScanRssi, long messageId, String message, String deviceSerialNumber) {
        TRDatabase.getInstance().logDebug(category, method, offScanRssi, messageId, message, deviceSerialNumber);
    }

    public void logError(String category, String method, long offScanRssi, String message, String deviceSerialNumber) {
        logError(category, method, offScanRssi, 0L, message, deviceSerialNumber);
    }

    public void logError(String category, String method, long offScanRssi, long messageId, String message, String deviceSerialNumber) {
        TRDatabase.getInstance().logError(category, method, offScanRssi,  messageId, message, deviceSerialNumber);
    }

    public void logInfo(String category, String method, long offScanRssi, String message, String deviceSerialNumber) {
        logInfo(category, method, offScanRssi, 0L, message, deviceSerialNumber);
    }

    public void logInfo(String category, String method, long offScanRssi, long messageId, String message, String deviceSerialNumber) {
        TRDatabase.getInstance().logInfo(category, method, offScanRssi,  messageId, message, deviceSerialNumber);
    }

    public void logWarn(String category, String method, long offScanRssi, String message, String deviceSerialNumber) {
        logWarn(category, method, offScanRssi, 0L, message, deviceSerialNumber);
    }

    public void logWarn(String category, String method, long offScanRssi, long messageId, String message, String deviceSerialNumber) {
        TRDatabase.getInstance().logWarning(category, method, offScanRssi,  messageId, message, deviceSerialNumber);
    }

    /**
     * Builds a primary open request with no extra argument and maps the response to the
     * device-action callback. The boolean passed on is error == null, so it reports success rather
     * than a restart flag.
     */
    public final void requestOpen(@NonNull final TRDevice device, @NonNull String userPin,
                                  boolean updateDateTime, @NonNull TRDeviceActionDelegate delegate) {
        TRDeviceActionDelegate openDelegate = delegate;
        DKUserPinAuthentication auth = new DKUserPinAuthentication(userPin);
        // updateDateTime is forwarded unchanged; verifyInstall passes false and the three-argument
        // overload passes true.
        DKPrimaryOpenRequest request = new DKPrimaryOpenRequest(device, userPin, null, updateDateTime);
        primaryOpen(request, new DKPrimaryOpenDelegate() {
            @Override
            public void onComplete(@NonNull DKPrimaryOpenResponse response) {
                // The device reported is response.request.device, which onPrimaryOpenResult
                // replaces with the device returned by the broker session.
                openDelegate.onComplete(response.request.device, response.error == null, response.error);
            }
        });
    }

    /**
     * Defaults updateDateTime to true.
     */
    public final void requestOpen(@NonNull final TRDevice device, @NonNull String userPin,
                                  @NonNull TRDeviceActionDelegate delegate) {
        this.requestOpen(device, userPin, true, delegate);
    }

    public final void setInventoryUrl(@NonNull String inventoryServerUrl) {
        TRDatabase.getInstance().setInventoryDns(inventoryServerUrl);
    }

    @NonNull
    public final String getDefaultInventoryUrl() {
        // A fixed default host; it is not read back from the database and does not change what
        // getInventoryUrl returns.
        return "assets-service.example";
    }

    @Nullable
    public final String getInventoryUrl() {
        return TRDatabase.getInstance().getInventoryDns();
    }

    public final String getSyncUrl() {
        return TRDatabase.getInstance().getDns();
    }

    /**
     * Replaces the request's enter and exit callbacks with this framework's autosync hooks, then
     * starts the scanner with a fresh connection config built from current settings.
     */
    public final void startDiscovery(TRDiscoveryRequest request) {
        // The no-device delay setting is copied into the request's scanStartTime field.
        request.scanStartTime = getNoDeviceOnScanSyncDelay();
        // Entering discovery runs the autosync check with its own trigger name.
        request.enterCallback = () -> onDiscoveryStarted();
        // Calls onNoDevicesFound, which forces the credential-age test in needsToSync to pass.
        request.exitCallback = () -> onNoDevicesFound();
        discoveryManager.startDiscovery(request, createBrokerSession());
    }

    private void onDiscoveryStarted() {
        runAutosync("TRSyncTriggerAfterDiscoveryStarted");
    }

    /**
     * Resetting the last credential sync time to 0 makes now minus 0 exceed any sync frequency. If
     * autosync is on, authorized and no job is active, a sync starts.
     */
    private void onNoDevicesFound() {
        TRDatabase.getInstance().setLastCredentialSyncTime(0L);
        runAutosync("TRSyncTriggerAfterNoDevicesFound");
    }

    public final void stopDiscovery() {
        discoveryManager.stopDiscovery();
    }

    @Deprecated
    @Nullable
    public static TRError checkScanningLocationRequirements(@NonNull Context context) {
        return TRError.forScanningLocation(context, false);
    }

    /**
     * Kept for callers of the deprecated API; always returns null. getActiveDevices gives the
     * current list instead.
     */
    @Deprecated
    public final TRDevice getActiveDevice() {
        return null;
    }

    @Deprecated
    public final TRHostSession getActiveHostSession() {
        return null;
    }

    /**
     * Collects the device of each active broker session, skipping sessions without one. It never
     * returns null and gives an empty list when no session is open.
     */
    @NonNull
    public final ArrayList<TRDevice> getActiveDevices() {
        ArrayList<TRBrokerSession> sessions = TRBrokerSession.getActiveSessions();
        ArrayList<TRDevice> result = new ArrayList<>();
        for (TRBrokerSession brokerSession : sessions) {
            if (brokerSession.getDevice() != null) {
                result.add(brokerSession.getDevice());
            }
        }
        return result;
    }

    public final TRDiscoveryRequest getActiveDiscovery() {
        return discoveryManager.getDiscoveryRequest();
    }

    @NonNull
    public final ArrayList<TRHostSession> listActiveHostSessions() {
        return TRHostSession.getSessions();
    }

    /**
     * Non-null only between the start of requestSyncWithServer's server call and its completion.
     */
    public final TRSyncRequest getActiveSyncRequest() {
        return activeSyncRequest;
    }

    public final boolean isBTLESupported() {
        return BluetoothUtils.isSupported(appContext);
    }

    @NonNull
    public final HashMap<String, String> getAllClientMetaData() {
        return TRDatabase.getInstance().getClientMetaDataMap();
    }

    @Nullable
    public final String getClientMetaDataValue(@NonNull String key) {
        return TRDatabase.getInstance().getClientMetaData(key);
    }

    public final void setClientMetaDataValue(@NonNull String key, @NonNull String value) {
        TRDatabase.getInstance().setClientMetaData(key, value);
    }

    public final void clearClientMetaData() {
        TRDatabase.getInstance().clearClientMetaData();
    }

    public final void clearClientMetaDataValue(@NonNull String key) {
        TRDatabase.getInstance().deleteClientMetaData(key);
    }

    public final TRLocationProvider getLocationProvider() {
        return locationProvider;
    }

    public final void setLocationProvider(TRLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    public final TRSyncGeoLocationProvider getSyncGeoLocationProvider() {
        return syncGeoLocationProvider;
    }

    public final void setSyncGeoLocationProvider(TRSyncGeoLocationProvider syncGeoLocationProvider) {
        this.syncGeoLocationProvider = syncGeoLocationProvider;
    }

    /**
     * Reads the stored setting on each call; initFramework writes it from
     * InitOptions.autosyncEnabled when that is set.
     */
    public final boolean isAutosyncEnabled() {
        return TRDatabase.getInstance().isAutoSyncEnabled();
    }

    public final void setAutosyncEnabled(boolean autosyncEnabled) {
        TRDatabase.getInstance().setAutoSyncEnabled(autosyncEnabled);
    }

    public final boolean isDebugLoggingEnabled() {
        return TRDatabase.getInstance().isDebugLoggingEnabled();
    }

    /**
     * Read by createBrokerSession into the config's bleTimeout field.
     */
    public final long getBrokerConnectTimeout() {
        return TRDatabase.getInstance().getBrokerConnectTimeout();
    }

    public final void setBrokerConnectTimeout(long seconds) {
        TRDatabase.getInstance().setBrokerConnectTimeout(seconds);
    }

    /**
     * Read by createBrokerSession into the config's connectionTimeout field, and also behind the
     * deprecated Bluetooth timeout accessors.
     */
    public final long getBrokerCommSetupTimeout() {
        return TRDatabase.getInstance().getBrokerCommSetupTimeout();
    }

    public final void setBrokerCommSetupTimeout(long seconds) {
        TRDatabase.getInstance().setBrokerCommSetupTimeout(seconds);
    }

    @Deprecated
    public final void setBluetoothTimeoutInterval(long seconds) {
        this.setBrokerCommSetupTimeout(seconds);
    }

    @Deprecated
    public final long getBluetoothTimeoutInterval() {
        return this.getBrokerCommSetupTimeout();
    }

    public final int getBTLEMessageTimeoutInterval() {
        return TRDatabase.getInstance().getBtleMessageTimeout();
    }

    public final void setBTLEMessageTimeoutInterval(int seconds) {
        TRDatabase.getInstance().setBtleMessageTimeout(seconds);
    }

    public final int getBrokerPostConnectSleepTime() {
        return TRDatabase.getInstance().getBtlePostConnectSleep();
    }

    public final void setBrokerPostConnectSleepTime(int millis) {
        TRDatabase.getInstance().setBtlePostConnectSleep(millis);
    }

    public final int getBrokerConnectAttempts() {
        return TRDatabase.getInstance().getBrokerConnectAttempts();
    }

    public final void setBrokerConnectAttempts(int brokerConnectAttempts) {
        TRDatabase.getInstance().setBrokerConnectAttempts(brokerConnectAttempts);
    }

    public final int getInvalidFrameAckLimit() {
        return TRDatabase.getInstance().getInvalidFrameAckLimit();
    }

    public final void setInvalidFrameAckLimit(int retryLimit) {
        TRDatabase.getInstance().setInvalidFrameAckLimit(retryLimit);
    }

    /**
     * Also copied into each discovery request's scanStartTime by startDiscovery.
     */
    public final int getNoDeviceOnScanSyncDelay() {
        return TRDatabase.getInstance().getNoDeviceOnScanSyncDelay();
    }

    public final void setNoDeviceOnScanSyncDelay(int delay) {
        TRDatabase.getInstance().setNoDeviceOnScanSyncDelay(delay);
    }

    /**
     * Reads the stored count of back reads.
     */
    public final int getAutomaticAuditLogReadCount() {
        return TRDatabase.getInstance().getNumBackReads();
    }

    public final int getCredentialSyncFrequency() {
        return TRDatabase.getInstance().getCredentialSyncFrequency();
    }

    public final void setCredentialSyncFrequency(int syncFrequencyInMinutes) {
        TRDatabase.getInstance().setCredentialSyncFrequency(syncFrequencyInMinutes);
    }

    /**
     * Reads cookies synchronously on the caller's thread and wraps each one as an owner
     * permission. The delegate is invoked directly, and an exception it throws is logged and
     * swallowed.
     */
    public final void listOwnerPermissions(@NonNull final DKOwnerPermissionListDelegate completion) {
        ArrayList<DKOwnerPermission> permissions = new ArrayList<DKOwnerPermission>();
        TRDatabase db = TRDatabase.getInstance();
        // Both bounds are -1, the same values the one-argument listAuthorizedDevices passes for
        // its offset and limit.
        ArrayList<AuthCookie> cookies = db.getCookiesInRange51(-1L, -1L);
        for (AuthCookie cookie : cookies) {
            permissions.add(new DKOwnerPermission(cookie));
        }
        notifyOwnerPermissionListDelegate(permissions, completion);
    }

    public final long getSyncTimeoutInterval() {
        return TRDatabase.getInstance().getSyncTimeout();
    }

    public final void setSyncTimeoutInterval(long seconds) {
        TRDatabase.getInstance().setSyncTimeout(seconds);
    }

    /**
     * A stored serial of 0 counts as absent and gives null; otherwise the decimal text is
     * returned, for example 12345 gives "12345".
     */
    @Nullable
    public final String getLocalDeviceSerialNumber() {
        String result = null;
        long serial = TRDatabase.getInstance().loadSerialNumber();
        if (serial != 0) {
            result = String.valueOf(serial);
        }
        return result;
    }

    @Nullable
    public final String getLocalDeviceSystemCode() {
        return TRDatabase.getInstance().getFormattedSystemCode();
    }

    @Nullable
    public final TROwner getLocalDeviceOwner() {
        return TRDatabase.getInstance().getCurrentOwner();
    }

    /**
     * Returns null when there is no identity cookie or it has no end date;
     * getLocalDeviceCredentialStartDate does the same for the start date.
     */
    public final Long getLocalDeviceCredentialEndDate() {
        TRDatabase db = TRDatabase.getInstance();
        AuthCookie cookie = db.getIdentityCookie();
        Long result = null;
        if (cookie != null) {
            Long endDate = cookie.getEndDate();
            if (endDate != null) {
                result = endDate;
            }
        }
        return result;
    }

    /**
     * With installer mode off, the delegate gets an empty list at once on the caller's thread.
     * Otherwise the lookup runs in MainThreadDispatcher.runInBackground.
     */
    public final void listDeviceNames(@NonNull final TROwner owner, @NonNull final TRDeviceNameListDelegate delegate) {
        if (!isInstallerModeEnabled()) {
            notifyDeviceNameListDelegate(new ArrayList<TRDeviceName>(), delegate);
            return;
        }
        // The delegate is invoked from within that background task, not posted to the main thread.
        MainThreadDispatcher.runInBackground(() -> loadDeviceNames(owner, delegate));
    }

    /**
     * Maps each named cookie's device name to its serial number, then attaches the owner and
     * matching serial to each of the owner's device names. A name with no cookie gets a null
     * serial.
     */
    private static void loadDeviceNames(TROwner owner, TRDeviceNameListDelegate completion) {
        ArrayList<AuthCookie> cookies = TRDatabase.getInstance().getDeviceNamedCookies();
        HashMap namedDevices = new HashMap<>();
        for (AuthCookie cookie : cookies) {
            // With two cookies of the same device name, the later one in the list wins.
            namedDevices.put(cookie.getDeviceName(), cookie.getSerialNumber());
        }
        ArrayList<TRDeviceName> deviceNames = TRDatabase.getInstance().getDeviceNames(owner);
        for (TRDeviceName deviceName : deviceNames) {
            deviceName.setOwner(owner);
            // The map is a raw HashMap, so the value is cast to Long on the way out.
            deviceName.setAssignedDeviceSerial((Long) namedDevices.get(deviceName.getDeviceName()));
        }
        notifyDeviceNameListDelegate(deviceNames, completion);
    }

    public final Long getLocalDeviceCredentialStartDate() {
        TRDatabase db = TRDatabase.getInstance();
        AuthCookie cookie = db.getIdentityCookie();
        Long result = null;
        if (cookie != null) {
            Long startDate = cookie.getStartDate();
            if (startDate != null) {
                result = startDate;
            }
        }
        return result;
    }

    /**
     * Reports the database's ready-to-sync state; needsToSync treats false as a reason to sync.
     */
    public final boolean isLocalDeviceUpToDate() {
        return TRDatabase.getInstance().isReadyToSync();
    }

    /**
     * Returns the nullable state integer from BluetoothUtils for the application context.
     */
    @Nullable
    public final Integer getBluetoothState() {
        return BluetoothUtils.getState(appContext);
    }

    public final void removeCredentials(TRErrorDelegate completion) {
        new CloseSessionTask(this).execute(completion);
    }

    public final void removeAuthorizations(TRErrorDelegate completion) {
        new ResetSessionTask(this).execute(completion);
    }

    /**
     * Converts a page of beacon rows into beacons on the caller's thread; offset and limit are
     * passed straight to the database.
     */
    public final ArrayList<TRBeacon> listBeacons(long offset, long limit) {
        ArrayList<TRBeacon> result = new ArrayList<TRBeacon>();
        long startTime = System.currentTimeMillis();
        ArrayList<BeaconRecord> members = TRDatabase.getInstance().getBeacons(offset, limit);
        for (BeaconRecord nextMember : members) {
            result.add(nextMember.toBeacon());
        }
        return result;
    }

    /**
     * Fetches a page of debug log rows, logs how long the query took, then converts each row to a
     * log entry.
     */
    public final ArrayList<TRLogEntry> listDebugLogs(long offset, long limit) {
        ArrayList<TRLogEntry> result = new ArrayList<TRLogEntry>();
        long startTime = System.currentTimeMillis();
        ArrayList<DebugLogWithUploadState> members = TRDatabase.getInstance().getDebugLogs(offset, limit);
        long duration = System.currentTimeMillis() - startTime;
        TRLog.logInfo(TRFramework.class, "listDebugLogs", "took: " + duration + " millis to fetch debug logs, offset: " + offset + ", limit: " + limit);
        for (DebugLogWithUploadState nextMember : members) {
            TRLogEntry logEntry = nextMember.toLogEntry();
            result.add(logEntry);
        }
        return result;
    }

    public void clearBeaconLog() {
        TRDatabase.getInstance().clearBeacons();
    }

    public final void clearDebugLog() {
        // Clears the same table that countDebugLogs counts.
        TRDatabase.getInstance().clearTable("tr_debug_log");
    }

    /**
     * Counts every row of the debug log table with an empty filter and logs the query time.
     */
    public final int countDebugLogs() {
        long start = System.currentTimeMillis();
        int debugLogCount;
        TRDatabase trDb = TRDatabase.getInstance();
        debugLogCount = trDb.countRows("tr_debug_log", "");
        long duration = System.currentTimeMillis() - start;
        String message = "DebugLogCount: " + debugLogCount + ", Took " + duration + " millis to quer.";
        TRLog.logInfo(TRFramework.class, "countDebugLogs", message);
        return debugLogCount;
    }

    public final int countBeaconLogs() {
        long start = System.currentTimeMillis();
        int beaconLogCount;
        TRDatabase trDb = TRDatabase.getInstance();
        beaconLogCount = trDb.countRows("tr_beacon", "");
        long duration = System.currentTimeMillis() - start;
        String message = "BeaconLogCount: " + beaconLogCount + ", Took " + duration + " millis to quer.";
        TRLog.logInfo(TRFramework.class, "countBeaconLogs", message);
        return beaconLogCount;
    }

    /**
     * Counts cookies off the main thread in a LongTask. The int count is widened to a Long and the
     * error is null unless the count throws, in which case the value is null and the error is
     * undefined.
     */
    public final void countAuthorizedDevices(final TRLongDelegate completion) {
        new LongTask() {
            @Override
            protected Pair<Long, TRError> computeLongResult() {
                TRDatabase db = TRDatabase.getInstance();
                int count = db.countAuthenticationCookies();
                return new Pair<Long, TRError>((long)count, null);
            }
        }.execute(completion);
    }

    /**
     * The -1 offset and limit are passed through to the database range query.
     */
    public final void listAuthorizedDevices(@NonNull TRFramework.TRDeviceListDelegate completion) {
        this.listAuthorizedDevices(-1L, -1L, completion);
    }

    /**
     * Builds one TRDevice per cookie off the main thread. If the query throws, the delegate gets
     * null with a null error.
     */
    public final void listAuthorizedDevices(final long offset, final long limit, @NonNull TRFramework.TRDeviceListDelegate completion) {
        new DeviceListTask() {
            @Override
            protected ArrayList<TRDevice> computeDeviceList() {
                TRDatabase db = TRDatabase.getInstance();
                ArrayList<TRDevice> devices = new ArrayList<TRDevice>();
                ArrayList<AuthCookie> cookies = db.getCookiesInRange52(offset, limit);
                for (AuthCookie nextCookie : cookies) {
                    TRDevice nextDevice = new TRDevice();
                    // Only the cookie is given to update; the other two arguments are null.
                    nextDevice.update(null, nextCookie, null);
                    devices.add(nextDevice);
                }
                return devices;
            }
        }.execute(completion);
    }

    /**
     * Lets package code read the setting without an instance; it is false before init or after a
     * reset.
     */
    static boolean isSharedPassiveScanningEnabled() {
        TRFramework framework = TRFramework.sharedInstance();
        if (framework != null) {
            return framework.isPassiveScanningEnabled();
        }
        return false;
    }

    /**
     * Needs options passed at init with passiveScanningEnabled set to TRUE; null options or a null
     * flag both give false.
     */
    public boolean isPassiveScanningEnabled() {
        return (initOptions != null
                && initOptions.passiveScanningEnabled != null
                && initOptions.passiveScanningEnabled);
    }

    /**
     * In this class the boolean is always error == null, from requestOpen and notifyDeviceAction.
     */
    public static interface TRDeviceActionDelegate {
        void onComplete(TRDevice device, boolean restartDiscovery, TRError error);
    }

    public static interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    /**
     * responseTimeInMillis spans from pingServer's call to the server callback.
     */
    public static interface TRPingDelegate {
        void onComplete(TRError error, JSONObject body, long responseTimeInMillis);
    }

    public static interface TRDeviceListDelegate {
        void onComplete(ArrayList<TRDevice> deviceArrayList, TRError error);
    }

    public interface DKOwnerPermissionListDelegate {
        void onComplete(ArrayList<DKOwnerPermission> permissions);
    }

    /**
     * A null error means success.
     */
    public static interface TRErrorDelegate {
        void onComplete(TRError error);
    }

    public static interface TROwnerListDelegate {
        void onComplete(ArrayList<TROwner> ownerArrayList, TRError error);
    }

    public interface TRDeviceNameListDelegate {
        void onComplete(@NonNull ArrayList<TRDeviceName> deviceNameList);
    }

    public interface TRLongDelegate {
        void onComplete(Long value, TRError error);
    }

    public interface TRFirmwareSetDelegate {
        void onComplete(@NonNull ArrayList<TRFirmwareSet> firmwareSetList);
    }

    public interface TRReadBrokerConfigDelegate {
        void onComplete(@Nullable TRBrokerConfig brokerConfig, @Nullable TRError error);
    }

    public interface DKPrimaryOpenDelegate {
        void onComplete(@NonNull DKPrimaryOpenResponse response);
    }

    public interface DKSecondaryOpenDelegate {
        void onComplete(@NonNull DKSecondaryOpenResponse response);
    }

    public interface TRInstallProgressDelegate {
        void onInstallProgress(@NonNull TRDeviceInstallRequest request);
    }

    public interface TRInstallCompletionDelegate {
        void onInstallComplete(@NonNull TRDeviceInstallRequest request, @Nullable TRError error);
    }

    public interface TRFlashProgressDelegate {
        void onFlashProgress(@NonNull TRDeviceFlashRequest request);
    }

    public interface TRFlashCompletionDelegate {
        void onFlashComplete(@NonNull TRDeviceFlashRequest request, @Nullable TRError error);
    }

    public interface TRPayloadCompletionDelegate {
        void onPayloadComplete(@NonNull TRPayloadRequest request, @Nullable TRError error);
    }

    public interface DKReadAuditLogCompleteDelegate {
        void onComplete(@NonNull DKReadAuditLogResponse response);
    }

    public interface DKReadAuditLogProgressDelegate {
        void onTotalAuditLogReadChanged(int count);
    }

    /**
     * Stores the PIN in the database as pending; nothing else in this class reads it back.
     */
    public void setPendingPin(@NonNull String pin) {
        TRDatabase.getInstance().setPendingUserPin(pin);
    }

    /**
     * Pauses discovery, then opens a broker session using this request as the authentication and
     * its device as the target. OpenResponseHandler receives the framework, request, config and
     * completion.
     */
    public void primaryOpen(@NonNull DKPrimaryOpenRequest request, @NonNull DKPrimaryOpenDelegate completion) {
        // Paused rather than stopped, so the scan state survives; onPrimaryOpenResult resumes it.
        discoveryManager.pauseDiscovery();
        ConnectionConfig config = createBrokerSession();
        config.deviceAuthentication = request;
        config.device = request.device;
        // A fresh ConnectionConfig is built per open, so setting changes take effect on the next
        // open.
        TRBrokerSession.openSession(config, new OpenResponseHandler(this, request, config, completion));
    }

    /**
     * Replaces the request's device with the one from the session, builds the response with both
     * tracking values, and posts it to the main thread. It then checks autosync and resumes
     * discovery.
     */
    void onPrimaryOpenResult(DKPrimaryOpenRequest request, ConnectionConfig config,
                                     @NonNull DKPrimaryOpenDelegate completion, @Nullable TRError error,
                                     @NonNull TRDevice device, @Nullable DKTracking masterTracking,
                                     @Nullable ArrayList<DKTracking> extraTrackings) {
        request.setDevice(device);
        DKPrimaryOpenResponse response = new DKPrimaryOpenResponse(request, error);
        response.setOperationTracking(masterTracking);
        response.setExtraTrackings(extraTrackings);
        // The response is posted before the autosync check, so the caller sees the open result
        // even if a sync starts right after.
        postPrimaryOpenResponse(completion, response);
        runAutosync("TRSyncTriggerAfterPrimaryOpen");
        // Resumed last, after the autosync request has been issued.
        discoveryManager.resumeDiscovery();
    }

    /** A primary open that failed with one of these codes is retried once after an RTC update. */
    boolean isRetryableSyncError(@Nullable TRError error) {
        return hasMatchingUnderlyingError(error);
    }

    // Matches the underlying error codes 36903 and 36982
    private boolean hasMatchingUnderlyingError(@Nullable TRError error) {
        if (error != null) {
            // The underlying code comes from the error's additional info; it is null when absent,
            // and then the method returns false.
            Long underlyingError = error.getAdditionalInfoLong("TRFrameworkUnderlyingError");
            if (underlyingError != null) {
                // Narrowed to int before comparing; both listed values fit in an int.
                int code = underlyingError.intValue();
                if (code == 36903 || code == 36982) {
                    return true;
                }
            }
        }
        return false;
    }

    /* SECONDARY OPEN */

    public int serverApiVersion() {
        // Stored server API version; hasFeature maps it to supported features.
        return TRDatabase.getInstance().getServerApiVersion();
    }

    /**
     * Version 0 supports none of the listed features. Version 1 adds geolocation sync and beacon
     * logging, and version 2 or higher also supports public keys. Any other feature is false.
     */
    public boolean hasFeature(@NonNull TRFeature feature) {
        int version = serverApiVersion();
        switch (feature) {
            case GeolocationSync:
            case BeaconLogging:
                return version >= 1;
            case PublicKeys:
                return version >= 2;
            default:
                return false;
        }
    }

    /**
     * Same pause, config and authentication set-up as primaryOpen, but the session's result goes
     * straight to onSecondaryOpenResult with the request's original device.
     */
    public void secondaryOpen(@NonNull DKSecondaryOpenRequest request, @NonNull DKSecondaryOpenDelegate completion) {
        discoveryManager.pauseDiscovery();
        ConnectionConfig config = createBrokerSession();
        config.deviceAuthentication = request;
        config.device = request.device;
        TRBrokerSession.openSecondarySession(config, (device, error) -> onSecondaryOpenDevice(request, config, completion, device, error));
    }

    private void onSecondaryOpenDevice(DKSecondaryOpenRequest request, ConnectionConfig config,
                                       DKSecondaryOpenDelegate completion, TRDevice device,
                                       TRError error) {
        onSecondaryOpenResult(request, config, completion, error);
    }

    /**
     * Posts the response on the main thread, checks autosync, then resumes the discovery that
     * secondaryOpen paused.
     */
    private void onSecondaryOpenResult(DKSecondaryOpenRequest request, ConnectionConfig config,
                                       @NonNull DKSecondaryOpenDelegate completion,
                                       @Nullable TRError error) {
        DKSecondaryOpenResponse response = new DKSecondaryOpenResponse(request, error);
        postSecondaryOpenResponse(completion, response);
        runAutosync("TRSyncTriggerAfterSecondaryOpen");
        discoveryManager.resumeDiscovery();
    }

    /* END SECONDARY OPEN */

    /* AUTOSYNC */

    private boolean shouldAutosync() {
        // The stored autosync switch is checked first; when it is off, needsToSync is not
        // consulted.
        if (!isAutosyncEnabled()) {
            TRLog.logInfo(TRFramework.class, "shouldAutosync", "Autosync is disabled, skipping autosync");
            return false;
        }
        return needsToSync();
    }

    /**
     * Returns false at the first blocking condition and true at the first pending-work condition,
     * so the order of checks sets the result and the logged reason. For example, a stale key
     * triggers a sync before tracking rows are counted.
     */
    public boolean needsToSync() {
        String FUNC = "needsToSync";
        // Not authorized means no valid PIN token; then nothing can sync.
        if (!isAuthorized()) {
            TRLog.logInfo(TRFramework.class, FUNC, "Framework is not authorized, skipping autosync");
            return false;
        }
        // Any active install, flash or payload request suppresses autosync, so a sync never
        // interleaves with one of those jobs.
        if (activeInstallRequest != null) {
            TRLog.logInfo(TRFramework.class, FUNC, "There is an active install, skipping autosync");
            return false;
        }
        if (activeFlashRequest != null) {
            TRLog.logInfo(TRFramework.class, FUNC, "There is an active flash, skipping autosync");
            return false;
        }
        if (activePayloadRequest != null) {
            TRLog.logInfo(TRFramework.class, FUNC, "There is an active payload request, skipping autosync");
            return false;
        }
        // Checked before any counting query, so a key that is not ready to sync triggers a sync
        // without further database reads.
        if (!isLocalDeviceUpToDate()) {
            TRLog.logInfo(TRFramework.class, FUNC, "Key is not updated, shouldAutosync = YES");
            return true;
        }
        // Any pending tracking row triggers a sync.
        int trackCount = TRDatabase.getInstance().countRows("tr_tracking", null);
        if (trackCount > 0) {
            String message = "There are " + trackCount + " pending tracking records, shouldAutosync = YES";
            TRLog.logInfo(TRFramework.class,FUNC, message);
            return true;
        }
        // Having neither cookie type means there are no credentials at all, so a sync is needed to
        // fetch them.
        if (!TRDatabase.getInstance().hasCookieType52Or5()) {
            TRLog.logInfo(TRFramework.class, FUNC, "There are zero auth cookies and no protobuf system auth cookies, shouldAutosync = YES");
            return true;
        }
        // Elapsed time since the last credential sync. onNoDevicesFound and updatePayload reset
        // that time to 0, so this value becomes the current clock reading.
        long duration = System.currentTimeMillis() - TRDatabase.getInstance().getLastCredentialSyncTime();
        // The frequency in minutes is converted to milliseconds in int arithmetic. The default
        // 1440 minutes gives 86,400,000 ms, so a credential sync older than a day triggers one.
        if (duration > getCredentialSyncFrequency() * 60 * 1000) {
            TRLog.logInfo(TRFramework.class, FUNC, "Time since last credential sync: " + duration + " , shouldAutosync = YES");
            return true;
        }
        // Pending beacon rows and then pending debug log rows are only checked when the
        // credentials are current.
        int beaconCount = TRDatabase.getInstance().countBeacons();
        if (beaconCount > 0) {
            String message = "There are " + beaconCount + " pending beacon records, shouldAutosync = YES";
            TRLog.logInfo(TRFramework.class,FUNC, message);
            return true;
        }
        int debugCount = TRDatabase.getInstance().countPendingDebugLogs();
        if (debugCount > 0) {
            String message = "There are " + debugCount + " pending debug log records, shouldAutosync = YES";
            TRLog.logInfo(TRFramework.class,FUNC, message);
            return true;
        }
        // Reached only when every check above passed without finding work.
        TRLog.logInfo(TRFramework.class, FUNC, "Nothing to trigger an autosync, skipping.");
        return false;
    }

    /* END AUTOSYNC */

    /* AUDIT LOG */

    public void readAuditLog(@NonNull DKReadAuditLogRequest request,
                             @NonNull DKReadAuditLogProgressDelegate progressHandler,
                             @NonNull DKReadAuditLogCompleteDelegate completion) {
        // Unlike primaryOpen and secondaryOpen, this does not pause discovery or call runAutosync.
        // Progress counts and the final result go through their own dispatchers.
        ConnectionConfig config = createBrokerSession();
        config.deviceAuthentication = request;
        config.device = request.device;
        // The first callback forwards each progress count. The second receives the entries, error
        // and both tracking values and turns them into the response.
        TRBrokerSession.openAuditLogSession(config, (count) -> notifyAuditLogProgress(progressHandler, count),
                (entries, error, masterTracking, extraTrackings) -> onReadAuditLogComplete(request, completion, entries, error, masterTracking, extraTrackings));
    }

    /* END AUDIT LOG */

    public void powerCycleBluetooth(@NonNull final DKBoolDelegate completion) {
        // If starting the power cycle throws, the exception is logged and completion receives
        // false.
        try {
            bluetoothPowerManager.powerCycleBluetooth((UUBluetoothPowerManager.PowerCycleDelegate) result -> postBoolResult(completion, result));
        } catch (Exception e) {
            TRLog.logErrorWithMessage(TRFramework.class, "powerCycleBluetooth", "", e);
            postBoolResult(completion, false);
        }
    }

    // Remote Update RTC
    public final void remoteUpdateRtc(@NonNull final TRDevice device, @NonNull final TRDeviceActionDelegate completion) {
        // Devices without mode 6 get an unsupported error on the main thread, and no session is
        // opened.
        if (!device.supportsMode6()) {
            notifyDeviceAction(completion, device, TRError.unsupported("remoteUpdateRtc"));
            return;
        }

        // Paused before the session and resumed in the callback, after the caller has been
        // notified.
        discoveryManager.pauseDiscovery();

        ConnectionConfig config = createBrokerSession();
        // The device handed to the caller is the one from the session callback, not necessarily
        // the argument object.
        TRBrokerSession.updateRtcSession(device, config, new TRBrokerSession.DeviceResultDelegate() {
            @Override
            public void onDeviceResult(@NonNull TRDevice device, @Nullable TRError error) {
                notifyDeviceAction(completion, device, error);
                discoveryManager.resumeDiscovery();
            }
        });
    }

    /**
     * Setting busy to true is the cancel signal: each flash phase and image callback checks isBusy
     * and ends with a user-cancelled error. The session cancel stops the current broker exchange.
     */
    public final void cancelFlash(@NonNull TRDeviceFlashRequest request) {
        // Marked before the session is cancelled, so a callback racing with the cancel already
        // sees the flag.
        request.setBusy(true);
        cancelRequest(request.device, device -> onFlashCancelled(device));
    }

    public final void cancelInstall(@NonNull TRDeviceInstallRequest request) {
        request.setBusy(true);
        cancelRequest(request.device, device -> onInstallCancelled(device));
    }

    /**
     * Returns whatever TRBrokerSession.cancelSession reports; the delegate is posted to the main
     * thread only when the session calls back as cancelled.
     */
    public final boolean cancelRequest(@NonNull final TRDevice device, @NonNull final TRDeviceDelegate delegate) {
        return TRBrokerSession.cancelSession(device, new TRBrokerSession.CancelDelegate() {
            @Override
            public void onCancelled(@NonNull TRBrokerSession session) {
                notifyDeviceDelegate(delegate, device);
            }
        });
    }

    /**
     * Checks in order for mode 6 support, then installer mode, then pauses discovery and reads the
     * broker config with the device PIN. Rejected calls post a null config with an error.
     */
    public final void readBrokerConfig(@NonNull final TRDevice device,
                                       @NonNull String devicePinCode,
                                       @NonNull final TRReadBrokerConfigDelegate delegate) {
        if (!device.supportsMode6()) {
            postReadBrokerConfig(delegate, null, TRError.unsupported("readBrokerConfig"));
            return;
        }

        if (!isInstallerModeEnabled()) {
            postReadBrokerConfig(delegate, null, TRError.installerModeDisabled("readBrokerConfig"));
            return;
        }

        // Resumed in onReadBrokerConfigResult after the result is posted.
        discoveryManager.pauseDiscovery();

        ConnectionConfig config = createBrokerSession();
        TRBrokerSession.readConfigSession(device, config, devicePinCode, (brokerConfig, error) -> onReadBrokerConfigResult(device, delegate, brokerConfig, error));
    }

    /**
     * Upserts the device into the scanner whether or not the read failed, then posts the result,
     * checks autosync and resumes discovery.
     */
    private void onReadBrokerConfigResult(TRDevice device, TRReadBrokerConfigDelegate delegate,
                                          TRBrokerConfig brokerConfig, TRError error) {
        // The session may have changed the device's state, so the scanner's copy is refreshed
        // first.
        discoveryManager.upsertDevice(device);
        postReadBrokerConfig(delegate, brokerConfig, error);
        runAutosync("TRSyncTriggerAfterReadBrokerConfig");
        discoveryManager.resumeDiscovery();
    }

    /**
     * Same gate order as readBrokerConfig; rejections reach the delegate through postError on the
     * main thread.
     */
    public final void writeBrokerConfig(@NonNull final TRDevice device, @NonNull String devicePinCode,
                                        @NonNull TRBrokerConfig brokerConfig, @NonNull TRErrorDelegate delegate) {
        if (!device.supportsMode6()) {
            postError(delegate, TRError.unsupported("writeBrokerConfig"));
            return;
        }

        if (!isInstallerModeEnabled()) {
            postError(delegate, TRError.installerModeDisabled("writeBrokerConfig"));
            return;
        }

        discoveryManager.pauseDiscovery();

        ConnectionConfig config = createBrokerSession();
        TRBrokerSession.writeConfigSession(device, config, devicePinCode, brokerConfig,
                (error, summary) -> onWriteBrokerConfigResult(device, brokerConfig, delegate, error, summary));
    }

    /**
     * On success it saves a device entity built from the config the caller wrote, not one read
     * back from the device. Failures save nothing.
     */
    private void onWriteBrokerConfigResult(TRDevice device, TRBrokerConfig brokerConfig,
                                           TRErrorDelegate delegate, TRError error, SessionData summary) {
        discoveryManager.upsertDevice(device);
        // The database write happens before the delegate is posted, so a caller reading device
        // entities in its callback sees the new record.
        if (error == null) {
            DeviceEntity entity = DeviceEntity.fromBrokerConfig(brokerConfig);
            TRDatabase db = TRDatabase.getInstance();
            db.saveRecord(DeviceEntity.class, entity);
        }
        postError(delegate, error);
        runAutosync("TRSyncTriggerAfterWriteBrokerConfig");
        discoveryManager.resumeDiscovery();
    }

    /* BLE MONITORING */

    public final void registerForBluetoothStateChanges(@Nullable BluetoothStateWatcher callback) {
        // The previous adapter is always removed first, so only one watcher is ever registered;
        // passing null just unregisters.
        if (bluetoothStateListener != null) {
            bluetoothStateNotifier.removeListener(bluetoothStateListener);
        }
        // A new method-reference adapter is made each time and kept so it can be removed later.
        if (callback != null) {
            bluetoothStateListener = callback::onBluetoothStateChanged;
            bluetoothStateNotifier.addListener(bluetoothStateListener);
        }
    }

    /* END BLE MONITORING */

    public final boolean isInstallerModeEnabled() {
        // Installer mode is the database's pin-release permission; device names, firmware sets,
        // broker config, flash, install and payload all depend on it.
        return TRDatabase.getInstance().allowsPinRelease();
    }

    /**
     * Builds owners synchronously on the caller's thread and always reports a null error.
     */
    public final void listOwners(@NonNull final TROwnerListDelegate delegate) {
        ArrayList<TROwner> ownerArrayList = new ArrayList<TROwner>();
        ArrayList<OwnerRecord> recordArrayList = TRDatabase.getInstance().getOwners();
        for (OwnerRecord nextRecord : recordArrayList) {
            TROwner nextOwner = new TROwner(nextRecord);
            ownerArrayList.add(nextOwner);
        }
        notifyOwnerListDelegate(ownerArrayList, null, delegate);
    }

    //  Firmware
    public final void listFirmwareSets(@NonNull final TRFirmwareSetDelegate delegate) {
        // Without installer mode the delegate gets an empty list at once; otherwise the database
        // is read in a background task and the delegate is called there.
        if (!isInstallerModeEnabled()) {
            notifyFirmwareSetListDelegate(new ArrayList<TRFirmwareSet>(), delegate);
            return;
        }
        MainThreadDispatcher.runInBackground(() -> listFirmwareSetsForServer(delegate));
    }

    /**
     * Validates capability, installer mode, authorization, sync and flash state, then stops
     * discovery and runs three phases: prepare, flash images and finish. Each phase checks for
     * errors and the busy flag, and any end goes through notifyFlashComplete.
     */
    public final void flashFirmware(@NonNull final TRDeviceFlashRequest request, @NonNull String devicePinCode,
                                    @NonNull final TRFlashProgressDelegate progressDelegate,
                                    @NonNull final TRFlashCompletionDelegate completionDelegate) {
        // Early rejections post directly through FlashCompletionDispatcher, so activeFlashRequest
        // is not touched for requests that never started.
        if (!request.device.supportsMode6()) {
            FlashCompletionDispatcher.postFlashComplete(completionDelegate, request, TRError.unsupported("flashFirmware"));
            return;
        }

        if (!isInstallerModeEnabled()) {
            FlashCompletionDispatcher.postFlashComplete(completionDelegate, request, TRError.installerModeDisabled("flashFirmware"));
            return;
        }

        // The note field carries the device PIN for every broker session of this flash.
        request.note = devicePinCode;
        // Clears any busy flag left from an earlier cancel, so a reused request starts
        // uncancelled.
        request.setBusy(false);

        final TimeSpan timeSpan = new TimeSpan();
        timeSpan.markStartNow();

        // Set before the authorization and active-job checks, so a request rejected by them
        // reports NotStarted.
        request.state = TRDeviceFlashRequest.State.NotStarted;

        if (!TRDatabase.getInstance().hasValidAuthorization()) {
            FlashCompletionDispatcher.postFlashComplete(completionDelegate, request, new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
            return;
        }

        if (activeSyncRequest != null) {
            FlashCompletionDispatcher.postFlashComplete(completionDelegate, request, new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
            return;
        }

        // Only one flash may run at a time; a second one is refused with the sync-active code.
        if (activeFlashRequest != null) {
            FlashCompletionDispatcher.postFlashComplete(completionDelegate, request, new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
            return;
        }

        // Discovery is stopped, not paused, because scanForDevice later starts its own discovery
        // to find the rebooted device.
        stopDiscovery();

        // Set just before the first phase, and from here every exit path calls
        // notifyFlashComplete, which clears it.
        activeFlashRequest = request;
        beginFlash(request, progressDelegate, error -> onPrepareStepComplete(completionDelegate, request, progressDelegate, error));
    }

    /**
     * Ends the flash with the prepare error or a user cancel; otherwise it starts flashing the
     * images selected during prepare.
     */
    private void onPrepareStepComplete(TRFlashCompletionDelegate completion, TRDeviceFlashRequest request,
                                       TRFlashProgressDelegate progressDelegate, TRError error) {
        if (error != null) {
            notifyFlashComplete(completion, request, error);
            return;
        }

        // The busy flag is checked between phases, so a cancel during prepare stops the flash
        // before any image is sent.
        if (request.isBusy()) {
            notifyFlashComplete(completion, request, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        startFlashImages(request, progressDelegate, imagesError -> onFlashImagesComplete(completion, request, progressDelegate, imagesError));
    }

    /**
     * Proceeds to the finish phase only if every image flashed and verified without error or
     * cancel.
     */
    private void onFlashImagesComplete(TRFlashCompletionDelegate completion, TRDeviceFlashRequest request,
                                       TRFlashProgressDelegate progressDelegate, TRError error) {
        if (error != null) {
            notifyFlashComplete(completion, request, error);
            return;
        }

        if (request.isBusy()) {
            notifyFlashComplete(completion, request, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        finishFlash(request, progressDelegate, finishError -> onFlashFinished(completion, request, finishError));
    }

    /**
     * Reports success only when the finish phase returned no error and the request was not
     * cancelled at the last moment.
     */
    private void onFlashFinished(TRFlashCompletionDelegate completion, TRDeviceFlashRequest request, TRError error) {
        if (error != null) {
            notifyFlashComplete(completion, request, error);
            return;
        }

        if (request.isBusy()) {
            notifyFlashComplete(completion, request, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        notifyFlashComplete(completion, request, null);
    }

    /**
     * Validates the request, then runs seven steps in a fixed order through runInstallSteps, each
     * continuing only after the previous one succeeds. A request whose state is past a step's
     * state skips that step.
     */
    public final void installDevice(@NonNull TRDeviceInstallRequest request, @NonNull String note,
                                    @NonNull TRInstallProgressDelegate progressDelegate,
                                    @NonNull TRInstallCompletionDelegate completionDelegate) {

        if (!request.device.supportsMode6()) {
            InstallCallbacks.notifyInstallComplete(completionDelegate, request, TRError.unsupported("installDevice"));
            return;
        }

        if (!isInstallerModeEnabled()) {
            InstallCallbacks.notifyInstallComplete(completionDelegate, request, TRError.installerModeDisabled("installDevice"));
            return;
        }

        // The note is used as the device PIN for the broker sessions and for the verifying open.
        request.note = note;
        // Clears a busy flag left from an earlier cancel, so onInstallStepComplete does not stop
        // the install at once.
        request.setBusy(false);

        final TimeSpan timeSpan = new TimeSpan();
        timeSpan.markStartNow();

        if (!TRDatabase.getInstance().hasValidAuthorization()) {
            InstallCallbacks.notifyInstallComplete(completionDelegate, request,
                    new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
            return;
        }

        if (activeSyncRequest != null) {
            InstallCallbacks.notifyInstallComplete(completionDelegate, request,
                    new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
            return;
        }

        // Stopped for the whole install; programBroker also pauses the scanner before its session.
        stopDiscovery();
        // Order matters: later steps read configAfterProgram, which programBroker sets, and the
        // remote programming cookie that the room assignment step's server calls are meant to
        // provide.
        ArrayList<InstallStep> steps = new ArrayList<>();
        steps.add(this::programBroker);
        steps.add(this::transferInventory);
        steps.add(this::assignRoomOnServer);
        steps.add(this::assignModuleToProperty);
        steps.add(this::beginInstallConfirm);
        steps.add(this::verifyInstall);
        steps.add(this::finalizeInstall);

        // Set before the first step so autosync stays off while the install runs;
        // onInstallFinished clears it.
        activeInstallRequest = request;
        // onInstallFinished logs the duration, clears the active request and notifies the caller.
        // The callback's own request argument is not used.
        runInstallSteps(steps, request, progressDelegate,
                (TRInstallCompletionDelegate) (TRDeviceInstallRequest request1, TRError error) -> onInstallFinished(timeSpan, completionDelegate, request, request1, error));
    }

    /**
     * Runs once per install, on success, error or cancel, because runInstallSteps and
     * onInstallStepComplete only finish through this delegate.
     */
    private void onInstallFinished(TimeSpan timeSpan, TRInstallCompletionDelegate completionDelegate, TRDeviceInstallRequest request, TRDeviceInstallRequest request1, TRError error) {
        timeSpan.markEndNow();
        long duration = timeSpan.getDurationMillis();
        TRLog.logInfo(TRFramework.class, "installDevice", "Install took " + duration + " Millis");
        activeInstallRequest = null;
        InstallCallbacks.notifyInstallComplete(completionDelegate, request, error);
    }

    /**
     * Removes the first step from the shared list and runs it; the completion of each step calls
     * back into this method with the shortened list. An empty list completes with no error.
     */
    private void runInstallSteps(@NonNull ArrayList<InstallStep> remainingSteps,
                                 @NonNull TRDeviceInstallRequest request,
                                 @NonNull TRInstallProgressDelegate progressDelegate,
                                 @NonNull TRInstallCompletionDelegate completionDelegate) {
        // Seven steps lead to eight calls here, the last of which finds the list empty and reports
        // success.
        if (remainingSteps.size() == 0) {
            InstallCallbacks.postInstallComplete(completionDelegate, request, null);
            return;
        }

        // The list is consumed in place, so it must not be shared with another install.
        InstallStep nextStep = remainingSteps.remove(0);
        SafeInvoker.invoke(nextStep, request, progressDelegate,
                error -> onInstallStepComplete(completionDelegate, request, remainingSteps, progressDelegate, error));
    }

    /**
     * Stops the chain on a step error or on a cancel set through cancelInstall; otherwise it runs
     * the next step.
     */
    private void onInstallStepComplete(@NonNull TRInstallCompletionDelegate delegate, TRDeviceInstallRequest request,
                                       ArrayList<InstallStep> remainingSteps,
                                       @NonNull TRInstallProgressDelegate progressDelegate, TRError error) {
        if (error != null) {
            InstallCallbacks.postInstallComplete(delegate, request, error);
            return;
        }

        // Checked after each step, so a cancel takes effect at the next step boundary and not in
        // the middle of a broker session.
        if (request.isBusy()) {
            InstallCallbacks.postInstallComplete(delegate, request, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        runInstallSteps(remainingSteps, request, progressDelegate, delegate);
    }

    /**
     * Programs the device with the config built from the request, using the note as PIN, and
     * reports the session result through onProgramBrokerConfig.
     */
    private void programBroker(@NonNull TRDeviceInstallRequest request,
                               @NonNull TRInstallProgressDelegate progressDelegate,
                               @NonNull TRErrorDelegate nextStepDelegate) {
        // Steps compare enum ordinals: a request already past ProgramBroker skips it with no
        // error, so a request left in a later state resumes there.
        if (request.state.ordinal() > TRDeviceInstallRequest.State.ProgramBroker.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        request.state = TRDeviceInstallRequest.State.ProgramBroker;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);
        // Paused here in addition to the full stop in installDevice.
        discoveryManager.pauseDiscovery();
        ConnectionConfig config = createBrokerSession();
        // The config to program comes from the request; what the device returns is kept separately
        // as configAfterProgram.
        TRBrokerConfig brokerConfig = request.buildBrokerConfig();
        TRBrokerSession.programSession(request.device, config, request.note, brokerConfig,
                (broker, error) -> onProgramBrokerConfig(request, nextStepDelegate, broker, error));
    }

    /**
     * Lets static code ask about features without an instance; it is false before init or after a
     * reset.
     */
    static boolean isFeatureSupportedStatic(@NonNull TRFeature feature) {
        TRFramework sharedInstance = TRFramework.sharedInstance();
        if (sharedInstance != null) {
            return sharedInstance.hasFeature(feature);
        }
        return false;
    }

    /**
     * Upserts the device, saves a device entity only when the session succeeded with a config, and
     * records the returned config even when it is null.
     */
    private void onProgramBrokerConfig(TRDeviceInstallRequest request,
                                       TRErrorDelegate nextStepDelegate, TRBrokerConfig brokerConfig,
                                       TRError error) {
        // Refreshed even on failure, so the scanner reflects whatever state the session left the
        // device in.
        discoveryManager.upsertDevice(request.device);
        if (error == null && brokerConfig != null) {
            DeviceEntity entity = DeviceEntity.fromBrokerConfig(brokerConfig);
            TRDatabase db = TRDatabase.getInstance();
            db.saveRecord(DeviceEntity.class, entity);
        }

        // Later steps read brokerTime and serialNumber from this field, so a null here reaches
        // them only if the error is also ignored.
        request.configAfterProgram = brokerConfig;
        ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, error);
    }

    /**
     * Sends the programmed config to the server. The transfer result is kept in
     * inventoryTransferred, and a user-cancelled error does not stop the install.
     */
    private void transferInventory(final @NonNull TRDeviceInstallRequest request,
                                   final @NonNull TRInstallProgressDelegate progressDelegate,
                                   final @NonNull TRErrorDelegate nextStepDelegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.TransferInventory.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        // Reset before sending, so a failed transfer never leaves an earlier true value.
        request.inventoryTransferred = false;
        request.state = TRDeviceInstallRequest.State.TransferInventory;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);
        TRServer server = TRServer.getInstance();
        // Sends getConfigAfterProgram, the config reported after programming, not the one built
        // from the request.
        server.sendBrokerConfig(request.getConfigAfterProgram(), error -> onInstallResult(request, nextStepDelegate, error));
    }

    /**
     * Records whether the transfer succeeded and passes any error except a user cancel on to the
     * next step.
     */
    private static void onInstallResult(TRDeviceInstallRequest request, TRErrorDelegate nextStepDelegate, TRError error) {
        if (error != null) {
            // A user-cancelled transfer becomes success for the chain but still marks the
            // inventory as not transferred.
            if (error.isUserCancelled()) {
                error = null;
            }
            request.inventoryTransferred = false;
        } else {
            request.inventoryTransferred = true;
        }

        ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, error);
    }

    /**
     * Last install step: posts progress and runs an activity sync, whose completion ends the step
     * chain.
     */
    private void finalizeInstall(@NonNull final TRDeviceInstallRequest request,
                                 @NonNull final TRInstallProgressDelegate progressDelegate,
                                 @NonNull final TRErrorDelegate nextStepDelegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.FinalizeInstall.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        request.state = TRDeviceInstallRequest.State.FinalizeInstall;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);
        syncAfterInstall(nextStepDelegate);
    }

    /**
     * Sends an activity-type sync whose completion becomes the given delegate. While another sync
     * is active, the step fails with the sync-active error.
     */
    private void syncAfterInstall(@NonNull TRErrorDelegate nextStepDelegate) {
        TRSyncRequest syncRequest = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeActivity);
        syncRequest.setSyncCompletedCallback(nextStepDelegate);

        requestSyncWithServer(syncRequest);
    }

    /**
     * Records status tracking for the programmed device, runs an activity sync and then a
     * geolocation sync. On success it stores the number of authentication cookies as
     * permissionsDownloaded.
     */
    private void beginInstallConfirm(@NonNull final TRDeviceInstallRequest request,
                                     @NonNull final TRInstallProgressDelegate progressDelegate,
                                     @NonNull final TRErrorDelegate nextStepDelegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.ConfirmAssignmentOnServer.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        // Recorded before the sync so the activity sync below can carry this tracking row.
        TRDatabase.getInstance().recordStatusTracking(request.device.summary, request.configAfterProgram.brokerTime);

        request.permissionsDownloaded = 0;
        request.state = TRDeviceInstallRequest.State.ConfirmAssignmentOnServer;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);

        // Runs only after the activity sync; notifyDeviceListDelegateForInstall stops on its error
        // or goes on to the geolocation sync.
        TRErrorDelegate verifyDelegate = error -> notifyDeviceListDelegateForInstall(nextStepDelegate, request, error);

        syncAfterInstall(verifyDelegate);
    }

    /**
     * Dumps the device entity table, then on success runs an activity sync followed by
     * fetchRemoteProgramming for the request's owner.
     */
    private void onAssignmentSynced(TRErrorDelegate delegate, TRDeviceInstallRequest request, TRError error) {
        TRDatabase db = TRDatabase.getInstance();
        // The dump happens before the error check, so it is logged even when the device sync
        // failed.
        db.dumpTable("tr_device_entity", "After Assignment");
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }

        // The sync's error is checked in assignDeviceIdOnServer before the remote programming
        // fetch.
        TRErrorDelegate nextStepDelegate = (error1) -> assignDeviceIdOnServer(delegate, request, error1);
        syncAfterInstall(nextStepDelegate);
    }

    /**
     * Stops on the sync error; otherwise it asks the server for remote programming for the owner's
     * id, and the delegate gets the result of that call.
     */
    private static void assignDeviceIdOnServer(TRErrorDelegate delegate, TRDeviceInstallRequest request,
                                               TRError error) {
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }
        TRServer.getInstance().fetchRemoteProgramming(request.owner.getId(), delegate);
    }

    /**
     * Runs the two-session remote program: first it sends the stored manifest, then it opens a
     * property session with the cookie for the new system code. With no record, manifest or system
     * code, it reports success without touching the device.
     */
    private void assignModuleToProperty(@NonNull final TRDeviceInstallRequest request,
                                        @NonNull final TRInstallProgressDelegate progressDelegate,
                                        @NonNull final TRErrorDelegate nextStepDelegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.AssignModuleToProperty.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        request.remoteProgrammed = false;
        request.state = TRDeviceInstallRequest.State.AssignModuleToProperty;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);
        TRDatabase db = TRDatabase.getInstance();
        // Keyed by the device serial read as a Long; the record is expected from the room
        // assignment step's server calls.
        RemoteProgrammingCookie assignmentRecord = db.getRemoteProgrammingCookie(request.device.getSerialNumberAsLong().longValue());
        // Each skip reports no error, so the install continues with remoteProgrammed still false.
        if (assignmentRecord == null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }
        byte[] manifest = assignmentRecord.getData();
        Long postUpdatedSystemCode = assignmentRecord.getUpdatedSystemCode();
        // A null or zero-length manifest is treated like a missing record.
        if (manifest == null || manifest.length == 0) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }
        if (postUpdatedSystemCode == null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }
        ConnectionConfig config = createBrokerSession();
        TRBrokerSession.SessionSummaryDelegate summaryDelegate = (error, summary) -> onAssignModuleResult(nextStepDelegate, postUpdatedSystemCode, request, error, summary);
        // The note is the device PIN; onAssignModuleResult receives the expected system code
        // captured here.
        TRBrokerSession.assignModuleSession(request.device, config, request.note, manifest, summaryDelegate);
    }

    /**
     * After the manifest session it looks up the system auth cookie for the new code and runs the
     * property session with that cookie on the device. An absent cookie or one without key bytes
     * fails with an internal error.
     */
    private void onAssignModuleResult(TRErrorDelegate nextStepDelegate, Long postUpdatedSystemCode,
                                      TRDeviceInstallRequest request, TRError error, SessionData summary) {
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, error);
            return;
        }

        TRDatabase db = TRDatabase.getInstance();
        // Looked up after the session, by the system code from the remote programming record.
        AuthCookie remoteCookie = db.getSystemAuthCookie(postUpdatedSystemCode.longValue());
        String description = String.valueOf(remoteCookie);
        TRLog.logInfo(TRFramework.class, "assignModuleToProperty", "Expected KOP: " + description);
        // The log above prints "null" first, so the missing cookie still shows in the log.
        if (remoteCookie == null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, TRError.internalError("Remote Programming Failed"));
            return;
        }

        if (remoteCookie.getKeyBytes() == null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, TRError.internalError("Remote Programming Failed"));
            return;
        }

        // The device's current cookie is saved so onRemoteProgramResult can put it back.
        AuthCookie primaryCookie = request.device.getAuthCookie();
        // The device's cookie is swapped, and the broker time is set to the new system code, so
        // the property session authenticates with the remote programming cookie.
        request.device.setAuthCookie(remoteCookie);
        request.device.setBrokerTime(postUpdatedSystemCode.longValue());
        ConnectionConfig config = createBrokerSession();
        TRBrokerSession.SessionSummaryDelegate summaryDelegate = (error1, summary1) -> onRemoteProgramResult(request, primaryCookie, nextStepDelegate, error1, summary1);
        TRBrokerSession.assignPropertySession(request.device, config, request.note, summaryDelegate);
    }

    /**
     * Restores the original cookie before anything else, then on success logs the device's session
     * end value, records serial tracking and remote programming completion, and marks the request
     * as remote programmed.
     */
    private void onRemoteProgramResult(TRDeviceInstallRequest request, AuthCookie primaryCookie,
                                       TRErrorDelegate nextStepDelegate, TRError error, SessionData summary) {
        // Restored on both success and failure, so the device never keeps the temporary cookie.
        request.device.setAuthCookie(primaryCookie);
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, error);
            return;
        }

        SessionData deviceSummary = request.device.summary;
        // %08X prints eight uppercase hex digits with leading zeros, so a value of 0x1A2B is
        // logged as 00001A2B.
        TRLog.logInfo(TRFramework.class, "assignModuleToProperty", String.format(Locale.US, "Broker System Code after Remote Program: %08X", Long.valueOf(deviceSummary.sessionEnd)));
        TRDatabase db = TRDatabase.getInstance();
        db.recordSerialTracking(request.device.summary, request.configAfterProgram.brokerTime);
        db.recordRemoteProgrammingCompletion(deviceSummary, request.owner.getId());
        db.dumpTable("tr_remote_programming_completion", "After remote program");
        // Set only after both database records were written, so true means the completion was
        // recorded.
        request.remoteProgrammed = true;

        ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
    }

    /**
     * Looks up the serial auth cookie for the programmed serial number and, when it has key bytes,
     * opens the lock with it to check the install. Without such a cookie the step succeeds without
     * trying.
     */
    private void verifyInstall(@NonNull final TRDeviceInstallRequest request,
                               @NonNull final TRInstallProgressDelegate progressDelegate,
                               @NonNull final TRErrorDelegate nextStepDelegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.OpenLock.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        request.openLockAttempted = false;
        request.state = TRDeviceInstallRequest.State.OpenLock;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);
        TRDatabase db = TRDatabase.getInstance();
        // Uses the serial number reported after programming, not the device's earlier one.
        AuthCookie expectedCookie = db.getSerialAuthCookie(request.configAfterProgram.serialNumber);
        String description = String.valueOf(expectedCookie);
        TRLog.logInfo(TRFramework.class, "verifyInstall", "Expected KDP: " + description);
        // A missing cookie or one without key bytes leaves openLockAttempted false and does not
        // fail the install.
        if (expectedCookie == null || expectedCookie.getKeyBytes() == null) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        request.openLockAttempted = true;
        // Saved so onRequestOpenForVerify can restore it whatever the open returns.
        AuthCookie primaryCookie = request.device.getAuthCookie();
        request.device.setAuthCookie(expectedCookie);

        TRDeviceActionDelegate delegate = (device, success, error) -> onRequestOpenForVerify(request, primaryCookie, nextStepDelegate, device, success, error);
        // The note serves as the user PIN, and the device clock is not updated for this open.
        requestOpen(request.device, request.note, false, delegate);
    }

    /**
     * Puts the original cookie back and passes the open's error on; the device and success flag
     * are not used.
     */
    private static void onRequestOpenForVerify(TRDeviceInstallRequest request, AuthCookie primaryCookie,
                                               TRErrorDelegate nextStepDelegate, TRDevice device,
                                               boolean completed, TRError error) {
        // Restored before the chain continues, so finalizeInstall and later code see the original
        // cookie.
        request.device.setAuthCookie(primaryCookie);
        ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, error);
    }

    /**
     * Validates the hex payload, installer mode, authorization and sync state in that order, then
     * sends the payload to the server. All outcomes go through PayloadCallbacks.
     */
    public void updatePayload(@NonNull final TRPayloadRequest request,
                              @NonNull final TRPayloadCompletionDelegate completionDelegate) {
        // The payload is checked first, so a bad payload is refused even when installer mode is
        // off.
        if (!isValidHexString(request.payload)) {
            PayloadCallbacks.postPayloadComplete(completionDelegate, request, TRError.invalidArgument("payload", "Payload must be valid"));
            return;
        }

        if (!isInstallerModeEnabled()) {
            PayloadCallbacks.postPayloadComplete(completionDelegate, request, TRError.installerModeDisabled("payload"));
            return;
        }

        if (!TRDatabase.getInstance().hasValidAuthorization()) {
            PayloadCallbacks.postPayloadComplete(completionDelegate, request, new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
            return;
        }

        if (activeSyncRequest != null) {
            PayloadCallbacks.postPayloadComplete(completionDelegate, request, new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
            return;
        }

        final TimeSpan timeSpan = new TimeSpan();
        timeSpan.markStartNow();
        // Set before the server call so autosync stays off while the payload is updated.
        activePayloadRequest = request;
        TRErrorDelegate delegate = new TRErrorDelegate() {
            @Override
            public void onComplete(TRError error) {
                // Cleared before runAutosync, so needsToSync is not blocked by this payload
                // request.
                activePayloadRequest = null;
                if (error == null) {
                    // Resetting the credential sync time to 0 makes the elapsed-time check in
                    // needsToSync pass, so credentials are synced after a payload change.
                    TRDatabase.getInstance().setLastCredentialSyncTime(0L);
                    runAutosync("TRSyncTriggerAfterPayloadUpdate");
                }
                timeSpan.markEndNow();
                long duration = timeSpan.getDurationMillis();
                TRLog.logInfo(getClass(), "Payload", "Update payload took " + duration + " Millis");
                PayloadCallbacks.postPayloadComplete(completionDelegate, request, error);
            }
        };

        // Reads the payload back through the field just set, which holds the same request.
        TRServer.getInstance().updateDevicePermission(activePayloadRequest.payload, delegate);
    }

    /**
     * Posted to the main thread with no exception handling around the delegate call.
     */
    private void postPrimaryOpenResponse(@NonNull DKPrimaryOpenDelegate completion,
                                         @NonNull DKPrimaryOpenResponse response) {
        MainThreadDispatcher.runOnMainThread(() -> deliverPrimaryOpenResponse(completion, response));
    }

    /**
     * On success the body is read as a JSON array of metering objects; on error the delegate gets
     * an empty list with the error.
     */
    public final void listMeterings(@NonNull final TRMeteringDelegate completion) {
        TRServer.getInstance().fetchMetering(new TRServer.TRObjectDelegate() {
            @Override
            public void onComplete(TRError error, Object body) {
                ArrayList<TRMetering> metering = new ArrayList<>();

                if (error == null) {
                    // The body is cast to JSONArray; this branch is reached only when the error is
                    // null.
                    metering = JsonFieldReader.fromJsonArray(TRMetering.class, JsonFieldReader.readArray((JSONArray) body));
                    MeteringCallbacks.postMeteringResult(completion, metering, error);
                } else {
                    MeteringCallbacks.postMeteringResult(completion, metering, error);
                }
            }
        });
    }

    /**
     * Each step calls nextStepDelegate exactly once with null to continue or an error to stop the
     * chain; runInstallSteps and onInstallStepComplete depend on that.
     */
    interface InstallStep {
        void runStep(@NonNull TRDeviceInstallRequest request, @NonNull TRInstallProgressDelegate progressDelegate, @NonNull TRErrorDelegate nextStepDelegate);
    }

    /**
     * Runs the callback on the current thread; an exception it throws is logged and swallowed so
     * it cannot break the calling task.
     */
    private static void notifyDeviceListDelegate(ArrayList<TRDevice> deviceList, TRError error,
                                                 TRDeviceListDelegate completion) {
        if (completion != null) {
            try {
                completion.onComplete(deviceList, error);
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyDeviceListDelegate", e);
            }
        }
    }

    private void postSecondaryOpenResponse(@NonNull DKSecondaryOpenDelegate completion,
                                           @NonNull DKSecondaryOpenResponse response) {
        MainThreadDispatcher.runOnMainThread(() -> deliverSecondaryOpenResponse(completion, response));
    }

    /**
     * Delivers on the main thread; a null error means success.
     */
    private void postError(@NonNull TRErrorDelegate delegate, @Nullable TRError error) {
        MainThreadDispatcher.runOnMainThread(() -> deliverError(delegate, error));
    }

    private static void notifyAuditLogProgress(DKReadAuditLogProgressDelegate progressHandler,
                                               int progress) {
        AuditLogProgressDispatcher.postAuditLogProgress(progressHandler, progress);
    }

    /**
     * Wraps the entries and both tracking values in a response and hands it to AuditLogCallbacks.
     */
    private static void onReadAuditLogComplete(DKReadAuditLogRequest request,
                                               DKReadAuditLogCompleteDelegate completion,
                                               ArrayList entries, TRError error,
                                               DKTracking masterTracking,
                                               ArrayList<DKTracking> extraTrackings) {
        DKReadAuditLogResponse response = new DKReadAuditLogResponse(request, entries, error);
        response.setOperationTracking(masterTracking);
        response.setExtraTrackings(extraTrackings);
        AuditLogCallbacks.postComplete(completion, response);
    }

    /**
     * Runs in the background task started by listFirmwareSets; the database's list is passed to
     * the delegate unchanged.
     */
    private static void listFirmwareSetsForServer(final TRFirmwareSetDelegate completion) {
        final TRDatabase db = TRDatabase.getInstance();
        notifyFirmwareSetListDelegate(db.getFirmwareSets(), completion);
    }

    /**
     * Posts both values to the main thread; the config is null on every rejection path.
     */
    private void postReadBrokerConfig(@NonNull final TRReadBrokerConfigDelegate delegate,
                                      @NonNull final TRBrokerConfig brokerConfig,
                                      @Nullable final TRError error) {
        MainThreadDispatcher.runOnMainThread(() -> deliverReadBrokerConfig(delegate, brokerConfig, error));
    }

    private static void deliverReadBrokerConfig(TRReadBrokerConfigDelegate delegate,
                                                TRBrokerConfig brokerConfig, TRError error) {
        delegate.onComplete(brokerConfig, error);
    }

    /**
     * The success flag is error == null, as in requestOpen.
     */
    private void notifyDeviceAction(@NonNull final TRDeviceActionDelegate delegate, @NonNull final TRDevice device,
                                    @Nullable final TRError error) {
        MainThreadDispatcher.runOnMainThread(() -> delegate.onComplete(device, error == null, error));
    }

    private void notifyDeviceDelegate(@NonNull final TRDeviceDelegate delegate, @NonNull final TRDevice device) {
        MainThreadDispatcher.runOnMainThread(() -> delegate.onComplete(device));
    }

    /**
     * Uses the same monitor as the synchronized isAuthorizing and startAuthorizing, so the flag is
     * read and written consistently.
     */
    private void finishAuthorization() {
        synchronized (TRFramework.this) {
            authorizing = false;
        }
    }

    public static interface TRMeteringDelegate {
        void onComplete(ArrayList<TRMetering> meteringArrayList, TRError error);
    }

    /**
     * AsyncTask base: the work in computeError runs on a background thread, and the result goes to
     * the delegate passed to execute.
     */
    abstract class ErrorTask extends AsyncTask<TRErrorDelegate, Void, TRError> {
        private TRErrorDelegate pendingDelegate;

        protected abstract TRError computeError();

        @Override
        protected TRError doInBackground(TRErrorDelegate... delegates) {
            TRError result;
            // Only the first delegate passed to execute is kept; it is read later in
            // onPostExecute.
            pendingDelegate = delegates[0];
            try {
                result = computeError();
            } catch (Exception e) {
                TRLog.logDebugError(getClass(), "doInBackground", e);
                // Any exception becomes an undefined framework error that wraps it, so the
                // delegate always hears back.
                result = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(TRError result) {
            // notifyErrorDelegate calls the delegate directly when already on the main looper,
            // where AsyncTask runs onPostExecute.
            notifyErrorDelegate(result, pendingDelegate);
        }
    }

    /**
     * Static, so subclasses do not hold the framework. A list that fails to build is delivered as
     * null, always with a null error.
     */
    abstract static class DeviceListTask extends AsyncTask<TRDeviceListDelegate, Void, ArrayList<TRDevice>> {
        private TRDeviceListDelegate pendingDelegate;

        protected abstract ArrayList<TRDevice> computeDeviceList();

        @Override
        protected ArrayList<TRDevice> doInBackground(TRDeviceListDelegate... delegates) {
            ArrayList<TRDevice> result = null;
            pendingDelegate = delegates[0];

            try {
                result = computeDeviceList();
            } catch (Exception e) {
                // The exception is only logged; the delegate cannot tell a failure from an empty
                // result except by the null list.
                TRLog.logDebugError(getClass(), "doInBackground", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<TRDevice> result) {
            // The error argument is always null here.
            notifyDeviceListDelegate(result, null, pendingDelegate);
        }
    }

    /**
     * A computation that throws becomes a null value paired with an undefined error wrapping the
     * exception.
     */
    abstract class LongTask extends AsyncTask<TRLongDelegate, Void, Pair<Long, TRError>> {
        private TRLongDelegate pendingDelegate;

        protected abstract Pair<Long, TRError> computeLongResult();

        @Override
        protected Pair<Long, TRError> doInBackground(TRLongDelegate... delegates) {
            TRError error;
            Pair<Long, TRError> p = null;
            pendingDelegate = delegates[0];

            try {
                p = computeLongResult();
            } catch (Exception e) {
                TRLog.logDebugError(getClass(), "doInBackground", e);
                error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
                // Creates a pair so onPostExecute gets a non-null pair for a thrown exception.
                p = new Pair<Long, TRError>(null, error);
            }
            return p;
        }

        @Override
        protected void onPostExecute(Pair<Long, TRError> result) {
            // A null pair, possible only if computeLongResult returns null, is reported as null
            // value and null error.
            if (result != null) {
                notifyLongDelegate(result.first, result.second, pendingDelegate);
            } else {
                notifyLongDelegate(null, null, pendingDelegate);
            }

        }
    }

    /**
     * Private so the only instance comes from initFramework, which has already opened the database
     * this constructor's collaborators use.
     */
    private TRFramework(@NonNull Context context) {
        // Keeps the application context, which outlives any single activity, for broadcasts,
        // Bluetooth checks and broker configs.
        appContext = context.getApplicationContext();
        TRAppLifecycleObserver.initialize(context);
        bluetoothStateNotifier = new BluetoothStateReceiver(context);
        bluetoothPowerManager = new UUBluetoothPowerManager(context);
        discoveryManager = new TRDeviceScanner(context, bluetoothStateNotifier);
        dataStore = new BinaryDataStore(context);
        // Registered last, after all fields are set, so a lifecycle event runs runAutosync against
        // a fully built instance.
        TRAppLifecycleObserver.registerListener(appLifecycleListener);
    }

    /**
     * Formats the message with the args in Locale.US and logs it. When an instance exists it also
     * writes the text as a debug row in the database, with RSSI 0 and no serial.
     */
    static void logFrameworkDebug(@NonNull Class resource, @NonNull String method, @NonNull String message,
                                  Object... args) {
        TRLog.logInfo(resource, method, String.format(Locale.US, message, args));

        // Before initFramework assigns the instance, only the normal log gets the message.
        TRFramework framework = TRFramework.sharedInstance();
        if (framework != null) {
            String debugMessage = args != null ? String.format(Locale.US, message, args) : message;
            framework.logDebug(resource.getName(), method, 0L, debugMessage, null);
        }
    }

    /**
     * Derives the database key from the password with the device secret, encodes it as Base64 text
     * and opens the database with it. It returns null on success or an error.
     */
    private static TRError openEncryptedDatabase(Context context, String userPassword) {
        // A null key means the derivation failed, so the database is never opened in that case.
        byte[] databaseKey = CryptoHelper.encryptWithDeviceSecret(context, userPassword);
        if (databaseKey == null) {
            return TRError.internalError("Unable to create database encryption key");
        } else {
            // Base64.DEFAULT wraps long output with line breaks and ends with one, and this exact
            // text is what the database receives.
            String databaseKeyData = Base64.encodeToString(databaseKey, Base64.DEFAULT);
            return TRDatabase.createError(context, databaseKeyData);
        }
    }

    /**
     * Stores the options for later reads and copies autosyncEnabled into the database when it is
     * set; null options leave the stored setting alone.
     */
    private void applyInitOptions(@Nullable InitOptions options) {
        initOptions = options;

        if (options != null) {
            // Only a non-null value is written, so FALSE turns autosync off, while null keeps what
            // the database already holds.
            if (options.autosyncEnabled != null) {
                setAutosyncEnabled(options.autosyncEnabled);
            }
        }
    }

    /**
     * Second part of beginInstallConfirm. It stops on the activity sync's error, otherwise it
     * sends a geolocation sync with no provider and counts permissions afterwards.
     */
    private static void notifyDeviceListDelegateForInstall(final TRErrorDelegate completion, final TRDeviceInstallRequest request, TRError error) {
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(completion, error);
            return;
        }
        final TRErrorDelegate syncDelegate = error1 -> onInstallSynced(request, completion, error1);

        // The provider is passed as a null cast to the provider type.
        TRServer.getInstance().sendGeoLocationSync((TRSyncGeoLocationProvider) null, syncDelegate);
    }

    /**
     * On success, permissionsDownloaded becomes the number of authentication cookies now stored;
     * the error is then passed along either way.
     */
    private static void onInstallSynced(TRDeviceInstallRequest request, TRErrorDelegate completion, TRError error1) {
        if (error1 == null) {
            TRDatabase db = TRDatabase.getInstance();
            request.permissionsDownloaded = db.countAuthenticationCookies();
        }
        ErrorDelegateInvoker.invokeCompletion(completion, error1);
    }

    private static void notifyDeviceNameListDelegate(ArrayList<TRDeviceName> deviceNames,
                                                     final TRDeviceNameListDelegate completion) {
        if (completion != null) {
            try {
                completion.onComplete(deviceNames);
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyDeviceNameListDelegate", e);
            }
        }
    }

    private static void notifyFirmwareSetListDelegate(ArrayList<TRFirmwareSet> firmwareSets,
                                                      final TRFirmwareSetDelegate completion) {
        if (completion != null) {
            try {
                completion.onComplete(firmwareSets);
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyFirmwareSetListDelegate", e);
            }
        }
    }

    private void notifyOwnerListDelegate(ArrayList<TROwner> ownerList, TRError error,
                                         final TROwnerListDelegate completion) {
        if (completion != null) {
            try {
                completion.onComplete(ownerList, error);
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyOwnerListDelegate", e);
            }
        }
    }

    private void notifyOwnerPermissionListDelegate(ArrayList<DKOwnerPermission> permissions,
                                                   final DKOwnerPermissionListDelegate completion) {
        if (completion != null) {
            try {
                completion.onComplete(permissions);
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyOwnerPermissionListDelegate", e);
            }
        }
    }

    /**
     * Every end of a started flash comes through here, so activeFlashRequest is always cleared
     * before the caller hears the result.
     */
    private void notifyFlashComplete(@NonNull TRFlashCompletionDelegate delegates,
                                     @NonNull TRDeviceFlashRequest request, @Nullable TRError error) {
        activeFlashRequest = null;
        FlashCompletionDispatcher.postFlashComplete(delegates, request, error);
    }

    private void notifyLongDelegate(Long result, TRError error, final TRLongDelegate completion) {
        if (completion != null) {
            try {
                completion.onComplete(result, error);
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyLongDelegate", e);
            }
        }
    }

    /**
     * Logs the result and broadcasts it locally with the trigger name; a null error is broadcast
     * too, as success.
     */
    private void onAutoSyncComplete(String triggerCondition, TRError error) {
        String errorMessage = String.valueOf(error);
        TRLog.logInfo(TRFramework.class, "autosync", "Autosync complete: " + errorMessage);
        // The sync-active refusal is not broadcast, because it only means another sync was already
        // running.
        if (isAutosyncErrorReportable(error)) {
            Intent notification = new Intent(AUTO_SYNC_NOTIFICATION);
            notification.putExtra(AUTO_SYNC_EXTRA_ERROR, error);
            notification.putExtra(AUTO_SYNC_EXTRA_TRIGGERED_FROM, triggerCondition);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
            lbm.sendBroadcast(notification);
        }
    }

    /**
     * True for a null error and for every error except the sync-active code.
     */
    private boolean isAutosyncErrorReportable(@Nullable TRError error) {
        if (error != null) {
            TRFrameworkError errorCode = error.getErrorCode();
            if (errorCode != null && errorCode == TRFrameworkError.TRFrameworkErrorSyncActive) {
                return false;
            }
        }
        return true;
    }

    private static void postBoolResult(final DKBoolDelegate completion, final boolean result) {
        MainThreadDispatcher.runOnMainThread(() -> deliverBoolResult(completion, result));
    }

    private void onFlashCancelled(TRDevice device) {
        TRLog.logInfo(TRFramework.class, "cancelFlash", "Device operation cancelled during flash");
    }

    private void onInstallCancelled(TRDevice device) {
        TRLog.logInfo(TRFramework.class, "cancelInstall", "Device operation cancelled during install");
    }

    /**
     * Phase one: sets state to Prepare, reports progress, and reads the broker config so the
     * request can decide which images to flash.
     */
    private void beginFlash(@NonNull final TRDeviceFlashRequest request, @NonNull final TRFlashProgressDelegate progressDelegate,
                            @NonNull final TRErrorDelegate delegate) {
        request.state = TRDeviceFlashRequest.State.Prepare;
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        ConnectionConfig config = createBrokerSession();
        // The note is the device PIN; the read result goes to onPrepareFlashConfig.
        TRBrokerSession.readFlashConfigSession(request.device, config, request.note,
                (brokerConfig, error) -> onPrepareFlashConfig(request, delegate, brokerConfig, error));
    }

    /**
     * On success it lets the request pick images from the device's config, logs them, and builds
     * one progress entry per image. The error is passed on either way.
     */
    private void onPrepareFlashConfig(TRDeviceFlashRequest request, TRErrorDelegate delegate,
                                      TRBrokerConfig brokerConfig, TRError error) {
        if (error == null && brokerConfig != null) {
            // prepareImages uses the device's current config, so getImagesToFlash reflects what
            // the device reported.
            request.prepareImages(brokerConfig);

            ArrayList<TRFirmwareImage> imagesToFlash = request.getImagesToFlash();
            int updateCount = imagesToFlash.size();
            TRLog.logInfo(TRFramework.class,"prepareToFlash", "There are " + updateCount + " sets of firmware to flash.");
            for (int i = 0; i < imagesToFlash.size(); i++) {
                String message = imagesToFlash.get(i).getComponentName();
                TRLog.logInfo(TRFramework.class,"prepareToFlash", i + ": " + message);
            }

            // The progress list is rebuilt, not appended to, so a reused request does not keep
            // entries from an earlier flash.
            request.imageProgressList.clear();
            for (TRFirmwareImage image : imagesToFlash) {
                TRFlashImageProgress progress = new TRFlashImageProgress(image);
                request.imageProgressList.add(progress);
            }
        }
        ErrorDelegateInvoker.invokeCompletion(delegate, error);
    }

    /**
     * Phase two: sets state to FlashImages, reports progress and starts at the first prepared
     * image.
     */
    private void startFlashImages(@NonNull TRDeviceFlashRequest request,
                                  @NonNull TRFlashProgressDelegate progressDelegate,
                                  @NonNull final TRErrorDelegate delegate) {
        request.state = TRDeviceFlashRequest.State.FlashImages;
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        // Reset here so flashNextImage walks the progress list from index 0.
        request.imageIndex = 0;
        flashNextImage(request, progressDelegate, delegate);
    }

    /**
     * Handles one image: mark it transmitting, send its frames, wait for the reboot, verify the
     * version, then move to the next index. Past the last index it completes with no error.
     */
    private void flashNextImage(@NonNull TRDeviceFlashRequest request,
                                @NonNull TRFlashProgressDelegate progressDelegate,
                                @NonNull TRErrorDelegate delegate) {
        // With no images prepared, this completes at once and the flash goes straight to the
        // finish phase.
        if (request.imageIndex >= request.imageProgressList.size()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, null);
            return;
        }

        TRFlashImageProgress progress = request.imageProgressList.get(request.imageIndex);
        progress.state = TRFlashImageProgress.State.Transmit;
        progress.transmitTimeMetric.markStartNow();
        progress.totalTimeMetric.markStartNow();
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        // The frame data is read from the database for this image just before the session.
        ArrayList dataFrames = TRDatabase.getInstance().getFirmwareImageData(progress.image);
        ConnectionConfig config = createBrokerSession();
        // The progress callback updates the image's transmit fraction; the completion goes to
        // onFlashImageTransmitted.
        TRBrokerSession.flashImageSession(request.device, config, request.note, dataFrames,
                (sent, total) -> updateFlashProgress(progress, progressDelegate, request, sent, total),
                (error, summary) -> onFlashImageTransmitted(progress, delegate, request, progressDelegate, error, summary));
    }

    /**
     * Sets the transmit fraction and posts progress; the fraction comes from float division, so
     * 512 of 2048 bytes gives 0.25.
     */
    private static void updateFlashProgress(TRFlashImageProgress progress,
                                            TRFlashProgressDelegate progressDelegate,
                                            TRDeviceFlashRequest request, long totalBytesWritten,
                                            long totalBytesExpectedToWrite) {
        progress.transmitProgress = (float) totalBytesWritten / totalBytesExpectedToWrite;
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
    }

    /**
     * Ends the transmit timing, stops on error or cancel, then waits for the device to reappear
     * after its reboot.
     */
    private void onFlashImageTransmitted(TRFlashImageProgress progress, TRErrorDelegate delegate,
                                         TRDeviceFlashRequest request,
                                         TRFlashProgressDelegate progressDelegate, TRError error,
                                         SessionData summary) {
        progress.transmitTimeMetric.markEndNow();
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }
        if (request.isBusy()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        // The reboot timer starts before scanning and is ended in onFlashImageRebooted.
        progress.state = TRFlashImageProgress.State.WaitForReboot;
        progress.rebootTimeMetric.markStartNow();
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        // Scans with the request's delay and timeout; a timeout becomes PostFlashDiscoveryFailed.
        scanForDevice(request.device, request.postFlashDiscoveryDelay, request.postFlashTimeout, (rebootError) -> onFlashImageRebooted(progress, delegate, request, progressDelegate, rebootError));

    }

    /**
     * Ends the reboot timing, stops on error or cancel, then reads back the version of the flashed
     * component.
     */
    private void onFlashImageRebooted(TRFlashImageProgress progress, TRErrorDelegate delegate,
                                      TRDeviceFlashRequest request,
                                      TRFlashProgressDelegate progressDelegate, TRError error) {
        progress.rebootTimeMetric.markEndNow();
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }
        if (request.isBusy()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        // Verify timing begins here and is ended together with total timing in
        // onFlashImageVerified.
        progress.state = TRFlashImageProgress.State.Verify;
        progress.verifyTimeMetric.markStartNow();
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        ConnectionConfig config = createBrokerSession();
        // The component queried is the one in the image's version, so each image is checked
        // against its own component.
        TRBrokerSession.verifyImageSession(request.device, config, request.note,
                progress.image.componentVersion.getComponent(),
                (originalImageVersion, error1) -> onFlashImageVerified(progress, delegate, request, progressDelegate, originalImageVersion, error1));

    }

    /**
     * Compares only major and minor with the image's version. A mismatch fails with
     * PostFlashDiscoveryFailed; a match marks the image complete and moves on.
     */
    private void onFlashImageVerified(TRFlashImageProgress progress, TRErrorDelegate delegate,
                                      TRDeviceFlashRequest request,
                                      TRFlashProgressDelegate progressDelegate,
                                      TRComponentVersion installedVersion, TRError error) {
        progress.verifyTimeMetric.markEndNow();
        progress.totalTimeMetric.markEndNow();
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }
        if (request.isBusy()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }
        String shortName = installedVersion.getShortName();
        String expectedShortName = progress.image.getComponentName();
        TRLog.logInfo(TRFramework.class,"flashOneImage", "Version Check: " + shortName + ", Expected: " + expectedShortName);

        // Other version fields are not compared, so an image differing only there still passes.
        if (installedVersion.getMajor() != progress.image.componentVersion.getMajor() ||
                installedVersion.getMinor() != progress.image.componentVersion.getMinor()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed));
            return;
        }

        progress.state = TRFlashImageProgress.State.Complete;
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);

        // Advancing the index then recursing through callbacks walks the list one image at a time.
        request.imageIndex += 1;
        flashNextImage(request, progressDelegate, delegate);
    }

    /**
     * Phase three: sets state to Finish, reports progress and runs the finish session, which
     * receives a null system code.
     */
    private void finishFlash(@NonNull final TRDeviceFlashRequest request, @NonNull TRFlashProgressDelegate progressDelegate,
                             @NonNull final TRErrorDelegate delegate) {
        request.state = TRDeviceFlashRequest.State.Finish;
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        ConnectionConfig config = createBrokerSession();
        // Always null here, so finishFlashSession never gets a new system code from this path.
        Long newSystemCode = null;
        TRBrokerSession.finishFlashSession(request.device, config, request.note, newSystemCode, (error, summary) -> onFinishFlashResult(delegate, request, progressDelegate, error, summary));
    }

    /**
     * After the finish session it reads the broker config again, unless the session failed or the
     * flash was cancelled.
     */
    private void onFinishFlashResult(TRErrorDelegate delegate, TRDeviceFlashRequest request,
                                     TRFlashProgressDelegate progressDelegate, TRError error,
                                     SessionData summary) {
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }
        if (request.isBusy()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }
        ConnectionConfig config = createBrokerSession();
        // This second config read gives the state after the flash, which onFlashFinalConfig saves.
        TRBrokerSession.readFlashConfigSession(request.device, config, request.note,
                (brokerConfig, error1) -> onFlashFinalConfig(delegate, request, progressDelegate, brokerConfig, error1));
    }

    /**
     * Saves a device entity and tracking from the final config when one came back, then marks the
     * flash Complete. A null config still completes without saving.
     */
    private static void onFlashFinalConfig(TRErrorDelegate delegate, TRDeviceFlashRequest request,
                                           TRFlashProgressDelegate progressDelegate,
                                           TRBrokerConfig brokerConfig, TRError error) {
        if (error != null) {
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
            return;
        }
        if (request.isBusy()) {
            ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
            return;
        }

        // Saving happens only on this path, so a cancelled or failed flash leaves the stored
        // entity as it was.
        if (brokerConfig != null) {
            DeviceEntity entity = DeviceEntity.fromBrokerConfig(brokerConfig);
            TRDatabase db = TRDatabase.getInstance();
            db.saveRecord(DeviceEntity.class, entity);
            TRDatabase.getInstance().recordTrackingByCode(request.device.summary);
        }
        request.state = TRDeviceFlashRequest.State.Complete;
        FlashProgressDispatcher.postFlashProgress(progressDelegate, request);
        ErrorDelegateInvoker.invokeCompletion(delegate, null);
    }

    /**
     * Starts a discovery that waits for the device's serial number to appear, with a timeout. On a
     * sighting it stops discovery and waits postDiscoveryDelay before reporting success; on a
     * discovery error it reports that error.
     */
    private void scanForDevice(@NonNull final TRDevice device, final long postDiscoveryDelay, long postFlashTimeout, @NonNull final TRErrorDelegate delegate) {
        final TRDiscoveryRequest discovery = TRDiscoveryRequest.discoveryRequest();
        // Connect and authenticate delegates are cleared so this discovery only watches for the
        // device to reappear.
        discovery.setDeviceShouldConnectDelegate(null);
        discovery.setDeviceShouldAuthenticateDelegate(null);
        discovery.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {

            // Runs when the post-sighting delay ends; clearing the timers also cancels the overall
            // timeout.
            private void onDiscoveryTimeout(TRErrorDelegate delegate, UUTimer timer, Object param) {
                clearUpdateTimers();
                ErrorDelegateInvoker.invokeCompletion(delegate, null);
            }

            @Override
            public void nearbyDevicesChanged(@NonNull ArrayList<TRDevice> devices) {
                // Matching is by serial number only; the first match wins, and later changes are
                // ignored after the timers are cancelled.
                for (TRDevice seenDevice : devices) {
                    if (java.util.Objects.equals(seenDevice.getSerialNumber(), device.getSerialNumber())) {
                        stopDiscovery();
                        clearUpdateTimers();
                        long millis = postDiscoveryDelay;
                        TRLog.logInfo(getClass(), "scanForDevice", "Sleeping for " + millis + " millis after broker beacon'd after flashing");
                        // The timer name matches the one clearUpdateTimers cancels; the delay is
                        // logged in milliseconds.
                        UUTimer.startTimer("FlashFirmware_PostDiscoveryDelay", postDiscoveryDelay, null, (timer, param) -> onDiscoveryTimeout(delegate, timer, param));
                        break;
                    }
                }
            }

            @Override
            public void discoveryStarted() {
                // NOOP
            }

            // Any discovery error, fatal or not, stops the scan and ends the wait with that error.
            @Override
            public void discoveryError(boolean isFatal, @Nullable TRError error) {
                stopDiscovery();
                clearUpdateTimers();
                ErrorDelegateInvoker.invokeCompletion(delegate, error);
            }

            @Override
            public void discoveryEnded() {
                // NOOP
            }
        });
        // Started before discovery so the timeout covers the whole scan; its name must match
        // clearUpdateTimers.
        UUTimer.startTimer("FlashFirmware_PostScanTimer", postFlashTimeout, null, (timer, param) -> onFlashDiscoveryTimeout(delegate, timer, param));
        // startDiscovery also sets the enter and exit callbacks, so this scan can trigger the
        // autosync check, though needsToSync skips it while the flash is active.
        startDiscovery(discovery);
    }

    /**
     * Fires when the device is not seen in time; it stops discovery, cancels the other timer and
     * fails with PostFlashDiscoveryFailed.
     */
    private void onFlashDiscoveryTimeout(TRErrorDelegate delegate, UUTimer timer, Object param) {
        stopDiscovery();
        clearUpdateTimers();
        ErrorDelegateInvoker.invokeCompletion(delegate, new TRError(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed));
    }

    /**
     * Cancels both flash timers by name, so whichever of a sighting, an error or a timeout comes
     * first prevents the others from firing.
     */
    private void clearUpdateTimers() {
        final String POST_SCAN_TIMER = "FlashFirmware_PostScanTimer";
        UUTimer.cancelActiveTimer(POST_SCAN_TIMER);
        final String POST_DISCOVERY_DELAY = "FlashFirmware_PostDiscoveryDelay";
        UUTimer.cancelActiveTimer(POST_DISCOVERY_DELAY);
    }

    /**
     * Accepts 1 to 400 characters, all hex digits in either case. "0aF3" passes, while an empty
     * string, "0x12" or any space fails.
     */
    private boolean isValidHexString(@Nullable String payload) {
        return !TextUtils.isEmpty(payload)
                && payload.length() <= 400
                && Pattern.compile("^[0-9a-fA-F]+$").matcher(payload).matches();
    }

    /**
     * Authorization means a valid PIN token in the database, which is what setAuthorizationCode
     * and needsToSync check.
     */
    private boolean isAuthorized() {
        return TRDatabase.getInstance().hasValidKpinToken();
    }

    /**
     * Synchronized on this instance so the flag agrees with startAuthorizing and
     * finishAuthorization across threads.
     */
    private synchronized boolean isAuthorizing() {
        return authorizing;
    }

    private synchronized void startAuthorizing() {
        authorizing = true;
    }

    /**
     * Starts an automatic sync tagged with the trigger name when shouldAutosync passes; the sync's
     * result goes to onAutoSyncComplete for the broadcast.
     */
    private void runAutosync(@NonNull String reasonForSync) {
        TRLog.logInfo(TRFramework.class, "autosync", "Checking autosync: " + reasonForSync);
        if (shouldAutosync()) {
            TRSyncRequest request = TRSyncRequest.createAutomatic(reasonForSync);
            request.setSyncCompletedCallback(error -> onAutoSyncComplete(reasonForSync, error));
            // The last autosync time is stamped before the request starts, so it records the
            // attempt even if the sync is then refused.
            TRDatabase.getInstance().setLastAutoSyncTime(System.currentTimeMillis());
            requestSyncWithServer(request);
        }
    }

    private static void deliverError(TRErrorDelegate delegate, TRError error) {
        delegate.onComplete(error);
    }

    /**
     * Calls the delegate directly on the main looper; otherwise it posts itself to the main looper
     * and runs again there. Exceptions from the delegate are logged.
     */
    private void notifyPingDelegate(TRError error, JSONObject body, long responseTimeInMillis, final TRPingDelegate completion) {
        if (completion != null) {
            try {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    completion.onComplete(error, body, responseTimeInMillis);
                } else {
                    Handler callbackHandler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            notifyPingDelegate(error, body, responseTimeInMillis, completion);
                        }
                    };
                    callbackHandler.post(r);
                }
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyErrorDelegate", e);
            }
        }
    }


    /**
     * Calls the delegate directly on the main looper; from any other thread it posts a re-entry to
     * the main looper. A null delegate is ignored and exceptions from it are logged.
     */
    private void notifyErrorDelegate(TRError error, TRErrorDelegate completion) {
        if (completion != null) {
            try {
                // Comparing loopers detects the main thread; a background thread with no looper
                // gets null here and takes the post path.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    completion.onComplete(error);
                } else {
                    // A new main-looper Handler per call; the repeated call then takes the direct
                    // branch.
                    Handler callbackHandler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            notifyErrorDelegate(error, completion);
                        }
                    };
                    callbackHandler.post(r);
                }
            } catch (Exception e) {
                TRLog.logDebugError(TRFramework.class, "notifyErrorDelegate", e);
            }
        }
    }

    private static void deliverSecondaryOpenResponse(@NonNull DKSecondaryOpenDelegate delegate,
                                                     @NonNull DKSecondaryOpenResponse deliverable) {
        delegate.onComplete(deliverable);
    }

    private static void deliverPrimaryOpenResponse(@NonNull DKPrimaryOpenDelegate delegate,
                                                   @NonNull DKPrimaryOpenResponse deliverable) {
        delegate.onComplete(deliverable);
    }

    private static void deliverBoolResult(final DKBoolDelegate delegate, final boolean result) {
        delegate.onComplete(result);
    }

    /**
     * Returns the discovery manager's scanner, or null without an instance; an exception during
     * the lookup is logged and gives null.
     */
    @Nullable
    static UUBluetoothScanner getBluetoothScanner() {
        try {
            TRFramework framework = TRFramework.sharedInstance();
            if (framework != null) {
                return framework.discoveryManager.scanner;
            }
        } catch (Exception e) {
            TRLog.logErrorWithMessage(TRFramework.class, "getBluetoothScanner", "", e);
        }
        return null;
    }

    /**
     * Null before initFramework or after resetSharedFramework.
     */
    @Nullable
    static BinaryDataStore getDataStore() {
        TRFramework framework = TRFramework.sharedInstance();
        return framework != null ? framework.dataStore : null;
    }

    /**
     * Builds a new config from the current stored settings for each broker session, so setting
     * changes affect the next session but not one already open.
     */
    @NonNull
    ConnectionConfig createBrokerSession() {
        ConnectionConfig session = new ConnectionConfig(appContext);
        // Note the naming: connectionTimeout gets the comm setup timeout and bleTimeout gets the
        // connect timeout.
        session.connectionTimeout = getBrokerCommSetupTimeout();
        session.bleTimeout = getBrokerConnectTimeout();
        session.connectionAttempts = getBrokerConnectAttempts();
        session.locationProvider = getLocationProvider();
        session.postConnectDelay = getBrokerPostConnectSleepTime();
        session.retryCount = getInvalidFrameAckLimit();
        return session;
    }

    /**
     * Builds a device entity from the request and syncs it to the server; onAssignmentSynced then
     * runs an activity sync and the remote programming fetch.
     */
    private void assignRoomOnServer(@NonNull final TRDeviceInstallRequest request,
                                    @NonNull final TRInstallProgressDelegate progressDelegate,
                                    @NonNull final TRErrorDelegate nextStepDelegate) {
        if (request.state.ordinal() > TRDeviceInstallRequest.State.AssignRoomOnServer.ordinal()) {
            ErrorDelegateInvoker.invokeCompletion(nextStepDelegate, null);
            return;
        }

        request.state = TRDeviceInstallRequest.State.AssignRoomOnServer;
        PermissionCallbacks.postInstallProgress(progressDelegate, request);

        // The entity comes from the install request, not from a broker config read from the
        // device.
        DeviceEntity deviceEntity = DeviceEntity.fromInstallRequest(request);

        ArrayList<DeviceEntity> deviceEntities = new ArrayList<>();
        deviceEntities.add(deviceEntity);

        TRServer trServer = TRServer.getInstance();
        // Only a single-entity list is sent, and its result decides whether the chain goes on.
        trServer.syncDevices(deviceEntities, error -> onAssignmentSynced(nextStepDelegate, request, error));
    }

}
