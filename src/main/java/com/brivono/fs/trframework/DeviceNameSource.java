/*
 * A read-only view of a device name's stored values. Every getter may return null. In DeviceName,
 * a null means the column was absent or held SQL NULL in the loaded row.
 */
package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

/**
 * The values a TRDeviceName is built from.
 */
interface DeviceNameSource {
    @Nullable Long getAccessCategoryId();

    @Nullable Long getOwnerId();

    @Nullable Integer getBeaconPeriodMs();

    @Nullable Integer getBeaconTxPower();

    @Nullable String getDescription();

    @Nullable String getDeviceName();

    @Nullable Long getDeviceNameId();

    @Nullable Double getGpsLatitude();

    @Nullable Double getGpsLongitude();

    @Nullable String getEventDataEnabled();

    @Nullable Boolean getiBeaconEnabled();

    @Nullable byte[] getIBeaconUuidBytes();

    @Nullable Integer getIBeaconMajor();

    @Nullable Integer getIBeaconMinor();

    @Nullable Byte getIBeaconPower();
}
