/*
 * Acts as the single entry point an app uses for authorization, server syncs, keybox and data key
 * device operations, and the locally stored data. The constructor wires one shared database, which
 * also serves as secure storage, into the location manager, the device coordinator, the server and
 * the remote data layer, and sets up the TRFramework. Most public methods pass straight through to
 * the database or the server, and they move asynchronous results onto the main thread. Every sync
 * runs through updateKey and then a chain of callbacks. Skipped syncs are queued, the key state is
 * resolved, and downgrades and field header changes are checked before the completion broadcast
 * goes out. Finished device operations pass through onPostKeyboxOperation, which decides which
 * follow-up sync to run. init must run before sharedInstance returns an instance.
 */
package com.brivono.fs.ekey.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.brivono.fs.ekey.framework.api.EKServer;
import com.brivono.fs.ekey.framework.api.EKSyncGroup;
import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.framework.core.EKAlertConfig;
import com.brivono.fs.ekey.framework.core.EKCookieParser;
import com.brivono.fs.ekey.framework.core.EKCookieType;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.core.EKKeyState;
import com.brivono.fs.ekey.framework.core.EKLocationManager;
import com.brivono.fs.ekey.framework.core.EKTrackingAction;
import com.brivono.fs.ekey.framework.core.EKUpdateCode;
import com.brivono.fs.ekey.framework.data.DKScanningConfig;
import com.brivono.fs.ekey.framework.data.EKDatabase;
import com.brivono.fs.ekey.framework.data.EKLegacyDatabase;
import com.brivono.fs.ekey.framework.data.EKStorageKeys;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;
import com.brivono.fs.ekey.framework.data.models.EKCookie;
import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshotSummary;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.framework.data.models.EKListingSummary;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.framework.data.models.EKMissingListing;
import com.brivono.fs.ekey.framework.data.models.EKMissingRoster;
import com.brivono.fs.ekey.framework.data.models.EKShowing;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.framework.data.models.derived.EKAgentGroup;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerFeedbackGroup;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingAggregateRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingFeedbackGroup;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSavedSearchSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKShowingSummary;
import com.brivono.fs.ekey.framework.device.EKAlarmManager;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannel;
import com.brivono.fs.ekey.framework.device.EKDeviceCommCoordinator;
import com.brivono.fs.ekey.framework.device.EKDeviceCommDelegate;
import com.brivono.fs.ekey.framework.device.EKDeviceCommMode;
import com.brivono.fs.ekey.framework.device.EKDeviceMemorySnapshot;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReason;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReasonStringType;
import com.brivono.fs.trframework.DKOwnerPermission;
import com.brivono.fs.trframework.DKPrimaryOpenRequest;
import com.brivono.fs.trframework.DKPrimaryOpenResponse;
import com.brivono.fs.trframework.DKTracking;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRDiscoveryRequest;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TROwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

import supra.framework.SPError;
import supra.framework.SPServiceLevel;
import supra.framework.api.SPApi;
import supra.framework.api.SPRemoteData;
import supra.framework.core.SPDate;
import supra.framework.db.SPAgentBranding;
import supra.framework.db.SPListing;
import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPLogEntry;
import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;
import supra.framework.db.SPSecureStorage;
import supra.framework.db.SPSecureStorageKeys;
import supra.framework.logging.SPLog;

import uu.toolbox.core.UUCloseable;
import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUDeviceInfo;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UUErrorDelegate;
import uu.toolbox.core.UUErrorObjectDelegate;
import uu.toolbox.core.UUListDelegate;
import uu.toolbox.core.UUNonNullObjectDelegate;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.core.f;
import uu.toolbox.core.h;
import uu.toolbox.core.j;
import uu.toolbox.core.k;
import uu.toolbox.core.l;
import uu.toolbox.data.UUDataCache;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUHttpResponse;
import uu.toolbox.network.UURemoteData;
import uu.toolbox.network.UURemoteImage;

/**
 * Root SDK class. Responsible for all user specific states and device operations.
 */
public final class EKFramework {
    // broadcast action Local Broadcast Manager is using to notify observers the sync is started
    public static final String ACTION_SYNC_STARTED = EKFramework.class.getName() + ".ACTION_SYNC_STARTED";
    // broadcast action Local Broadcast Manager is using to notify observers the sync is complete
    public static final String ACTION_SYNC_COMPLETE = EKFramework.class.getName() + ".ACTION_SYNC_COMPLETE";
    // broadcast action when the key state changes
    public static final String ACTION_KEY_STATE_CHANGED = EKFramework.class.getName() + ".ACTION_KEY_STATE_CHANGED";
    // broadcast action when badge count should change
    public static final String ACTION_BADGE_COUNT_CHANGED = EKFramework.class.getName() + ".ACTION_BADGE_COUNT_CHANGED";
    // broadcast action when field headers have changed for Pro users
    public static final String ACTION_FIELD_HEADERS_CHANGED = EKFramework.class.getName() + ".ACTION_FIELD_HEADERS_CHANGED";
    // broadcast extra returned in the key state broadcast
    public static final String EXTRA_KEY_STATE = EKFramework.class.getName() + ".EXTRA_KEY_STATE";
    // broadcast extra returned in the start and complete broadcasts
    public static final String EXTRA_SYNC_SUMMARY = EKFramework.class.getName() + ".EXTRA_SYNC_SUMMARY";
    // broadcast extra returned in the badge count broadcast
    public static final String EXTRA_BADGE_COUNT = EKFramework.class.getName() + ".EXTRA_BADGE_COUNT";

    // singleton instance of this class
    private static EKFramework instance;

    // whether or not debug logging is enabled
    private static boolean debugLoggingEnabled = false;

    // secure storage key under which the TRFramework password is kept
    private static String frameworkPasswordKey = "FrameworkPassword";

    // the android context we are constructed in
    private Context context;
    // the overall SQLite database (internal to the SDK)
    private EKDatabase database;
    // a convenience reference to the global secure storage
    private SPSecureStorage secureStorage;
    // coordinates all device connects and communication
    private EKDeviceCommCoordinator deviceCommCoordinator;
    // communication layer with the server
    private EKServer server;
    // data provider internal to the framework
    private SPRemoteData remoteData;
    // handles all appropriate location features
    private EKLocationManager locationManager;
    // the class responsible for running the background sync job, if set
    private Class appJobServiceClass;
    // app state provider handed to the server
    private EKAppStateProvider appStateProvider;
    // the next sync type that needs to run
    private EKSyncType pendingSyncType;
    // API for communication to the data key devices
    private TRFramework trFramework;

    // delegate of the running obtain key operation
    EKDeviceCommDelegate obtainKeyDelegate = null;
    // delegate of the running DK obtain key operation
    EKDeviceCommDelegate dkObtainKeyDelegate = null;

    /**
     * Called by the Android application upon starting the main Activity.
     *
     * @param context
     */
    public static void init(@NonNull Context context) {
        // Each call builds a complete new set of collaborators and replaces the singleton. Code
        // that already holds the old instance keeps working against the old objects. This method
        // is not synchronized, although sharedInstance is.
        instance = new EKFramework(context);
    }

    /**
     * Returns the global instance of this class.
     *
     * @return
     */
    public static synchronized EKFramework sharedInstance() {
        // Returns null until init has run. Several members, such as dkObtainKey and
        // clearEndOfShowingMonitoring, call back through this method rather than using this, so
        // they act on whichever instance is current.
        return instance;
    }

    /**
     * Initializes the SDK.
     *
     * @param context
     */
    private EKFramework(@NonNull Context context) {
        // Construction order matters. The location manager must exist before the database and the
        // server, which both take it. The database must exist before the coordinator and the
        // server. initTrFramework runs last because getFrameworkPassword reads the database.
        this.context = context;
        locationManager = new EKLocationManager(this.context);
        database = new EKDatabase(this.context, locationManager);
        deviceCommCoordinator = new EKDeviceCommCoordinator(this.context, database);
        // The secure storage is the same object as the database. Secure values therefore live in
        // the same store that deleteDatabase wipes during an authorization reset.
        secureStorage = database;
        server = new EKServer(this.context, database, locationManager);
        remoteData = new SPRemoteData(this.context);
        // remoteData gets its API before it is made the shared UURemoteData instance, so the
        // shared instance already talks to this server.
        remoteData.setApi(server);
        UUDataCache.init(this.context);
        UURemoteData.setTheSharedInstance(remoteData);
        UURemoteImage.init(this.context);
        // Needs the server field, so this line must come after the server is constructed.
        initApiHost();
        initTrFramework();
    }

    private void initApiHost() {
        // reads the api host once at startup
        getApiHost();
    }

    private void initTrFramework() {
        // Tries to initialize with the stored password first. On failure it resets the shared
        // framework and retries exactly once. If both attempts fail, trFramework keeps its current
        // reference, which is null on first construction, and every member that checks for null
        // treats DK features as unavailable.
        TRError error = TRFramework.initFramework(context, getFrameworkPassword());
        if (error != null) {
            error = TRFramework.resetSharedFramework(context);
            if (error == null) {
                error = TRFramework.initFramework(context, getFrameworkPassword());
            }
        }

        if (error == null) {
            trFramework = TRFramework.sharedInstance();
            // Autosync is switched off after every successful initialization, including the one
            // that follows dkResetFramework.
            trFramework.setAutosyncEnabled(false);
        }
    }

    /**
     * Returns the TRFramework password, creating and saving a random one on first use.
     */
    private String getFrameworkPassword() {
        // A null value and an empty value both count as missing. On the first launch the stored
        // value is "", so a random UUID string is generated and saved before it is returned. Every
        // later launch then passes the same password to initFramework.
        String password = database.getSecureString(frameworkPasswordKey, "");
        if (password == null || password.isEmpty()) {
            password = UUID.randomUUID().toString();
            database.setSecureString(frameworkPasswordKey, password);
            UULog.debug(EKFramework.class, "TRFramework password", "Saved framework password to prefs");
        }

        return password;
    }

    private static void debugLog(@NonNull String method, @NonNull String format, Object... args) {
        // Nothing is logged unless the static flag is on. The format is passed straight to the log
        // only when args is null; a call with no extra arguments gets an empty array, so
        // String.format still runs on it.
        if (debugLoggingEnabled) {
            if (args != null) {
                UULog.debug(EKFramework.class, method, String.format(Locale.US, format, args));
            } else {
                UULog.debug(EKFramework.class, method, format);
            }
        }
    }

    private void resetAuthorizationAndSyncLogs(final String from, final Runnable onComplete) {
        // Runs on a background thread through resetAuthorization. The state is logged first, and
        // recreateAfterReset is deferred into the syncLogs callback, so the logs describing the
        // old authorization are uploaded before deleteDatabase removes them.
        logInfo("resetAuthorization", "Resetting authorization, triggered from " + from);
        logAuthorizationState();
        server.syncLogs("resetAuthorization", (UUErrorDelegate) error -> recreateAfterReset(onComplete, error));
    }

    private void logAuthorizationState() {
        // Each helper catches its own exceptions, so a failure in one does not stop the others or
        // the reset that follows.
        logAuthInfo();
        logKeyState();
        logCookies();
    }

    private void logAuthInfo() {
        try {
            // secret values are only logged as present or absent
            String authCode = database.getSecureString(SPSecureStorageKeys.AuthCode, null);
            // The authorization id is logged as hex, or as the word "null" when it is absent.
            byte[] authorizationId = database.getSecureBlob(SPSecureStorageKeys.AuthorizationId);
            String authorizationIdHex = authorizationId != null ? UUString.byteToHex(authorizationId) : "null";
            byte[] encryptionKey = database.getSecureBlob(SPSecureStorageKeys.AuthApiEncryptionKey);
            byte[] encryptionIv = database.getSecureBlob(SPSecureStorageKeys.AuthApiEncryptionIv);
            byte[] syncCode = database.getSecureBlob(SPSecureStorageKeys.SyncCode);

            logInfo("resetAuthorization", "AuthCode: " + (authCode != null ? "set" : "null"));
            logInfo("resetAuthorization", "AuthorizationId: " + authorizationIdHex);
            logInfo("resetAuthorization", "EncryptionKey: " + (encryptionKey != null ? "set" : "null"));
            logInfo("resetAuthorization", "EncryptionIv: " + (encryptionIv != null ? "set" : "null"));
            logInfo("resetAuthorization", "SyncCode: " + (syncCode != null ? "set" : "null"));
        } catch (Exception e) {
            // Failures go only to Android's log, so the reset still continues.
            Log.e("eKEY", "Error logging auth info", e);
        }
    }

    private void logKeyState() {
        try {
            // Reads the same state the rest of the SDK uses. keyState and isKeyUpdated come from
            // the database, and isAuthorized checks only whether a JWT is present.
            logInfo("resetAuthorization", "KeyState: " + keyState());
            logInfo("resetAuthorization", "IsAuthorized: " + isAuthorized());
            logInfo("resetAuthorization", "IsKeyUpdated: " + isKeyUpdated());

            Pair<Long, Long> keyConfigExpirationWindow = getKeyConfigExpirationWindow();
            // The window can be missing entirely or have a null end. The start and end are logged
            // only when both are set.
            if (keyConfigExpirationWindow != null && keyConfigExpirationWindow.first != null && keyConfigExpirationWindow.second != null) {
                logInfo("resetAuthorization", "ConfigCookieStartTime: " + UUDate.formatUtcRfc3999JavaDate(keyConfigExpirationWindow.first));
                logInfo("resetAuthorization", "ConfigCookieEndTime: " + UUDate.formatUtcRfc3999JavaDate(keyConfigExpirationWindow.second));
            }

            long updateCodeTimestamp = getUpdateCodeTimestamp();

            // getUpdateCodeTimestamp is treated as returning -1 when no update code has been
            // entered.
            if(updateCodeTimestamp != -1) {
                logInfo("resetAuthorization", "UpdateCodeTimestamp: " + UUDate.formatUtcRfc3999JavaDate(updateCodeTimestamp));
            } else {
                logInfo("resetAuthorization", "UpdateCodeTimestamp: null");
            }

            logInfo("resetAuthorization", "IsUpdateCodeUpdatedForToday: " + isUpdateCodeUpdatedForToday());
        } catch (Exception e) {
            Log.e("eKEY", "Error logging key state", e);
        }
    }

    private void logCookies() {
        try {
            // The total count is logged first and then each cookie's raw bytes as hex, so the log
            // records exactly which cookies existed before the wipe.
            long cookieCount = database.count(EKCookie.class);
            logInfo("resetAuthorization", "CookieCount:" + cookieCount);

            for (EKCookie cookie : database.queryMultipleObjects(EKCookie.class, null, null, null, null)) {
                logInfo("resetAuthorization", "Cookie: " + UUString.byteToHex(cookie.getData()));
            }
        } catch (Exception e) {
            Log.e("eKEY", "Error logging cookies", e);
        }
    }

    private void recreateAfterReset(final Runnable onComplete, final UUError uuError) {
        // keep the api host
        SPSecureStorageKeys apiHostKey = SPSecureStorageKeys.ApiHost;
        // The API host is read before deleteDatabase because secure storage lives in that
        // database. The value read is written back afterwards, so a host chosen with setApiHost
        // survives the reset.
        String apiHost = secureStorage.getSecureString(apiHostKey);

        // delete all databases
        database.deleteDatabase();

        // restore the api host
        secureStorage.setSecureString(apiHostKey, apiHost);

        // recreate the server
        server = new EKServer(context, database, locationManager);
        // A fresh server does not know the provider, so the one saved by setAppStateProvider is
        // applied again.
        server.setAppStateProvider(appStateProvider);

        // Without this, remoteData would keep calling the server that was replaced. The
        // TRFramework reset that follows calls onComplete on the main thread, whatever error it
        // reports.
        remoteData.setApi(server);

        // reset the TRFramework
        dkResetFramework(error -> UUThread.runOnMainThread(onComplete));
    }

    /**
     * Returns the current EKService API host being used
     *
     * @return api host
     */
    @NonNull
    public String getApiHost() {
        return server.getApiHost();
    }

    /**
     * Access to the database for testing.
     *
     * @return the database
     */
    @VisibleForTesting
    public EKDatabase getDatabase() {
        return database;
    }

    /**
     * Access to the server for testing.
     *
     * @return the server
     */
    @VisibleForTesting
    public EKServer getServer() {
        return server;
    }

