/*
 * Delivers install results to a delegate: postInstallComplete queues the callback on the main
 * looper through MainThreadDispatcher, while notifyInstallComplete calls the delegate at once on
 * the current thread.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class InstallCallbacks {

    public static void postInstallComplete(@NonNull final TRFramework.TRInstallCompletionDelegate delegate, @NonNull final TRDeviceInstallRequest request, @Nullable final TRError error) {
        // The callback runs only after the current main-thread task returns, even when called from
        // the main thread.
        MainThreadDispatcher.post(() -> notifyInstallComplete(delegate, request, error));
    }

    public static void notifyInstallComplete(final TRFramework.TRInstallCompletionDelegate delegate, final TRDeviceInstallRequest request, final TRError error) {
        delegate.onInstallComplete(request, error);
    }

}
