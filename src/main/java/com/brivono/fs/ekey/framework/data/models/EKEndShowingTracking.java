/*
 * Tracks an active showing so that leaving the property can be detected. It stores where and when
 * the showing started, a timeout in minutes and a monitoring radius. buildGeofence turns these
 * into an exit-only Geofence that expires when the timeout runs out, and isTimedOut and
 * secondsSinceStart measure elapsed time against the same start time. The whole state, including
 * the Location stored as base64 parcel bytes, converts to and from JSON.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;

import uu.toolbox.core.UUJsonConvertible;

/**
 * Represents the information required to monitor the status of an active show
 */
public class EKEndShowingTracking implements UUJsonConvertible {
	/**
	 * These constants are the JSON keys shared by fillFromJson and toJsonObject.
	 */
	private enum EndShowingJsonKey {
		Identifier,
		LocationData,
		KeyboxTime,
		StartTime,
		Timeout,
		MonitorRadius,
		FeedbackRequired,
		EKTracking,
		ListingAddress,
	}

	private String identifier;
	/**
	 * Stored in JSON as the base64 text of the Location's parcel bytes.
	 */
	private Location location;
	private long keyboxTime;
	/**
	 * Epoch milliseconds, since it is subtracted from System.currentTimeMillis().
	 */
	private long startTime;
	/**
	 * In minutes: each use multiplies it by 60 * 1000.
	 */
	private long timeout;
	/**
	 * A value of 0 or less stands for the default; getMonitorRadius returns 304 in that case.
	 */
	private int monitorRadius;
	private boolean feedbackRequired;
	private EKTracking tracking;
	private String listingAddress;

	/**
	 * Returns null when there is no identifier or location to build from, or when the time has run
	 * out.
	 */
	@Nullable
	public Geofence buildGeofence() {
		if ((identifier == null) || (location == null)) {
			return null;
		}

		/*
			The geofence expires when the remaining part of the timeout (in minutes)
			has run out; no geofence is built once the timeout has passed.
		*/

		long timeoutMS = timeout * 60 * 1000;
		// A start time in the future gives a negative elapsed time; clamping it to 0 gives the
		// full timeout instead of more than the timeout.
		long msSinceStart = System.currentTimeMillis() - startTime;
		if (msSinceStart < 0) {
			msSinceStart = 0;
		}
		// Example: with timeout 30, timeoutMS is 1,800,000; 10 minutes after the start,
		// msRemaining is 1,200,000, and from 30 minutes on it is 0 or less, so null is returned.
		long msRemaining = (timeoutMS - msSinceStart);
		if (msRemaining <= 0) {
			return null;
		}

		// The request id is the identifier, so a later geofence event can be matched back to this
		// showing; only exits are reported, and the radius comes from getMonitorRadius, so an
		// unset radius uses 304.
		return (new Geofence.Builder())
				.setRequestId(identifier)
				.setCircularRegion(location.getLatitude(), location.getLongitude(), getMonitorRadius())
				.setExpirationDuration(msRemaining)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
				.build();
	}

	/**
	 * Returns the distance in metres from Location.distanceTo, or 0.0 if either location is
	 * missing, which callers cannot tell apart from being at the same spot.
	 */
	public double distanceFrom(@Nullable Location location) {
		if ((this.location != null) && (location != null)) {
			return this.location.distanceTo(location);
		}

		return 0.0;
	}

	@Override
	public void fillFromJson(@NonNull JSONObject src) {
		identifier = uu.toolbox.core.UUJson.safeGetString(src, EndShowingJsonKey.Identifier);
		// Decodes the base64 text back into bytes and rebuilds the Location from them, reversing
		// what toJsonObject writes.
		byte[] locationData = uu.toolbox.core.UUJson.safeGetDataFromBase64String(src, EndShowingJsonKey.LocationData);
		location = uu.toolbox.core.UUParcel.deserializeParcelable(Location.CREATOR, locationData);
		keyboxTime = uu.toolbox.core.UUJson.safeGetLong(src, EndShowingJsonKey.KeyboxTime);
		startTime = uu.toolbox.core.UUJson.safeGetLong(src, EndShowingJsonKey.StartTime);
		timeout = uu.toolbox.core.UUJson.safeGetLong(src, EndShowingJsonKey.Timeout);
		monitorRadius = uu.toolbox.core.UUJson.safeGetInt(src, EndShowingJsonKey.MonitorRadius);
		feedbackRequired = uu.toolbox.core.UUJson.safeGetBool(src, EndShowingJsonKey.FeedbackRequired);
		tracking = uu.toolbox.core.UUJson.safeGetObject(EKTracking.class, src, EndShowingJsonKey.EKTracking);
		listingAddress = uu.toolbox.core.UUJson.safeGetString(src, EndShowingJsonKey.ListingAddress);
	}

	public String getIdentifier() {
		return identifier;
	}

	public long getKeyboxTime() {
		return keyboxTime;
	}

	public double getLatitude() {
		return (location != null) ? location.getLatitude() : 0.0;
	}

	public String getListingAddress() {
		return listingAddress;
	}

	@Nullable
	public Location getLocation() {
		return location;
	}

	public double getLongitude() {
		return (location != null) ? location.getLongitude() : 0.0;
	}

	public int getMonitorRadius() {
		// Example: a stored 0 or -1 gives 304, and 150 gives 150.
		return (monitorRadius > 0) ? monitorRadius : 304;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getTimeout() {
		return timeout;
	}

	public EKTracking getTracking() {
		return tracking;
	}

	public boolean isFeedbackRequired() {
		return feedbackRequired;
	}

	public boolean isTimedOut() {
		// Uses a strict comparison, so when exactly timeout minutes have passed this still returns
		// false, while buildGeofence already returns null.
		return (System.currentTimeMillis() - startTime) > (timeout * 60 * 1000);
	}

	public double secondsSinceStart() {
		// Not clamped, so a start time in the future gives a negative result.
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

	public void setFeedbackRequired(boolean feedbackRequired) {
		this.feedbackRequired = feedbackRequired;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setKeyboxTime(long keyboxTime) {
		this.keyboxTime = keyboxTime;
	}

	public void setListingAddress(String listingAddress) {
		this.listingAddress = listingAddress;
	}

	public void setLocation(@Nullable Location location) {
		this.location = location;
	}

	public void setLocationTimeToNow() {
		/*
			Stamp the stored location with the current time.
		*/
		if (location != null) {
			// Changes the stored Location object itself, so any caller holding the reference from
			// getLocation sees the new time.
			location.setTime(System.currentTimeMillis());
		}
	}

	public void setMonitorRadius(int monitorRadius) {
		this.monitorRadius = monitorRadius;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setTracking(EKTracking tracking) {
		this.tracking = tracking;
	}

	@NonNull
	@Override
	public JSONObject toJsonObject() {
		JSONObject dst = new JSONObject();
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.Identifier, identifier);
		byte[] locationData = uu.toolbox.core.UUParcel.serializeParcel(location);
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.LocationData, uu.toolbox.core.UUString.byteToBase64String(locationData));
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.KeyboxTime, keyboxTime);
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.StartTime, startTime);
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.Timeout, timeout);
		// Writes the raw value, not the getMonitorRadius default, so an unset radius is stored as
		// 0 and is still unset after the JSON is read back.
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.MonitorRadius, monitorRadius);
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.FeedbackRequired, feedbackRequired);
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.EKTracking, tracking);
		uu.toolbox.core.UUJson.safePut(dst, EndShowingJsonKey.ListingAddress, listingAddress);

		return dst;
	}
}
