// Stand-in for Google Play services location (com.google.android.gms.location): watches the
// added fences with fixes from android.location.LocationManager. When a fix crosses a fence in a
// direction the fence asks for (a fix outside a fence the last fix was inside gives EXIT), the
// app's own PendingIntent is sent with the transition, the fix and the fence id, which
// GeofencingEvent.fromIntent reads back. A fence's starting side comes from the newest last-known
// fix when it is added; an expired fence is dropped.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GeofencingClient
{
    private static final class Watched
    {
        CircularGeofence geofence;
        PendingIntent pendingIntent;
        long expiresAt;
        Boolean inside;
    }

    private final Context context;
    private final LocationManager locationManager;
    private final ArrayList<Watched> watched = new ArrayList<>();
    private final LocationListener listener = this::onLocation;
    private boolean listening;

    GeofencingClient(Context context)
    {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> addGeofences(@NonNull GeofencingRequest request, @NonNull PendingIntent pendingIntent)
    {
        try
        {
            Location last = lastKnown();
            synchronized (watched)
            {
                for (Geofence geofence : request.getGeofences())
                {
                    CircularGeofence circle = (CircularGeofence) geofence;
                    removeById(circle.requestId);
                    Watched entry = new Watched();
                    entry.geofence = circle;
                    entry.pendingIntent = pendingIntent;
                    entry.expiresAt = (circle.expirationDuration == Geofence.NEVER_EXPIRE) ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + circle.expirationDuration;
                    // With a last fix inside the circle, the fence starts as inside, so no ENTER
                    // is sent until the device leaves and comes back. By default, the real
                    // client's initial trigger sends ENTER at once.
                    entry.inside = (last != null) ? circle.contains(last) : null;
                    watched.add(entry);
                }
            }

            if (!listening)
            {
                for (String provider : FusedLocationProviderClient.providersFor(locationManager, LocationRequest.PRIORITY_HIGH_ACCURACY))
                {
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
                listening = true;
            }
            return Tasks.forResult(null);
        }
        catch (Exception e)
        {
            // The raw exception is passed on, such as a SecurityException without location
            // permission. The real client fails the task with an ApiException that carries a
            // status code.
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeGeofences(@NonNull PendingIntent pendingIntent)
    {
        synchronized (watched)
        {
            watched.removeIf(entry -> entry.pendingIntent.equals(pendingIntent));
        }
        stopIfIdle();
        return Tasks.forResult(null);
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnown()
    {
        Location best = null;
        for (String provider : locationManager.getProviders(true))
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
            {
                best = location;
            }
        }
        return best;
    }

    private void removeById(String requestId)
    {
        watched.removeIf(entry -> entry.geofence.requestId != null && entry.geofence.requestId.equals(requestId));
    }

    private void stopIfIdle()
    {
        synchronized (watched)
        {
            if (!watched.isEmpty() || !listening)
            {
                return;
            }
            listening = false;
        }
        locationManager.removeUpdates(listener);
    }

    private void onLocation(@NonNull Location location)
    {
        ArrayList<Watched> crossed = new ArrayList<>();
        ArrayList<Integer> transitions = new ArrayList<>();
        synchronized (watched)
        {
            long now = SystemClock.elapsedRealtime();
            watched.removeIf(entry -> entry.expiresAt <= now);

            for (Watched entry : watched)
            {
                boolean inside = entry.geofence.contains(location);
                // Only ENTER or EXIT is ever sent, so a fence that asks only for DWELL never fires
                // here. The real client sends DWELL after the loitering delay.
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (entry.inside != null && entry.inside != inside && (entry.geofence.transitionTypes & transition) != 0)
                {
                    crossed.add(entry);
                    transitions.add(transition);
                }
                entry.inside = inside;
            }
        }

        for (int i = 0; i < crossed.size(); i++)
        {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transitions.get(i).intValue());
            fillIn.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(crossed.get(i).geofence.requestId);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
            try
            {
                crossed.get(i).pendingIntent.send(context, 0, fillIn);
            }
            catch (PendingIntent.CanceledException e)
            {
                Log.w("GeofencingClient", "Geofence PendingIntent was cancelled", e);
            }
        }
        stopIfIdle();
    }
}
