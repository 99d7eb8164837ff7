/*
 * Reports the running count of audit log entries read to an optional progress delegate. A null
 * delegate is ignored, and any Exception the delegate throws is logged rather than passed on.
 */
package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

public final class TotalAuditLogCallbacks {
    public static void safeInvokeTotalAuditLogRead(@Nullable TRBrokerSession.AuditLogProgressDelegate delegate, int totalRead) {
        try {
            if (delegate != null)
                delegate.onTotalAuditLogReadChanged(totalRead);
        } catch (Exception e) {
            TRLog.logError(TRBrokerSession.AuditLogProgressDelegate.class, "safeInvoke", e);
        }
    }
}
