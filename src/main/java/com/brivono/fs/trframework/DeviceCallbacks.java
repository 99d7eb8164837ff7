package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Defensive wrapper for session result callbacks.
 * The callback invocation is wrapped in a try/catch; exceptions are swallowed so a
 * crashing integrator callback cannot take down the framework.
 */
public final class DeviceCallbacks {

    // ========================================================================
    // SessionResultDelegate
    // ========================================================================

    public static void invokeSafely(@NonNull TRBrokerSession.SessionResultDelegate delegate,
                                     @NonNull TRDevice device, @Nullable TRError error,
                                     @Nullable DKTracking tracking,
                                     @Nullable ArrayList<DKTracking> context) {
        try {
            delegate.onResult(device, error, tracking, context);
        } catch (Exception e) {
            TRLog.logError(TRBrokerSession.SessionResultDelegate.class, "safeInvoke", e);
        }
    }
}
