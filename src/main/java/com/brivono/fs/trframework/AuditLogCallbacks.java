/*
 * Passes an audit-log read response to its callback through MainThreadDispatcher.post rather than
 * calling the callback directly.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class AuditLogCallbacks {
    public static void postComplete(@NonNull final TRFramework.DKReadAuditLogCompleteDelegate callback, @NonNull DKReadAuditLogResponse response) {
        MainThreadDispatcher.post(() -> callback.onComplete(response));
    }
}
