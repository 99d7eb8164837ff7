package com.brivono.fs.trframework;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * DKPrimaryOpenResponse is the class that contains the response of the perform primary open operation
 */
public class DKPrimaryOpenResponse extends DKOperationResponse 
{
	DKPrimaryOpenResponse(@NonNull DeviceAuthentication request,
			@Nullable  TRError error)
	{
		this.request = request;
		// The device is copied from the request, so getDevice matches the device the open was sent
		// to.
		this.device = request.device;
		this.error = error;
	}

	
	/**
	 * Restores only the base fields through the JSON string in the parcel.
	 */
	private DKPrimaryOpenResponse(Parcel in)
	{
		super(in);
	}


	/**
	 * Defines the static CREATOR field that generates instances of DKPrimaryOpenResponse from a Parcel.
	 */
	public static final Creator<DKPrimaryOpenResponse> CREATOR = new Creator<DKPrimaryOpenResponse>() 
	{
		@Override
		public DKPrimaryOpenResponse createFromParcel(Parcel in)
		{
			return new DKPrimaryOpenResponse(in);
		}


		@Override
		public DKPrimaryOpenResponse[] newArray(int size)
		{
			return new DKPrimaryOpenResponse[size];
		}
	};
}
