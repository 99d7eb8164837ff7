package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Runs work on the main thread or on the framework's background looper.
 */
final class MainThreadDispatcher {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static LooperThread backgroundThread;

    private MainThreadDispatcher() {
    }

    /**
     * Always queues the runnable on the main looper, even when called from the main thread.
     */
    static void post(@NonNull Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs the runnable at once when already on the main thread, otherwise queues it there.
     */
    static void runOnMainThread(@NonNull Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Queues the runnable on one shared background looper thread, so background work runs in order.
     */
    static synchronized void runInBackground(@NonNull Runnable runnable) {
        if (backgroundThread == null) {
            backgroundThread = new LooperThread("TRBackground");
        }
        backgroundThread.post(runnable);
    }

    /**
     * Blocks the calling thread; an interrupt ends the sleep early and is logged under tag.
     */
    static void sleep(@NonNull String tag, long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            TRLog.logDebugError(MainThreadDispatcher.class, tag, e);
            Thread.currentThread().interrupt();
        }
    }
}
