/*
 * Calls a broker config result callback, where both the config and the error may be null, and logs
 * any Exception it throws instead of letting it reach the caller.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BrokerCallbackInvoker {
    public static void safeInvoke(@NonNull TRBrokerSession.ConfigResultDelegate cb, @Nullable TRBrokerConfig trBrokerConfig, @Nullable TRError tre) {
        try {
            cb.onComplete(trBrokerConfig, tre);
        }
        catch (Exception ex) {
            TRLog.logError(TRBrokerSession.ConfigResultDelegate.class, "safeInvoke", ex);
        }

    }
}
