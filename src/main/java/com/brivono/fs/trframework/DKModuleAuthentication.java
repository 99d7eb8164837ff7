package com.brivono.fs.trframework;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * DKModuleAuthentication is the class that represents the module authentication information.
 * @see PinAuthenticationBase
 */
public class DKModuleAuthentication extends PinAuthenticationBase 
{
	/**
	 * Initializes a new instance of the {@link DKModuleAuthentication} class.
	 * @param modulePin the module pin
	 */
	public DKModuleAuthentication(@NonNull String modulePin)
	{
		super(modulePin);
	}


	/**
	 * Leaves the fields to fillFromJson. Used by fromJson and the Parcel constructor.
	 */
	protected DKModuleAuthentication()
	{
	}

	
	/**
	 * Null input gives null. Otherwise this returns a new instance filled from the JSON.
	 */
	@Nullable
	static DKModuleAuthentication fromJson(JSONObject obj)
	{
		if (obj != null)
		{
			DKModuleAuthentication ret = new DKModuleAuthentication();
			ret.fillFromJson(obj);
			return ret;
		}
		return null;
	}
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parcel holds only the JSON from toJsonObject, and the Parcel constructor parses it
		// back.
		dest.writeString(toJsonObject().toString());
	}

	
	/**
	 * An unparsable string leaves the instance as built by the no-argument base constructor.
	 */
	private DKModuleAuthentication(Parcel in)
	{
		JSONObject obj = JsonFieldReader.parseJsonObject(in.readString());
		if (obj != null)
			fillFromJson(obj);
	}
	
	
	/**
	 * Defines the static CREATOR field that generates instances of DKModuleAuthentication from a Parcel.
	 */
	public static final Creator<DKModuleAuthentication> CREATOR = new Creator<DKModuleAuthentication>()
	{
		@Override
		public DKModuleAuthentication createFromParcel(Parcel in)
		{
			return new DKModuleAuthentication(in);
		}


		@Override
		public DKModuleAuthentication[] newArray(int size)
		{
			return new DKModuleAuthentication[size];
		}
	};

}
