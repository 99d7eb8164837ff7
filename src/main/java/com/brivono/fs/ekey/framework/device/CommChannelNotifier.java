/*
 * Passes comm channel connect and disconnect events to an optional delegate. A null delegate is
 * skipped without any logging. Any Exception the delegate throws is caught and logged at debug
 * level, so a failing listener never breaks the caller's connection handling.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;

import uu.toolbox.logging.UULog;

public final class CommChannelNotifier
{
    // public methods ---------------------------------------------------------

    /**
     * notify delegate a comm channel has connected
     */
    public static void notifyConnected(@Nullable EKDeviceCommChannel.CommChannelDelegate delegate, @NonNull EKDeviceCommChannel channel)
    {
        try
        {
            if (delegate != null)
            {
                delegate.onConnected(channel);
            }
        }
        catch (Exception ex)
        {
            // An exception thrown by onConnected is swallowed here after logging, so the caller
            // carries on as if the notification had succeeded.
            UULog.debug(EKDeviceCommChannel.CommChannelDelegate.class,"notifyConnected", ex);
        }
    }

    /**
     * notify delegate a comm channel has disconnected
     */
    public static void notifyDisconnected(@Nullable EKDeviceCommChannel.CommChannelDelegate delegate, @NonNull EKDeviceCommChannel channel, @SuppressWarnings("SameParameterValue") @Nullable EKError ekError)
    {
        try
        {
            if (delegate != null)
            {
                delegate.onDisconnected(channel, ekError);
            }
        }
        catch (Exception ex)
        {
            UULog.debug(EKDeviceCommChannel.CommChannelDelegate.class,"notifyDisconnected", ex);
        }
    }
}
