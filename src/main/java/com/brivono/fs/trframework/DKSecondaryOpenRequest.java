package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

/**
 * Class that contains all the needed information to perform a secondary open on a device
 */
public class DKSecondaryOpenRequest extends DeviceAuthentication 
{
	/**
	 * Initializes a new instance of the {@link DKSecondaryOpenRequest} class
	 * @param device The destination device to access to
	 * @param modulePin The keybox module pin
	 */
	public DKSecondaryOpenRequest(@NonNull TRDevice device, @NonNull String modulePin) 
	{
		// Authenticates with the module PIN rather than a user PIN.
		super(device, new DKModuleAuthentication(modulePin));
		TRLog.logInfo(DKSecondaryOpenRequest.class, "init", super.toDisplayString());
	}
}
