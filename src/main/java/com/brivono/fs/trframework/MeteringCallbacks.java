package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class MeteringCallbacks {

    /**
     * Queues the callback through MainThreadDispatcher. The list and error are captured now and
     * passed unchanged when it runs.
     */
    public static void postMeteringResult(@NonNull final TRFramework.TRMeteringDelegate delegate, @NonNull final ArrayList<TRMetering> metering, @Nullable final TRError error) {
        MainThreadDispatcher.post(() -> notifyMeteringResult(delegate, metering, error));
    }

    /**
     * Calls the delegate directly, on the current thread.
     */
    public static void notifyMeteringResult(final TRFramework.TRMeteringDelegate delegate, final ArrayList<TRMetering> metering, final TRError error) {
        delegate.onComplete(metering, error);
    }

}
