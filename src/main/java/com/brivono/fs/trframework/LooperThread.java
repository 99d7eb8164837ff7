/*
 * Starts its own background thread as soon as it is constructed and keeps a Handler bound to that
 * thread's looper. post, postDelayed and cancel then schedule or remove Runnables on that thread.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

class LooperThread extends HandlerThread {
    private static String TAG = LooperThread.class.getName();
    private Handler handler;

    public LooperThread(@NonNull String name) {
        super(name);
        // start must come before getLooper, which waits until the thread has its looper and
        // returns null if the thread is not alive; in that case the handler stays null and every
        // method below does nothing.
        start();

        Looper looper = getLooper();
        if (looper != null)
            handler = new Handler(looper);
    }

    public void post(Runnable runnable) {
        if (handler != null)
            handler.post(runnable);
    }

    public void cancel(Runnable runnable) {
        // Removes only pending runs of this same Runnable instance; a run that is already
        // executing is not interrupted.
        if (handler != null)
            handler.removeCallbacks(runnable);
        else
            Log.d(TAG, "Handler is null! unable to remove runnable!");
    }

    public void postDelayed(Runnable runnable, long delay) {
        if (handler != null)
            handler.postDelayed(runnable, delay);
        else
            Log.d(TAG, "Handler is null! unable to post!");
    }
}
