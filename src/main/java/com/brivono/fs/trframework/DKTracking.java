/*
 * Holds one tracking record as a flat set of numeric, text and byte fields, and moves it between
 * JSON and Android Parcels. A record is filled in one of three ways: from a TrackingSource, from a
 * JSONObject through fillFromJson, or from a Parcel that carries the JSON text. Each path uses the
 * same fallback for every field: 0 for numbers, -1 for operationCode, an empty string, an empty
 * byte array, and the Extra download type. Parcelling always goes through toJsonObject and
 * fillFromJson, so both must keep the same key names for a record to survive the trip.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class DKTracking implements Parcelable, JsonSerializable {
	/**
	 * Shared zero-length fallback for deviceBatteryStatus; getDeviceBatteryStatus returns the
	 * field itself with no copy, so every defaulted record hands out this same array.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * Fallback used when no download type is supplied; its code is what DKDownloadType.fromCode
	 * receives.
	 */
	private static final DKDownloadType DEFAULT_DOWNLOAD_TYPE = DKDownloadType.Extra;
	private long keySerial;
	private int operationCode;
	private long deviceSerial;
	private long keyTimestamp;
	private long deviceSystemCode;
	private double latitude;
	private double longitude;
	private double locationAccuracy;
	private long locationTimestamp;
	private long remoteProgrammingId;
	private String keyInfo;
	private long activityDate;
	private byte[] deviceBatteryStatus;
	private DKDownloadType downloadType;
	private int checksum;
	private long keySystemCode;
	private long brokerReferenceTime;

	//
	// JsonSerializable implementation.
	//

	@Nullable
	static DKTracking fromJsonObject(JSONObject json) {
		// A null input gives null rather than an empty record, so callers must check the result.
		if (json != null) {
			DKTracking tracking = new DKTracking();
			tracking.fillFromJson(json);
			return tracking;
		}

		return null;
	}

	/**
	 * Fills this DKTracking with data from JSON.
	 *
	 * @param json
	 */
	public @Override
	void fillFromJson(@NonNull JSONObject json) {
		// Each read names its own fallback, and these must match the TrackingSource constructor's,
		// so a record reads the same whichever way it was built.
		keySerial = JsonFieldReader.getLong(json, "keySerial", 0L);
		operationCode = JsonFieldReader.getInt(json, "operationCode", -1);
		deviceSerial = JsonFieldReader.getLong(json, "deviceSerial", 0L);
		keyTimestamp = JsonFieldReader.getLong(json, "keyTimestamp", 0L);
		deviceSystemCode = JsonFieldReader.getLong(json, "deviceSystemCode", 0L);
		latitude = JsonFieldReader.getDouble(json, "latitude", 0d);
		longitude = JsonFieldReader.getDouble(json, "longitude", 0d);
		locationAccuracy = JsonFieldReader.getDouble(json, "locationAccuracy", 0d);
		locationTimestamp = JsonFieldReader.getLong(json, "locationTimestamp", 0L);
		remoteProgrammingId = JsonFieldReader.getLong(json, "remoteProgrammingId", 0L);
		keyInfo = JsonFieldReader.getString(json, "keyInfo", "");
		activityDate = JsonFieldReader.getLong(json, "activityDate", 0L);
		// The download type is stored in JSON as an int code and turned back into the enum here;
		// toJsonObject writes getCode() to keep the two in step.
		downloadType = DKDownloadType.fromCode(JsonFieldReader.getInt(json, "downloadType", DEFAULT_DOWNLOAD_TYPE.getCode()));
		deviceBatteryStatus = JsonFieldReader.getBytes(json, "deviceBatteryStatus", EMPTY_BYTES);
		checksum = JsonFieldReader.getInt(json, "checksum", 0);
		keySystemCode = JsonFieldReader.getLong(json, "keySystemCode", 0L);
		brokerReferenceTime = JsonFieldReader.getLong(json, "brokerReferenceTime", 0L);
	}

	public long getActivityDate() {
		return activityDate;
	}

	public long getBrokerReferenceTime() {
		return brokerReferenceTime;
	}

	public int getChecksum() {
		return checksum;
	}

	public byte[] getDeviceBatteryStatus() {
		return deviceBatteryStatus;
	}

	public long getDeviceSerial() {
		return deviceSerial;
	}

	public long getDeviceSystemCode() {
		return deviceSystemCode;
	}

	public DKDownloadType getDownloadType() {
		return downloadType;
	}

	@NonNull
	public String getKeyInfo() {
		return keyInfo;
	}

	public long getKeySerial() {
		return keySerial;
	}

	public long getKeySystemCode() {
		return keySystemCode;
	}

	public long getKeyTimestamp() {
		return keyTimestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLocationAccuracy() {
		return locationAccuracy;
	}

	public long getLocationTimestamp() {
		return locationTimestamp;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getOperationCode() {
		return operationCode;
	}

	public long getRemoteProgrammingId() {
		return remoteProgrammingId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public JSONObject toJsonObject() {
		// Writes every field under the same key fillFromJson reads, so a record put through
		// toJsonObject and then fillFromJson comes back with equal values.
		JSONObject json = new JSONObject();
		JsonFieldReader.put(json, "keySerial", keySerial);
		JsonFieldReader.put(json, "operationCode", operationCode);
		JsonFieldReader.put(json, "deviceSerial", deviceSerial);
		JsonFieldReader.put(json, "keyTimestamp", keyTimestamp);
		JsonFieldReader.put(json, "deviceSystemCode", deviceSystemCode);
		JsonFieldReader.put(json, "latitude", latitude);
		JsonFieldReader.put(json, "longitude", longitude);
		JsonFieldReader.put(json, "locationAccuracy", locationAccuracy);
		JsonFieldReader.put(json, "locationTimestamp", locationTimestamp);
		JsonFieldReader.put(json, "remoteProgrammingId", remoteProgrammingId);
		JsonFieldReader.put(json, "keyInfo", keyInfo);
		JsonFieldReader.put(json, "activityDate", activityDate);
		JsonFieldReader.put(json, "deviceBatteryStatus", deviceBatteryStatus);
		JsonFieldReader.put(json, "downloadType", downloadType.getCode());
		JsonFieldReader.put(json, "checksum", checksum);
		JsonFieldReader.put(json, "keySystemCode", keySystemCode);
		JsonFieldReader.put(json, "brokerReferenceTime", brokerReferenceTime);
		return json;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole record crosses the Parcel as one JSON string rather than field by field, so
		// the Parcel layout follows the JSON keys.
		dest.writeString(toJsonObject().toString());
	}

	//
	// Constructors.
	//

	/**
	 * Creates an empty DKTracking.
	 */
	protected DKTracking() {
		// nothing to do
	}

	/**
	 * Internal use only.
	 *
	 * @param source the tracking data source
	 */
	DKTracking(@NonNull TrackingSource source) {
		// Each getter result goes through NullSafeDefaults with the same fallback as the JSON
		// path, so a missing source value becomes 0, -1, "", EMPTY_BYTES or the Extra code.
		keySerial = NullSafeDefaults.longOrDefault(source.getKeySerial(), 0L);
		operationCode = NullSafeDefaults.intOrDefault(source.getOperationCode(), -1);
		deviceSerial = NullSafeDefaults.longOrDefault(source.getDeviceSerial(), 0L);
		keyTimestamp = NullSafeDefaults.longOrDefault(source.getKeyTimestamp(), 0L);
		deviceSystemCode = NullSafeDefaults.longOrDefault(source.getDeviceSystemCode(), 0L);
		latitude = NullSafeDefaults.doubleOrDefault(source.getLatitude(), 0d);
		longitude = NullSafeDefaults.doubleOrDefault(source.getLongitude(), 0d);
		locationAccuracy = NullSafeDefaults.doubleOrDefault(source.getLocationAccuracy(), 0d);
		locationTimestamp = NullSafeDefaults.longOrDefault(source.getLocationTimestamp(), 0L);
		remoteProgrammingId = NullSafeDefaults.longOrDefault(source.getRemoteProgrammingId(), 0L);
		keyInfo = NullSafeDefaults.stringOrDefault(source.getKeyInfo(), "");
		activityDate = NullSafeDefaults.longOrDefault(source.getActivityDate(), 0L);
		deviceBatteryStatus = NullSafeDefaults.bytesOrDefault(source.getDeviceBatteryStatus(), EMPTY_BYTES);
		downloadType = DKDownloadType.fromCode(NullSafeDefaults.intOrDefault(source.getDownloadType(), DEFAULT_DOWNLOAD_TYPE.getCode()));
		checksum = NullSafeDefaults.intOrDefault(source.getChecksum(), 0);
		keySystemCode = NullSafeDefaults.longOrDefault(source.getKeySystemCode(), 0L);
		brokerReferenceTime = NullSafeDefaults.longOrDefault(source.getBrokerReferenceTime(), 0L);
	}

	private DKTracking(Parcel in) {
		// If the string does not parse and json is null, fillFromJson is skipped and the fields
		// keep Java's defaults (0, null) instead of the JSON fallbacks, so keyInfo and
		// downloadType stay null.
		JSONObject json = JsonFieldReader.parseJsonObject(in.readString());
		if (json != null) {
			fillFromJson(json);
		}
	}

	public static final Parcelable.Creator<DKTracking> CREATOR
			= new Parcelable.Creator<DKTracking>() {
		public DKTracking createFromParcel(Parcel in) {
			return new DKTracking(in);
		}

		public DKTracking[] newArray(int size) {
			return new DKTracking[size];
		}
	};
}
