// Stand-in for Google Play services location (com.google.android.gms.location): the Geofence
// that Geofence.Builder builds; GeofencingClient reads its region, expiry and transitions.
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence
{
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes)
    {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId()
    {
        return requestId;
    }

    /**
     * This check exists only in the stub and not in the public Geofence API; a fix exactly radius
     * metres from the centre counts as inside.
     */
    boolean contains(Location location)
    {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString()
    {
        return "Geofence[" + requestId + " " + latitude + ", " + longitude + " r=" + radius + "]";
    }
}
