package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

/**
 * Class that contains the request to perform a read audit log operation on the related device.
 */
public class DKReadAuditLogRequest extends DeviceAuthentication 
{
	/**
	 * Creates a new instance of the {@link DKReadAuditLogRequest} class
	 * @param device The destination device to access to
	 * @param userPin The user pin used to access the device
	 */
	public DKReadAuditLogRequest(@NonNull TRDevice device, @NonNull String userPin)
	{
		// Authenticates with the user PIN, while secondary open uses the module PIN.
		super(device, new DKUserPinAuthentication(userPin));
		TRLog.logInfo(DKModuleAuthentication.class, "", super.toDisplayString());
	}
}
