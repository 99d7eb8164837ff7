package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Parcels as a single JSON string. Field defaults come from the source data or JSON, with no
 * setters.
 */
public final class DKAuditLogRecord implements Parcelable
{
	public static final Creator<DKAuditLogRecord> CREATOR = new Creator<DKAuditLogRecord>()
	{
		@Override
		public DKAuditLogRecord createFromParcel(Parcel in)
		{
			return new DKAuditLogRecord(in);
		}


		@Override
		public DKAuditLogRecord[] newArray(int size)
		{
			return new DKAuditLogRecord[size];
		}
	};
	
	private long deviceSerial;
	private long keySerial;
	private long deviceTimestamp;
	private String keyInfo;
	private long keyReadTime;
	private int operationCode;
	private int checksum;
	private long keySystemCode;
	private long brokerReferenceTime;


	@Override
	public int describeContents()
	{
		return 0;
	}


	JSONObject toJsonObject()
	{
		JSONObject obj = new JSONObject();
		JsonFieldReader.putField(obj, "deviceSerial", deviceSerial);
		JsonFieldReader.putField(obj, "keySerial", keySerial);
		JsonFieldReader.putField(obj, "deviceTimestamp", deviceTimestamp);
		// The JSON key is "keyInfoString", not the field name. fillFromJson must read the same
		// key, or keyInfo is lost after a round trip.
		JsonFieldReader.putField(obj, "keyInfoString", keyInfo);
		JsonFieldReader.putField(obj, "keyReadTime", keyReadTime);
		JsonFieldReader.putField(obj, "operationCode", operationCode);
		JsonFieldReader.putField(obj, "checksum", checksum);
		JsonFieldReader.putField(obj, "keySystemCode", keySystemCode);
		JsonFieldReader.putField(obj, "brokerReferenceTime", brokerReferenceTime);
		return obj;
	}
	
	
	/**
	 * Gets the broker reference time.
	 *
	 * @return the broker reference time
	 */
	public long getBrokerReferenceTime()
	{
		return brokerReferenceTime;
	}


	/**
	 * Gets the checksum.
	 *
	 * @return the checksum
	 */
	public int getChecksum()
	{
		return checksum;
	}


	/**
	 * Gets the device serial.
	 *
	 * @return the device serial
	 */
	public long getDeviceSerial()
	{
		return deviceSerial;
	}


	/**
	 * Gets the device timestamp.
	 *
	 * @return the device timestamp
	 */
	public long getDeviceTimestamp()
	{
		return deviceTimestamp;
	}


	/**
	 * Gets the key info.
	 *
	 * @return the key info
	 */
	@NonNull
	public String getKeyInfo()
	{
		return keyInfo;
	}


	/**
	 * Gets the key read time.
	 *
	 * @return the key read time
	 */
	public long getKeyReadTime()
	{
		return keyReadTime;
	}


	/**
	 * Gets the key serial.
	 *
	 * @return the key serial
	 */
	public long getKeySerial()
	{
		return keySerial;
	}


	/**
	 * Gets the key system code.
	 *
	 * @return the key system code
	 */
	public long getKeySystemCode()
	{
		return keySystemCode;
	}


	/**
	 * Gets the operation code.
	 *
	 * @return the operation code
	 */
	public int getOperationCode()
	{
		return operationCode;
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The whole record travels as one string, so the Parcel constructor must read exactly one
		// string back.
		dest.writeString(toJsonObject().toString());
	}
	
	
	/**
	 * Absent source values get the same defaults fillFromJson uses, so records built either way
	 * agree.
	 */
	/** An empty record, filled by fillFromJson. */
	DKAuditLogRecord()
	{
	}

	DKAuditLogRecord(@NonNull AuditLogRecordData src)
	{
		deviceSerial = NullSafeDefaults.longOrDefault(src.getDeviceSerial(), 0);
		keySerial = NullSafeDefaults.longOrDefault(src.getKeySerial(), 0);
		deviceTimestamp = NullSafeDefaults.longOrDefault(src.getDeviceTimestamp(), 0);
		keyInfo = NullSafeDefaults.stringOrDefault(src.getKeyInfo(), "");
		keyReadTime = NullSafeDefaults.longOrDefault(src.getKeyReadTime(), 0);
		// Defaults to -1, unlike the other fields, so a missing operation code is distinguishable
		// from code 0.
		operationCode = NullSafeDefaults.intOrDefault(src.getOperationCode(), -1);
		checksum = NullSafeDefaults.intOrDefault(src.getChecksum(), 0);
		keySystemCode = NullSafeDefaults.longOrDefault(src.getKeySystemCode(), 0);
		brokerReferenceTime = NullSafeDefaults.longOrDefault(src.getBrokerReferenceTime(), 0);
	}


	void fillFromJson(@NonNull JSONObject obj)
	{
		deviceSerial = JsonFieldReader.getLong(obj, "deviceSerial", 0);
		keySerial = JsonFieldReader.getLong(obj, "keySerial", 0);
		deviceTimestamp = JsonFieldReader.getLong(obj, "deviceTimestamp", 0);
		keyInfo = JsonFieldReader.getString(obj, "keyInfoString", "");
		keyReadTime = JsonFieldReader.getLong(obj, "keyReadTime", 0);
		operationCode = JsonFieldReader.getInt(obj, "operationCode", -1);
		checksum = JsonFieldReader.getInt(obj, "checksum", 0);
		keySystemCode = JsonFieldReader.getLong(obj, "keySystemCode", 0);
		brokerReferenceTime =  JsonFieldReader.getLong(obj, "brokerReferenceTime", 0);
	}
	
	
	/**
	 * If the string does not parse, fields keep Java defaults, so operationCode is 0 here rather
	 * than -1.
	 */
	private DKAuditLogRecord(Parcel in)
	{
		JSONObject obj = JsonFieldReader.parseJsonObject(in.readString());
		if (obj != null)
			fillFromJson(obj);
	}
}
