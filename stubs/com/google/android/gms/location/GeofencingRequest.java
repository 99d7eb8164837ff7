// Stand-in for Google Play services location (com.google.android.gms.location): the geofences
// to add in one GeofencingClient call.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest
{
    private final ArrayList<Geofence> geofences;

    private GeofencingRequest(ArrayList<Geofence> geofences)
    {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences()
    {
        return geofences;
    }

    public static final class Builder
    {
        private final ArrayList<Geofence> geofences = new ArrayList<>();

        public Builder addGeofence(Geofence geofence)
        {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build()
        {
            // An empty request builds here, while the real builder throws IllegalArgumentException
            // when no geofence was added.
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }
}
