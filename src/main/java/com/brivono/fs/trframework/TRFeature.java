package com.brivono.fs.trframework;

/**
 * Optional TR SDK features.
 */
public enum TRFeature
{
    /** Beacon logging. */
    BeaconLogging,
    /** Geolocation sync. */
    GeolocationSync,
    /** Public keys. */
    PublicKeys
}
