/*
 * Receives geofence intents on a background worker and uses them to close the active
 * end-of-showing record. A parsed event with an error, or no active record in the framework, ends
 * handling early. Otherwise the record's location is set from the event's triggering location, or
 * its time is set to now if none is given, and the record is stored back into the framework. On an
 * exit transition it calls EKJobService.endShowing, which saves the record and may ask the user
 * for feedback; enter transitions are only logged.
 */
package com.brivono.fs.ekey;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKLocationManager;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKIntentService extends IntentService
{

	public EKIntentService()
	{
		super("EKIntentService");
	}

	@Override
	protected void onHandleIntent( @Nullable Intent intent )
	{
		UULog.logIntent( getClass(), "onHandleIntent", "", intent );

		// Only a non-null parsed event is handled; any other intent is dropped without further
		// work.
		final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent( intent );

		if( geofencingEvent != null )
		{
			handleGeofenceEvent( geofencingEvent );
		}
	}

	private void handleGeofenceEvent( @NonNull GeofencingEvent geofencingEvent )
	{
		// Error?
		if( geofencingEvent.hasError() )
		{
			// The error code is logged with its status text and handling stops, so the stored
			// record is left untouched.
			UULog.debug( getClass(), "onHandleIntent", String.format( Locale.US, "Geofence error: %d - %s", geofencingEvent.getErrorCode(),GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()) ) );
			return;
		}

		EKEndShowingTracking eos =  EKFramework.sharedInstance().getActiveEndOfShowing();

		// If there is no handled showing, we can just ignore!
		if( eos == null )
		{
			UULog.debug( getClass(), "onHandleIntent", "There is no active end of showing record, nothing to do." );
			return;
		}

		final int geofenceTransition = geofencingEvent.getGeofenceTransition();

		UULog.debug( getClass(), "onHandleIntent", "handleExitGeoFenceAction, transition: " + geofenceTransition + " (" + transitionName(geofenceTransition) + ")" );

		final Location triggeringLoc = geofencingEvent.getTriggeringLocation();

		UULog.debug( getClass(), "onHandleIntent", "handleExitGeoFenceAction, trigger loc:" + EKLocationManager.locationDebugString( triggeringLoc ) );

		if( triggeringLoc != null )
		{
			eos.setLocation( triggeringLoc );
		}
		else
		{
			UULog.warn( getClass(), "onHandleIntent", "EOS or Triggering location was null!" );
			eos.setLocationTimeToNow();
		}

		// Update the eos record.
		EKFramework.sharedInstance().setActiveEndOfShowing( eos );

		// The record is read back after being updated and stored, so the log shows the location it
		// now holds.
		Location eosLoc = eos.getLocation();

		UULog.debug( getClass(), "onHandleIntent", "handleExitGeoFenceAction, geofence loc:" + EKLocationManager.locationDebugString( eosLoc ) );

		// Distance and elapsed time are only logged, and only when both locations exist.
		if( eosLoc != null  &&  triggeringLoc != null )
		{
			float distance = eosLoc.distanceTo( triggeringLoc );

			// Location times are in milliseconds, so dividing by 1000 gives seconds; for example,
			// times 1,500 ms apart log 1.5.
			double time = (triggeringLoc.getTime() - eosLoc.getTime()) / 1000.0f;

			UULog.debug( getClass(), "onHandleIntent", "Dist from geofence: " + distance + " meters, time: " + time + " seconds" );
		}

		List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

		// Print the geofence IDs of the triggering geofences.
		ArrayList<String> ids = new ArrayList<String>();

		// The request IDs are collected only for the log line that follows.
		for( Geofence geofence : triggeringGeofences )
		{
			ids.add( geofence.getRequestId() );
		}

		UULog.debug( getClass(), "onHandleIntent", "Triggering geofences: " + UUString.componentsJoinedByString( ids, ", " ) );

		// Do we take any actions?
		if( geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT )
		{
			// Only an exit transition ends the showing; false tells endShowing that the call does
			// not come from window monitoring.
			EKJobService.endShowing(getApplicationContext(), false);
		}
	}

	/**
	 * Maps a transition code to a log label; 0 and every code other than enter or exit, including
	 * dwell, give "unknown".
	 */
	private static String transitionName(int transition) {
		switch(transition) {
			case 0: return "unknown";
			case Geofence.GEOFENCE_TRANSITION_ENTER: return "enter";
			case Geofence.GEOFENCE_TRANSITION_EXIT: return "exit";
		}
		return "unknown";
	}
}
