/*
 * Runs one install step and keeps any Exception it throws from reaching the caller.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class SafeInvoker {
    public static void invoke(@NonNull TRFramework.InstallStep installStep,
                              @NonNull TRDeviceInstallRequest installRequest,
                              @NonNull TRFramework.TRInstallProgressDelegate progressDelegate,
                              @NonNull TRFramework.TRErrorDelegate errorDelegate) {

        try {
            installStep.runStep(installRequest, progressDelegate, errorDelegate);
        } catch (Exception ex) {
            TRLog.logError(TRFramework.InstallStep.class, "safeInvoke", ex);
        }
    }
}
