package com.brivono.fs.trframework;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * DKReadAuditLogResponse is the class that contains the response of the read audit log operation
 */
public class DKReadAuditLogResponse extends DKOperationResponse 
{
	/**
	 * The device is not copied from the request here, so getDevice stays null unless setDevice is
	 * called.
	 */
	DKReadAuditLogResponse(@NonNull DeviceAuthentication request, 
			@Nullable ArrayList<DKAuditLogRecord> records, 
			@Nullable TRError error)
	{
		this.request = request;
		this. error = error;
		// Stored as given, with no copy. It may be null when the read failed.
		this.results = records;
	}
	
	
	@Nullable private ArrayList<DKAuditLogRecord> results;


	/**
	 * Get data records from keybox
	 *
	 * @return the data records
	 */
	@Nullable
	public ArrayList<DKAuditLogRecord> getResults()
	{
		return results;
	}
	
	
	/**
	 * Base-class fields are read back first, followed by the results list.
	 */
	@SuppressWarnings("unchecked")
	private DKReadAuditLogResponse(Parcel in)
	{
		super(in);
		results = in.readArrayList(DKAuditLogRecord.class.getClassLoader());
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeList(results);
	}


	/**
	 * Defines the static CREATOR field that generates instances of DKReadAuditLogResponse from a Parcel.
	 */
	public static final Creator<DKReadAuditLogResponse> CREATOR = new Creator<DKReadAuditLogResponse>() 
	{
		@Override
		public DKReadAuditLogResponse createFromParcel(Parcel in)
		{
			return new DKReadAuditLogResponse(in);
		}


		@Override
		public DKReadAuditLogResponse[] newArray(int size)
		{
			return new DKReadAuditLogResponse[size];
		}
	};
}
