package com.brivono.fs.trframework;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Supplied by the app: the phone's location when a device session starts, recorded with its
 * tracking.
 */
public interface TRLocationProvider {
    @Nullable
    Location getLocation();
}
