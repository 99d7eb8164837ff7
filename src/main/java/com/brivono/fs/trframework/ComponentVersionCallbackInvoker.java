/*
 * Calls a component-version result delegate with the given version and error, catching any
 * exception the delegate throws and logging it at debug level so it never reaches the caller.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ComponentVersionCallbackInvoker {
    public static void safeInvoke(@NonNull TRBrokerSession.ComponentVersionResultDelegate callback, @Nullable TRComponentVersion version, @Nullable TRError error) {
        try {
            callback.onResult(version, error);
        } catch (Exception ex) {
            TRLog.logDebugError(TRBrokerSession.ComponentVersionResultDelegate.class, "safeInvoke", ex);
        }
    }
}
