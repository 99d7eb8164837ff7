// Stand-in for Google Play services location (com.google.android.gms.location): the fused
// provider hands on to android.location.LocationManager (which Robolectric drives). A request
// listens on every enabled provider but the passive one; PRIORITY_NO_POWER listens on the
// passive provider alone. The last location is the newest last-known fix of any provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FusedLocationProviderClient
{
    private final HashMap<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context)
    {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static List<String> providersFor(LocationManager locationManager, int priority)
    {
        if (priority == LocationRequest.PRIORITY_NO_POWER)
        {
            return Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
        }

        ArrayList<String> providers = new ArrayList<>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /** Any earlier request made with the same callback is replaced. */
    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull LocationCallback callback, @Nullable Looper looper)
    {
        try
        {
            removeListener(callback);

            // Each location comes in its own LocationResult, and the request's maximum wait time
            // is never read, so updates are not batched as Play services may batch them.
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            Looper deliveryLooper = (looper != null) ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            for (String provider : providersFor(locationManager, request.getPriority()))
            {
                // The fastest interval serves as the minimum time between updates, so they may
                // arrive that often, while Play services targets the request's interval and treats
                // the fastest one only as a cap.
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), listener, deliveryLooper);
            }

            synchronized (listeners)
            {
                listeners.put(callback, listener);
            }
            return Tasks.forResult(null);
        }
        catch (Exception e)
        {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback)
    {
        try
        {
            removeListener(callback);
            return Tasks.forResult(null);
        }
        catch (Exception e)
        {
            return Tasks.forException(e);
        }
    }

    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation()
    {
        try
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
            return Tasks.forResult(best);
        }
        catch (Exception e)
        {
            return Tasks.forException(e);
        }
    }

    private void removeListener(LocationCallback callback)
    {
        LocationListener listener;
        synchronized (listeners)
        {
            listener = listeners.remove(callback);
        }

        if (listener != null)
        {
            locationManager.removeUpdates(listener);
        }
    }
}
