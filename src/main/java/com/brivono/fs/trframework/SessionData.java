/*
 * Mutable record of one session: a random uuid, timing and MTU values, per-stage connection
 * errors, an exit code, metrics, status bytes, tracking and audit lists, and more. Parcelling goes
 * through JSON: writeToParcel writes toJsonObject as a single string, and the Parcel constructor
 * feeds it back through fillFromJson. Only keyTime, adjustedTicks, brokerReferenceTime,
 * brokerTime, mtu and metrics survive that round trip. archiveExitStatus moves the exit code and
 * stage errors into a private history that getExitCodeHex reads. statusBytes feeds getVoltage and
 * getStatusCode.
 */
package com.brivono.fs.trframework;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * SessionData contains all information relevant to the current session.
 */
class SessionData implements Parcelable, JsonSerializable {

    // Parcelable and Json constant keys
    private static final String JK_KEYTIME                          = "keytime";
    private static final String JK_MTU                              = "mtu";
    private static final String JK_METRICS                          = "metrics";
    private static final String JK_ADJUSTED_TICKS                   = "adjustedTicks";
    private static final String JK_BROKER_REF_TIME                  = "brokerReferenceTime";
    private static final String JK_BROKER_TIME                      = "brokerTime";

    // Data
    String uuid;
    int mtu;
    double adjustedTicks;
    long brokerReferenceTime;
    long brokerTime;
    long keyTime;
    TRError startSessionError;
    ConnectionError serviceDiscoveryError;
    ConnectionError characteristicNotifyStateSetupError;
    ConnectionError characteristicNotifyStateTeardownError;
    ConnectionError disconnectError;
    int exitCode;
    int rssi;
    ConnectionConfig config;
    ConnectionMetrics metrics;

    // These are setup via additions.
    ArrayList<DKTracking> trackingList;
    ArrayList<DKAuditLogRecord> auditLogRecords;

    short flags;
    int sequence;
    short messageType;
    short version;
    Long timestampMs;
    int attemptCount;
    long sessionStart;
    long sessionEnd;
    BrokerPeripheral listener;
    int retryCount;
    Location location;
    byte[] statusBytes;
    int sequenceNumber;
    DKTracking tracking;
    byte[] rawData;
    byte[] signature;
    String label;
    @NonNull CommandType connectionMode = CommandType.None;

    /**
     * Holds one map per archiveExitStatus call, oldest first; nothing in this class removes
     * entries.
     */
    private final ArrayList<HashMap<String, Object>> exitHistory = new ArrayList<>();

