/*
 * Calls a SessionStartDelegate with the session and its error delegate, and logs any Exception the
 * delegate throws so that it never reaches the caller.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class SessionCallbackInvoker {

    public static void invokeSafely(@NonNull TRBrokerSession.SessionStartDelegate delegate, @NonNull TRBrokerSession session, @NonNull TRBrokerSession.BrokerErrorDelegate errorDelegate) {
        try {
            delegate.onSessionStart(session, errorDelegate);
        } catch (Exception e) {
            TRLog.logError(TRBrokerSession.SessionStartDelegate.class, "safeInvoke", e);
        }
    }


}
