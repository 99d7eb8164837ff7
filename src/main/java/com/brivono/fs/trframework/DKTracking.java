package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Tracking record built either from a TrackingSource or from JSON. Both paths apply the same
 * defaults, so a missing value reads as 0, an empty string or array, -1 for operationCode and the
 * Extra download type.
 */
public class DKTracking implements Parcelable, JsonConvertible {
	private static final byte[] EMPTY_BYTES = new byte[0];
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
	// JsonConvertible implementation.
	//

	@Nullable
	static DKTracking fromJsonObject(JSONObject json) {
		// A null object gives null rather than an empty record. Any other object gives a record,
		// with absent keys taking the defaults in fillFromJson.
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
		// These keys must match those written in toJsonObject, since parceling goes through the
		// same JSON. A renamed key silently falls back to its default on read.
		keySerial = JsonHelper.getLong(json, "keySerial", 0L);
		// operationCode defaults to -1, not 0, matching the TrackingSource constructor.
		operationCode = JsonHelper.getInt(json, "operationCode", -1);
		deviceSerial = JsonHelper.getLong(json, "deviceSerial", 0L);
		keyTimestamp = JsonHelper.getLong(json, "keyTimestamp", 0L);
		deviceSystemCode = JsonHelper.getLong(json, "deviceSystemCode", 0L);
		latitude = JsonHelper.getDouble(json, "latitude", 0d);
		longitude = JsonHelper.getDouble(json, "longitude", 0d);
		locationAccuracy = JsonHelper.getDouble(json, "locationAccuracy", 0d);
		locationTimestamp = JsonHelper.getLong(json, "locationTimestamp", 0L);
		remoteProgrammingId = JsonHelper.getLong(json, "remoteProgrammingId", 0L);
		keyInfo = JsonHelper.getString(json, "keyInfo", "");
		activityDate = JsonHelper.getLong(json, "activityDate", 0L);
		// The stored form is the numeric code. An absent key uses the code of
		// DEFAULT_DOWNLOAD_TYPE before it is converted back to the enum.
		downloadType = DKDownloadType.fromCode(JsonHelper.getInt(json, "downloadType", DEFAULT_DOWNLOAD_TYPE.getCode()));
		deviceBatteryStatus = JsonHelper.getBytes(json, "deviceBatteryStatus", EMPTY_BYTES);
		checksum = JsonHelper.getInt(json, "checksum", 0);
		keySystemCode = JsonHelper.getLong(json, "keySystemCode", 0L);
		brokerReferenceTime = JsonHelper.getLong(json, "brokerReferenceTime", 0L);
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
		JSONObject json = new JSONObject();
		JsonHelper.put(json, "keySerial", keySerial);
		JsonHelper.put(json, "operationCode", operationCode);
		JsonHelper.put(json, "deviceSerial", deviceSerial);
		JsonHelper.put(json, "keyTimestamp", keyTimestamp);
		JsonHelper.put(json, "deviceSystemCode", deviceSystemCode);
		JsonHelper.put(json, "latitude", latitude);
		JsonHelper.put(json, "longitude", longitude);
		JsonHelper.put(json, "locationAccuracy", locationAccuracy);
		JsonHelper.put(json, "locationTimestamp", locationTimestamp);
		JsonHelper.put(json, "remoteProgrammingId", remoteProgrammingId);
		JsonHelper.put(json, "keyInfo", keyInfo);
		JsonHelper.put(json, "activityDate", activityDate);
		JsonHelper.put(json, "deviceBatteryStatus", deviceBatteryStatus);
		JsonHelper.put(json, "downloadType", downloadType.getCode());
		JsonHelper.put(json, "checksum", checksum);
		JsonHelper.put(json, "keySystemCode", keySystemCode);
		JsonHelper.put(json, "brokerReferenceTime", brokerReferenceTime);
		return json;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole record travels as one JSON string, so the parcel layout is the key set of
		// toJsonObject and fillFromJson. A new field must be added to both, and to the
		// TrackingSource constructor, to survive parceling.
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
		// Each nullable value from the source is replaced by the same default that fillFromJson
		// uses for an absent key.
		keySerial = ValueDefaults.longOrDefault(source.getKeySerial(), 0L);
		operationCode = ValueDefaults.intOrDefault(source.getOperationCode(), -1);
		deviceSerial = ValueDefaults.longOrDefault(source.getDeviceSerial(), 0L);
		keyTimestamp = ValueDefaults.longOrDefault(source.getKeyTimestamp(), 0L);
		deviceSystemCode = ValueDefaults.longOrDefault(source.getDeviceSystemCode(), 0L);
		latitude = ValueDefaults.doubleOrDefault(source.getLatitude(), 0d);
		longitude = ValueDefaults.doubleOrDefault(source.getLongitude(), 0d);
		locationAccuracy = ValueDefaults.doubleOrDefault(source.getLocationAccuracy(), 0d);
		locationTimestamp = ValueDefaults.longOrDefault(source.getLocationTimestamp(), 0L);
		remoteProgrammingId = ValueDefaults.longOrDefault(source.getRemoteProgrammingId(), 0L);
		keyInfo = ValueDefaults.stringOrDefault(source.getKeyInfo(), "");
		activityDate = ValueDefaults.longOrDefault(source.getActivityDate(), 0L);
		deviceBatteryStatus = ValueDefaults.bytesOrDefault(source.getDeviceBatteryStatus(), EMPTY_BYTES);
		downloadType = DKDownloadType.fromCode(ValueDefaults.intOrDefault(source.getDownloadType(), DEFAULT_DOWNLOAD_TYPE.getCode()));
		checksum = ValueDefaults.intOrDefault(source.getChecksum(), 0);
		keySystemCode = ValueDefaults.longOrDefault(source.getKeySystemCode(), 0L);
		brokerReferenceTime = ValueDefaults.longOrDefault(source.getBrokerReferenceTime(), 0L);
	}

	private DKTracking(Parcel in) {
		// If the string does not parse, no field is assigned. Each keeps its Java default (null
		// for objects, 0 otherwise), not the defaults used in fillFromJson.
		JSONObject json = JsonHelper.parseJsonObject(in.readString());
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
