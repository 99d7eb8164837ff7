/*
 * Hands a payload request's completion, with its error or null, to the app's delegate, either
 * queued through MainThreadDispatcher or called at once on the calling thread.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PayloadCallbacks {

    public static void postPayloadComplete(@NonNull final TRFramework.TRPayloadCompletionDelegate delegate, @NonNull final TRPayloadRequest request, @Nullable final TRError error) {
        MainThreadDispatcher.post(() -> notifyPayloadComplete(delegate, request, error));
    }

    /**
     * No queuing here: the delegate runs before this returns, and postPayloadComplete ends up
     * here.
     */
    public static void notifyPayloadComplete(final TRFramework.TRPayloadCompletionDelegate delegate, final TRPayloadRequest request, final TRError error) {
        delegate.onPayloadComplete(request, error);
    }

}
