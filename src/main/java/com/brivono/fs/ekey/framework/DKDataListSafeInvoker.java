package com.brivono.fs.ekey.framework;

import androidx.annotation.NonNull;

import com.brivono.fs.trframework.DKOwnerPermission;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TROwner;

import java.util.ArrayList;

import uu.toolbox.core.UUErrorDelegate;
import uu.toolbox.logging.UULog;

/**
 * This class encapsulates the code for safely invoking a DKDataListDelegate and protecting it from consumers who might throw exceptions.
 */

public final class DKDataListSafeInvoker
{
	/**
	 * A null delegate is tolerated despite the annotation. Exceptions thrown by the consumer are
	 * logged and swallowed, and never reach the caller.
	 */
	public static void safeInvoke(@NonNull EKFramework.DKDataListDelegate delegate, @NonNull ArrayList<TRDevice> devices, @NonNull ArrayList<TROwner> owners, @NonNull ArrayList<DKOwnerPermission> permissions)
	{
		if (delegate != null)
		{
			try
			{
				delegate.onCompleted(devices, owners, permissions);
			}
			catch (Exception e)
			{
				UULog.error(UUErrorDelegate.class, "safeInvoke", e);
			}
		}
	}
}