    /**
     * Checks whether a legacy database holds the data needed for a legacy authorization and, if so, stores it in
     * secure storage.
     *
     * @return true when a legacy authorization is needed
     */
    public boolean needsToLegacyAuthorize() {
        // Returns false on every path except the one where all the legacy values are found. That
        // successful path also writes the serial number, system code and encrypted KPin into
        // secure storage, so calling this method has side effects. legacyAuthorizeIfNeeded relies
        // on those values being stored just before server.legacyAuthorize runs.
        EKLegacyDatabase legacyDatabase = null;
        try {
            // An existing JWT short-circuits the check before the legacy database is even opened.
            if (isAuthorized()) {
                logTrace("needsToLegacyAuthorize", "Already authorized, returning false");
                return false; // already authorized
            }

            legacyDatabase = new EKLegacyDatabase(context, this);
            if (!legacyDatabase.hasLegacyDatabase()) {
                logTrace("needsToLegacyAuthorize", "No legacy database, returning false");
                return false; // no need to authorize
            }

            // Demo service level accounts never go through legacy authorization, even when their
            // cookies exist.
            if (legacyDatabase.isServiceLevelDemo()) {
                logTrace("needsToLegacyAuthorize", "Legacy service level is demo, returning false");
                return false;
            }

            // Both the KeyId cookie and the Configuration cookie must exist. The serial number and
            // system code come from the id cookie, and the encrypted KPin comes from the config
            // cookie.
            byte[] idCookie = legacyDatabase.getLegacyCookieByType(EKCookieType.KeyId.integerValue());
            if (idCookie == null) {
                logTrace("needsToLegacyAuthorize", "No legacy ID Cookie, returning false");
                return false;
            }

            byte[] configCookie = legacyDatabase.getLegacyCookieByType(EKCookieType.Configuration.integerValue());
            if (configCookie == null) {
                logTrace("needsToLegacyAuthorize", "No legacy ID Cookie, returning false");
                return false;
            }

            long serialNumber = EKCookieParser.getCookieSerialNumber(idCookie);
            // A value of zero from the parser is read as "not present", both here and for the
            // system code below.
            if (serialNumber == 0) {
                logTrace("needsToLegacyAuthorize", "No legacy Serial Number, returning false");
                return false;
            }

            long systemCode = EKCookieParser.getCookieSystemCode(idCookie);
            if (systemCode == 0) {
                logTrace("needsToLegacyAuthorize", "No legacy Serial Number, returning false");
                return false;
            }

            byte[] encryptedKPin = EKCookieParser.getEncryptedKPin(configCookie);
            if (encryptedKPin == null) {
                logTrace("needsToLegacyAuthorize", "No legacy encrypted kpin, returning false");
                return false;
            }

            logInfo("needsToLegacyAuthorize", String.format(Locale.US, "Legacy Serial Number: %d", serialNumber));
            logInfo("needsToLegacyAuthorize", String.format(Locale.US, "Legacy System Code: %d", systemCode));
            logInfo("needsToLegacyAuthorize", String.format(Locale.US, "Legacy Encrypted KPin: %s", UUString.byteToHex(encryptedKPin)));
            logInfo("needsToLegacyAuthorize", String.format(Locale.US, "Legacy ID Cookie: %s", UUString.byteToHex(idCookie)));
            logInfo("needsToLegacyAuthorize", String.format(Locale.US, "Legacy Config Cookie: %s", UUString.byteToHex(configCookie)));

            // These three secure entries are what a true result promises. They are written only
            // after every check has passed.
            secureStorage.setSecureLong(SPSecureStorageKeys.LegacySerialNumber, serialNumber);
            secureStorage.setSecureLong(SPSecureStorageKeys.LegacySystemCode, systemCode);
            secureStorage.setSecureBlob(SPSecureStorageKeys.LegacyEncryptedKPin, encryptedKPin);

            return true; // everything we need was found
        } catch (Exception e) {
            UULog.debug(getClass(), "needsToLegacyAuthorize", e);
            logError("needsToLegacyAuthorize", e.toString());
        } finally {
            // The finally block runs on every return path, including the early ones before the
            // legacy database was opened.
            UUCloseable.safeClose(legacyDatabase);
        }

        return false;
    }

    /**
     * Migrates the legacy database and then runs the legacy authorization when needed.
     *
     * @param completion error delegate where we'll report failures
     */
    public void legacyAuthorize(@NonNull UUErrorDelegate completion) {
        // Migration comes first. legacyAuthorizeWithDelegate runs on a background thread once the
        // legacy tables and cookies have been copied and the legacy database closed.
        logInfo("legacyAuthorize", "Starting legacy authorize");

        // migrate from old database
        migrateLegacyDatabase(() -> legacyAuthorizeWithDelegate(completion));
    }

    public void getAuthServerStatus(@NonNull UUErrorObjectDelegate<UUHttpResponse> completion) {
        // The three status calls below pass straight through to the server, and their completions
        // get the server's results as they are.
        server.getAuthServerStatus(completion);
    }

    public void getKeyServerStatus(@NonNull UUErrorObjectDelegate<JSONObject> completion) {
        server.getKEYServerStatus(completion);
    }

    public void getHomeTourServerStatus(@NonNull UUErrorObjectDelegate<JSONObject> completion) {
        server.getHomeTourServerStatus(completion);
    }

    /**
     * Authorizes the key with the given code and runs the initial sync.
     *
     * @param authorizationCode auth code
     * @param completion        what to do next
     */
    public void authorizeKey(@NonNull String authorizationCode, @NonNull UUErrorDelegate completion) {
        logInfo("authorize", "Authorizing with code");

        // When the same code is already stored and a JWT exists, the server's authorization code
        // is not set again and only the initial sync is retried. Otherwise, a code the server
        // rejects fails at once with AuthorizationInvalidated, and no sync is attempted.
        if (!isAuthCodeCurrent(authorizationCode)) {
            // sets the auth code on the server, false when it is not valid
            if (!server.setAuthorizationCode(authorizationCode)) {
                // auth code was not valid
                logError("authorize", "Invalid auth code, unable to authorize");
                // This is the only early exit. Every other path runs an Initial sync, and the
                // result goes to onAuthorizeComplete.
                f.c(completion, SPError.errorWithCode(SPError.AuthorizationInvalidated));
                return;
            }
        } else {
            logInfo("authorize", "Key has already authorized with this code, proceeded to initial sync");
        }

        // at this point we can just run initial sync
        updateKey(EKSyncType.Initial, "authorize", (UUErrorDelegate) error -> onAuthorizeComplete(completion, authorizationCode, error));
    }

    /**
     * Builds the listing search inputs from the searchable field headers.
     *
     * @param searchInputsFetchedDelegate the search inputs fetched delegate
     */
    public void getListingSearchInputs(@NonNull UUListDelegate<EKListingSearchInput> searchInputsFetchedDelegate) {
        // The database lists the headers asynchronously. onSearchableFieldHeadersListed builds and
        // sorts the inputs, then hands them to the caller on the main thread.
        database.listSearchableFieldHeaders((fieldHeaders) -> onSearchableFieldHeadersListed(searchInputsFetchedDelegate, fieldHeaders));
    }

    private void onSearchableFieldHeadersListed(UUListDelegate<EKListingSearchInput> delegate, ArrayList<SPListingFieldHeader> fieldHeaders) {
        ArrayList<EKListingSearchInput> searchInputs = buildSearchInputs(fieldHeaders);
        // The list is built on the callback thread, and only the delivery is moved to the main
        // thread.
        UUThread.runOnMainThread(() -> j.b(delegate, searchInputs));
    }

