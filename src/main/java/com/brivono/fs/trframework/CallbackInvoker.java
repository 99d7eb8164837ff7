/*
 * Calls the delegate's onComplete with the device and error, and catches any Exception it throws
 * so that it goes to TRLog.logError instead of reaching the caller.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CallbackInvoker {
    public static void invokeSafely(@NonNull final TRBrokerSession.DeviceActionDelegate deviceActionDelegate, @NonNull final TRDevice device, @Nullable final TRError error) {
        try {
            deviceActionDelegate.onComplete(device, error);
        }
        catch (Exception ex) {
            TRLog.logError(TRBrokerSession.DeviceActionDelegate.class, "safeInvoke", ex);
        }
    }
}
