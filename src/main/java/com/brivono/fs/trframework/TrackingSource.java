/*
 * Exposes the seventeen values a tracking record is read from, each as a boxed number, string or
 * byte array so it can be null: key and device identity, operation and download codes, location
 * with accuracy and time, timestamps, battery bytes and a checksum. Implementers hold no shared
 * state, and the getters can be read in any order.
 */
package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

/**
 * The values a DKTracking is built from; null means absent (DKTracking applies its defaults).
 */
interface TrackingSource {
    @Nullable Long getKeySerial();

    @Nullable Integer getOperationCode();

    @Nullable Long getDeviceSerial();

    @Nullable Long getKeyTimestamp();

    @Nullable Long getDeviceSystemCode();

    @Nullable Double getLatitude();

    @Nullable Double getLongitude();

    @Nullable Double getLocationAccuracy();

    @Nullable Long getLocationTimestamp();

    @Nullable Long getRemoteProgrammingId();

    @Nullable String getKeyInfo();

    @Nullable Long getActivityDate();

    @Nullable byte[] getDeviceBatteryStatus();

    @Nullable Integer getDownloadType();

    @Nullable Integer getChecksum();

    @Nullable Long getKeySystemCode();

    @Nullable Long getBrokerReferenceTime();
}
