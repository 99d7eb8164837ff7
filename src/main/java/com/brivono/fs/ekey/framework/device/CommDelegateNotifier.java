/*
 * Passes device communication events (channel discovery and connection, link setup, remote
 * programming links and finished operations) to an optional EKDeviceCommDelegate through static
 * helpers. Every helper follows the same pattern, so the caller never has to check the delegate
 * itself. A null delegate gets a debug message saying there is no comm delegate instead of a call.
 * Any Exception thrown by the delegate is caught and logged, so the calling flow continues
 * whatever the listener does.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uu.toolbox.logging.UULog;

public final class CommDelegateNotifier
{
    // public methods ---------------------------------------------------------

    /**
     * notify delegate we've connected to a comm channel
     */
    public static void notifyCommChannelConnected(@Nullable EKDeviceCommDelegate delegate, @NonNull EKDeviceCommChannel commChannel)
    {
        try
        {
            if (delegate != null)
            {
                delegate.onCommChannelConnected(commChannel);
            }
            else
            {
                // A missing delegate is not treated as an error: the event is dropped and only
                // this debug line records it.
                UULog.debug(EKDeviceCommDelegate.class,"notifyCommChannelConnected", "There is no comm delegate!");
            }
        }
        catch (Exception ex)
        {
            UULog.debug(EKDeviceCommDelegate.class,"notifyCommChannelConnected", ex);
        }
    }

    /**
     * notify delegate we've found a comm channel
     */
    public static void notifyCommChannelFound(@Nullable EKDeviceCommDelegate delegate, @NonNull EKDeviceCommChannel commChannel)
    {
        try
        {
            if (delegate != null)
            {
                delegate.onCommChannelFound(commChannel);
            }
            else
            {
                UULog.debug(EKDeviceCommDelegate.class,"notifyCommChannelFound", "There is no comm delegate!");
            }
        }
        catch (Exception ex)
        {
            UULog.debug(EKDeviceCommDelegate.class,"notifyCommChannelFound", ex);
        }
    }

    /**
     * notify delegate a device link has been established after connecting to a comm channel
     */
    public static void notifyDeviceLinkEstablished(@Nullable EKDeviceCommDelegate delegate, @NonNull EKDeviceCommChannel commChannel)
    {
        try
        {
            if (delegate != null)
            {
                delegate.onDeviceLinkEstablished(commChannel);
            }
            else
            {
                UULog.debug(EKDeviceCommDelegate.class,"notifyDeviceLinkEstablished", "There is no comm delegate!");
            }
        }
        catch (Exception ex)
        {
            UULog.debug(EKDeviceCommDelegate.class,"notifyDeviceLinkEstablished", ex);
        }
    }

    /**
     * notify delegate a device operation has completed
     */
    public static void notifyDeviceOperationCompleted(@Nullable EKDeviceCommDelegate commDelegate, @NonNull EKDeviceSessionSummary sessionSummary)
    {
        try
        {
            if (commDelegate != null)
            {
                commDelegate.onDeviceOperationCompleted(sessionSummary);
            }
            else
            {
                // The log tag here is notifyDeviceOperationComplete, without the trailing d of the
                // method name, so log searches for this event must use that spelling.
                UULog.debug(EKDeviceCommDelegate.class,"notifyDeviceOperationComplete", "There is no comm delegate!");
            }
        }
        catch (Exception ex)
        {
            UULog.debug(EKDeviceCommDelegate.class,"notifyDeviceOperationComplete", ex);
        }
    }

    /**
     * notify delegate remote programming link becomes available
     */
    public static void notifyRPLinkEstablished(@Nullable EKDeviceCommDelegate commDelegate, @NonNull EKDeviceCommChannel commChannel)
    {
        try
        {
            if (commDelegate != null)
            {
                commDelegate.onRPLinkEstablished(commChannel);
            }
            else
            {
                UULog.debug(EKDeviceCommDelegate.class,"notifyRPLinkEstablished", "There is no comm delegate!");
            }
        }
        catch (Exception ex)
        {
            // Only this helper also prints the stack trace to standard error before the debug log,
            // so its failures appear in both places.
            ex.printStackTrace();
            UULog.debug(EKDeviceCommDelegate.class,"notifyRPLinkEstablished", ex);
        }
    }
}
