/*
 * Hands an install request's progress to the app's delegate, either queued through
 * MainThreadDispatcher or called at once on the calling thread.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class PermissionCallbacks {

    /**
     * Queues the progress callback through MainThreadDispatcher.
     */
    public static void postInstallProgress(@NonNull final TRFramework.TRInstallProgressDelegate delegate, @NonNull final TRDeviceInstallRequest request) {
        MainThreadDispatcher.post(() -> notifyInstallProgress(delegate, request));
    }

    /**
     * No queuing here: the delegate runs before this returns, and postInstallProgress ends up
     * here.
     */
    public static void notifyInstallProgress(final TRFramework.TRInstallProgressDelegate delegate, final TRDeviceInstallRequest request) {
        delegate.onInstallProgress(request);
    }

}
