package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper that invokes the callback and logs any exception it throws.
 */
public final class StringCallbackInvoker {
    public static void invokeOnComplete(@NonNull TRServer.StringResultCallback callback,
        @Nullable TRError error,
        @Nullable String data) {
        try {
            // Exceptions from the callback are logged and swallowed, so the caller continues; an
            // Error is not caught.
            callback.onStringResult(error, data);
        } catch (Exception er) {
            TRLog.logError(TRServer.StringResultCallback.class, "safeInvoke", er);
        }
    }
}
