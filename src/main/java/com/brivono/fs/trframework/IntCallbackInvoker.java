/*
 * Calls a BrokerErrorDelegate with an int value and logs, rather than propagates, any Exception it
 * throws.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class IntCallbackInvoker {

    public static void invokeSafely(@NonNull TRBrokerSession.BrokerErrorDelegate delegate, int value) {
        try {
            delegate.onBrokerError(value);
        } catch (Exception e) {
            TRLog.logError(TRBrokerSession.BrokerErrorDelegate.class, "safeInvoke", e);
        }
    }


}
