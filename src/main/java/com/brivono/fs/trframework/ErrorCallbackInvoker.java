/*
 * Calls a SessionSummaryDelegate with an error and session data, and logs any Exception the
 * delegate throws instead of passing it on to the caller.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ErrorCallbackInvoker {

    public static void invokeSafely(@NonNull TRBrokerSession.SessionSummaryDelegate delegate, @Nullable TRError error, @Nullable SessionData data) {
        try {
            delegate.onSessionSummary(error, data);
        } catch (Exception e) {
            TRLog.logError(TRBrokerSession.SessionSummaryDelegate.class, "safeInvoke", e);
        }
    }


}
