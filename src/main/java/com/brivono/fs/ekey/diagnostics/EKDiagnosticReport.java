/*
 * Collects a one-shot diagnostic snapshot of the key framework and device and hands it back as
 * JSON. buildDiagnosticJson chains asynchronous framework calls: first the sync log, then the
 * keybox log, then three server status checks. Each step starts only inside the previous step's
 * callback, so all results are in place before toJsonObject runs. toJsonObject then adds data read
 * at that moment: app, device, config and network details. Sync and keybox entries are reformatted
 * through the diagnostic subclasses before they are written.
 */
package com.brivono.fs.ekey.diagnostics;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import supra.framework.core.SPDate;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUErrorObjectDelegate;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.network.UUHttpResponse;

/**
 * Each instance is private and built only by buildDiagnosticJson, which fills the lists and server
 * status before serializing once.
 */
public class EKDiagnosticReport implements UUJsonConvertible {
    private final @NonNull
    EKFramework framework;
    private final @NonNull
    EKNetworkDiagnostic networkDiagnostic;
    /**
     * Filled once, in the sync log callback, and read only by getSyncLogs during serialization.
     */
    private final @NonNull
    ArrayList<EKSyncSummary> syncSummaries = new ArrayList<>();
    private final @NonNull
    ArrayList<EKDeviceSessionSummary> deviceSessionSummaries = new ArrayList<>();
    /**
     * Starts empty, so the report always has a ServerStatus key even if it is never replaced.
     */
    private JSONObject serverStatus = new JSONObject();

    private EKDiagnosticReport(@NonNull EKFramework framework,
                               @NonNull Context context) {
        this.framework = framework;
        this.networkDiagnostic = new EKNetworkDiagnostic(context);
    }

    /**
     * The delegate receives the report JSON asynchronously, on whatever thread the last framework
     * callback uses; nothing is returned directly.
     */
    public static void buildDiagnosticJson(@NonNull UUObjectDelegate<JSONObject> delegate,
                                           @NonNull Context context) {
        EKFramework framework = EKFramework.sharedInstance();
        final EKDiagnosticReport self = new EKDiagnosticReport(framework, context);

        // Requests from 0 to the largest int as bounds, so the framework's limit does not cut off
        // any entries.
        framework.listSyncLog(0, Integer.MAX_VALUE, syncSummaries -> {
            self.syncSummaries.addAll(syncSummaries);

            framework.listKeyboxLog(0, Integer.MAX_VALUE, deviceSessionSummaries -> {
                self.deviceSessionSummaries.addAll(deviceSessionSummaries);
                // Server status is fetched only after both logs are stored, keeping the whole
                // build sequential.
                self.fetchServerStatus((e, json) -> {
                   if (e == null){
                       self.setServerStatus(json);
                   }
                    // Runs whether or not status was set, so the caller always gets a report, at
                    // worst with an empty ServerStatus.
                    UUObjectDelegate.safeInvoke(delegate, self.toJsonObject());
                });
            });
        });
    }

    private void setServerStatus(JSONObject serverStatus){
        this.serverStatus = serverStatus;
    }

    /**
     * Queries the auth, key and home tour servers one after another through nested callbacks, all
     * writing into one shared status object.
     */
    private void fetchServerStatus(UUErrorObjectDelegate<JSONObject> delegate) {
        final JSONObject serverStatus = new JSONObject();
        framework.getAuthServerStatus((e, o) -> appendAuthServerStatus(serverStatus, delegate, e, o));
    }

    private void appendAuthServerStatus(final JSONObject serverStatus, final UUErrorObjectDelegate<JSONObject> delegate, UUError e, UUHttpResponse r) {
        if (e == null) {
            // The instanceof test also rejects a null response, so a successful call with no body
            // leaves the key absent.
            if (r instanceof UUHttpResponse) {
                UUJson.safePut(serverStatus, "AuthServerStatus", r.getResponseAsJson());
            }
        } else {
            UUJson.safePut(serverStatus, "AuthServerStatus", e.toExceptionJsonObject());
        }
        // Moves on to the key server only after the auth result is recorded, whether that result
        // was a success or an error.
        framework.getKeyServerStatus((err, response) -> appendKeyServerStatus(serverStatus, delegate, err, response));
    }

    private void appendKeyServerStatus(final JSONObject serverStatus, final UUErrorObjectDelegate<JSONObject> delegate, UUError err, JSONObject response) {
        if (err == null) {
            if (response instanceof JSONObject) {
                UUJson.safePut(serverStatus, "KeyServerStatus", response);
            }
        } else {
            UUJson.safePut(serverStatus, "KeyServerStatus", err.toExceptionJsonObject());
        }
        // The home tour check is the last link, and only its callback completes the chain.
        framework.getHomeTourServerStatus((homeTourError, homeTourResponse) -> {
            if (homeTourError == null) {
                if (homeTourResponse instanceof JSONObject) {
                    UUJson.safePut(serverStatus, "HomeTourServerStatus", homeTourResponse);
                }
            } else {
                UUJson.safePut(serverStatus, "HomeTourServerStatus", homeTourError.toExceptionJsonObject());
            }
            // The error is always null here, because each server's failure is stored as JSON under
            // its own key instead of failing the whole fetch.
            UUErrorObjectDelegate.safeInvoke(delegate, null, serverStatus);
        });
    }

    private @NonNull
    JSONArray getSyncLogs() {
        JSONArray array = new JSONArray();

        for (EKSyncSummary syncSummary : syncSummaries) {
            EKSyncLogDiagnostic diagnostic = new EKSyncLogDiagnostic();
            // Round-trips through JSON so the diagnostic subclass holds the same data and its
            // toJsonObject override produces the readable form.
            diagnostic.fillFromJson(syncSummary.toJsonObject());
            array.put(diagnostic.toJsonObject());
        }

        return array;
    }

