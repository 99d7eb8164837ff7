// Stand-in for Google Play services (com.google.android.gms.common): the outcome of a failed
// GoogleApiClient connection, with the resolution intent when there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode)
    {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, PendingIntent resolution)
    {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getErrorCode()
    {
        return statusCode;
    }

    public boolean isSuccess()
    {
        return statusCode == SUCCESS;
    }

    public boolean hasResolution()
    {
        return statusCode != SUCCESS && resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (hasResolution())
        {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
