/*
 * Mutable connection settings: timeout and delay values, attempt and retry counts, an optional
 * location provider, security level, pairing mode, an optional MTU value, and the device
 * authentication that initSession builds. copy() transfers every field into a new instance that
 * shares the same Context. Object fields in the copy are shared rather than cloned, while
 * primitive fields can later change without affecting the original. toJson exports only four of
 * the values.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

class ConnectionConfig {

    TRDevice device;

    @NonNull final Context context;

    long connectionTimeout = 60000;
    long bleTimeout = 10000;
    long discoveryTimeout = 30000;
    long authTimeout = 30000;
    long characteristicTimeout = 10000;
    long stepDelay = 500;
    long postConnectDelay = 500;
    int connectionAttempts = 5;
    int retryCount = 2;

    @Nullable TRLocationProvider locationProvider = null;
    @NonNull CommandType securityLevel = CommandType.None;
    RemoteOperation pairingMode = RemoteOperation.None;
    Integer maxMtu = null;

    DeviceAuthentication deviceAuthentication;

    ConnectionConfig(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Uses the device passed in, not the device field, and leaves that field unchanged; the PIN is
     * wrapped in a DKUserPinAuthentication.
     */
    public void initSession(TRDevice device, String pin) {
        this.deviceAuthentication = new DeviceAuthentication(device,
                new DKUserPinAuthentication(pin));
    }

    @NonNull
    ConnectionConfig copy() {
        ConnectionConfig copy = new ConnectionConfig(this.context);
        copy.bleTimeout = bleTimeout;
        copy.connectionTimeout = connectionTimeout;
        copy.discoveryTimeout = discoveryTimeout;
        copy.authTimeout = authTimeout;
        copy.characteristicTimeout = characteristicTimeout;
        copy.locationProvider = locationProvider;
        copy.device = device;
        copy.securityLevel = securityLevel;
        copy.pairingMode = pairingMode;
        copy.maxMtu = maxMtu;
        copy.stepDelay = stepDelay;
        copy.connectionAttempts = connectionAttempts;
        copy.postConnectDelay = postConnectDelay;
        copy.retryCount = retryCount;
        copy.deviceAuthentication = deviceAuthentication;
        return copy;
    }

    @NonNull
    JSONObject toJson() {
        final JSONObject json = new JSONObject();
        JsonFieldReader.put(json, "connTO",    this.connectionTimeout);
        JsonFieldReader.put(json, "bleTO",     this.bleTimeout);
        JsonFieldReader.put(json, "connAT",    this.connectionAttempts);
        JsonFieldReader.put(json, "postConnSlp",   this.postConnectDelay);
        return json;
    }

    void reset() {
    }
}
