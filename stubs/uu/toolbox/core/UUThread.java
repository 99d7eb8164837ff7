// Stand-in for the uu.toolbox library: main-thread (main Looper) and background-thread helpers.
package uu.toolbox.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uu.toolbox.logging.UULog;

public final class UUThread
{
    private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    public static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A null runnable does nothing: callers hand null for "no action".
     */
    public static void runOnMainThread(Runnable runnable)
    {
        if (runnable == null)
        {
            return;
        }

        if (isMainThread())
        {
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runOnBackgroundThread(Runnable runnable)
    {
        if (runnable == null)
        {
            return;
        }

        backgroundExecutor.execute(runnable);
    }

    public static void safeSleep(String tag, long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            UULog.debug(UUThread.class, "safeSleep", tag + " interrupted", ex);
        }
    }
}
