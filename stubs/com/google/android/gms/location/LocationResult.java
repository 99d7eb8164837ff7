// Stand-in for Google Play services location (com.google.android.gms.location): the fixes
// delivered to a LocationCallback, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult
{
    private final List<Location> locations;

    private LocationResult(List<Location> locations)
    {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations)
    {
        return new LocationResult(new ArrayList<>(locations));
    }

    public List<Location> getLocations()
    {
        return locations;
    }

    @Nullable
    public Location getLastLocation()
    {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
