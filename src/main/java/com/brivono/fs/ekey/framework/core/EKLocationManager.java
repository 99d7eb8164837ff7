/*
 * Tracks the device location through Google Play services and manages an end-of-showing geofence
 * with its reminder alarms. Fixes from the fused provider arrive through the last-location query
 * or the update callback and pass through isBetterLocation before replacing currentLocation, and
 * each accepted fix is broadcast in-process. monitorEndOfShowing removes existing geofences,
 * refreshes the location, then stores a tracking record in EKFramework, adds a geofence around the
 * current fix and schedules a reminder. When the GoogleApiClient connects, onConnected rebuilds
 * the geofence and reminder from the stored tracking record. Connection failures may start a
 * resolution activity whose result must come back through handleActivityResult.
 */
package com.brivono.fs.ekey.framework.core;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;
import com.brivono.fs.ekey.framework.device.EKAlarmManager;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.trframework.DateTools;

import java.util.Locale;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.l;
import uu.toolbox.logging.UULog;

/**
 * Serves as the location source for the framework and also receives GoogleApiClient connection
 * callbacks, so the constructor registers this instance on the client.
 */
public class EKLocationManager implements
        EKLocationProvider,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Action of the local broadcast sent for each accepted location fix; the fix itself rides
     * under EK_LOCATION_EXTRA.
     */
    public static final String EK_LOCATION_CHANGED_EVENT = EKLocationManager.class.getName() + "action_location_changed";
    public static final String EK_LOCATION_EXTRA = EKLocationManager.class.getName() + "extra_location";

    private FusedLocationProviderClient fusedLocationClient;
    private GeofencingClient geofencingClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * Center of the end-of-showing geofence, set only after addGeofences succeeds and cleared by
     * cancelAllMonitoredRegions; it is used only to log distance from the fence.
     */
    private Location endOfShowingLocation;
    /**
     * Cached so the geofences added and removed later use the same PendingIntent.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Host for the resolution UI in onConnectionFailed; set only by connectApi.
     */
    private Activity activity;
    private Location currentLocation;
    /**
     * While true, connectGoogleApi does nothing; onConnectionFailed sets it and only
     * handleActivityResult with request code 1001 clears it.
     */
    private boolean resolvingError = false;
    private Context context;
    /**
     * Service classes supplied by the app through the setters below: one receives geofence events,
     * the other is passed to the reminder alarm.
     */
    private Class appJobService;
    private Class appIntentService;

    public EKLocationManager(@NonNull Context context) {
        this.context = context;

        // The clients are created up front, but the GoogleApiClient connects only when connectApi
        // is called.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        geofencingClient = LocationServices.getGeofencingClient(context);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix of each batch is considered; earlier fixes in the same
                // result are ignored.
                if (locationResult != null) {
                    Location last = locationResult.getLastLocation();
                    if (last != null){
                       handleLocationChanged(last);
                    }
                }
            }
        };
    }

    /** Connects to the google API unless a connection error is currently being resolved. */
    private void connectGoogleApi() {
        // Prevents a second connect attempt while a resolution activity started by
        // onConnectionFailed is still open.
        if (!resolvingError) {
            googleApiClient.connect();
        }
    }

    /** Retrieve the PendingIntent used to start the intent service for receiving fences events */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        // Uses appIntentService as it stands at first use, so setAppIntentService must run before
        // any geofence is added or removed; later changes don't affect the cached intent.
        Intent intent = new Intent(context, appIntentService);
        // Request code 0 with FLAG_UPDATE_CURRENT makes the system return the same PendingIntent
        // across calls, updating its extras.
        return geofencePendingIntent = PendingIntent.getService(context, 0,
                                                                intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String currentLocationDebugString() {
        if (currentLocation != null) {
            return String.format(Locale.getDefault(), "loc: %f, %f acc: %f, timestamp: %s",
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    currentLocation.getAccuracy(),
                    DateTools.formatExtended(DateTools.toCalendar(currentLocation.getTime())));
        }
        return "loc: null";
    }

    private void handleLocationChanged(@NonNull Location location) {
        // Rejected fixes leave currentLocation unchanged and send no broadcast.
        if (isBetterLocation(location)) {
            Location currentLocationPrev = currentLocation;
            currentLocation = location;

            // Deltas stay 0 when there is no earlier fix or no geofence center; they feed only the
            // log lines below.
            double deltaFromLast = 0.0;
            double timeDeltaFromLast = 0.0;

            if (currentLocationPrev != null) {
                deltaFromLast = (currentLocation.distanceTo(currentLocationPrev));
                timeDeltaFromLast = (currentLocation.getTime() - currentLocationPrev.getTime()) / 1000.0f; // in seconds
            }

            double deltaFromEndOfShowing = 0.0;
            double timeDeltaFromEndOfShowing = 0.0;

            if (endOfShowingLocation != null) {
                deltaFromEndOfShowing = (currentLocation.distanceTo(endOfShowingLocation));
                timeDeltaFromEndOfShowing = (currentLocation.getTime() - endOfShowingLocation.getTime()) / 1000.0f; // in seconds
            }

            UULog.debug(getClass(), "handleLocationChanged", String.format(Locale.US, " New Location: %f, %f, acc: %f, time: %s, provier: %s, elapsedNanos: %d",
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    currentLocation.getAccuracy(),
                    DateTools.formatExtended(DateTools.toCalendar(currentLocation.getTime())),
                    currentLocation.getProvider(),
                    currentLocation.getElapsedRealtimeNanos()));

            UULog.debug(getClass(), "handleLocationChanged", String.format(Locale.US, "DeltaFromLast: %f meters, %f seconds", deltaFromLast, timeDeltaFromLast));
            UULog.debug(getClass(), "handleLocationChanged", String.format(Locale.US, " DeltaFromGeo: %f meters, %f seconds", deltaFromEndOfShowing, timeDeltaFromEndOfShowing));

            // LocalBroadcastManager delivers only to receivers in this process, so listeners must
            // register for EK_LOCATION_CHANGED_EVENT there.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent broadcastIntent = new Intent(EK_LOCATION_CHANGED_EVENT);
            broadcastIntent.putExtra(EK_LOCATION_EXTRA, currentLocation);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Decides whether a new fix replaces currentLocation using age first, then accuracy and
     * provider. Example with current accuracy 20 m from the same provider: a fix 3 minutes newer
     * is taken regardless of accuracy; one 30 s newer with accuracy 100 m gives a delta of 80,
     * less accurate but within 200, so it is taken; one with 250 m gives 230, over 200, so it is
     * rejected.
     */
    private boolean isBetterLocation(@Nullable Location location) {
        final int TWO_MINUTES = 1000 * 60 * 2;

        /** what we consider to much more accurate to chage our location estimate */
        final int MAX_ACCURACY_DELTA = 200; // in meters

        // we don't have any location
        if (currentLocation == null) {
            // Any fix beats none; this check runs before the null check, so a null location is
            // accepted while currentLocation is null.
            return true;
        }

        // we got a null location update
        if (location == null) {
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > MAX_ACCURACY_DELTA;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = UUString.areEqual(location.getProvider(), currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix wins even when it is older, as long as it is within two minutes.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Builds and stores the end-of-showing tracking record from the session summary; the geofence
     * is created only when currentLocation is known and location services are on, but the record
     * is saved and the first reminder scheduled either way. A null summary does nothing, and any
     * exception is only logged.
     */
    private void setUpEndOfShowingTracking(EKDeviceSessionSummary summary, Location location) {
        try {

            UULog.debug(getClass(), "monitorEndOfShowing", "Setting up end of showing geo-fence, " + currentLocationDebugString());

            if (summary != null) {

                // The geofence identifier is the device serial number in decimal.
                String identifier = String.format(Locale.getDefault(), "%d", summary.getDeviceSerialNumber());

                EKEndShowingTracking tracking = new EKEndShowingTracking();
                tracking.setTracking(summary.getTracking());
                tracking.setKeyboxTime(summary.getKeyboxTime());
                tracking.setStartTime(System.currentTimeMillis());
                tracking.setTimeout(EKFramework.sharedInstance().getEndOfShowingTimeout());
                tracking.setIdentifier(identifier);
                tracking.setFeedbackRequired(summary.isFeedbackRequired());

                if (currentLocation != null && areLocationServicesEnabled()) {

                    UULog.debug(getClass(), "monitorEndOfShowing", "Setting up end of showing geo-fence, " + currentLocationDebugString());

                    // Takes currentLocation, which the preceding refresh in monitorEndOfShowing
                    // has just updated when a fix was available.
                    tracking.setLocation(currentLocation);
                    tracking.setMonitorRadius(EKFramework.sharedInstance().getEndOfShowingMonitorRadius());

                    monitorGeofence(tracking.buildGeofence());
                } else {
                    UULog.debug(getClass(), " monitorEndOfShowing", "Unable to create geo fence, current location is " + UUString.safeToString(currentLocation) + ", location services enabled: " +
                            areLocationServicesEnabled());
                }

                EKFramework.sharedInstance().setActiveEndOfShowing(tracking);
                scheduleInitialEosReminder();
            }
        } catch (Exception e) {
            UULog.debug(getClass(), "monitorEndOfShowing", "", e);
        }
    }

    /**
     * Records the request only when the update call completes, so getLastLocationRequest stays
     * null until then.
     */
    private void onLocationUpdatesStarted(LocationRequest request, Task<Void> task) {
        UULog.debug(getClass(), "startLocationUpdates", "Location updates are now STARTED");
        locationRequest = request;
    }

    private void logLastLocation(Location location) {
        if (currentLocation != null) {
            UULog.debug(getClass(), "onConnected", "Last location is: " + locationDebugString(currentLocation));
        }
    }

    public static String locationDebugString(@Nullable Location location) {
        if (location == null) {
            return "null";
        }

        return String.format(Locale.US, "%f, %f, acc: %f, time: %s, provider: %s",
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                UUDate.formatExtendedJavaDate(location.getTime()),
                location.getProvider());
    }

    /**
     * Whether the task succeeded, failed, returned no fix or threw, the completion ends up with
     * currentLocation, which may be the earlier value or null.
     */
    private void onLastLocationRetrieved(UUObjectDelegate<Location> completion, Task<Location> task) {
        try {
            if (task.isSuccessful()) {
                Location last = task.getResult();
                if (last != null) {
                    handleLocationChanged(last);
                    UULog.debug(getClass(), "refreshCurrentLocation.getLastLocation", "Updated location: " + locationDebugString(currentLocation));
                } else {
                    UULog.debug(getClass(), "refreshCurrentLocation.getLastLocation", "Null location returned, nothing to update.");
                }
            }
            l.b(completion, currentLocation);
        } catch (Exception e) {
            UULog.debug(getClass(), "refreshCurrentLocation.onComplete", e);
            l.b(completion, currentLocation);
        }
    }

    /**
     * High accuracy asks for balanced-power fixes every 10 s, no faster than 5 s; otherwise
     * passive fixes every 5 minutes, no faster than 1 minute. Either way, updates need at least 10
     * m of movement.
     */
    private void requestLocationUpdates(boolean withHighAccuracy) {
        long checkInterval = 10000;
        long minInterval = 5000;
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if (!withHighAccuracy) {
            checkInterval = 300000; // 5 mins
            minInterval = 60000; // 1 min
            priority = LocationRequest.PRIORITY_NO_POWER;
        }

        try {

            LocationRequest request = LocationRequest.create();
            request.setInterval(checkInterval);
            request.setFastestInterval(minInterval);
            request.setPriority(priority);
            request.setSmallestDisplacement(10);

            UULog.debug(getClass(), "startLocationUpdates", "Starting location updates, interval: " + checkInterval + ", priority: " + priority + ", accuracy: 10, fastestInterval: " +
                    minInterval);

            // A null looper makes the callback run on the calling thread's looper, which is why
            // startLocationUpdates posts this to the main thread.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, null)
                    .addOnCompleteListener(task -> onLocationUpdatesStarted(request, task));
        } catch (Exception e) {
            UULog.debug(getClass(), "startLocationUpdates", e);
        }
    }

    private void onLocationUpdatesStopped(Task<Void> task) {
        UULog.debug(getClass(), "stopLocationUpdates", "Location updates are now STOPPED");
    }

    @SuppressWarnings("all")
    private void monitorGeofence(@Nullable Geofence geofence) {
        try {

            if (geofence != null) {
                GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
                requestBuilder.addGeofence(geofence);

                // The call is asynchronous; endOfShowingLocation is taken from EKFramework's
                // stored record only once the fence is actually registered.
                geofencingClient.addGeofences(requestBuilder.build(), getGeofencePendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                UULog.debug(getClass(), "monitorGeoFence", "addGeofences completed with success");
                                endOfShowingLocation = EKFramework.sharedInstance().getActiveEndOfShowingLocation();
                            }
                        })
                        .addOnFailureListener(new  OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                UULog.debug(getClass(), "monitorGeoFence", "addGeofences completed with failure", e);
                            }
                        });
            } else {
                UULog.debug(getClass(), "monitorGeofence", "Geofence is null, nothing to monitor");
            }

        } catch (Exception e) {
            UULog.debug(getClass(), "monitorGeoFence", e);
        }
    }

    /**
     * Re-adds the geofence and reschedules the first reminder from the record stored in
     * EKFramework; nothing is restored when there is no record or it yields no geofence.
     */
    private void restoreEndOfShowingGeofence() {

        EKEndShowingTracking endOfShowing = EKFramework.sharedInstance().getActiveEndOfShowing();
        if (endOfShowing != null) {
            UULog.debug(getClass(), "restoreEndOfShowingGeofence", "Restoring end of showing geo fence");

            Geofence geofence = endOfShowing.buildGeofence();
            if (geofence != null) {
                monitorGeofence(geofence);

                UULog.debug(getClass(), "restoreEndOfShowingGeofence", "Restoring end of showing reminder");
                scheduleInitialEosReminder();
            }
        }
    }

    private void scheduleInitialEosReminder() {
        scheduleEosAlarm(EKFramework.sharedInstance().getEndOfShowingInitialWait());
    }

    private void scheduleEosAlarm(int waitInMinutes) {
        // Minutes become milliseconds as a long, so 5 minutes gives 300000 ms; the long literal
        // keeps large waits from overflowing int.
        EKAlarmManager.scheduleEndOfShowingReminder(context, waitInMinutes * 60000L, appJobService);
    }

    public boolean areLocationServicesEnabled() {
        try {
            // Any mode other than off, including battery-saving or device-only modes, counts as
            // enabled; a missing setting throws and is reported as disabled.
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } catch (Exception e) {
            UULog.debug(getClass(), "checkLocationServicesEnabled", e);
            return false;
        }
    }

    @SuppressWarnings("all")
    public void cancelAllMonitoredRegions() {
        try {
            UULog.debug(getClass(), "cancelAllMonitoredRegions", "Cancelling all current geo fences");
            // Removes every geofence registered with this PendingIntent, not just the
            // end-of-showing one.
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new  OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            UULog.debug(getClass(), "cancelAllMonitoredRegions", "removeGeofences completed with success");
                        }
                    })

                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String errorMessage = e.getMessage();
                            UULog.debug(getClass(), "cancelAllMonitoredRegions", "removeGeofences completed with failure: " + errorMessage);
                        }
                    });

        } catch (Exception e) {
            UULog.debug(getClass(), "cancelAllMonitoredRegions", "", e);
        } finally {
            // Runs even if the removal call throws, so the stored fence center is dropped right
            // away, before the asynchronous removal finishes.
            endOfShowingLocation = null;
        }
    }

    public void cancelEosReminder() {
        EKAlarmManager.cancelEndOfShowingReminder(context);
    }

    /**
     * The Activity is kept for onConnectionFailed, so it must be set before a connection failure
     * can be resolved.
     */
    public void connectApi(Activity activity) {
        this.activity = activity;
        connectGoogleApi();
    }

    public void disconnectApi() {
        googleApiClient.disconnect();
    }

    @Nullable
    public LocationRequest getLastLocationRequest() {
        // Null until a location update request completes; stopLocationUpdates doesn't clear it.
        return locationRequest;
    }

    @Nullable
    @Override
    public Location getLocation() {
        return currentLocation;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches the request code passed to startResolutionForResult in onConnectionFailed;
        // the result is claimed and the flag cleared whether the user succeeded or not.
        if (requestCode == 1001) {
            resolvingError = false;
            // Reconnects only after a successful resolution and only when no connection is already
            // open or pending.
            if (resultCode == Activity.RESULT_OK && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
            return true;
        }

        return false;
    }

    public boolean hasAnyLocationPermissions() {
        try {
            // Checks only ACCESS_FINE_LOCATION; a permission-check exception yields false.
            return UUPermissions.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (Exception e) {
            UULog.debug(getClass(), "hasAnyLocationPermissions", e);
            return false;
        }
    }

    public void monitorEndOfShowing(@Nullable EKDeviceSessionSummary summary) {
        // Geofence removal is asked for before the location refresh, and setup runs from the
        // refresh's completion.
        cancelAllMonitoredRegions();
        refreshCurrentLocation((location) -> setUpEndOfShowingTracking(summary, location));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Restoring first brings back the fence and reminder after a reconnect, then a refresh
        // logs the latest fix.
        restoreEndOfShowingGeofence();
        refreshCurrentLocation(this::logLastLocation);
    }

    @SuppressWarnings("all")
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        if (resolvingError) {
            // Already attempting to resolve an error.
            UULog.debug(getClass(), "onConnectionFailed", "Already resolving Google Play connection error, ignoring callback");
            return;
        } else if (result.hasResolution()) {
            try {
                resolvingError = true;
                result.startResolutionForResult(activity, 1001);
            } catch (IntentSender.SendIntentException e) {
                UULog.debug(getClass(), "onConnectionFailed", "Error launching intent, trying to connect to google play again");
                googleApiClient.connect();
            }
        } else {
            // Without a resolution the flag is also set, so connectGoogleApi won't try again until
            // handleActivityResult receives request code 1001.
            resolvingError = true;
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        UULog.debug(getClass(), "onConnectionSuspended", "Google Play Location connection suspended, arg0: " + arg0);
    }

    @SuppressWarnings("all")
    public void refreshCurrentLocation(@NonNull UUObjectDelegate<Location> completion) {
        // With services off the cached fix is discarded, so getLocation returns null until a later
        // refresh or update.
        if (!areLocationServicesEnabled()) {
            currentLocation = null;
            UULog.debug(getClass(), "refreshCurrentLocation", "Location services are disabled, setting last known location to null");
            l.b(completion, currentLocation);
            return;
        }

        try {
            // The completion runs asynchronously through onLastLocationRetrieved; this path only
            // covers a synchronous exception.
            fusedLocationClient.getLastLocation().addOnCompleteListener(task -> onLastLocationRetrieved(completion, task));
        } catch (Exception e) {
            UULog.debug(getClass(), "refreshCurrentLocation", e);
            l.b(completion, currentLocation);
        }
    }

    public void scheduleEosSnoozeReminder() {
        scheduleEosAlarm(EKFramework.sharedInstance().getEndOfShowingSnoozeWait());
    }

    public void setAppIntentService(Class appIntentService) {
        this.appIntentService = appIntentService;
    }

    public void setAppJobService(Class appJobService) {
        this.appJobService = appJobService;
    }

    /**
     * Start location updates on the main thread.
     *
     * @param withHighAccuracy If {@code true}, request frequent balanced power/accuracy location
     *                         updates, otherwise request infrequent updates that use no
     *                         additional power.
     */
    @AnyThread
    public void startLocationUpdates(boolean withHighAccuracy) {
        // Posting to the main thread gives the update callback a looper, which
        // requestLocationUpdates needs because it passes none.
        UUThread.runOnMainThread(() -> requestLocationUpdates(withHighAccuracy));
    }

    public void stopLocationUpdates() {
        try {
            UULog.debug(getClass(), "stopLocationUpdates", "Stopping location updates");
            // Removal is asynchronous and uses the same callback object created in the
            // constructor; currentLocation and locationRequest keep their values.
            fusedLocationClient.removeLocationUpdates(locationCallback)
                    .addOnCompleteListener(task -> onLocationUpdatesStopped(task));
        } catch (Exception e) {
            UULog.debug(getClass(), "stopLocationUpdates", e);
        }
    }
}
