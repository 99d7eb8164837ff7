// Stand-in for Google Play services location (com.google.android.gms.location): the entry
// point to the fused location and geofencing clients, both of which hand on to
// android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices
{
    public static final Api API = new Api("LocationServices.API");

    private LocationServices()
    {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context)
    {
        return new GeofencingClient(context);
    }
}
