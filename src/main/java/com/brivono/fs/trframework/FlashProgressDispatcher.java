/*
 * Hands a flash request to a progress delegate, either queued on the main thread or called
 * directly.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

public final class FlashProgressDispatcher {

    public static void postFlashProgress(@NonNull final TRFramework.TRFlashProgressDelegate delegate, @NonNull final TRDeviceFlashRequest request) {
        MainThreadDispatcher.post(() -> notifyFlashProgress(delegate, request));
    }

    public static void notifyFlashProgress(final TRFramework.TRFlashProgressDelegate delegate, final TRDeviceFlashRequest request) {
        delegate.onFlashProgress(request);
    }

}
