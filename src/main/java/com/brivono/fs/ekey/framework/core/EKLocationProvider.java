package com.brivono.fs.ekey.framework.core;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Any class that conforms to this interface will be able to provide location information.
 */
public interface EKLocationProvider {

    /**
     * Null when no location is known; callers must check before use.
     */
    @Nullable
    Location getLocation();
}
