package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

/**
 * Defensive wrapper for progress callbacks.
 * The callback invocation is wrapped in a try/catch; exceptions are swallowed so a
 * crashing integrator callback cannot take down the framework.
 */
public final class ProgressCallbacks {

    // ========================================================================
    // FirmwareProgressDelegate
    // ========================================================================

    public static void invokeSafely(@NonNull TRBrokerSession.FirmwareProgressDelegate delegate,
                                     long current, long maximum) {
        try {
            delegate.onProgress(current, maximum);
        } catch (Exception e) {
            TRLog.logError(TRBrokerSession.FirmwareProgressDelegate.class, "safeInvoke", e);
        }
    }
}