    /**
     * Only this constructor assigns uuid. The Parcel constructor does not chain to it, so an
     * unparcelled instance has a null uuid.
     */
    SessionData() {
        this.uuid = StringTools.randomUuidString();
    }

    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject) {
        this.keyTime                 = JsonFieldReader.readLong(jsonObject, JK_KEYTIME);
        this.adjustedTicks           = JsonFieldReader.readDouble(jsonObject, JK_ADJUSTED_TICKS);
        this.brokerReferenceTime     = JsonFieldReader.readLong(jsonObject, JK_BROKER_REF_TIME);
        this.brokerTime              = JsonFieldReader.readLong(jsonObject, JK_BROKER_TIME);
        this.mtu                     = JsonFieldReader.readInt(jsonObject, JK_MTU);
        // Cleared first, so JSON without a metrics object leaves no metrics from earlier state.
        this.metrics                 = null; // Will be replaced, if present.

        final JSONObject connectionMetricsJSONObject = JsonFieldReader.readObject(JSONObject.class, jsonObject, JK_METRICS);
        if (connectionMetricsJSONObject != null) {
            this.metrics = new ConnectionMetrics();
            this.metrics.fillFromJson(connectionMetricsJSONObject);
        }

    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        // metrics is dereferenced here, so it must be non-null before this method or writeToParcel
        // runs, set either by createMetrics or by a fillFromJson that found metrics. uuid, the
        // errors, config and the other fields are not written.
        final JSONObject json = new JSONObject();
        JsonFieldReader.put(json, JK_KEYTIME, this.keyTime);
        JsonFieldReader.put(json, JK_ADJUSTED_TICKS, this.adjustedTicks);
        JsonFieldReader.put(json, JK_BROKER_REF_TIME, this.brokerReferenceTime);
        JsonFieldReader.put(json, JK_BROKER_TIME, this.brokerTime);
        JsonFieldReader.put(json, JK_METRICS, this.metrics.toJsonObject());
        JsonFieldReader.put(json, JK_MTU, this.mtu);
        return json;
    }

    public static final Creator<SessionData> CREATOR = new Creator<SessionData>() {
        public SessionData createFromParcel(Parcel source) {
            return new SessionData(source);
        }
        public SessionData[] newArray(int size) {
            return new SessionData[size];
        }
    };

    /**
     * The list stays null until the first record is added.
     */
    void addAuditLogRecord(@NonNull DKAuditLogRecord log) {
        if (this.auditLogRecords == null) {
            this.auditLogRecords = new ArrayList<>();
        }
        this.auditLogRecords.add(log);
    }

    private SessionData(Parcel source) {
        // Reads back the single string that writeToParcel wrote; if it does not parse to JSON,
        // every field keeps its default.
        final JSONObject jsonObject = JsonFieldReader.jsonFromString(source.readString());
        if (jsonObject != null)  {
            this.fillFromJson(jsonObject);
        }
    }

    void addTracking(@NonNull DKTracking entry) {
        if (this.trackingList == null) {
            this.trackingList = new ArrayList<>();
        }
        this.trackingList.add(entry);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored, and the whole state travels as one JSON string.
        dest.writeString(this.toJsonObject().toString());
    }

    /**
     * Reads byte 1 of statusBytes as unsigned and divides it by ten, e.g. 37 gives 3.7; the result
     * is 0 when statusBytes is null.
     */
    float getVoltage() {
        float voltage = 0;
        byte [] statusBytes = this.statusBytes;
        if (statusBytes != null) {
            int v = ByteCodec.readUInt8(statusBytes, 1);
            voltage = ((float) v) / 10.0f;
        }
        return voltage;
    }

    /**
     * Records the exit code and the five error fields in exitHistory, then resets them so that the
     * next attempt starts from zero and null.
     */
    void archiveExitStatus() {
        // Archive exit status.
        final HashMap<String, Object> exitStatus = new HashMap<>();
        exitStatus.put("exitCode", this.exitCode);
        exitStatus.put("startSessionError", this.startSessionError);
        exitStatus.put("serviceDiscoveryError", this.serviceDiscoveryError);
        exitStatus.put("characteristicNotifyStateSetupError", this.characteristicNotifyStateSetupError);
        exitStatus.put("characteristicNotifyStateTeardownError", this.characteristicNotifyStateTeardownError);
        exitStatus.put("disconnectError", this.disconnectError);
        this.exitHistory.add(exitStatus);

        // Clear session values.
        this.exitCode = 0;
        this.startSessionError = null;
        this.serviceDiscoveryError = null;
        this.characteristicNotifyStateSetupError = null;
        this.characteristicNotifyStateTeardownError = null;
        this.disconnectError = null;
    }

    /**
     * Requires both metrics and config to be non-null; metrics.startSession runs before
     * metrics.clear.
     */
    void finishSession() {
        this.metrics.startSession();
        this.config.reset();
        this.metrics.clear();
    }

    /**
     * Reads byte 0 of statusBytes as BCD, e.g. 0x42 gives 42; the result is 0 when statusBytes is
     * null.
     */
    int getStatusCode() {
        int status = 0;
        byte [] statusBytes = this.statusBytes;
        if (statusBytes != null)
            status = ByteCodec.readBcd8(statusBytes, 0);
        return status;
    }

    /**
     * Gives one uppercase hex string per archived exit, oldest first, e.g. 255 gives "FF".
     * Locale.US keeps the output independent of the device locale.
     */
    ArrayList<String> getExitCodeHex() {
        final ArrayList<String> exitStatusHex = new ArrayList<>();
        for (int i=0; i < this.exitHistory.size(); i++) {
            final HashMap<String, Object> exitStatus = this.exitHistory.get(i);
            final int statusCode = (Integer) exitStatus.get("exitCode");
            exitStatusHex.add(String.format(Locale.US, "%X", statusCode));
        }
        return exitStatusHex;
    }

    /**
     * Replaces any existing metrics with a new instance and calls startSessionTime on it.
     */
    void createMetrics() {
        this.metrics = new ConnectionMetrics();
        this.metrics.startSessionTime();
    }

    /**
     * config must be set; when there is no provider, the previous location is kept.
     */
    void updateLocation() {
        if (this.config.locationProvider != null) {
            this.location = this.config.locationProvider.getLocation();
        }
    }
}
