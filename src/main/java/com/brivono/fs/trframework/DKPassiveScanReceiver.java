/*
 * Gives the base passive-scan receiver the framework's Bluetooth scanner. When the framework has
 * no scanner yet, it sends an in-app local broadcast asking for a framework instance and returns
 * null for that call. A failure to send the broadcast is logged and not rethrown.
 */
package com.brivono.fs.trframework;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import uu.toolbox.bluetooth.UUBluetoothScanner;

@TargetApi(26)
public class DKPassiveScanReceiver extends AbstractPassiveScanReceiver
{
	private void requestFrameworkInstance(@NonNull Context context)
	{
		try
		{
			final Intent intent = new Intent("com.onity.directkey.framework.notification.NEED_FRAMEWORK_INSTANCE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		catch (Exception e)
		{
			TRLog.logError(DKPassiveScanReceiver.class, "notifyFrameworkNull", e);
		}
	}


	@Override
	@Nullable
	protected UUBluetoothScanner getScanner(@NonNull Context context)
	{
		UUBluetoothScanner res = TRFramework.getBluetoothScanner();
		if (res == null)
			requestFrameworkInstance(context);
		return res;
	}
}
