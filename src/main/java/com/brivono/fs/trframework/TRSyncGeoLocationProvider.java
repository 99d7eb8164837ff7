package com.brivono.fs.trframework;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Supplied by the app: the phone's location sent to the server with a sync.
 */
public interface TRSyncGeoLocationProvider {
    @Nullable
    Location getSyncLocation();
}
