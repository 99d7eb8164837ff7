package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * DKPrimaryOpenRequest is the class that contains the request to perform a primary open on the related device
 */
public class DKPrimaryOpenRequest extends DeviceAuthentication 
{
	/**
	 * Null when no access code was given. Only a non-null value is length-checked.
	 */
	String accessCode;
	boolean updateRtc;
	
	
	/**
	 * Initializes a new instance of the {@link DKPrimaryOpenRequest} class
	 * @param device The destination device to access to
	 * @param userPin The user pin used to access the device
	 */
	public DKPrimaryOpenRequest(@NonNull TRDevice device, @NonNull String userPin)
	{
		// The short form is the same as the four-argument form with a null access code and RTC
		// update off.
		super(device, new DKUserPinAuthentication(userPin));
		accessCode = null;
		updateRtc = false;
		TRLog.logInfo(DKModuleAuthentication.class, "", String.format("%s\nAccessCode: %s\nUpdateRTC: %s", super.toDisplayString(), accessCode, String.valueOf(updateRtc)));
	}

	
	/**
	 * Creates a new instance of the {@link DKPrimaryOpenRequest} class
	 * @param device The destination device to access to
	 * @param userPin The keybox user pin used to access the device
	 * @param accessCode The accessCode used to access the device
	 * @param updateRtcIfNeeded "true" if the RealTimeClock should be updated if needed, or "false" elsewhere
	 */
	public DKPrimaryOpenRequest(
			@NonNull TRDevice device, 
			@NonNull String userPin,
			@Nullable String accessCode,
			boolean updateRtcIfNeeded)
	{
		super(device, new DKUserPinAuthentication(userPin));
		this.accessCode = accessCode;
		this.updateRtc = updateRtcIfNeeded;
		TRLog.logInfo(DKModuleAuthentication.class, "", String.format("%s\nAccessCode: %s\nUpdateRTC: %s", super.toDisplayString(), this.accessCode, String.valueOf(updateRtcIfNeeded)));
	}
	
	
	/**
	 * Gets the access code.
	 *
	 * @return the access code
	 */
	public String getAccessCode() 
	{
		return accessCode;
	}


	/**
	 * Determines if the RealTimeClock should be updated if needed.
	 * 
	 * @return True if the RealTimeClock should be updated, false elsewhere
	 */
	public boolean isUpdateRtcIfNeeded() 
	{
		return updateRtc;
	}


	/**
	 * Sets the access code to access to the destination device
	 * @param accessCode The accessCode to set
	 */
	public void setAccessCode(String accessCode) 
	{
		this.accessCode = accessCode;
	}


	/**
	 * Sets a flag to decide if the RealTimeClock should be updated if needed
	 * 
	 * @param updateRtcIfNeeded true if the real time clock should be updated if needed
	 */
	public void setUpdateRtcIfNeeded(boolean updateRtcIfNeeded) 
	{
		this.updateRtc = updateRtcIfNeeded;
	}

	
	@Nullable
	@Override
	public TRError validateInputs()
	{
		// Only the length is checked, and it must be exactly 7 characters. A null access code
		// passes to the base checks.
		if ((accessCode != null) && (accessCode.length() != 7))
			return TRError.create("accessCode", "Access code must be exactly 7 digits");
		// The access code check runs first, so its error is reported before any base-class error.
		return super.validateInputs();
	}
}
