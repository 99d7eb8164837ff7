/*
 * Collects timing spans and counters for one device connection: the session, connect, service
 * discovery, characteristic setup, authentication, open and disconnect phases, plus user-intent
 * time and a list of intervals. Callers drive it in phase order. recordConnectAttempt starts
 * connectTime, recordServiceDiscoveryAttempt ends it and starts discovery, and
 * recordCharacteristicSetupAttempt ends discovery and starts setup. The duration getters add up
 * TimeSpan.getDurationMillis values. The spans and counters go to and from JSON, and that JSON
 * text is the whole Parcel form. The intervals list is not part of that form.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

// Metrics for each device pairing connection
class ConnectionMetrics implements Parcelable, JsonSerializable {
    @NonNull
    final TimeSpan userIntentTime = new TimeSpan();
    @NonNull
    final TimeSpan sessionTime = new TimeSpan();
    @NonNull
    final TimeSpan serviceDiscoveryTime = new TimeSpan();
    @NonNull
    final TimeSpan characteristicSetupTime = new TimeSpan();
    @NonNull
    final TimeSpan authenticateTime = new TimeSpan();
    @NonNull
    final TimeSpan openLockTime = new TimeSpan();
    @NonNull
    final TimeSpan disconnectTime = new TimeSpan();
    /**
     * Spans are appended by addInterval. resetLastIntervalTime ends only the newest one, and
     * getIntervalsTime sums all of them.
     */
    @NonNull
    final ArrayList<TimeSpan> intervals = new ArrayList<>();
    // Attempts
    int connectAttempts = 0;
    int serviceDiscoveryAttempts = 0;
    int characteristicSetupAttempts = 0;
    // Packets
    int txTotalPackets = 0, txRetryPackets = 0, rxTotalPackets = 0, txMissedPacketRequestCount = 0, rxMissedPacketRequestCount = 0;

    /**
     * Started by recordConnectAttempt and ended by each recordServiceDiscoveryAttempt.
     */
    @NonNull
    final TimeSpan connectTime = new TimeSpan();

    /**
     * Ends the user-intent span now; its only caller in this class is resetOpenLockTime.
     */
    private void resetUserIntentTime() {
        userIntentTime.markEndNow();
    }

    /**
     * Counts the attempts after the first, with a floor of zero. Three attempts give 2; zero
     * attempts give 0 instead of -1.
     */
    int getPendingConnectAttempts() {
        int pendingAttempts = connectAttempts - 1;

        if (pendingAttempts < 0)
            pendingAttempts = 0;

        return pendingAttempts;
    }

    void resetAuthenticateTime() {
        authenticateTime.markEndNow();
    }

    void resetLastIntervalTime() {
        // Ends only the most recent interval. With an empty list it does nothing.
        if (intervals.size() > 0) {
            intervals.get(intervals.size() - 1).markEndNow();
        }
    }

    void resetCharacteristicSetupTime() {
        characteristicSetupTime.markEndNow();
    }

    void resetDisconnectTime() {
        disconnectTime.markEndNow();
    }

    void resetOpenLockTime() {
        openLockTime.markEndNow();
        // Ending the open also ends user intent, so both spans close together.
        resetUserIntentTime();
    }

    /**
     * Calls markEndNow on sessionTime, then markEnd(false) on every phase span and on user intent,
     * and finally ends the latest interval.
     */
    void startSession() {
        sessionTime.markEndNow();
        connectTime.markEnd(false);
        serviceDiscoveryTime.markEnd(false);
        characteristicSetupTime.markEnd(false);
        authenticateTime.markEnd(false);
        openLockTime.markEnd(false);
        disconnectTime.markEnd(false);

        // A zero startMillis means startUserIntentTime was never called, so the session start is
        // used as the start instead.
        if (userIntentTime.startMillis == 0) { // First time starting user intent meters the time since start of session
            userIntentTime.startMillis = sessionTime.startMillis;
        }
        userIntentTime.markEnd(false);

        // This has no effect when addInterval has not been called yet.
        resetLastIntervalTime();
    }

    void startAuthenticateTime() {
        authenticateTime.markStartNow();
    }

    void addInterval() {
        // Each call starts a fresh span at the current time and appends it. Earlier intervals are
        // left as they were.
        final TimeSpan widget = new TimeSpan();
        widget.markStartNow();
        intervals.add(widget);
    }

    void recordCharacteristicSetupAttempt() {
        // Moving to characteristic setup ends the discovery span before the attempt is counted.
        // Each retry calls markStartNow on characteristicSetupTime again.
        serviceDiscoveryTime.markEndNow();
        characteristicSetupAttempts++;
        characteristicSetupTime.markStartNow();
    }

    void recordConnectAttempt() {
        // The count is raised before markStart, so the first call passes 1 == 1, which is true.
        connectAttempts++;

        connectTime.markStart(1 == connectAttempts); // Only the first attempt passes true
    }

    void startDisconnectTime() {
        disconnectTime.markStartNow();
    }

    void startOpenLockTime() {
        openLockTime.markStartNow();
    }

    // Starts statistic timers for next phase of pairing
    void recordServiceDiscoveryAttempt() {
        // Each discovery attempt ends connectTime before the attempt is counted and the discovery
        // span is started.
        connectTime.markEndNow();
        ++serviceDiscoveryAttempts;
        serviceDiscoveryTime.markStartNow();
    }

    void startSessionTime() {
        sessionTime.markStartNow();
    }

    void startUserIntentTime() {
        userIntentTime.markStartNow();
    }

    long getTotalTime() {
        // Sums the three setup phases and all intervals; authentication, open and disconnect time
        // are left out. For example, connect 200, discovery 300, setup 100 and intervals of 50 and
        // 50 give 700 ms.
        return getConnectionSetupTime() + getIntervalsTime();
    }

    long getIntervalsTime() {
        // An empty interval list gives 0.
        long intervalsTime = 0;
        for (TimeSpan timeBean : intervals) {
            intervalsTime += timeBean.getDurationMillis();
        }
        return intervalsTime;
    }

    @NonNull
    @Override
    public JSONObject toJsonObject() {
        // Writes the eight spans as nested objects and the eight counters as ints, under the same
        // keys that fillFromJson reads.
        final JSONObject jsonObject = new JSONObject();

        JsonFieldReader.putValue(jsonObject, "sessionTime", sessionTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "connectTime", connectTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "serviceDiscoveryTime", serviceDiscoveryTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "characteristicSetupTime", characteristicSetupTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "authenticateTime", authenticateTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "openLockTime", openLockTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "disconnectTime", disconnectTime.toJsonObject());
        JsonFieldReader.putValue(jsonObject, "userIntentTime", userIntentTime.toJsonObject());

        JsonFieldReader.putValue(jsonObject, "connectAttempts", connectAttempts);
        JsonFieldReader.putValue(jsonObject, "serviceDiscoveryAttempts", serviceDiscoveryAttempts);
        JsonFieldReader.putValue(jsonObject, "characteristicSetupAttempts", characteristicSetupAttempts);
        JsonFieldReader.putValue(jsonObject, "txTotalPackets", txTotalPackets);
        JsonFieldReader.putValue(jsonObject, "txRetryPackets", txRetryPackets);
        JsonFieldReader.putValue(jsonObject, "rxTotalPackets", rxTotalPackets);
        JsonFieldReader.putValue(jsonObject, "txMissedPacketRequestCount", txMissedPacketRequestCount);
        JsonFieldReader.putValue(jsonObject, "rxMissedPacketRequestCount", rxMissedPacketRequestCount);

        return jsonObject;
    }

    long getConnectionSetupTime() {
        // Adds connect, discovery and characteristic setup durations. getConnectDuration returns
        // the same sum, and getTotalTime builds on it.
        return connectTime.getDurationMillis()
                + serviceDiscoveryTime.getDurationMillis()
                + characteristicSetupTime.getDurationMillis();
    }

    void clear() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one JSON string. The Parcel constructor reads exactly one
        // string back, so the two sides must stay in step.
        dest.writeString(toJsonObject().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ConnectionMetrics() {

    }

    private ConnectionMetrics(Parcel in) {
        final JSONObject jsonObject = JsonFieldReader.parseJsonObject(in.readString());
        // When parseJsonObject gives null, every counter stays at zero and every span stays
        // freshly constructed.
        if (jsonObject != null) {
            fillFromJson(jsonObject);
        }
    }

    public static final Parcelable.Creator<ConnectionMetrics> CREATOR = new Parcelable.Creator<ConnectionMetrics>() {
        @Override
        public ConnectionMetrics createFromParcel(Parcel in) {
            return new ConnectionMetrics(in);
        }

        @Override
        public ConnectionMetrics[] newArray(int size) {
            return new ConnectionMetrics[size];
        }
    };

    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject) {
        // Reads the keys that toJsonObject writes. The intervals list is not touched.
        this.connectAttempts = JsonFieldReader.readInt(jsonObject, "connectAttempts");
        this.serviceDiscoveryAttempts = JsonFieldReader.readInt(jsonObject, "serviceDiscoveryAttempts");
        this.characteristicSetupAttempts = JsonFieldReader.readInt(jsonObject, "characteristicSetupAttempts");
        this.txTotalPackets = JsonFieldReader.readInt(jsonObject, "txTotalPackets");
        this.txRetryPackets = JsonFieldReader.readInt(jsonObject, "txRetryPackets");
        this.rxTotalPackets = JsonFieldReader.readInt(jsonObject, "rxTotalPackets");
        this.txMissedPacketRequestCount = JsonFieldReader.readInt(jsonObject, "txMissedPacketRequestCount");
        this.rxMissedPacketRequestCount = JsonFieldReader.readInt(jsonObject, "rxMissedPacketRequestCount");

        this.sessionTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "sessionTime"));
        this.connectTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "connectTime"));
        this.serviceDiscoveryTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "serviceDiscoveryTime"));
        this.characteristicSetupTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "characteristicSetupTime"));
        this.authenticateTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "authenticateTime"));
        this.openLockTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "openLockTime"));
        this.disconnectTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "disconnectTime"));
        this.userIntentTime.fillFromJson(JsonFieldReader.readJsonObject(jsonObject, "userIntentTime"));
    }


    /** Time spent in the setup phases and the intervals (see getTotalTime). */
    long getActiveDuration() {
        return getTotalTime();
    }

    /** Time spent talking to the device once connected: authentication and the open. */
    long getCommDuration() {
        return authenticateTime.getDurationMillis() + openLockTime.getDurationMillis();
    }

    /** Time from the connect request to a usable connection. */
    long getConnectDuration() {
        return getConnectionSetupTime();
    }

    /** Ends the session span when the link is down. */
    void stop() {
        sessionTime.markEndNow();
    }
}
