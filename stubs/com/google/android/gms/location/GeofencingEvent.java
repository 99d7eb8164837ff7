// Stand-in for Google Play services location (com.google.android.gms.location): reads the
// transition, triggering fix and fence ids that GeofencingClient puts into the app's
// PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent
{
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final Location triggeringLocation;
    private final ArrayList<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent)
    {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        triggeringLocation = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null)
        {
            for (String id : ids)
            {
                // The rebuilt fences carry only their request id, with region and transition types
                // left at zero. The real event's fences keep their full settings.
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    /** Intents that carry no geofence data give null. */
    @Nullable
    public static GeofencingEvent fromIntent(@Nullable Intent intent)
    {
        if (intent == null || (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)))
        {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError()
    {
        return errorCode != -1;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getGeofenceTransition()
    {
        return transition;
    }

    @Nullable
    public Location getTriggeringLocation()
    {
        return triggeringLocation;
    }

    public List<Geofence> getTriggeringGeofences()
    {
        return triggeringGeofences;
    }
}