    /**
     * Builds search inputs from field headers, sorting the common fields first.
     *
     * @param fieldHeaders the field headers
     * @return the sorted search inputs
     */
    public ArrayList<EKListingSearchInput> buildSearchInputs(@NonNull ArrayList<SPListingFieldHeader> fieldHeaders) {
        // Creates one input per header, in the order the headers were given.
        ArrayList<EKListingSearchInput> searchInputs = new ArrayList<>();
        for (SPListingFieldHeader header : fieldHeaders) {
            searchInputs.add(new EKListingSearchInput(header));
        }

        // Nine well-known fields get fixed ranks 0 through 8, matched without regard to case
        // against the enum constant names. All other fields get 9, 10 and so on in the order they
        // appear. For example, headers [Remarks, bdrs, City, LPrice] get ranks 9, 2, 10 and 0, so
        // they sort as LPrice, bdrs, Remarks, City.
        int nextSortOrder = 9;
        for (EKListingSearchInput input : searchInputs) {
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.LPrice.name())) {
                input.setSortOrder(0);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.SqFt.name())) {
                input.setSortOrder(1);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.Bdrs.name())) {
                input.setSortOrder(2);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.Bths.name())) {
                input.setSortOrder(3);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.Area.name())) {
                input.setSortOrder(4);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.Status.name())) {
                input.setSortOrder(5);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.Class.name())) {
                input.setSortOrder(6);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.LAgent.name())) {
                input.setSortOrder(7);
                continue;
            }
            if (input.getFieldName().equalsIgnoreCase(SPListing.JsonKeys.Phone1.name())) {
                input.setSortOrder(8);
                continue;
            }
            input.setSortOrder(nextSortOrder);
            nextSortOrder++;
        }

        // Collections.sort is stable, so two inputs with the same rank, such as a well-known field
        // name that appears twice, keep their original order.
        Collections.sort(searchInputs, (lhs, rhs) -> Integer.compare(lhs.getSortOrder(), rhs.getSortOrder()));
        return searchInputs;
    }

    public Bitmap getListingImage(@NonNull EKListing listing, @Nullable Integer suggestedWidth, @Nullable Integer suggestedHeight) {
        // A listing model and a derived summary are both accepted. The summary overload passes its
        // MLS id and photo URL separately.
        return server.getListingImage(listing, suggestedWidth, suggestedHeight);
    }

    public Bitmap getListingImage(@NonNull com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary summary, @Nullable Integer suggestedWidth, @Nullable Integer suggestedHeight) {
        return server.getListingImage(summary.getMlsId(), summary.getPhotoUrl(), suggestedWidth, suggestedHeight);
    }

    /**
     * Clears auth cookies.
     *
     * @param callback method to be called when complete
     */
    public void deleteAuthCookies(@NonNull final Runnable callback) {
        // The database deletes the cookies asynchronously, and the callback is posted to the main
        // thread.
        database.deleteAuthCookies(() -> UUThread.runOnMainThread(callback));
    }

    /**
     * Gets the current JWT if available in secure storage.
     *
     * @return
     */
    public String getJwt() {
        // This is the same key that isAuthorized tests.
        return secureStorage.getSecureString(SPSecureStorageKeys.Jwt);
    }

    public boolean renewJwtIfExpired() {
        // The two JWT renewal methods below only read and set the database flag. The renewal
        // itself is not done here.
        return database.renewJwtIfExpired();
    }

    public void setRenewJwtIfExpired(boolean val) {
        database.setRenewJwtIfExpired(val);
    }

    /**
     * For debugging this allows you to invalidate the JWT
     */
    public void invalidateJwt() {
        // Only the claim end time is removed. The JWT string remains, so isAuthorized keeps
        // returning true afterwards.
        database.removeSecureObject(SPSecureStorageKeys.JwtClaimValidEnd);
    }

    /**
     * True when a JWT is stored in secure storage.
     *
     * @return
     */
    public boolean isAuthorized() {
        // Checks presence only. An expired JWT still counts as authorized.
        String jwt = getJwt();
        return jwt != null;
    }

    /**
     * Cancels all current device operations.
     */
    public void cancelDeviceOperation() {
        // The no-argument form always flushes the current session.
        cancelDeviceOperation(true);
    }

    /**
     * Asks the device comm coordinator to interrupt any current activity.
     */
    public void cancelDeviceOperation(boolean flushCurrentSession) {
        deviceCommCoordinator.interruptEverything(flushCurrentSession);
    }

    public String dkGetSyncDns() {
        // Returns an empty string when the TRFramework could not be initialized.
        if (trFramework != null) {
            return trFramework.getSyncUrl();
        }

        return "";
    }

    public void dkGetData(@NonNull DKDataListDelegate delegate) {
        // Even without a framework, the delegate is still called, with three empty lists, so
        // callers always get a response.
        if (trFramework == null) {
            logError("dkGetData", "TRFramework is null");
            DKDataListSafeInvoker.safeInvoke(delegate, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            return;
        }

        // The data is gathered in three chained steps: authorized devices, then owners, then owner
        // permissions. Each step starts inside the previous one's callback. Only the three lists
        // reach the delegate; error values from any step are not passed on, and a null list
        // becomes an empty one.
        trFramework.listAuthorizedDevices((devices, error) -> listOwnerPermissionsThenFinish(delegate, devices, error));
    }

    private void listOwnerPermissionsThenFinish(DKDataListDelegate delegate, ArrayList<TRDevice> devices, TRError error) {
        trFramework.listOwners((owners, ownersError) -> onOwnersListed(devices, delegate, owners, ownersError));
    }

    private void onOwnersListed(ArrayList<TRDevice> devices, DKDataListDelegate delegate, ArrayList<TROwner> owners, TRError error) {
        trFramework.listOwnerPermissions(permissions -> {
            // By now the results of all three calls are available, and each null list is replaced
            // with an empty list so the @NonNull contract of DKDataListDelegate holds.
            ArrayList<TRDevice> deviceList = devices == null ? new ArrayList<>() : devices;
            ArrayList<TROwner> ownerList = owners == null ? new ArrayList<>() : owners;
            ArrayList<DKOwnerPermission> permissionList = permissions == null ? new ArrayList<>() : permissions;
            DKDataListSafeInvoker.safeInvoke(delegate, deviceList, ownerList, permissionList);
        });
    }

    public interface DKDataListDelegate {
        void onCompleted(@NonNull ArrayList<TRDevice> devices, @NonNull ArrayList<TROwner> owners, @NonNull ArrayList<DKOwnerPermission> permissions);
    }

    /**
     * Get the serial number
     *
     * @return Serial Number
     */
    public String dkGetSerialNumber() {
        if (trFramework != null) {
            // Returns an empty string without a framework. dkFrameworkNeedsAuthorization treats an
            // empty serial the same as a missing one.
            return trFramework.getLocalDeviceSerialNumber();
        }

        return "";
    }

    /**
     * Start scan.
     */
    public void dkStartScan(@NonNull TRFramework.TRDeviceListDelegate listener) {
        if (trFramework != null) {
            // With no framework, nothing happens and the listener is never called. Otherwise a
            // discovery request is built whose callbacks mostly just log. Only changes to the
            // nearby device list reach the listener.
            TRDiscoveryRequest discoveryRequest = TRDiscoveryRequest.discoveryRequest();
            discoveryRequest.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
                @Override
                public void discoveryEnded() {
                    SPLog.logDebug("EKFramework-dkStartScan", "Scan Ended");
                }

                @Override
                public void discoveryError(boolean isSyncHalted, @Nullable TRError error) {
                    String errorString = error != null ? error.toString() : "null";
                    String.format(Locale.getDefault(), "DKStartScan - Scan Error: %s, SyncHalted: %s", errorString, isSyncHalted);
                    SPLog.logDebug("EKFramework-dkStartScan", "Unable to start scan");
                }

                @Override
                public void discoveryStarted() {
                    SPLog.logDebug("EKFramework-dkStartScan", "Scan Started");
                }

                @Override
                public void nearbyDevicesChanged(@NonNull ArrayList<TRDevice> devices) {
                    // Results always reach the listener on the main thread with a null error. Scan
                    // errors do not reach the listener.
                    UUThread.runOnMainThread(() -> listener.onComplete(devices, null));
                }
            });

            // getDKScanningConfig falls back to default values when nothing is saved, so the RSSI
            // and timing settings are always applied.
            DKScanningConfig config = getDKScanningConfig();
            if (config != null) {
                discoveryRequest.setRssiFilterLevel(config.getRssiFilterLevel());
                discoveryRequest.setRssiOutOfRangeFilterLevel(config.getRssiRangeFilter());
                discoveryRequest.setRssiAverageParam(config.getRssiAverage());
                discoveryRequest.setOutOfRangeTimeout(config.getOutOfRangeTimeout());
                discoveryRequest.setDiscoveryUpdateFrequency(config.getDiscoveryUpdateFreq());
            }

            discoveryRequest.setIncludeOwnerPermissions(true);
            discoveryRequest.setScanForBrokerUuid(true);
            // The scan starts only after the asynchronous authorization check succeeds, so
            // configuring the request and starting discovery happen at different times.
            checkDkAuthorized((auth) -> startScanIfAvailable(discoveryRequest, auth));
        }
    }

    /**
     * Reports true when the TRFramework is authorized and has authorized devices or owner permissions.
     */
    private void checkDkAuthorized(@NonNull UUObjectDelegate<Boolean> delegate) {
        // Three outcomes are possible. No framework gives false. A framework without a local
        // serial number gives false. Otherwise the result depends on the count of authorized
        // devices.
        if (trFramework == null) {
            delegate.onCompleted(false);
        } else if (dkFrameworkNeedsAuthorization()) {
            delegate.onCompleted(false);
        } else {
            trFramework.countAuthorizedDevices((count, error) -> onAuthorizedDevicesCounted(delegate, count, error));
        }
    }

    private void onAuthorizedDevicesCounted(UUObjectDelegate<Boolean> delegate, Long count, TRError error) {
        // One or more authorized devices is enough. With none, the owner permissions decide, and a
        // null or empty list gives false. A count of 0 with two permissions therefore still
        // reports true.
        if (count > 0L) {
            delegate.onCompleted(true);
        } else {
            trFramework.listOwnerPermissions(permissions -> delegate.onCompleted(permissions != null && permissions.size() > 0));
        }
    }

    private void startScanIfAvailable(TRDiscoveryRequest discoveryRequest, Boolean available) {
        // A null Boolean counts as unavailable. Any running discovery is stopped first, so the new
        // request replaces it rather than running alongside it.
        if (available != null && available) {
            trFramework.stopDiscovery();
            trFramework.startDiscovery(discoveryRequest);
        } else {
            SPLog.logDebug("EKFramework-dkStartScan", "Unable to start scan");
        }
    }

    /**
     * DKStopScan
     */
    public void dkStopScan() {
        if (trFramework != null) {
            // Both scan methods below do nothing without a framework. dkIsScanning then reports
            // false.
            trFramework.stopDiscovery();
        }
    }

    /**
     * Query to see if a scan is running.
     *
     * @return true when a discovery is active
     */
    public Boolean dkIsScanning() {
        if (trFramework != null) {
            return trFramework.getActiveDiscovery() != null;
        }

        return false;
    }

    /**
     * Obtain a Data Key!
     *
     * @param device          The device.
     * @param captureDeviceId The capture device.
     * @param encodedReason   The encoded reason.
     * @param rawReason       The raw reason.
     * @param delegate        The completion delegate for communication progress
     */
    public void dkObtainKey(@NonNull final TRDevice device, @NonNull String captureDeviceId, @Nullable String encodedReason, @NonNull String rawReason, @NonNull final EKDeviceCommDelegate delegate) {
        // obtainKeyDelegate is cleared so callbacks from a keybox obtain-key operation stop being
        // forwarded. obtainKey clears dkObtainKeyDelegate in the same way, so whichever operation
        // started last owns the UI callbacks.
        logTrace("EKFramework", "Starting DK Obtain Key");
        obtainKeyDelegate = null;

        cancelDeviceOperation();
        // Location updates start unforced. They are active only while an end-of-showing tracking
        // exists.
        sharedInstance().startLocationUpdates(false);
        // Each forwarded callback first checks that dkObtainKeyDelegate is still set, so a later
        // obtainKey call silences this operation's remaining callbacks.
        dkObtainKeyDelegate = new EKDeviceCommDelegate() {
            @Override
            public void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary) {
                if (dkObtainKeyDelegate != null) {
                    UUThread.runOnMainThread(() -> delegate.onDeviceOperationCompleted(summary));
                }
            }

            @Override
            public void onDirectKeyDeviceOperationStarted() {
                if (dkObtainKeyDelegate != null) {
                    UUThread.runOnMainThread(delegate::onDirectKeyDeviceOperationStarted);
                }
            }
        };

        EKDeviceSessionSummary session = new EKDeviceSessionSummary();
        session.setDeviceSerialNumber(device.getSerialNumberAsLong());
        session.setAction(EKDeviceAction.ObtainKey);
        // An empty encoded reason is sent as null. The raw reason is not part of the request.
        String reason = encodedReason == null || encodedReason.isEmpty() ? null : encodedReason;
        DKPrimaryOpenRequest request = new DKPrimaryOpenRequest(device, captureDeviceId, reason, true);
        // The started callback fires before primaryOpen is issued, so the UI can react before the
        // device responds.
        dkObtainKeyDelegate.onDirectKeyDeviceOperationStarted();
        // Uses the shared TRFramework instance directly, not the field, and the response is turned
        // into the session summary in onPrimaryOpenResponse.
        TRFramework.sharedInstance().primaryOpen(request, (response) -> onPrimaryOpenResponse(session, response));
    }

    private void onPrimaryOpenResponse(EKDeviceSessionSummary summary, DKPrimaryOpenResponse response) {
        if (response.getError() != null) {
            // Exit code 0 means success. Otherwise the box's own status (the underlying code,
            // e.g. 0x9071 for a wrong PIN) or else the TR error code value is stored, and
            // onPostKeyboxOperation takes its failure branch.
            Long boxStatus = response.getError().getAdditionalInfoLong("TRFrameworkUnderlyingError");
            summary.setExitCode(boxStatus != null ? boxStatus.intValue() : response.getError().getErrorCode().intVal());
        } else {
            // Exit code 0 is the success value that onPostKeyboxOperation checks.
            summary.setExitCode(0);
        }

        DKTracking operationTracking = response.getOperationTracking();
        // The main tracking is stored, attached to the summary and used to fill the summary's
        // fields. Extra trackings are only stored, so a later sync can upload them.
        if (operationTracking != null) {
            summary.fillFromDKTracking(operationTracking, EKTrackingAction.ObtainKey);
            EKTracking tracking = database.addTracking(operationTracking);
            if (tracking != null) {
                summary.setTracking(tracking);
            }
        }

        ArrayList<DKTracking> extraTrackings = response.getExtraTrackings();
        if (extraTrackings != null) {
            for (DKTracking tracking : extraTrackings) {
                database.addTracking(tracking);
            }
        }

        // Both flags are false. The log uses the DK prefix, and no remote snapshot is fetched. A
        // successful obtain key still schedules the delayed sync in onPostKeyboxOperation.
        notifyDeviceOperationCompleted(summary, dkObtainKeyDelegate, false, false);
    }

    /**
     * Returns the version of the SDK being used
     *
     * @return sdk version
     */
    public String dkGetFrameworkVersion() {
        // Returns a fixed string that is not read from the TRFramework.
        return "4.0.0.279";
    }

    /**
     * Authorizes the TRFramework with the given auth code.
     *
     * @param dkAuthCode
     * @param dkAuthApiUrl
     * @param dkAppName
     * @param delegate
     */
    public void dkAuthorizeFramework(String dkAuthCode, String dkAuthApiUrl, String dkAppName, @NonNull final UUErrorDelegate delegate) {
        // Without a framework, and for any TR authorization failure, the delegate gets the same
        // error code, SPError.AuthorizationInvalidated.
        if (trFramework == null) {
            logError("dkAuthorizeFramework", "TRFramework is null");
            f.c(delegate, SPError.errorWithCode(SPError.AuthorizationInvalidated));
            return;
        }

        trFramework.setAuthorizationCode(dkAuthCode, dkAuthApiUrl, dkAppName, new TRFramework.TRErrorDelegate() {
            @Override
            public void onComplete(TRError error) {
                // Success passes a null error.
                if (error == null) {
                    UULog.debug(getClass(), "dkAuthorizeFramework", "Successully Authorized");
                    f.c(delegate, null);
                } else {
                    // The TR error message only goes to the log. The delegate sees the generic
                    // AuthorizationInvalidated error.
                    logError("dkAuthorizeFramework", error.getErrorMessage());
                    UUError authorizeError = SPError.errorWithCode(SPError.AuthorizationInvalidated);
                    f.c(delegate, authorizeError);
                }
            }
        });
    }

    /**
     * Resets the shared TRFramework and initializes it again.
     *
     * @param completion
     */
    public void dkResetFramework(@NonNull final UUErrorDelegate completion) {
        // A failed reset reports SPError.AppError and skips re-initialization. After a successful reset the
        // re-init result is not checked, and the completion always gets no error.
        TRError error = TRFramework.resetSharedFramework(context);
        if (error != null) {
            debugLog("dkResetFramework", "TRFramework reset failed: %s", error.getErrorMessage());
            f.c(completion, SPError.errorWithCode(SPError.AppError));
        } else {
            // try re-initing the trframework
            initTrFramework();

            f.c(completion, null);
        }
    }

    /**
     * dkFrameworkNeedsAuthorization - check if the framework needs auth with DK.
     *
     * @return
     */
    public boolean dkFrameworkNeedsAuthorization() {
        // A null serial number and an empty serial number both mean authorization is still needed.
        // For example, "" gives true and a non-empty serial gives false.
        String serialNumber = trFramework.getLocalDeviceSerialNumber();
        if (serialNumber != null) {
            return serialNumber.isEmpty();
        }

        return true;
    }

    /**
     * Programs a keybox with the given snapshot.
     *
     * @param captureDeviceId
     * @param snapshot        the snapshot to program
     * @param userID          the user id
     * @param delegate        completion for connection progress
     */
    public void programKeybox(@NonNull String captureDeviceId, @NonNull EKDeviceMemorySnapshot snapshot, @NonNull String userID, @NonNull EKDeviceCommDelegate delegate) {
        logTrace("EKFramework", "Starting program keybox");
        // Programming passes refreshSnapshot false. On success the keybox read time is saved and
        // an update sync runs, and no remote snapshot is fetched.
        deviceCommCoordinator.programKeybox(captureDeviceId, snapshot, userID, wrapDeviceCommDelegate(delegate, false, true));
    }

    /**
     * Reads a keybox.
     *
     * @param captureDeviceId the capture device id
     * @param userId          the user id
     * @param delegate        the delegate
     */
    public void readKeybox(@NonNull String captureDeviceId, @NonNull String userId, @NonNull EKDeviceCommDelegate delegate) {
        logTrace("EKFramework", "Starting read keybox");
        // Reading passes refreshSnapshot true, but ReadKeybox is not one of the actions that fetch
        // a snapshot, so a successful read only triggers an update sync.
        deviceCommCoordinator.readKeybox(captureDeviceId, userId, wrapDeviceCommDelegate(delegate, true, true));
    }

    /**
     * Reads the keybox activity.
     *
     * @param captureDeviceId the capture device id
     * @param upForAirAudit   when true the remote snapshot is fetched after the operation
     * @param userId          the user id
     * @param delegate        the delegate
     */
    public void readKeyboxActivity(@NonNull String captureDeviceId, boolean upForAirAudit, @NonNull String userId, @NonNull EKDeviceCommDelegate delegate) {
        logTrace("EKFramework", "Starting read keybox activity");
        // upForAirAudit controls the branch. When true, a successful ReadActivity waits for the
        // remote snapshot before notifying. When false, the keybox read time is saved and a sync
        // runs.
        deviceCommCoordinator.readKeyboxActivity(captureDeviceId, upForAirAudit, userId, wrapDeviceCommDelegate(delegate, upForAirAudit, true));
    }

    /**
     * Obtain key
     *
     * @param captureDeviceId the capture device id
     * @param encodedReason   - the encoded reason
     * @param rawReason       the raw reason
     * @param delegate        the delegate
     */
    public void obtainKey(@NonNull String captureDeviceId, @Nullable final String encodedReason, @NonNull String rawReason, @NonNull EKDeviceCommDelegate delegate) {
        logTrace("EKFramework", "Starting obtain key");
        // Clearing the DK delegate stops callbacks from a DK operation that is still running from
        // reaching the UI.
        dkObtainKeyDelegate = null;
        obtainKeyDelegate = new EKDeviceCommDelegate() {
            @Override
            public void onCommChannelConnected(@NonNull EKDeviceCommChannel channel) {
                // Each callback is posted to the main thread twice, first by the wrapper and then
                // by this guard, and it is dropped if obtainKeyDelegate has been cleared in
                // between.
                if (obtainKeyDelegate != null) {
                    UUThread.runOnMainThread(() -> delegate.onCommChannelConnected(channel));
                }
            }

            @Override
            public void onCommChannelFound(@NonNull EKDeviceCommChannel channel) {
                if (obtainKeyDelegate != null) {
                    UUThread.runOnMainThread(() -> delegate.onCommChannelFound(channel));
                }
            }

            @Override
            public void onDeviceLinkEstablished(@NonNull EKDeviceCommChannel channel) {
                if (obtainKeyDelegate != null) {
                    UUThread.runOnMainThread(() -> delegate.onDeviceLinkEstablished(channel));
                }
            }

            @Override
            public void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary) {
                if (obtainKeyDelegate != null) {
                    UUThread.runOnMainThread(() -> delegate.onDeviceOperationCompleted(summary));
                }
            }

            @Override
            public void onRPLinkEstablished(@NonNull EKDeviceCommChannel channel) {
                if (obtainKeyDelegate != null) {
                    UUThread.runOnMainThread(() -> delegate.onRPLinkEstablished(channel));
                }
            }
        };
        // The guarded delegate is wrapped so its completion still passes through logging and
        // onPostKeyboxOperation. refreshSnapshot is false, because obtain key uses the delayed
        // sync branch.
        EKDeviceCommDelegate wrapped = wrapDeviceCommDelegate(obtainKeyDelegate, false, true);
        deviceCommCoordinator.obtainKey(captureDeviceId, encodedReason, rawReason, wrapped);
    }

    /**
     * Opens the shackle of a device.
     *
     * @param captureDeviceId      community device id
     * @param addToInventory       when true the device is added to inventory
     * @param openReason           the open reason
     * @param openReasonStringType the open reason string type
     * @param openReasonString     the open reason string
     * @param userId               the user id
     * @param delegate             the delegate
     */
    public void openShackle(@NonNull String captureDeviceId, final boolean addToInventory, @NonNull EKOpenShackleReason openReason, @Nullable EKOpenShackleReasonStringType openReasonStringType, @Nullable String openReasonString, @NonNull String userId, @NonNull EKDeviceCommDelegate delegate) {
        logTrace("EKFramework", "Starting open shackle, addToInventory: " + addToInventory + ", reason: " + openReason.name());
        // refreshSnapshot follows addToInventory. An AddToInventory or ReleaseShackle success with
        // the flag set fetches the remote snapshot before the caller is notified.
        deviceCommCoordinator.openShackle(captureDeviceId, addToInventory, openReason, openReasonStringType, openReasonString, userId, wrapDeviceCommDelegate(delegate, addToInventory, true));
    }

    public void discoverAndConnect() {
        // Starts a comm channel scan with no delegate, so no caller is told about progress.
        deviceCommCoordinator.scanForCommChannel(null);
    }

    /**
     * Wraps a delegate so its callbacks run on the main thread and completed operations are post processed.
     *
     * @param delegate the delegate
     */
    private EKDeviceCommDelegate wrapDeviceCommDelegate(@NonNull final EKDeviceCommDelegate delegate, final boolean refreshSnapshot, final boolean isKeyboxOperation) {
        return new EKDeviceCommDelegate() {
            @Override
            public void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary) {
                // The completion is not posted here, because notifyDeviceOperationCompleted logs
                // first and then moves the work to the main thread itself.
                notifyDeviceOperationCompleted(summary, delegate, isKeyboxOperation, refreshSnapshot);
            }

            @Override
            public void onCommChannelConnected(@NonNull EKDeviceCommChannel channel) {
                // Progress callbacks only change thread. They have no post-processing.
                UUThread.runOnMainThread(() -> delegate.onCommChannelConnected(channel));
            }

            @Override
            public void onCommChannelFound(@NonNull EKDeviceCommChannel channel) {
                UUThread.runOnMainThread(() -> delegate.onCommChannelFound(channel));
            }

            @Override
            public void onDeviceLinkEstablished(@NonNull EKDeviceCommChannel channel) {
                UUThread.runOnMainThread(() -> delegate.onDeviceLinkEstablished(channel));
            }

            @Override
            public void onRPLinkEstablished(@NonNull EKDeviceCommChannel channel) {
                UUThread.runOnMainThread(() -> delegate.onRPLinkEstablished(channel));
            }
        };
    }

    /**
     * Logs the finished operation and post processes it on the main thread.
     *
     * @param summary           the summary
     * @param delegate          the delegate
     * @param isKeyboxOperation false for DK operations
     * @param refreshSnapshot   when true the remote snapshot is fetched first
     */
    private void notifyDeviceOperationCompleted(@NonNull final EKDeviceSessionSummary summary, @NonNull final EKDeviceCommDelegate delegate, final boolean isKeyboxOperation, final boolean refreshSnapshot) {
        // Logging happens on the calling thread, before the hop, so the log order matches the
        // order in which operations finished.
        logKeyboxOperationFinished(summary, isKeyboxOperation);

        UUThread.runOnMainThread(() -> onPostKeyboxOperation(summary, refreshSnapshot, delegate));
    }

    private void onAuthorizeComplete(final UUErrorDelegate completion, final String authorizationCode, final UUError error) {
        // On success the completion gets a null error.
        if (error == null) {
            logInfo("authorize", "Authorize success");
            f.c(completion, error);
        } else {
            logError("authorize", "Authorize failed");

            // isAuthCodeCurrent is true only if the same code is stored and a JWT exists. If this
            // attempt stored a new code that never produced a JWT, the secure entries are cleared
            // so the next call goes through setAuthorizationCode again. If the code was already
            // current, the entries are kept.
            if (!isAuthCodeCurrent(authorizationCode)) {
                // remove the auth code and related secure entries so a retry will trigger a full authorization attempt
                logInfo("authorize", "Removing authCode, authApiEncryptionKey, AuthorizationId, and SyncCode from secure storage");
                secureStorage.removeSecureObject(SPSecureStorageKeys.AuthCode);
                secureStorage.removeSecureObject(SPSecureStorageKeys.AuthApiEncryptionKey);
                secureStorage.removeSecureObject(SPSecureStorageKeys.AuthorizationId);
                secureStorage.removeSecureObject(SPSecureStorageKeys.SyncCode);
            }

            f.c(completion, error);
        }
    }

    /**
     * Returns true when the stored AuthCode is the same as the given one and the key is authorized.
     *
     * @param authorizationCode the authorizationCode
     * @return true when the stored AuthCode matches and the key is authorized
     */
    private boolean isAuthCodeCurrent(@NonNull final String authorizationCode) {
        // For example, with stored "ABC", passing "ABC" returns isAuthorized(). Passing "XYZ", or
        // having no stored code, returns false.
        String storedAuthCode = database.getSecureString(SPSecureStorageKeys.AuthCode, null);
        boolean authCodesEqual = UUString.areEqual(authorizationCode, storedAuthCode);
        if (authCodesEqual) {
            return isAuthorized();
        }

        return false;
    }

    /**
     * Runs a sync of the given type with the server.
     *
     * @param syncType   the sync type
     * @param identifier why the sync is occurring
     * @param completion optional completion
     */
    public void updateKey(@NonNull final EKSyncType syncType, @NonNull String identifier, @Nullable final UUErrorDelegate completion) {
        final SPServiceLevel serviceLevel = getServiceLevel();
        // The service level and field header version are captured before the sync. The post-sync
        // checks compare them with the new values to detect a Pro-to-Basic downgrade or a header
        // change.
        final String fieldHeaderVersion = database.getFieldHeaderVersion();

        // server will send broadcast start when sync actually starts
        server.updateKey(syncType, identifier, this::broadcastSyncStarted, summary -> onSyncFinished(syncType, completion, serviceLevel, fieldHeaderVersion, summary));
    }

    /**
     * Dispatches a broadcast notification to inform observers sync has just started.
     *
     * @param summary the sync summary calling this method
     */
    private void broadcastSyncStarted(@Nullable EKSyncSummary summary) {
        // Sent to local receivers only. The summary may be null.
        Intent intent = new Intent(ACTION_SYNC_STARTED);
        intent.putExtra(EXTRA_SYNC_SUMMARY, summary);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handles the end of a sync, queueing it again when it was skipped.
     */
    private void onSyncFinished(@NonNull final EKSyncType syncType, final UUErrorDelegate completion, final SPServiceLevel serviceLevel, final String fieldHeaderVersion, EKSyncSummary summary) {
        // A null summary is treated as carrying no error.
        UUError error = summary != null ? summary.getError() : null;
        if (EKError.shouldRescheduleSkippedSync(error)) {
            // A skipped sync is queued and the caller gets the skip error at once. No key state is
            // resolved and no completion broadcast is sent for this round;
            // postSyncCompleteBroadcast of the sync that is running picks up the queued type
            // later.
            queueSyncType(syncType);
            f.c(completion, error);
            return;
        }

        // The chain continues as key state resolution, then the downgrade check, then the field
        // header check, then the completion. Each of the two checks runs its continuation on a
        // background thread.
        resolveKeyState(error, (state) -> onServiceLevelSynced(serviceLevel, fieldHeaderVersion, summary, completion, state));
    }

    private void onServiceLevelSynced(SPServiceLevel serviceLevel, String fieldHeaderVersion, EKSyncSummary summary, UUErrorDelegate completion, EKKeyState state) {
        // The service level read before the sync is compared with the current one inside
        // checkServiceLevelDowngrade.
        checkServiceLevelDowngrade(serviceLevel, () -> checkFieldHeadersThenComplete(fieldHeaderVersion, summary, state, completion));
    }

    private void checkFieldHeadersThenComplete(String fieldHeaderVersion, EKSyncSummary summary, EKKeyState state, UUErrorDelegate completion) {
        // The header version captured before the sync is passed on so the change check can compare
        // it with the database's current value.
        checkFieldHeaderVersion(fieldHeaderVersion, () -> completeSync(summary, state, completion));
    }

    private void completeSync(EKSyncSummary summary, EKKeyState state, UUErrorDelegate completion) {
        // Forwards to postSyncCompleteBroadcast, which can start another sync instead of
        // broadcasting.
        postSyncCompleteBroadcast(summary, state, completion);
    }

    /**
     * Runs the pending sync if one was queued, otherwise notifies the completion, broadcasts the sync completion and
     * stores the key state.
     */
    private void postSyncCompleteBroadcast(@Nullable EKSyncSummary summary, @NonNull EKKeyState state, @Nullable UUErrorDelegate completion) {
        if (summary == null) {
            UULog.debug(EKFramework.class, "postSyncCompleteBroadcast", "Summary is null, this should never happen but we code against it.");
            return;
        }

        // The pending type is read and cleared in two separate synchronized calls. A type queued
        // between them lands in the cleared slot and waits for the next completed sync.
        EKSyncType pendingType = getPendingSyncType();
        clearPendingSyncType();
        // Only the last sync of a chain reports. With a pending type, the same completion is
        // handed to the follow-up updateKey, so the caller sees the final sync's error. No
        // broadcast is sent and the key state is not stored for this round.
        if (pendingType == null) {
            f.c(completion, summary.getError());
            Intent intent = new Intent(ACTION_SYNC_COMPLETE);
            intent.putExtra(EXTRA_SYNC_SUMMARY, summary);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // The key state is stored after the broadcast. setKeyState sends its own change
            // broadcast only if the state differs.
            setKeyState(state);
        } else {
            updateKey(pendingType, "PendingSync", completion);
        }
    }

    /**
     * Queues up or changes the pending sync type
     *
     * @param type
     */
    private synchronized void queueSyncType(@NonNull EKSyncType type) {
        // Merges a new request into the single pending slot. An empty slot takes the new type.
        // Full always overwrites. Update overwrites anything except a pending Full. Every other
        // combination clears the server's sync timestamps for the new type and leaves Update
        // pending. For example, Update arriving while Full is pending clears the timestamps for
        // Update and sets Update.
        EKSyncType pending = pendingSyncType;
        if (pending == null) {
            pendingSyncType = type;
            return;
        }

        // Full overwrites whatever is pending.
        if (type == EKSyncType.Full) {
            pendingSyncType = type;
            return;
        }

        if (type == EKSyncType.Update && pending != EKSyncType.Full) {
            pendingSyncType = type;
            return;
        }

        // This path is reached when the first two rules do not apply. That includes Update
        // arriving while Full is pending, and any type other than Full or Update arriving while
        // anything is pending.
        server.clearSyncTimestampsForPendingSync(type);
        pendingSyncType = EKSyncType.Update;
    }

    @Nullable
    private synchronized EKSyncType getPendingSyncType() {
        // The getter and clearer share the object lock with queueSyncType, so no access to the
        // slot overlaps another.
        return pendingSyncType;
    }

    private synchronized void clearPendingSyncType() {
        pendingSyncType = null;
    }

    /**
     * Resolves a key state based on the error coming out of a completed sync
     *
     * @param error      the error
     * @param completion the completion delegate
     */
    private void resolveKeyState(@Nullable final UUError error, @NonNull final UUNonNullObjectDelegate<EKKeyState> completion) {
        // Starts from the stored state. No error gives Active, and a key-disabled error deletes
        // all cookies and gives Disabled. Any other error keeps the stored state. An invalidated
        // authorization triggers a background reset, and the completion fires only after the
        // reset, with AuthorizationInvalidated.
        EKKeyState state = keyState();
        boolean resetting = false;

        if (error != null) {
            if (SPError.isAuthorizationInvalidatedError(error)) {
                // auth was invalidated, reset it
                resetting = true;
                // The resetting flag stops the completion from running a second time at the end of
                // the method.
                resetAuthorization("updateKey", () -> k.a(completion, EKKeyState.AuthorizationInvalidated));
            } else if (SPError.isKeyDisabledError(error)) {
                // key was disabled
                database.deleteAllCookies();
                state = EKKeyState.Disabled;
            }
        } else {
            state = EKKeyState.Active;
        }

        if (!resetting) {
            k.a(completion, state);
        }
    }

    /**
     * Handles a downgrade from Pro to Basic, then runs the runnable in the background.
     *
     * @param previousServiceLevel the service level prior to sync
     */
    private void checkServiceLevelDowngrade(@NonNull SPServiceLevel previousServiceLevel, @NonNull Runnable postRunnable) {
        // Only the Pro-to-Basic transition triggers cleanup. Pro to ProDemo, for example, does
        // not.
        SPServiceLevel currentServiceLevel = getServiceLevel();
        if (previousServiceLevel == SPServiceLevel.Pro && currentServiceLevel == SPServiceLevel.Basic) {
            handleServiceLevelDowngrade();
        }

        // The continuation always runs on a background thread, whether or not a downgrade was
        // handled.
        UUThread.runOnBackgroundThread(postRunnable);
    }

    private void handleServiceLevelDowngrade() {
        UULog.debug(EKFramework.class, "updateKey", "SERVICE LEVEL DOWNGRADED");
        // Both the database and the server get to drop data that belongs to the Pro level.
        database.handleServiceLevelDowngrade();
        server.handleServiceLevelDowngrade();
    }

    /**
     * Sends a local broadcast when a Pro user's field header version changed, then runs the runnable in the
     * background.
     *
     * @param oldFieldHeaderVersion the field header version prior to sync
     */
    private void checkFieldHeaderVersion(@NonNull String oldFieldHeaderVersion, @NonNull Runnable postRunnable) {
        String newFieldHeaderVersion = database.getFieldHeaderVersion();
        // The broadcast needs all three of the following: a non-empty previous version, Pro
        // service level, and a changed version. For example, "" to "7" is silent because it is the
        // first download, while "6" to "7" on Pro broadcasts.
        if (UUString.isNotEmpty(oldFieldHeaderVersion) && getServiceLevel() == SPServiceLevel.Pro && !UUString.areEqual(oldFieldHeaderVersion, newFieldHeaderVersion)) {
            Intent intent = new Intent(ACTION_FIELD_HEADERS_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        UUThread.runOnBackgroundThread(postRunnable);
    }

    /**
     * Keybox operation has finished.
     *
     * @param summary         the summary
     * @param refreshSnapshot when true the remote snapshot is fetched first
     * @param delegate        the delegate
     */
    private void onPostKeyboxOperation(EKDeviceSessionSummary summary, boolean refreshSnapshot, EKDeviceCommDelegate delegate) {
        // Runs on the main thread. Exit code 0 picks one of four follow-ups. Any other code syncs
        // only when trackings are waiting for upload. The caller is notified at the end, except on
        // the snapshot branch, which notifies from its own callback.
        boolean dontNotify = false;
        if (summary.exitCode == 0) {
            if (summary.action == EKDeviceAction.ObtainKey) {
                // delay the sync past the data at the door tracking grace period
                long delay = database.dataAtTheDoorTrackingGraceMillis() + 100;
                UUTimer.startTimer("PostObtainKeySync", delay, null, (timer, userInfo) -> onDelayedPostObtainKey(summary, timer, userInfo));
            } else if (refreshSnapshot && (summary.action == EKDeviceAction.ReleaseShackle || summary.action == EKDeviceAction.AddToInventory || summary.action == EKDeviceAction.ReadActivity)) {
                // the delegate is notified once the remote snapshot arrives
                server.getRemoteKeyboxSnapshot(summary.getDeviceSerialNumber(), (error, snapshot) -> onRemoteSnapshotFetched(summary, delegate, error, snapshot));
                // The snapshot callback takes over the notification, so the final call here is
                // skipped.
                dontNotify = true;
            } else if(summary.action == EKDeviceAction.ProgramKeybox ||
                    summary.action == EKDeviceAction.AddToInventory ||
                    summary.action == EKDeviceAction.ReadActivity)  {

                // save keybox read date for programming, add to inventory, and read activity only
                database.updateKeyboxReadTime(summary);
                // AddToInventory and ReadActivity reach this branch only when refreshSnapshot is
                // false. With the flag set, the snapshot branch above catches them first.
                updateKey(EKSyncType.Update, "PostKeyboxSuccess-" + summary.action.name(), null);
            } else {
                updateKey(EKSyncType.Update, "PostKeyboxSuccess-" + summary.action.name(), null);
            }
        } else {
            // sync only when trackings are waiting for upload
            if (database.listTrackingsPendingUpload(1).size() > 0) {
                // The limit of 1 means the database only checks that at least one pending tracking
                // exists.
                updateKey(EKSyncType.Update, "PostKeyboxFailurePendingTrackings-" + summary.action.name(), null);
            }
        }

        if (!dontNotify) {
            delegate.onDeviceOperationCompleted(summary);
        }
    }

    /**
     * Logs information based on the device session summary returned from a device communication callback.
     *
     * @param isKeyboxOperation false for DK operations
     */
    private void logKeyboxOperationFinished(@NonNull final EKDeviceSessionSummary summary, final boolean isKeyboxOperation) {
        // Exit codes are logged in hex, so an exit code of 255 appears as "FF". A null action
        // becomes "Unknown" only on the failure branch. On the success branch a null action
        // throws, and the catch block logs that exception.
        String prefix = isKeyboxOperation ? "Keybox operation" : "DKKeybox operation";

        try {
            if (summary.exitCode == 0) {
                logTrace("EKFramework", prefix + " success, action: " + summary.getAction().name());
            } else {
                String action = summary.getAction() != null ? summary.getAction().name() : "Unknown";
                logTrace("EKFramework", prefix + " failed, exitCode: " + String.format(Locale.US, "%X", summary.exitCode) + ", action: " + action);
            }
        } catch (Exception e) {
            UULog.error(EKFramework.class, prefix + " logKeyboxOperationFinished", e);
        }
    }

    private void onDelayedPostObtainKey(EKDeviceSessionSummary summary, UUTimer timer, Object userInfo) {
        // The timer and its user info are not read here. Only the action name goes into the sync
        // identifier.
        updateKey(EKSyncType.Update, "PostKeyboxSuccessDelayed-" + summary.action.name(), null);
    }

    private void onRemoteSnapshotFetched(final EKDeviceSessionSummary summary, final EKDeviceCommDelegate delegate, final UUError error, final EKDeviceSnapshot snapshot) {
        // The fetched software fields are merged only into a snapshot that already exists locally.
        // saveSoftwareSnapshot also starts an update sync, so a successful merge leads to two
        // update requests.
        if (error == null && snapshot != null) {
            EKDeviceSnapshot existing = database.getDeviceSnapshot(summary.getDeviceSerialNumber());
            if (existing != null) {
                existing.mergeSoftwareProgrammingFields(snapshot);
                saveSoftwareSnapshot(existing);
            }
        }

        updateKey(EKSyncType.Update, "PostKeyboxSuccessAfterSnapshot-" + summary.action.name(), null);
        // The caller is notified whether or not the fetch succeeded, and only after the sync
        // request.
        delegate.onDeviceOperationCompleted(summary);
    }

    /**
     * Parses and processes an update code.
     *
     * @param url the update code
     * @return true when the code was processed
     */
    public boolean processUpdateCode(@Nullable String url) {
        // An unparseable code and a code the database refuses both return false, and neither
        // leaves a timestamp or a tracking behind.
        EKUpdateCode code = EKUpdateCode.parse(url);
        if (code == null) {
            return false;
        }

        boolean result = database.processUpdateCode(code);

        if (!result) {
            return false;
        }

        // The timestamp is written only after the database has accepted the code. logKeyState
        // reads it back, with -1 meaning absent.
        database.setSecureLong(EKStorageKeys.UpdateCodeTimestamp, System.currentTimeMillis());

        database.addTracking(EKTrackingAction.EnterUpdateCode);
        return true;
    }

    public boolean isValidUpdateCode(@Nullable String url) {
        EKUpdateCode code = EKUpdateCode.parse(url);
        if (code == null) {
            return false;
        }

        // Checks without applying, so nothing is stored or tracked.
        return database.canProcessUpdateCode(code);
    }

    /**
     * Get the current timestamp for when the update code was entered.
     *
     * @return
     */
    public long getUpdateCodeTimestamp() {
        return database.getUpdateCodeTimestamp();
    }

    /**
     * For testing assigned hotsheet type.
     *
     * @param completion what to do next
     */
    public void assignRandomHotsheets(@NonNull final Runnable completion) {
        // Both test helpers run their SQL on a background thread and call the completion on the
        // main thread.
        UUThread.runOnBackgroundThread(() -> assignRandomHotsheetsInternal(completion));
    }

    /**
     * For testing personal listings.
     *
     * @param completion what to do next
     */
    public void assignRandomPersonals(@NonNull final Runnable completion) {
        UUThread.runOnBackgroundThread(() -> assignRandomPersonalsInternal(completion));
    }

    @Nullable
    public Pair<Long, Long> getKeyConfigExpirationWindow() {
        return database.getKeyConfigExpirationWindow();
    }

    public boolean isUpdateCodeUpdatedForToday() {
        return database.isUpdateCodeUpdatedForToday();
    }

    public boolean isKeyUpdated() {
        return database.isKeyUpdated();
    }

    /**
     * This tells us if a sync is currently in process.
     *
     * @return true while a sync is active
     */
    public synchronized boolean isSyncActive() {
        // This method locks on the framework instance, which is the same lock the pending sync
        // slot uses.
        return server.isSyncActive();
    }

    /**
     * Returns the last sync time of the given sync group.
     *
     * @return the last sync for group in millis
     */
    public long getLastSyncTime(@NonNull EKSyncGroup group) {
        // The last sync time is read from the server. hasDownloadedListings and
        // hasDownloadedRoster treat a value of 0 or less as "never synced".
        return server.lastSyncTime(group);
    }

    /**
     * Clears the last updated timestamp of a sync group.
     *
     * @param group the group
     */
    public void clearSyncGroupTimestamp(@NonNull EKSyncGroup group) {
        server.clearLastUpdated(group);
    }

    /**
     * Returns the saved pin when it was saved today, otherwise an empty string.
     *
     * @return the saved pin
     */
    public String fetchPin() {
        // The pin is valid only on the same calendar day in the device's default time zone. A pin
        // saved yesterday at 23:59 returns "" today.
        long savedPinDateTimestampMillis = secureStorage.getSecureLong(EKStorageKeys.SavedPinDate);
        if (UUDate.isToday(savedPinDateTimestampMillis, TimeZone.getDefault())) {
            return secureStorage.getSecureString(EKStorageKeys.SavedPin);
        }

        return "";
    }

    public void clearPin() {
        // Writes null and 0 instead of removing the entries. A stored date of 0 is not today, so
        // fetchPin returns "".
        secureStorage.setSecureString(EKStorageKeys.SavedPin, null);
        secureStorage.setSecureLong(EKStorageKeys.SavedPinDate, 0L);
    }

    public void setPromoEnabled(boolean isPro) {
        // The promo flag and its getter pass straight through to the database.
        database.setPromoModeEnabled(isPro);
    }

    public boolean isPromoModeEnabled() {
        return database.isPromoModeEnabled();
    }

    /**
     * @return count of unviewed showings
     */
    public int getShowingNotificationCount() {
        return database.numberOfUnviewedShowings();
    }

    public int getBackreadCount() {
        return database.getBackreadCount();
    }

    public int getBadgeCount() {
        // Adds unread messages, a constant zero, unread buyer feedback and unviewed showings. For
        // example, 2 + 0 + 1 + 3 gives 6.
        return countUnreadMessages() + 0 + countUnreadBuyerFeedback() + getShowingNotificationCount();
    }

    /**
     * The agent first name.
     *
     * @return the current agent first name
     */
    @NonNull
    public String getCurrentAgentFirstName() {
        SPAgentBranding agentBranding = getCurrentAgentBranding();
        // A missing branding record is passed as null to UUString.safeString.
        return UUString.safeString(agentBranding != null ? agentBranding.getFirstName() : null);
    }

    /**
     * Gets current agent photo URL
     *
     * @return the current agent photo url
     */
    @NonNull
    public String getCurrentAgentPhotoURL() {
        SPAgentBranding agentBranding = getCurrentAgentBranding();
        return UUString.safeString(agentBranding != null ? agentBranding.getPhotoUrl() : null);
    }

    /**
     * Gets bill pay url from the JWT claims
     *
     * @return the bill pay url
     */
    public String getSupraBillPayUrl() {
        // Reads a JWT claim. getBillPayUrl below reads a separate value kept by the database.
        return secureStorage.getSecureString(SPSecureStorageKeys.JwtClaimBillPayUrl, null);
    }

    public boolean getIsInCollection() {
        // The defaults when a claim is absent differ. In-collection defaults to false, while the
        // ESync role and the paid flag below default to true.
        return secureStorage.getSecureBoolean(SPSecureStorageKeys.JwtClaimInCollection, false);
    }

    public boolean hasESyncRole() {
        return secureStorage.getSecureBoolean(SPSecureStorageKeys.JwtClaimESyncRole, true);
    }

    public boolean isSupraPaid() {
        return secureStorage.getSecureBoolean(SPSecureStorageKeys.JwtClaimSupraPaid, true);
    }

    @Nullable
    public String getBillPayUrl() {
        return database.getBillPayUrl();
    }

    public void setBillPayUrl(@Nullable String billPayUrl) {
        database.setBillPayUrl(billPayUrl);
    }

    @Nullable
    public String getSuprawebUrl() {
        return database.getSuprawebUrl();
    }

    public void setSupraWebUrl(@Nullable String suprauri) {
        database.setSupraWebUrl(suprauri);
    }

    /**
     * Asks the server for the bill pay web page.
     *
     * @param redirectUri the uri the web page will direct to when done
     * @param completion  what to do when complete
     */
    public void getBillPayWebPage(@NonNull String redirectUri, @NonNull final UUObjectDelegate completion) {
        // The page result is passed to the completion as it arrives.
        server.getBillPayWebPage(redirectUri, (page) -> l.c(completion, page));
    }

    public void queryBuyerFeedbackGroupedByListing(@NonNull SPQueryPageRequest request, @Nullable String searchText, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingFeedbackGroup>> completion) {
        // The query methods below pass the request and search text to the database. The paged
        // result goes to the completion.
        database.queryBuyerFeedbackGroupedByListing(request, searchText, (result) -> l.c(completion, result));
    }

    public void queryBuyerFeedbackGroupedByBuyer(@NonNull SPQueryPageRequest request, @Nullable String searchText, @NonNull final UUObjectDelegate<SPQueryPageResult<EKBuyerFeedbackGroup>> completion) {
        database.queryBuyerFeedbackGroupedByBuyer(request, searchText, (result) -> l.c(completion, result));
    }

    public void queryHotsheetListings(@NonNull SPQueryPageRequest request, @Nullable String searchText, @NonNull UUObjectDelegate<SPQueryPageResult<com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary>> completion) {
        database.queryHotsheetListings(request, searchText, (result) -> l.c(completion, result));
    }

    public void queryPersonalListings(@NonNull SPQueryPageRequest request, @Nullable String searchText, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingAggregateRatingSummary>> completion) {
        database.queryPersonalListings(request, searchText, (result) -> l.c(completion, result));
    }

    public void queryRoster(@NonNull SPQueryPageRequest request, @NonNull String searchText, @NonNull UUObjectDelegate<SPQueryPageResult<EKAgent>> completion) {
        database.queryRoster(request, searchText, (result) -> l.c(completion, result));
    }

    public void queryRosterGrouped(@NonNull SPQueryPageRequest request, @NonNull String searchText, @NonNull UUObjectDelegate<SPQueryPageResult<EKAgentGroup>> completion) {
        queryRoster(request, searchText, (result) -> {
            // The grouped page keeps the original request and total record count, so the total
            // counts agents, not groups. A null result stays null.
            SPQueryPageResult<EKAgentGroup> groupedResult = null;
            if (result != null) {
                groupedResult = new SPQueryPageResult<>(result.getRequest());
                groupedResult.setPageResult(EKAgentGroup.groupAgents(result));
                groupedResult.setTotalRecords(result.getTotalRecords());
            }

            l.b(completion, groupedResult);
        });
    }

    /**
     * Uploads the keyholder photo.
     *
     * @param photoPath  the photo path
     * @param completion receives the updated branding
     */
    public void uploadKeyholderPhoto(@NonNull String photoPath, @NonNull final UUErrorObjectDelegate<SPAgentBranding> completion) {
        // The error and the updated branding are both delivered on the main thread.
        server.uploadKeyholderPhoto(photoPath, (error, branding) -> UUThread.runOnMainThread(() -> h.b(completion, error, branding)));
    }

    /**
     * Uploads the keyholder phone and email.
     *
     * @param emailAddress the email address
     * @param phoneNumber  the phone number
     * @param completion   receives the updated branding
     */
    public void uploadKeyholderEmailPhone(@NonNull String emailAddress, @NonNull String phoneNumber, @NonNull final UUErrorObjectDelegate<SPAgentBranding> completion) {
        server.uploadKeyholderEmailPhone(emailAddress, phoneNumber, (error, branding) -> UUThread.runOnMainThread(() -> h.b(completion, error, branding)));
    }

    public boolean isListingRosterSupported() {
        return database.isListingRosterSupported();
    }

    public boolean isDownloadRosterEnabled() {
        return database.isDownloadRosterEnabled();
    }

    public boolean isDownloadListingsEnabled() {
        return database.isDownloadListingsEnabled();
    }

    public boolean isAuthCodeValid(String code) {
        // Only checks the code's format through SPApi. No server call is made.
        return SPApi.isValidAuthorizationCode(code);
    }

    public void listBuyerSummaries(@NonNull String searchText, @NonNull final UUObjectDelegate<SPQueryPageResult<EKBuyerCheckedSummary>> completion) {
        SPQueryPageRequest request = new SPQueryPageRequest();
        request.setOffset(0);
        // Integer.MAX_VALUE as the limit fetches every matching buyer in a single page, sorted by
        // last name and then first name.
        request.setLimit(Integer.MAX_VALUE);
        request.addSortBy("last_name", true);
        request.addSortBy("first_name", true);
        database.listBuyerSummaries(request, searchText, (result) -> l.c(completion, result));
    }

    public void listBuyerRecommendedSummaries(@NonNull String searchText, @NonNull String mlsId, @NonNull final UUObjectDelegate<SPQueryPageResult<EKBuyerCheckedSummary>> completion) {
        SPQueryPageRequest request = new SPQueryPageRequest();
        request.setOffset(0);
        request.setLimit(Integer.MAX_VALUE);
        request.addSortBy("last_name", true);
        request.addSortBy("first_name", true);
        database.listBuyerRecommendedSummaries(request, searchText, mlsId, (result) -> l.c(completion, result));
    }

    @Nullable
    public EKBuyer findBuyerByEmail(@NonNull String emailAddress) {
        // The lookups below read the database synchronously on the calling thread.
        return database.findBuyerByEmail(emailAddress);
    }

    @NonNull
    public ArrayList<String> listAllBuyerEmails() {
        return database.listAllBuyerEmails();
    }

    public boolean haveSavedSearchesForBuyer(@Nullable EKBuyer buyer) {
        return database.haveSavedSearchesForBuyer(buyer);
    }

    public void querySavedSearch(@NonNull SPQueryPageRequest request, @NonNull EKListingSearch search, @NonNull final UUObjectDelegate<SPQueryPageResult<EKListingSavedSearchSummary>> completion) {
        // Ensure that the api is not retrying.
        remoteData.clearLastFailureTimes();
        // Clearing failure times and the pending queue first makes this query go out fresh instead
        // of being held back by earlier failures.
        remoteData.clearPendingQueue();
        database.querySavedSearch(request, search, (result) -> l.c(completion, result));
    }

    public void searchListings(@NonNull SPQueryPageRequest request, @NonNull EKListingSearch search, @NonNull final UUObjectDelegate<SPQueryPageResult<com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary>> completion) {
        // Ensure that the api is not retrying.
        remoteData.clearLastFailureTimes();
        // The same clearing as querySavedSearch, so the search is not held back by earlier
        // failures.
        remoteData.clearPendingQueue();
        database.searchListings(request, search, (result) -> l.c(completion, result));
    }

    /**
     * Simply call to clear all listing searches.
     */
    public void clearListingSearches() {
        // Both the search inputs table and the saved search table are emptied.
        database.truncateTable(EKListingSearchInput.class);
        database.truncateTable(EKListingSearch.class);
    }

    public void deleteListingSearch(@NonNull EKListingSearch search) {
        // Deleting and listing saved searches pass through to the database; the list goes to the
        // completion.
        database.deleteListingSearch(search);
    }

    public void listSavedSearches(@Nullable EKBuyer buyer, @NonNull UUListDelegate<EKListingSearch> completion) {
        database.listSavedSearches(buyer, (searches) -> j.c(completion, searches));
    }

    private void assignRandomHotsheetsInternal(@NonNull final Runnable completion) {
        // Test helper. The first 100 mls_id values returned by a query without ORDER BY are placed
        // in an IN clause, and those listings get hotsheet_type 'A'.
        UUSqlArgs args = UUSql.formatWhereInClause("mls_id", database.listSingleStringColumn("SELECT mls_id FROM splisting LIMIT 100", null));
        // The generated WHERE fragment is reused after the UPDATE prefix, and its bound arguments
        // still line up.
        args.where = "UPDATE splisting SET hotsheet_type = 'A' WHERE " + args.where;
        database.execSql(args.where, args.whereArgs);
        UUThread.runOnMainThread(completion);
    }

    private void assignRandomPersonalsInternal(@NonNull final Runnable completion) {
        // LIMIT 500,100 skips 500 rows and takes the next 100, so this test helper leaves the
        // first 500 listings alone.
        UUSqlArgs args = UUSql.formatWhereInClause("mls_id", database.listSingleStringColumn("SELECT mls_id FROM splisting LIMIT 500,100", null));
        args.where = "UPDATE splisting SET is_personal = 1 WHERE " + args.where;
        database.execSql(args.where, args.whereArgs);
        UUThread.runOnMainThread(completion);
    }

    public void getListing(@NonNull String listingMlsId, @NonNull UUObjectDelegate<EKListing> completion) {
        // The short overloads differ only in their flags. getListing asks for the counts update,
        // getListingOnly asks for neither count, and neither asks for the showing count.
        getListing(listingMlsId, null, false, true, completion);
    }

    public void getListingOnly(@NonNull String listingMlsId, @NonNull UUObjectDelegate<EKListing> completion) {
        getListing(listingMlsId, null, false, false, completion);
    }

    public void getListing(@NonNull String listingMlsId, @Nullable Long aalListing, @NonNull UUObjectDelegate<EKListing> completion) {
        getListing(listingMlsId, aalListing, false, true, completion);
    }

    public void getListing(@NonNull String listingMlsId, @Nullable Long aalListing, boolean needsShowingCount, boolean needsCountsUpdate, @NonNull UUObjectDelegate<EKListing> completion) {
        // Ensure that the api is not retrying.
        remoteData.clearLastFailureTimes();
        // Retries are cleared before the fetch, as in the search methods.
        remoteData.clearPendingQueue();
        database.getListing(listingMlsId, aalListing, needsShowingCount, needsCountsUpdate, (listing) -> l.c(completion, listing));
    }

    public void refreshRecommendedTo(@Nullable EKListing listing, @NonNull UUObjectDelegate<EKListing> completion) {
        // The completion gets the listing as the database filled it.
        database.fillRecommendedTo(listing, (filledListing) -> l.c(completion, filledListing));
    }

    public void recommendListingToBuyers(@NonNull String mlsId, @NonNull ArrayList<EKBuyer> buyers) {
        // The local change is saved first and then an update sync is requested so the server
        // receives it. recommendListingsToBuyer, saveBuyer and deleteBuyer follow the same
        // pattern.
        database.recommendListingToBuyers(mlsId, buyers);
        updateKey(EKSyncType.Update, "RecommendListingToBuyers", null);
    }

    public void recommendListingsToBuyer(@NonNull EKBuyer buyer, @NonNull ArrayList<String> mlsIds) {
        database.recommendListingsToBuyer(buyer, mlsIds);
        updateKey(EKSyncType.Update, "RecommendListingsToBuyer", null);
    }

    public boolean requireCbsInput() {
        return database.requireCbsInput();
    }

    public boolean isServiceLevelNonMember() {
        return database.isServiceLevelNonMember();
    }

    @NonNull
    public SPServiceLevel getServiceLevel() {
        return database.getServiceLevel();
    }

    public boolean canLoadDataAtTheDoor(@NonNull EKDeviceSessionSummary summary) {
        // Only the service level decides. Pro, Basic and ProDemo can load data at the door, and
        // every other level cannot.
        switch (getServiceLevel()) {
            case Pro:
            case Basic:
            case ProDemo:
                return true;
            default:
                return false;
        }
    }

    public boolean canRecommendListings() {
        SPServiceLevel serviceLevel = getServiceLevel();
        boolean buyerModuleEnabled = isBuyerModuleEnabled();
        // Requires a Pro-type level and the buyer module. ProDemo counts as Pro here.
        return (serviceLevel == SPServiceLevel.Pro || serviceLevel == SPServiceLevel.ProDemo) && buyerModuleEnabled;
    }

    public int countListings() {
        // The count and branding methods below read the database synchronously.
        return database.countListings();
    }

    public int countRoster() {
        return database.countRoster();
    }

    @Nullable
    public SPAgentBranding getCurrentAgentBranding() {
        return database.getCurrentAgentBranding();
    }

    public void listRecommendations(@NonNull final SPQueryPageRequest request, @NonNull EKBuyer buyer, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingRatingSummary>> completion) {
        // Recommended homes and saved-and-rated homes are both paged database queries, and the
        // result goes to the completion.
        database.listRecommendedHomes(request, buyer, (result) -> l.c(completion, result));
    }

    public void listSavedAndRatedHomes(@NonNull final SPQueryPageRequest request, @NonNull EKBuyer buyer, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingRatingSummary>> completion) {
        database.listSavedAndRatedHomes(request, buyer, (result) -> l.c(completion, result));
    }

    public void saveListingSearch(@NonNull final EKListingSearch search) {
        // The one-argument form saves without a completion. The forms with a completion move it to
        // the main thread.
        database.saveListingSearch(search);
    }

    public void saveListingSearch(@NonNull EKListingSearch listingSearch, @NonNull ArrayList<EKBuyer> buyers, @NonNull Runnable completion) {
        database.saveListingSearch(listingSearch, buyers, () -> UUThread.runOnMainThread(completion));
    }

    public void saveListingSearchNoBuyer(@NonNull EKListingSearch listingSearch, @NonNull Runnable completion) {
        database.saveListingSearchNoBuyer(listingSearch, () -> UUThread.runOnMainThread(completion));
    }

    public void queryBuyers(@NonNull SPQueryPageRequest request, @NonNull String searchText, @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyer>> completion) {
        // The buyer page goes to the completion.
        database.queryBuyers(request, searchText, (result) -> l.c(completion, result));
    }

    public void saveBuyer(@NonNull EKBuyer buyer) {
        database.saveBuyer(buyer);
        updateKey(EKSyncType.Update, "UpdateBuyer", null);
    }

    public void deleteBuyer(@NonNull EKBuyer buyer) {
        database.deleteBuyer(buyer);
        updateKey(EKSyncType.Update, "DeleteBuyer", null);
    }

    public void listKeyboxLog(int offset, int limit, @NonNull final UUListDelegate<EKDeviceSessionSummary> completion) {
        // Log items are delivered on the main thread. The same holds for inventory, snapshots and
        // the sync log below.
        database.listKeyboxLog(offset, limit, (items) -> UUThread.runOnMainThread(() -> completion.onCompleted(items)));
    }

    public void listDeviceActivity(long serialNumber, @NonNull final UUListDelegate<EKDeviceActivity> completion) {
        database.listKeyboxActivity(serialNumber, (items) -> UUThread.runOnMainThread(() -> j.b(completion, items)));
    }

    public boolean hasDeviceActivity(long serialNumber) {
        // Synchronous database check.
        return database.hasDeviceActivity(serialNumber);
    }

    /**
     * Lists each inventory item along with summary information from the most recent snapshot
     *
     * @param completion receives the inventory summaries
     */
    public void listKeyboxInventory(@NonNull final UUListDelegate<EKDeviceSnapshotSummary> completion) {
        database.listKeyboxInventorySummaries((items) -> UUThread.runOnMainThread(() -> completion.onCompleted(items)));
    }

    public void listListingInventory(ArrayList<EKDeviceSnapshotSummary> snapshots, @NonNull UUObjectDelegate<HashMap<String, EKListingSummary>> completion) {
        // An empty list gets null at once, on the caller's thread. A non-empty list gets the
        // summaries later, on the main thread, so callers must handle both null and asynchronous
        // delivery.
        if (snapshots.size() > 0) {
            database.listListingInventorySummaries(snapshots, (summaries) -> UUThread.runOnMainThread(() -> completion.onCompleted(summaries)));
        } else {
            completion.onCompleted(null);
        }
    }

    public void getDeviceSnapshot(long serialNumber, @NonNull UUObjectDelegate<EKDeviceSnapshot> completion) {
        // The snapshot is delivered on the main thread.
        database.getDeviceSnapshot(serialNumber, (snapshot) -> UUThread.runOnMainThread(() -> completion.onCompleted(snapshot)));
    }

    public void saveSoftwareSnapshot(@NonNull EKDeviceSnapshot snapshot) {
        // The saved snapshot reaches the server through the update sync that follows.
        database.updateSoftwareSnapshot(snapshot);
        updateKey(EKSyncType.Update, "SaveSoftwareSnapshot", null);
    }

    /**
     * Flags the snapshot summaries having programming cookies as pending programming requests.
     *
     * @param snapshotsRequested inventory items
     */
    public void setPendingProgrammingRequests(ArrayList<EKDeviceSnapshotSummary> snapshotsRequested) {
        // The items are changed in place. A matching serial number sets the flag to true, and
        // items that do not match are left as they were, so an earlier true is never cleared here.
        HashSet<Long> pendingProgrammingRequests = database.listSerialNumbersHavingProgrammingCookies();
        for (EKDeviceSnapshotSummary itemRequested : snapshotsRequested) {
            if (pendingProgrammingRequests.contains(itemRequested.getSerialNumber())) {
                itemRequested.setPendingProgReq(true);
            }
        }
    }

    public long getInventoryChangeDate() {
        // The inventory change date and the message list are plain database reads.
        return database.getInventoryChangeDate();
    }

    public ArrayList<EKMessage> listMessages() {
        return database.listMessages();
    }

    public void deleteMessage(@NonNull EKMessage message, @NonNull EKErrorDelegate completion) {
        // A soft delete. The row is kept and flagged, and the completion gets a null error on the
        // main thread.
        message.setDeletedByUser(true);
        database.updateObject(EKMessage.class, message);
        notifyErrorDelegate(null, completion);
    }

    /**
     * Lists showings
     *
     * @param completion the completion
     */
    public void listShowings(@NonNull UUListDelegate<EKShowingSummary> completion) {
        SPQueryPageRequest request = new SPQueryPageRequest();
        request.setOffset(0);
        request.setLimit(Integer.MAX_VALUE);
        request.addSortBy("showing_start", false);
        // Fetches every showing in one page sorted on showing_start. A null result or a null page
        // gives the caller an empty list.
        database.listShowings(request, result -> {
            ArrayList<EKShowingSummary> summaries = result != null ? result.getPageResult() : null;
            j.c(completion, summaries != null ? summaries : new ArrayList<>());
        });
    }

    public void deleteShowing(@NonNull EKShowing showing, @NonNull EKErrorDelegate completion) {
        // A soft delete, as for messages.
        showing.setHasBeenDeleted(true);
        database.updateObject(EKShowing.class, showing);
        notifyErrorDelegate(null, completion);
    }

    public void saveShowingFeedback(@NonNull EKShowingFeedback feedback) {
        // The feedback is inserted and then sent by the update sync that follows.
        database.insertObject(EKShowingFeedback.class, feedback);
        updateKey(EKSyncType.Update, "SaveShowingFeedback", null);
    }

    public void getShowing(@NonNull EKShowingSummary summary, @NonNull UUObjectDelegate<EKShowing> completion) {
        // The showing found for the summary goes to the completion.
        database.getShowing(summary, showing -> l.c(completion, showing));
    }

    public void listSyncLog(int offset, int limit, @NonNull final UUListDelegate<EKSyncSummary> completion) {
        // The sync log is delivered on the main thread. listDebugLog below reads synchronously.
        database.listSyncLog(offset, limit, (items) -> UUThread.runOnMainThread(() -> completion.onCompleted(items)));
    }

    public ArrayList<SPLogEntry> listDebugLog(int offset, int limit) {
        return database.listDebugLog(offset, limit);
    }

    public void listDebugLogs(int offset, int limit, @NonNull UUListDelegate<SPLogEntry> completion) {
        // The database read runs on a background thread.
        UUThread.runOnBackgroundThread(() -> listDebugLogsInternal(offset, limit, completion));
    }

    private void listDebugLogsInternal(int offset, int limit, UUListDelegate<SPLogEntry> completion) {
        j.c(completion, database.listDebugLog(offset, limit));
    }

    public void deleteAllDeviceActivity(long serialNumber, @NonNull Runnable completion) {
        // Deleting activity runs on a background thread. The completion is posted to the main
        // thread afterwards.
        UUThread.runOnBackgroundThread(() -> deleteActivityForDevice(serialNumber, completion));
    }

    private void deleteActivityForDevice(long serialNumber, Runnable completion) {
        database.deleteActivity(serialNumber);
        UUThread.runOnMainThread(completion);
    }

    public void deleteDeviceActivity(@NonNull EKDeviceActivity activity, @NonNull Runnable completion) {
        UUThread.runOnBackgroundThread(() -> deleteDeviceActivityInternal(activity, completion));
    }

    private void deleteDeviceActivityInternal(EKDeviceActivity activity, Runnable completion) {
        database.deleteActivity(activity);
        UUThread.runOnMainThread(completion);
    }

    /**
     * Deletes a device snapshot
     *
     * @param deviceSerialNumber the device to delete
     * @param completion         what to do next
     */
    public void deleteDeviceSnapshot(long deviceSerialNumber, @NonNull Runnable completion) {
        // The sequence is delete, request an update sync, then call the completion on the main
        // thread. All of it starts from a background thread.
        UUThread.runOnBackgroundThread(() -> deleteSnapshotAndRefreshKey(deviceSerialNumber, completion));
    }

    private void deleteSnapshotAndRefreshKey(long deviceSerialNumber, Runnable completion) {
        database.deleteDeviceSnapshot(deviceSerialNumber);
        updateKey(EKSyncType.Update, "DeleteKeyboxFromInventory", null);
        UUThread.runOnMainThread(completion);
    }

    public void deleteListings(@NonNull Runnable completion) {
        // Unlike most delete methods, the completion here runs on the background thread without
        // being posted to the main thread.
        UUThread.runOnBackgroundThread(() -> deleteListingsInternal(completion));
    }

    private void deleteListingsInternal(Runnable completion) {
        // The missing-listing records, the listing table and its full-text index are emptied
        // together. The listing sync timestamps are then cleared so they no longer describe data
        // that has been removed.
        database.truncateTable(EKMissingListing.class);
        database.truncateTable("splisting");
        database.truncateTable("splisting_fts");
        server.clearListingsSyncTimestamps();
        completion.run();
    }

    public void deleteRoster(@NonNull Runnable completion) {
        UUThread.runOnBackgroundThread(() -> deleteRosterInternal(completion));
    }

    private void deleteRosterInternal(Runnable completion) {
        // Same steps as deleteListingsInternal, applied to the roster, its full-text index and the
        // roster sync timestamps.
        database.truncateTable(EKMissingRoster.class);
        database.truncateTable("ekagent");
        database.truncateTable("ekagent_fts");
        server.clearRosterSyncTimestamps();
        completion.run();
    }

    /**
     * Deletes the keybox log
     *
     * @param completion what to do next
     */
    public void deleteKeyboxLog(@NonNull Runnable completion) {
        // The database deletes asynchronously, and the completion is posted to the main thread.
        database.deleteKeyboxLog(() -> UUThread.runOnMainThread(completion));
    }

    /**
     * Deletes sync log
     *
     * @param completion what to do next
     */
    public void deleteSyncLog(@NonNull Runnable completion) {
        database.deleteSyncLog(() -> UUThread.runOnMainThread(completion));
    }

    /**
     * Deletes all rows of a table
     *
     * @param tableClass table class
     * @param completion what to do next
     */
    public <T extends UUDataModel> void deleteTable(@NonNull Class<T> tableClass, @NonNull Runnable completion) {
        // Empties the table for any data model class. The completion is posted to the main thread.
        database.truncateTable(tableClass, () -> UUThread.runOnMainThread(completion));
    }

    public boolean getSyncCycleTestEnabled() {
        // The flag defaults to false when unset.
        return database.getSecureBoolean(EKStorageKeys.SyncCycleTestEnabled, false);
    }

    public void setSyncCycleTestEnabled(boolean enabled) {
        database.setSecureBoolean(EKStorageKeys.SyncCycleTestEnabled, enabled);
    }

    public boolean shouldCycleTestSync() {
        // Cycle testing needs both debug mode and the stored flag.
        return isDebugEnabled() && getSyncCycleTestEnabled();
    }

    public void setRequireBiometrics(boolean val) {
        // Only stores the biometrics preference.
        database.setRequireBiometrics(val);
    }

    public boolean shouldRequireBiometrics() {
        return database.shouldRequireBiometrics();
    }

    /**
     * Marks message as read.
     *
     * @param message message to mark as having been viewed
     */
    public void readMessage(@NonNull EKMessage message) {
        // The message is marked and saved first, so the badge count in the broadcast already
        // excludes it.
        message.setHasBeenViewed(true);
        database.updateObject(EKMessage.class, message);

        broadcastBadgeCountChanged();
    }

    public void setBuyerModuleEnabled(boolean enabled) {
        // The module and roster switches below only store values in the database.
        database.setBuyerModuleEnabled(enabled);
    }

    public void setListingRosterSupported(boolean supported) {
        database.setListingRosterSupported(supported);
    }

    public boolean isBuyerModuleEnabled() {
        return database.isBuyerModuleEnabled();
    }

    /**
     * The two unread counts below feed getBadgeCount.
     */
    public int countUnreadMessages() {
        return database.numberOfUnviewedMessages();
    }

    public int countUnreadBuyerFeedback() {
        return database.numberOfUnviewedFeedback();
    }

    public void setFieldHeaderVersion(@NonNull String newValue) {
        // A value stored here is the one the next sync captures as its "previous" version.
        database.setFieldHeaderVersion(newValue);
    }

    /**
     * Gets current location
     *
     * @param completion The current location object will be returned
     */
    public void refreshCurrentLocation(@NonNull UUObjectDelegate<Location> completion) {
        // The location is passed on when the refresh completes. getCurrentLocation below returns
        // the last known value without refreshing.
        locationManager.refreshCurrentLocation(location -> l.c(completion, location));
    }

    @Nullable
    public Location getCurrentLocation() {
        return locationManager.getLocation();
    }

    public EKLocationManager getLocationManager() {
        return locationManager;
    }

    public long getLocationPermissionRequestFrequency() {
        // The frequency and the last request time are both compared in milliseconds by
        // canRequestLocationPermissions.
        return database.getLocationPermissionRequestFrequency();
    }

    public void setLocationPermissionRequestFrequencey(long requestFrequency) {
        database.setLocationPermissionRequestFrequencey(requestFrequency);
    }

    public long getLastPermissionRequestTime() {
        return database.getLastPermissionRequestTime();
    }

    public void setLastLocationPermissionRequestTime(long lastPermissionRequestTime) {
        database.setLastLocationPermissionRequestTime(lastPermissionRequestTime);
    }

    public boolean canRequestLocationPermissions() {
        long requestFrequency = getLocationPermissionRequestFrequency();
        long lastPermissionRequestTime = getLastPermissionRequestTime();
        // For example, with a frequency of 86400000 ms (one day) and a last request two days ago,
        // the result is true. A last request time of 0 means "never asked".
        return System.currentTimeMillis() - lastPermissionRequestTime > requestFrequency;
    }

    public boolean checkScanningLocationRequirements() {
        // Scanning needs both some location permission and location services switched on.
        return hasAnyLocationPermissions() && areLocationServicesEnabled();
    }

    public void setApiHost(@NonNull String apiHost) {
        // The host is stored by the server and survives recreateAfterReset.
        server.setApiHost(apiHost);
    }

    @NonNull
    public String defaultApiHost() {
        return server.defaultApiHost();
    }

    public int getEndOfShowingTimeout() {
        // The timeout is stored in seconds.
        return database.getEndOfShowingTimeout();
    }

    public void setEndOfShowingTimeout(int seconds) {
        database.setEndOfShowingTimeout(seconds);
    }

    /**
     * Returns the active end of showing tracking, clearing it when it has timed out.
     */
    public EKEndShowingTracking getActiveEndOfShowing() {
        // Reading has a side effect: a timed-out tracking is removed from storage and reported as
        // null, so later calls and startLocationUpdates treat it as gone.
        EKEndShowingTracking activeEndOfShowing = secureStorage.getJsonObject(EKEndShowingTracking.class, EKStorageKeys.activeEndOfShowingTracking);
        if (activeEndOfShowing != null && activeEndOfShowing.isTimedOut()) {
            activeEndOfShowing = null;
            secureStorage.removeSecureObject(EKStorageKeys.activeEndOfShowingTracking);
        }
        return activeEndOfShowing;
    }

    public Location getActiveEndOfShowingLocation() {
        EKEndShowingTracking activeEndOfShowing = getActiveEndOfShowing();
        // Reading this value can also clear a timed-out tracking.
        return activeEndOfShowing != null ? activeEndOfShowing.getLocation() : null;
    }

    public void setActiveEndOfShowing(@NonNull EKEndShowingTracking tracking) {
        // startLocationUpdates treats location as active while this entry exists and has not timed
        // out.
        secureStorage.setJsonObject(EKStorageKeys.activeEndOfShowingTracking, tracking);
    }

    public void attachAddressToActiveEndOfShowing(@NonNull String address, long trackingId) {
        // The address is stored against the given tracking id in the database.
        database.attachAddressToEndOfShowing(address, trackingId);
    }

    public void monitorEndOfShowing(@NonNull EKDeviceSessionSummary summary) {
        // Starts location monitoring of the end of showing for the session.
        locationManager.monitorEndOfShowing(summary);
    }

    public void snoozeEndOfShowingReminder() {
        // The snooze reminder is scheduled only while an active, non-timed-out tracking exists.
        if (getActiveEndOfShowing() != null) {
            locationManager.scheduleEosSnoozeReminder();
        }
    }

    public void getUpgradeInformation(@Nullable final UUErrorObjectDelegate<EKUpgradeInfo> completion) {
        // An invalidated authorization triggers a reset before the caller gets the result. The
        // promo request below is handled the same way.
        server.getUpgradeInformation((error, upgradeInfo) -> onUpgradeInformation(completion, error, upgradeInfo));
    }

    public void getPromoInformation(@Nullable final UUErrorObjectDelegate<EKUpgradeInfo> completion) {
        server.getPromoInformation((error, upgradeInfo) -> onPromoInformation(completion, error, upgradeInfo));
    }

    public boolean isAutomaticUpdateEnabled() {
        // These preferences are stored in secure storage. saveLegacyPrefs writes the same keys.
        return database.isAutomaticUpdateEnabled();
    }

    public void setAutomaticUpdateEnabled(boolean enabled) {
        database.setAutomaticUpdateEnabled(enabled);
    }

    public boolean isLocationTrackingEnabled() {
        return database.isLocationTrackingEnabled();
    }

    public void setLocationTrackingEnabled(boolean enabled) {
        database.setLocationTrackingEnabled(enabled);
    }

    public boolean areLocationServicesEnabled() {
        // Asks the location manager whether device location services are on.
        return locationManager.areLocationServicesEnabled();
    }

    public void startLocationUpdates(boolean force) {
        // Updates are active when an end-of-showing tracking exists or the caller forces it. With
        // tracking turned off by the user, updates are stopped instead.
        if (isLocationTrackingEnabled()) {
            boolean active = getActiveEndOfShowing() != null || force;
            locationManager.startLocationUpdates(active);
        } else {
            UULog.debug(EKFramework.class, "startLocationUpdatesIfNeeded", "Location tracking disabled by user");
            stopLocationUpdates();
        }
    }

    public void stopLocationUpdates() {
        // Stops location updates through the location manager.
        locationManager.stopLocationUpdates();
    }

    public void connectGoogleApi(Activity activity) {
        // The activity and the service class below are passed straight to the location manager.
        locationManager.connectApi(activity);
    }

    public boolean hasAnyLocationPermissions() {
        return locationManager.hasAnyLocationPermissions();
    }

    public void setAppIntentService(Class intentServiceClass) {
        locationManager.setAppIntentService(intentServiceClass);
    }

    public void setAppJobService(Class jobServiceClass) {
        // The class must be stored before scheduleAutoSync reads it.
        appJobServiceClass = jobServiceClass;
        locationManager.setAppJobService(jobServiceClass);
        scheduleAutoSync();
    }

    private void scheduleAutoSync() {
        // The frequency is stored in minutes. For example, 15 gives 900000 ms.
        long intervalMillis = getAutoSyncJobFrequency() * 60000L;
        EKAlarmManager.scheduleAutoSync(context, appJobServiceClass, intervalMillis);
    }

    public void setAppStateProvider(@Nullable EKAppStateProvider appStateProvider) {
        // Kept in a field so recreateAfterReset can hand it to the new server.
        this.appStateProvider = appStateProvider;
        server.setAppStateProvider(appStateProvider);
    }

    private void clearEndOfShowingMonitoring() {
        // The entry is removed before startLocationUpdates runs, so updates restart in non-active
        // mode and then the regions and reminder are cancelled.
        secureStorage.removeSecureObject(EKStorageKeys.activeEndOfShowingTracking);
        sharedInstance().startLocationUpdates(false);
        locationManager.cancelAllMonitoredRegions();
        locationManager.cancelEosReminder();
    }

    public void saveEndOfShowingTrackingRecord(boolean exitByUser) {
        EKEndShowingTracking cached = getActiveEndOfShowing();
        // With no active tracking, nothing is recorded or synced.
        if (cached != null) {
            // Geofence exit is the default action, and a user exit overrides it. The key and
            // location timestamps are both set to the current compact time.
            int action = EKTrackingAction.EndOfShowingByGeofence.integerValue();
            if (exitByUser) {
                action = EKTrackingAction.EndOfShowingManual.integerValue();
            }

            EKTracking tracking = cached.getTracking();
            tracking.setLatitude(cached.getLatitude());
            tracking.setLongitude(cached.getLongitude());
            tracking.setOperationCode(action);
            tracking.setKeyTimestamp(SPDate.compactNow());
            tracking.setLocationTimestamp(SPDate.compactNow());

            // The order matters. The record is inserted, monitoring is cleared, and then the
            // update sync uploads the record.
            database.insertObject(EKTracking.class, tracking);
            clearEndOfShowingMonitoring();
            updateKey(EKSyncType.Update, "SaveEndOfShowingTracking", null);
        }
    }

    public int getEndOfShowingInitialWait() {
        // The end-of-showing wait, snooze and radius settings below are stored values. The waits
        // are in seconds and the radius is in meters.
        return database.getEndOfShowingInitialWait();
    }

    public void setEndOfShowingInitialWait(int seconds) {
        database.setEndOfShowingInitialWait(seconds);
    }

    public int getEndOfShowingSnoozeWait() {
        return database.getEndOfShowingSnoozeWait();
    }

    public void setEndOfShowingSnoozeWait(int seconds) {
        database.setEndOfShowingSnoozeWait(seconds);
    }

    public int getEndOfShowingMonitorRadius() {
        return database.getEndOfShowingMonitorRadius();
    }

    public void setEndOfShowingMonitorRadius(int meters) {
        database.setEndOfShowingMonitorRadius(meters);
    }

    public void loadDataAtTheDoor(long deviceSerialNumber, @NonNull UUErrorObjectDelegate<EKDataAtTheDoor> completion) {
        // The previous result is removed first, so getLastDataAtTheDoor returns null until a new
        // one is saved.
        secureStorage.removeSecureObject(EKStorageKeys.LastDataAtTheDoor);
        server.listDataAtTheDoor(deviceSerialNumber, (error, dataAtTheDoor) -> h.c(completion, error, dataAtTheDoor));
    }

    @Nullable
    public EKDataAtTheDoor getLastDataAtTheDoor() {
        // Reads the value that saveLastDataAtTheDoor stored as JSON.
        return secureStorage.getJsonObject(EKDataAtTheDoor.class, EKStorageKeys.LastDataAtTheDoor);
    }

    public void saveLastDataAtTheDoor(@NonNull EKDataAtTheDoor dataAtTheDoor) {
        secureStorage.setJsonObject(EKStorageKeys.LastDataAtTheDoor, dataAtTheDoor);
    }

    public void updateDataAtTheDoorListingId(@NonNull EKDataAtTheDoor keyTrackingInfo, long trackingId) {
        // Without a selected listing, nothing is written and no sync runs.
        SPListing selectedListing = keyTrackingInfo.getSelectedListing();
        if (selectedListing != null) {
            String mlsId = selectedListing.getMlsId();
            debugLog("updateDataAtTheDoorListingId", "Saving listing ID %s to tracking record %d", mlsId, trackingId);

            // Links the listing to the tracking record in the database. The sync that follows
            // sends the change.
            database.updateDataAtTheDoorListingId(trackingId, mlsId);

            updateKey(EKSyncType.Update, "UpdateDataAtTheDoorListingId", null);
        }
    }

    public void updateLocation(@NonNull com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary summary) {
        // Saves the summary's location in the database.
        database.updateLocation(summary);
    }

    public String getAppVersion() {
        // Reads the app version from the device info.
        return UUDeviceInfo.getAppVersion(context);
    }

    public String getPushToken() {
        // Reads the token last saved by savePushToken.
        return secureStorage.getSecureString(SPSecureStorageKeys.PushToken);
    }

    public void forceRefreshPushToken() {
        // The token may be null while it is still unavailable. Only a non-null token is saved, and
        // no sync is started here.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            savePushToken(token);
        }
    }

    public void handlePushTokenRegistered(@NonNull String newToken) {
        String previousToken = getPushToken();
        // The previous token is read before the new one is saved, so the comparison sees the old
        // value. A sync runs only when the token actually changed.
        savePushToken(newToken);

        // if the push token was changed, sync to notify server
        if (!UUString.areEqual(previousToken, newToken)) {
            updateKey(EKSyncType.Update, "ReceivePushToken", null);
        }
    }

    public void savePushToken(@NonNull String token) {
        // Only stores the token. Telling the server is left to handlePushTokenRegistered.
        secureStorage.setSecureString(SPSecureStorageKeys.PushToken, token);
    }

    public boolean isDebugEnabled() {
        // The feature flags and preferences below are stored in the database.
        return database.isDebugEnabled();
    }

    public boolean isUpgradeToProEnabled() {
        return database.isUpgradeToProEnabled();
    }

    public void setUpgradeToProEnabled(boolean enabled) {
        database.setUpgradeToProEnabled(enabled);
    }

    public boolean isAudioFeedbackEnabled() {
        return database.isAudioFeedbackEnabled();
    }

    public void setAudioFeedbackEnabled(boolean enabled) {
        database.setAudioFeedbackEnabled(enabled);
    }

    /**
     * Frequency in minutes for the autosync job
     */
    public int getAutoSyncJobFrequency() {
        // The frequency is in minutes, and scheduleAutoSync converts it to milliseconds.
        return database.getAutoSyncJobFrequency();
    }

    public void setAutoSyncJobFrequency(int frequency) {
        database.setAutoSyncJobFrequency(frequency);
    }

    public boolean isVibrateFeedbackEnabled() {
        return database.isVibrateFeedbackEnabled();
    }

    public void setVibrateFeedbackEnabled(boolean enabled) {
        database.setVibrateFeedbackEnabled(enabled);
    }

    public boolean isCbsInputEnabled() {
        return database.isCbsInputEnabled();
    }

    public void setCbsInputEnabled(boolean enabled) {
        database.setCbsInputEnabled(enabled);
    }

    public void setDownloadRosterEnabled(boolean enabled) {
        database.setDownloadRosterEnabled(enabled);
    }

    public boolean isSavePinEnabled() {
        return database.isSavePinEnabled();
    }

    public void setSavePinEnabled(boolean enabled) {
        database.setSavePinEnabled(enabled);
    }

    public boolean isNotificationsEnabled() {
        return database.isNotificationsEnabled();
    }

    public void setNotificationsEnabled(boolean enabled) {
        database.setNotificationsEnabled(enabled);
    }

    public void setDownloadListingsEnabled(boolean enabled) {
        database.setDownloadListingsEnabled(enabled);
    }

    @NonNull
    public EKDeviceCommMode getDeviceCommMode() {
        // The device comm mode and its setter pass through to the database.
        return database.getDeviceCommMode();
    }

    public void setDeviceCommMode(@NonNull EKDeviceCommMode mode) {
        database.setDeviceCommMode(mode);
    }

    @NonNull
    public EKAlertConfig getAlertConfig() {
        // A missing or unrecognized stored value falls back to Disabled.
        EKAlertConfig config = EKAlertConfig.fromString(secureStorage.getSecureString(EKStorageKeys.AlertConfig, null));
        return config == null ? EKAlertConfig.Disabled : config;
    }

    public void setAlertConfig(@NonNull EKAlertConfig config) {
        // Stored by enum constant name, which is the form fromString reads back.
        secureStorage.setSecureString(EKStorageKeys.AlertConfig, config.name());
    }

    @NonNull
    public DKScanningConfig getDKScanningConfig() {
        // Defaults are built fresh each time nothing is saved and are not stored until
        // saveDKScanningConfig is called.
        DKScanningConfig config = secureStorage.getJsonObject(DKScanningConfig.class, EKStorageKeys.DkScanningConfig);
        if (config == null) {
            config = new DKScanningConfig();
            config.setRssiFilterLevel(DKScanningConfig.RSSI_FILTER_DEFAULT);
            config.setRssiRangeFilter(DKScanningConfig.RSSI_RANGE_DEFAULT);
            config.setRssiAverage(DKScanningConfig.RSSI_AVERAGE_DEFAULT);
            config.setOutOfRangeTimeout(DKScanningConfig.OUT_RANGE_DEFAULT);
            config.setDiscoveryUpdateFreq(DKScanningConfig.DISCOVER_DEFAULT);
        }
        return config;
    }

    public void saveDKScanningConfig(DKScanningConfig config) {
        // Stored as JSON under the key getDKScanningConfig reads.
        secureStorage.setJsonObject(EKStorageKeys.DkScanningConfig, config);
    }

    public void setSppConnectDelay(long delay) {
        // The SPP connect delay and its getter pass through to the database.
        database.setSppConnectDelay(delay);
    }

    public long getSppConnectDelay() {
        return database.getSppConnectDelay();
    }

    /**
     * Minutes left in the lockout, at least 1.
     *
     * @return the long
     */
    public long minutesLeftInLockout() {
        // Minutes are truncated, and the result never falls below 1. For example, a 30 minute
        // lockout that started 10 minutes ago gives 20. With 90 seconds left it gives 1, and after
        // the lockout has ended it still gives 1.
        long lockoutDuration = server.lockoutDuration();
        long lockoutTimeMillis = database.getLastLockoutTimestamp() + lockoutDuration;
        long nowMillis = System.currentTimeMillis();
        long lockoutRemainingMillis = lockoutTimeMillis - nowMillis;
        long lockoutRemainingMins = lockoutRemainingMillis / 60000;
        return lockoutRemainingMins <= 0 ? 1 : lockoutRemainingMins;
    }

    public void upgradeToProfessional(@NonNull String authorizationCode, @NonNull final UUErrorDelegate completion) {
        // Upgrade, promo upgrade and downgrade all finish in finishChangeServiceLevel.
        server.upgradeToProfessional(authorizationCode, (error) -> onUpgradeComplete(completion, error));
    }

    public void upgradeToProfessionalWithPromo(@NonNull String authorizationCode, @NonNull UUErrorDelegate completion) {
        server.promoUpgradeToProfessional(authorizationCode, (error) -> onPromoUpgradeComplete(completion, error));
    }

    public void downgradeToBasic(@NonNull String code, @NonNull final UUErrorDelegate completion) {
        server.downgradeToBasic(code, (error) -> onServiceDowngradeComplete(completion, error));
    }

    public void changePin(@NonNull String oldPin, @NonNull String newPin, @NonNull UUErrorDelegate completion) {
        // The pin change and auth code generation pass the server's error straight to the
        // completion.
        server.changePin(oldPin, newPin, (error) -> f.c(completion, error));
    }

    public void generateAuthCode(@NonNull String userName, @NonNull String pin, @NonNull UUErrorDelegate completion) {
        server.generateAuthCode(userName, pin, (error) -> f.c(completion, error));
    }

    public void savePin(String pin) {
        // Saving is allowed only when the preference is on. Otherwise any stored pin and date are
        // removed, so turning the preference off also clears a pin saved earlier.
        if (isSavePinEnabled()) {
            secureStorage.setSecureString(EKStorageKeys.SavedPin, pin);
            secureStorage.setSecureLong(EKStorageKeys.SavedPinDate, System.currentTimeMillis());
        } else {
            secureStorage.removeSecureObject(EKStorageKeys.SavedPin);
            secureStorage.removeSecureObject(EKStorageKeys.SavedPinDate);
        }
    }

    private void legacyAuthorizeWithDelegate(final UUErrorDelegate completion) {
        // The outcome always goes to onLegacyAuthorized.
        legacyAuthorizeIfNeeded(error -> onLegacyAuthorized(completion, error));
    }

    private void legacyAuthorizeIfNeeded(@NonNull final UUErrorDelegate completion) {
        // The check also stores the legacy serial, system code and KPin that the server request is
        // made after. When nothing needs authorizing, the completion gets no error.
        if (needsToLegacyAuthorize()) {
            server.legacyAuthorize(null, completion);
        } else {
            f.b(completion, null);
        }
    }

    /**
     * Runs the initial sync after a successful legacy authorization, otherwise syncs the logs and reports the error.
     *
     * @param completion the completion
     */
    private void onLegacyAuthorized(final UUErrorDelegate completion, final UUError error) {
        // On success the legacy database is deleted and an Initial sync runs. Its error becomes
        // the final result.
        if (error == null) {
            logInfo("legacyAuthorize", "Legacy authorize successful");

            // migration is done, delete legacy database
            new EKLegacyDatabase(context, this).deleteDatabase();

            // run initial sync
            updateKey(EKSyncType.Initial, "legacyAuthorize", result -> f.c(completion, result));
        } else {
            // On failure the legacy databases are kept only for errors that can be retried. The
            // logs are synced and the completion then gets the original authorization error,
            // whatever the log sync returned.
            if (!canRetryLegacyAuth(error)) {
                // no retry possible, delete the legacy databases
                EKLegacyDatabase.safeDeleteAllDatabases(context);
            }

            server.syncLogs("legacyAuthorize", (result) -> f.c(completion, error)); // sync legacy logs
        }
    }

    /**
     * Returns true for legacy authorization errors that may be retried.
     *
     * @param error the error
     * @return the boolean
     */
    public static boolean canRetryLegacyAuth(@NonNull UUError error) {
        // Timeout, network failure, unavailable server and unknown host can be retried. Every
        // other code is final and deletes the legacy data.
        switch (error.getCode()) {
            case SPError.Timeout:
            case SPError.NetworkFailure:
            case SPError.ServerUnavailable:
            case SPError.CannotFindHost:
                return true;
            default:
                return false;
        }
    }

    /**
     * Saves the legacy prefs and migrates the legacy database, then runs the callback in the background.
     *
     * @param callback completion
     */
    private void migrateLegacyDatabase(@NonNull final Runnable callback) {
        // Legacy prefs are copied before the tables, and the legacy database is closed before the
        // callback runs on a background thread.
        EKLegacyDatabase legacyDb = new EKLegacyDatabase(context, this);

        // check if there are legacy prefs we need to get
        EKLegacyDatabase.LegacyPrefs prefs = legacyDb.getLegacyPrefs();
        if (prefs != null) {
            // store legacy prefs in our secure storage
            saveLegacyPrefs(prefs);
        }

        // migrate legacy tables and cookies
        legacyDb.legacyMigrate(() -> {
            // close the database
            UUCloseable.safeClose(legacyDb);

            UUThread.runOnBackgroundThread(callback);
        });
    }

    /**
     * Saves legacy preferences
     *
     * @param prefs legacy prefs
     */
    private void saveLegacyPrefs(@NonNull final EKLegacyDatabase.LegacyPrefs prefs) {
        // Each legacy preference is copied to the matching secure key used by the getters above.
        secureStorage.setSecureBoolean(EKStorageKeys.AutomaticUpdateEnabled, prefs.automaticUpdateEnabled);
        secureStorage.setSecureBoolean(EKStorageKeys.LocationTrackingEnabled, prefs.locationTrackingEnabled);
        secureStorage.setSecureBoolean(EKStorageKeys.NotificationsEnabled, prefs.notificationsEnabled);
        secureStorage.setSecureBoolean(EKStorageKeys.AudioFeedbackEnabled, prefs.audioEnabled);
        secureStorage.setSecureBoolean(EKStorageKeys.VibrateFeedbackEnabled, prefs.vibrateEnabled);
        secureStorage.setSecureBoolean(EKStorageKeys.DownloadListingsEnabled, prefs.downloadListingsEnabled);
        secureStorage.setSecureBoolean(EKStorageKeys.DownloadRosterEnabled, prefs.downloadRosterEnabled);
    }

    public void requestAlert(@NonNull final UUErrorDelegate completion) {
        // The alert and reinvite requests pass the server's error to the completion.
        server.requestAlert((error) -> f.c(completion, error));
    }

    public void resendInvite(@NonNull EKBuyer buyer, @NonNull final UUErrorDelegate completion) {
        server.reinviteBuyer(buyer, (error) -> f.c(completion, error));
    }

    public boolean hasDownloadedListings() {
        // Requires both a recorded full sync and at least one stored listing. After deleteListings
        // the count is 0, so this returns false.
        return (getLastSyncTime(EKSyncGroup.ListingsFull) > 0 && countListings() > 0);
    }

    public boolean hasDownloadedRoster() {
        // The same test for the roster: a recorded full roster sync and at least one stored agent.
        return (getLastSyncTime(EKSyncGroup.RosterFull) > 0 && countRoster() > 0);
    }

    @NonNull
    public String getKeySerialNumber() {
        // The serial number claim is returned as a decimal string.
        long serialNumber = secureStorage.getSecureLong(SPSecureStorageKeys.JwtClaimSerialNumber);
        return String.valueOf(serialNumber);
    }

    public long getKeySystemCode() {
        // Returns the system code claim as stored.
        return secureStorage.getSecureLong(SPSecureStorageKeys.JwtClaimSystemCode);
    }

    @NonNull
    public EKKeyState keyState() {
        // Reads the stored state, which resolveKeyState starts from after each sync.
        return database.keyState();
    }

    /**
     * Stores the key state and broadcasts when it changed.
     */
    private void setKeyState(@NonNull EKKeyState state) {
        // The old state is read before the write, and a broadcast goes out only when the state
        // actually changes. Storing Active twice sends one broadcast.
        EKKeyState oldState = keyState();
        database.setKeyState(state);
        if (oldState != state) {
            logTrace("setKeyState", "KeyState Changed, old: " + oldState.toString() + ", new: " + state.toString());
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_KEY_STATE, state);
            Intent intent = new Intent(ACTION_KEY_STATE_CHANGED);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void disableKey() {
        // Cookies are deleted before the state change, matching the key-disabled branch of
        // resolveKeyState.
        database.deleteAllCookies();
        setKeyState(EKKeyState.Disabled);
    }

    public void getVerifyEncryptedCode(@NonNull String keyPin, @NonNull byte[] encryptedConfiguration, @NonNull UUObjectDelegate completion) {
        // The server's result is passed to the completion.
        server.getVerifyEncryptedCode(keyPin, encryptedConfiguration, (result) -> l.b(completion, result));
    }

    public void logDebug(@NonNull String method, @NonNull String message) {
        // All the log methods below write to the database log, the same log that
        // resetAuthorization uploads through syncLogs.
        database.logDebug(method, message);
    }

    public void logError(@NonNull String method, @NonNull String message) {
        database.logError(method, message);
    }

    public void logFatal(@NonNull String method, @NonNull String message) {
        database.logFatal(method, message);
    }

    public void logInfo(@NonNull String method, @NonNull String message) {
        database.logInfo(method, message);
    }

    public void logTrace(@NonNull String method, @NonNull String message) {
        database.logTrace(method, message);
    }

    public void logWarning(@NonNull String method, @NonNull String message) {
        database.logWarning(method, message);
    }

    private void notifyErrorDelegate(@Nullable EKError error, EKErrorDelegate delegate) {
        // A null delegate is ignored. Only exceptions thrown while posting are caught here; the
        // delegate itself runs later on the main thread.
        if (delegate != null) {
            try {
                UUThread.runOnMainThread(() -> delegate.onComplete(error));
            } catch (Exception ex) {
                UULog.error(EKFramework.class, "notifyErrorDelegate", ex);
            }
        }
    }

    private void broadcastBadgeCountChanged() {
        // The badge count is computed when the broadcast is sent, after the caller's database
        // update.
        Intent intent = new Intent(EKFramework.ACTION_BADGE_COUNT_CHANGED);
        intent.putExtra(EKFramework.EXTRA_BADGE_COUNT, getBadgeCount());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Marks a showing as viewed.
     *
     * @param showing the showing to mark as viewed
     */
    public void viewShowing(@NonNull EKShowing showing) {
        // The showing is saved before the broadcast, so the count already reflects it. The
        // feedback methods below follow the same order.
        showing.setHasBeenViewed(true);
        database.updateObject(EKShowing.class, showing);

        broadcastBadgeCountChanged();
    }

    /**
     * Marks all showings as viewed.
     */
    public void markAllShowingsAsViewed() {
        // Marks all showings as viewed in one database update, then broadcasts once.
        database.markAllShowingsViewed();

        broadcastBadgeCountChanged();
    }

    /**
     * Marks all buyer feedback as viewed.
     */
    public void markAllFeedbackViewed() {
        // All feedback is marked viewed in one update, followed by one broadcast.
        database.markAllFeedbackViewed();

        broadcastBadgeCountChanged();
    }

    /**
     * Marks one buyer feedback as viewed.
     */
    public void viewedFeedback(@NonNull EKBuyerFeedback feedback) {
        // The model is marked first and then saved, so the database row carries the viewed flag.
        feedback.markAsViewed();
        database.updateObject(EKBuyerFeedback.class, feedback);

        broadcastBadgeCountChanged();
    }

    private void onServiceDowngradeComplete(UUErrorDelegate completion, UUError error) {
        // The promo upgrade, the upgrade and the downgrade all share the same finishing logic.
        finishChangeServiceLevel(completion, error);
    }

    /**
     * Finishes changing service level
     *
     * @param completion the completion
     * @param error      the error
     */
    private void finishChangeServiceLevel(@NonNull final UUErrorDelegate completion, @Nullable UUError error) {
        // The completion is called at once, before the background reset or the Full sync finishes.
        // An invalidated authorization sets the key state after the reset. Any other error starts
        // no sync.
        if (SPError.isAuthorizationInvalidatedError(error)) {
            resetAuthorization("finishChangeServiceLevel", this::setAuthorizationInvalidated);
        } else if (error == null) {
            updateKey(EKSyncType.Full, "PostChangeServiceLevel", null);
        }

        f.c(completion, error);
    }

    private void onPromoUpgradeComplete(UUErrorDelegate completion, UUError error) {
        finishChangeServiceLevel(completion, error);
    }

    private void onUpgradeComplete(final UUErrorDelegate completion, final UUError error) {
        finishChangeServiceLevel(completion, error);
    }

    private void onPromoInformation(final UUErrorObjectDelegate<EKUpgradeInfo> completion, final UUError error, final EKUpgradeInfo upgradeInfo) {
        // The reset runs in the background. The completion gets the original error and info
        // without waiting for it.
        if (SPError.isAuthorizationInvalidatedError(error)) {
            // auth was invalidated, reset it
            resetAuthorization("getPromoInformation", this::setAuthorizationInvalidatedAfterPromo);
        }

        h.c(completion, error, upgradeInfo);
    }

    private void setAuthorizationInvalidated() {
        // All three invalidation setters store the same state. Each one is called after a reset
        // started from a different place.
        setKeyState(EKKeyState.AuthorizationInvalidated);
    }

    private void setAuthorizationInvalidatedAfterPromo() {
        setKeyState(EKKeyState.AuthorizationInvalidated);
    }

    private void onUpgradeInformation(final UUErrorObjectDelegate<EKUpgradeInfo> completion, final UUError error, final EKUpgradeInfo upgradeInfo) {
        // The same handling as onPromoInformation, for the upgrade information request.
        if (SPError.isAuthorizationInvalidatedError(error)) {
            // auth was invalidated, reset it
            resetAuthorization("getUpgradeInformation", this::setAuthorizationInvalidatedAfterUpgrade);
        }

        h.c(completion, error, upgradeInfo);
    }

    private void setAuthorizationInvalidatedAfterUpgrade() {
        // Runs after a reset started by getUpgradeInformation.
        setKeyState(EKKeyState.AuthorizationInvalidated);
    }

    /**
     * For testing, writes a fixed test agent row into the roster table.
     */
    public void corruptRosterDb() {
        // Test helper. REPLACE INTO inserts the fixed agent row, or overwrites one that conflicts
        // with it, and stamps it with the current time.
        long now = System.currentTimeMillis();
        Object[] items = new Object[]{"test.agent@mail.example", "5757abc", "Test Office", "5550100", "5550101", "Test", "Agent2", String.valueOf(now)};
        database.execSql("REPLACE INTO ekagent (email,agent_id,office_name,office_phone,phone_number,first_name,last_name,updated_at) VALUES (?,?,?,?,?,?,?,?)", items);
    }

    public void resetAuthorization(@NonNull String from, @NonNull final Runnable completion) {
        // The reset and the log upload run off the calling thread. The completion later runs on
        // the main thread after the TRFramework reset.
        UUThread.runOnBackgroundThread(() -> resetAuthorizationAndSyncLogs(from, completion));
    }

    public static class Constants {
        /**
         * These are fixed input lengths in characters: 7 for the CBS code and 4 for the pin.
         */
        public static final int CbsCodeLength = 7;
        public static final int PinCodeLength = 4;
    }
}
