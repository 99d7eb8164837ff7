package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper that invokes the callback and logs any exception it throws.
 */
public final class BytesCallbackInvoker {
    public static void invokeOnComplete(@NonNull TRServer.ByteResultCallback callback,
        @Nullable TRError error,
        @Nullable byte[] data) {
        try {
            callback.onComplete(error, data);
        } catch (Exception er) {
            TRLog.logError(TRServer.ByteResultCallback.class, "safeInvoke", er);
        }
    }
}
