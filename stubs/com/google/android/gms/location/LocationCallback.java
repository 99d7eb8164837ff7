// Stand-in for Google Play services location (com.google.android.gms.location): receives the
// fixes of a FusedLocationProviderClient request.
package com.google.android.gms.location;

public abstract class LocationCallback
{
    public void onLocationResult(LocationResult result)
    {
    }
}
