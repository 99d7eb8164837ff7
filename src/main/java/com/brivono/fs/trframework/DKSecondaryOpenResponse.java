package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * DKSecondaryOpenResponse is the class that contains the response of the perform secondary open operation
 */
public class DKSecondaryOpenResponse extends DKOperationResponse 
{
	/**
	 * The device is not copied from the request, so getDevice is null until setDevice is called.
	 */
	DKSecondaryOpenResponse(@NonNull DeviceAuthentication request,
			@Nullable  TRError error)
	{
		this.request = request;
		this.error = error;
	}
}
