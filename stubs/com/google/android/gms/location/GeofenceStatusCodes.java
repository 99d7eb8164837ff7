// Stand-in for Google Play services location (com.google.android.gms.location): names the
// geofencing error codes that a GeofencingEvent carries.
package com.google.android.gms.location;

public final class GeofenceStatusCodes
{
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes()
    {
    }

    public static String getStatusCodeString(int statusCode)
    {
        switch (statusCode)
        {
            case GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            default:
                // Codes other than these three get the unknown text here. The real class falls
                // back to the common status code names.
                return "unknown status code: " + statusCode;
        }
    }
}
