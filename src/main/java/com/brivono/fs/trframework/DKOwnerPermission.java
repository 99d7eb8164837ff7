package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public class DKOwnerPermission 
{
	private long ownerId;
	private long systemCode;
	private boolean systemWideAccess;


	/**
	 * Gets the owner id.
	 *
	 * @return the owner id
	 */
	public long getOwnerId() 
	{
		return ownerId;
	}


	/**
	 * Gets the system code.
	 *
	 * @return the system code
	 */
	public long getSystemCode() 
	{
		return systemCode;
	}


	/**
	 * Check whether this is system wide access.
	 *
	 * @return true if it is system wide access
	 */
	public boolean isSystemWideAccess() 
	{
		return systemWideAccess;
	}


	/**
	 * Null values from the cookie become 0 or false, so a missing owner id reads as owner 0.
	 */
	DKOwnerPermission(@NonNull AuthCookie src)
	{
		ownerId = NullSafeDefaults.longOrZero(src.getOwnerId());
		systemCode = NullSafeDefaults.longOrZero(src.getSystemCode());
		systemWideAccess = NullSafeDefaults.booleanOrFalse(src.isSystemWideAccess());
	}
}
