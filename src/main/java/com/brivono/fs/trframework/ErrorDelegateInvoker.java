/*
 * Runs an error delegate's onComplete and logs, rather than rethrows, any exception the delegate
 * throws.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ErrorDelegateInvoker {

    public static void invokeCompletion(@NonNull TRFramework.TRErrorDelegate delegate, @Nullable TRError error) {
        try {
            delegate.onComplete(error);
        } catch (Exception e) {
            TRLog.logError(TRFramework.TRErrorDelegate.class, "safeInvoke", e);
        }
    }

}