    private @NonNull
    JSONArray getKeyboxLogs() {
        JSONArray array = new JSONArray();
        for (EKDeviceSessionSummary summary : deviceSessionSummaries) {
            EKKeyboxLogDiagnostic diagnostic = new EKKeyboxLogDiagnostic();
            diagnostic.fillFromJson(summary.toJsonObject());
            array.put(diagnostic.toJsonObject());
        }
        return array;
    }

    private @NonNull
    JSONObject getAppInfo() {
        JSONObject json = new JSONObject();
        // A fixed version string, not read from the package at run time.
        UUJson.safePut(json, "Version", "5.2.6.300");
        return json;
    }

    private @NonNull
    JSONObject getNetworkInfo() {
        JSONObject json = new JSONObject();

        // System network information.
        UUJson.safePut(json, "CarrierName", networkDiagnostic.getCarrierName());
        UUJson.safePut(json, "NetworkName", networkDiagnostic.getNetworkName());
        UUJson.safePut(json, "NetworkOperator", networkDiagnostic.getNetworkOperator());
        UUJson.safePut(json, "NetworkClass", networkDiagnostic.getNetworkClass());
        UUJson.safePut(json, "DataState", networkDiagnostic.getDataState());
        UUJson.safePut(json, "PhoneType", networkDiagnostic.getPhoneType());
        UUJson.safePut(json, "DataEnabled", networkDiagnostic.isDataEnabled());
        UUJson.safePut(json, "DataRoamingEnabled", networkDiagnostic.isDataRoamingEnabled());
        UUJson.safePut(json, "IsRoaming", networkDiagnostic.isRoaming());
        UUJson.safePut(json, "InternetAvailable", networkDiagnostic.isInternetAvailable());
        // Empty when fine location permission is missing or the platform returns no cell list.
        UUJson.safePut(json, "RawCellInformation", networkDiagnostic.getAllCellInfo());

        return json;
    }

    private @NonNull
    JSONObject getDeviceInfo() {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, "OSName", "Android");
        UUJson.safePut(json, "Model", Build.MODEL);
        UUJson.safePut(json, "OSVersion", Build.VERSION.RELEASE);
        UUJson.safePut(json, "Manufacturer", Build.MANUFACTURER);
        return json;
    }

    private @NonNull
    JSONObject getConfigInfo() {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, "KeyUpdated", this.framework.isKeyUpdated());
        UUJson.safePut(json, "ServiceLevel", this.framework.getServiceLevel().name());
        UUJson.safePut(json, "DailyPinEnabled", this.framework.isSavePinEnabled());
        UUJson.safePut(json, "BuyerModuleEnabled", this.framework.isBuyerModuleEnabled());
        UUJson.safePut(json, "AutoSyncEnabled", this.framework.isAutomaticUpdateEnabled());
        UUJson.safePut(json, "RequireBiometrics", this.framework.shouldRequireBiometrics());
        UUJson.safePut(json, "DNS", this.framework.getApiHost());
        UUJson.safePut(json, "KeyState", this.framework.keyState().name());
        UUJson.safePut(json, "VibrateEnabled", this.framework.isVibrateFeedbackEnabled());
        UUJson.safePut(json, "ExtraShowings", this.framework.getBackreadCount());

        // The inventory change date is converted to the server date format before it is stored.
        String inventoryChangeDate = SPDate.formatServerDate(this.framework.getInventoryChangeDate());
        UUJson.safePut(json, "InventoryChangeDate", inventoryChangeDate);

        UUJson.safePut(json, "LocationTrackingEnabled", this.framework.isLocationTrackingEnabled());
        UUJson.safePut(json, "AudioEnabled", this.framework.isAudioFeedbackEnabled());
        UUJson.safePut(json, "DownloadListingsEnabled", this.framework.isDownloadListingsEnabled());
        UUJson.safePut(json, "CBSEnabled", this.framework.isCbsInputEnabled());
        UUJson.safePut(json, "UpgradeToProEnabled", this.framework.isUpgradeToProEnabled());
        UUJson.safePut(json, "AlertConfig", this.framework.getAlertConfig().name());
        UUJson.safePut(json, "KeySerialNumber", this.framework.getKeySerialNumber());
        // Written as uppercase hex, for example a system code of 255 becomes "FF"; Locale.US keeps
        // the digits ASCII on every device locale.
        UUJson.safePut(json, "SystemCode", String.format(Locale.US, "%X", this.framework.getKeySystemCode()));
        UUJson.safePut(json, "KeyNotificationsEnabled", this.framework.isNotificationsEnabled());
        UUJson.safePut(json, "DownloadRosterEnabled", this.framework.isDownloadRosterEnabled());

        return json;
    }

    /**
     * Config and network values are read at call time, not when the logs were fetched.
     * getNetworkInfo can start a blocking ping, so this method may take noticeably long on the
     * calling thread.
     */
    @Override
    public @NonNull
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, "AppInfo", getAppInfo());
        UUJson.safePut(json, "DeviceInfo", getDeviceInfo());
        UUJson.safePut(json, "Config", getConfigInfo());
        UUJson.safePut(json, "SyncLogList", getSyncLogs());
        UUJson.safePut(json, "KeyboxLogList", getKeyboxLogs());
        UUJson.safePut(json, "NetworkInfo", getNetworkInfo());
        UUJson.safePut(json, "ServerStatus", serverStatus);
        return json;
    }
}
