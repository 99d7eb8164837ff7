/*
 * Calls an audit-log result delegate and catches any Exception it throws, logging it so the
 * failure does not reach the code that triggered the callback.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class CallbackSafeInvoker {
    public static void safeInvokeAuditLog(
            @NonNull TRBrokerSession.AuditLogResultDelegate delegate,
            @Nullable ArrayList<DKAuditLogRecord> auditList,
            @Nullable TRError error,
            @Nullable DKTracking tracking,
            @Nullable ArrayList<DKTracking> trackingList) {
        try {
            delegate.onComplete(auditList, error, tracking, trackingList);
        } catch (Exception e) {
            // Only Exception is caught, so an Error thrown by the delegate still propagates.
            TRLog.logError(TRBrokerSession.AuditLogResultDelegate.class, "safeInvoke", e);
        }
    }
}
