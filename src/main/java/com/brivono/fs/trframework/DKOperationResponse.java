package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * DKOperationResponse is the class that represents the operation response information of the framework interface.
 * It serves as base class for other operation responses.
 */
public class DKOperationResponse implements Parcelable, JsonSerializable
{
	/**
	 * Package-private so subclass constructors can set them directly.
	 */
	DeviceAuthentication request;
	TRError error;
	TRDevice device;
	DKTracking operationTracking;
	ArrayList<DKTracking> extraTrackings;


	public DKOperationResponse()
	{
	}


	/**
	 * Gets the device associated with this operation.
	 *
	 * @return the device associated with this operation
	 */
	public TRDevice getDevice()
	{
		return device;
	}

	
	/**
	 * Gets the error found in this result, if any.
	 *
	 * @return the error found in this result
	 */
	@Nullable
	public TRError getError()
	{
		return error;
	}


	/**
	 * Gets the extra trackings.
	 *
	 * @return the extra trackings.
	 */
	@Nullable
	public ArrayList<DKTracking> getExtraTrackings()
	{
		return extraTrackings;
	}


	/**
	 * Gets the operation tracking info.
	 *
	 * @return the operationTracking.
	 */
	@Nullable
	public DKTracking getOperationTracking()
	{
		return operationTracking;
	}


	void setOperationTracking(@Nullable DKTracking operationTrk)
	{
		operationTracking = operationTrk;
	}
	
	
	void setExtraTrackings(@Nullable ArrayList<DKTracking> extra)
	{
		extraTrackings = extra;
	}
	
	
	public void setDevice(TRDevice device)
	{
		this.device = device;
	}
	

	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void fillFromJson(@NonNull JSONObject obj)
	{
		request = DeviceAuthentication.fromJson(JsonFieldReader.getJsonObject(obj, "request"));
		device = TRDevice.fromJson(JsonFieldReader.getJsonObject(obj, "device"));
		// error is stored as its Parcel bytes encoded to a string. This must mirror the encode and
		// serialize pair in toJsonObject.
		error = ParcelUtils.deserializeParcelable(TRError.CREATOR, StringTools.hexToByte(JsonFieldReader.getString(obj, "error")));
		operationTracking= DKTracking.fromJsonObject(JsonFieldReader.getJsonObject(obj, "operationTracking"));
		extraTrackings = JsonFieldReader.parseList(DKTracking.class, JsonFieldReader.getJsonArray(obj, "extraTrackings"));
	}
	
	
	@NonNull
	@Override
	public JSONObject toJsonObject()
	{
		JSONObject obj = new JSONObject();
		JsonFieldReader.putField(obj, "request", request);
		// device is written only when present. On read, a missing key is passed on to
		// TRDevice.fromJson.
		if (device != null)
		{
			JsonFieldReader.putField(obj, "device", device.toJsonObject());
		}
		// TRError is carried as encoded Parcel bytes rather than JSON, so both directions depend
		// on TRError.CREATOR matching its writeToParcel.
		JsonFieldReader.putField(obj, "error", StringTools.byteToHex(ParcelUtils.serializeParcel(error)));
		JsonFieldReader.putField(obj, "operationTracking", operationTracking);
		JsonFieldReader.putField(obj, "extraTrackings", extraTrackings);
		return obj;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(toJsonObject().toString());
	}


	/**
	 * Protected so subclass Parcel constructors can reuse the JSON path. A bad string leaves every
	 * field null.
	 */
	protected DKOperationResponse(Parcel in)
	{
		JSONObject obj = JsonFieldReader.parseJsonObject(in.readString());
		if (obj != null)
			fillFromJson(obj);
	}


	/**
	 * Defines the static CREATOR field that generates instances of DKOperationResponse from a Parcel.
	 */
	public static final Creator<DKOperationResponse> CREATOR = new Creator<DKOperationResponse>() 
	{
		@Override
		public DKOperationResponse createFromParcel(Parcel in)
		{
			// Always builds the base type. Subclasses that need their own type declare their own
			// CREATOR.
			return new DKOperationResponse(in);
		}


		@Override
		public DKOperationResponse[] newArray(int size)
		{
			return new DKOperationResponse[size];
		}
	};
}
