/*
 * Hands an audit-log read count to its delegate on the main thread: postAuditLogProgress queues
 * the call, and notifyTotalAuditLogRead makes it.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class AuditLogProgressDispatcher {

    public static void postAuditLogProgress(@NonNull final TRFramework.DKReadAuditLogProgressDelegate delegate, final int totalItemsRead) {
        MainThreadDispatcher.post(() -> notifyTotalAuditLogRead(delegate, totalItemsRead));
    }

    /**
     * Calls the delegate on whatever thread runs it.
     */
    public static void notifyTotalAuditLogRead(final TRFramework.DKReadAuditLogProgressDelegate delegate, final int totalItemsRead) {
        delegate.onTotalAuditLogReadChanged(totalItemsRead);
    }

}
