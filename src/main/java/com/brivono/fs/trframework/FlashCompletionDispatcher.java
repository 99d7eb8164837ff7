/*
 * Hands a flash request and its result to a completion delegate, either queued on the main thread
 * or called directly.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FlashCompletionDispatcher {

    public static void postFlashComplete(@NonNull final TRFramework.TRFlashCompletionDelegate delegate, @NonNull final TRDeviceFlashRequest request, @Nullable final TRError error) {
        MainThreadDispatcher.post(()-> notifyFlashComplete(delegate, request, error));
    }

    /**
     * Calls the delegate on the caller's thread.
     */
    public static void notifyFlashComplete(final TRFramework.TRFlashCompletionDelegate delegate, final TRDeviceFlashRequest request, final TRError error) {
        delegate.onFlashComplete(request, error);
    }

}
