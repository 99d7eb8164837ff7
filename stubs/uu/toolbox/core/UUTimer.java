// Stand-in for the uu.toolbox library: named one-shot or repeating timers that fire on the main Looper.
package uu.toolbox.core;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class UUTimer
{
    public interface TimerDelegate
    {
        void onTimer(UUTimer timer, Object userInfo);
    }

    private static final HashMap<String, UUTimer> activeTimers = new HashMap<>();

    private final String timerId;
    private final long interval;
    private final boolean repeat;
    private final Object userInfo;
    private final TimerDelegate delegate;
    private final Runnable fireRunnable = this::fire;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UUTimer(String timerId, long interval, boolean repeat, Object userInfo, TimerDelegate delegate)
    {
        this.timerId = timerId;
        this.interval = interval;
        this.repeat = repeat;
        this.userInfo = userInfo;
        this.delegate = delegate;
    }

    public String getTimerId()
    {
        return timerId;
    }

    public void start()
    {
        synchronized (activeTimers)
        {
            UUTimer existing = activeTimers.put(timerId, this);
            if (existing != null && existing != this)
            {
                existing.handler.removeCallbacks(existing.fireRunnable);
            }
        }

        handler.removeCallbacks(fireRunnable);
        handler.postDelayed(fireRunnable, interval);
    }

    public void cancel()
    {
        handler.removeCallbacks(fireRunnable);
        synchronized (activeTimers)
        {
            if (activeTimers.get(timerId) == this)
            {
                activeTimers.remove(timerId);
            }
        }
    }

    private void fire()
    {
        if (repeat)
        {
            handler.postDelayed(fireRunnable, interval);
        }
        else
        {
            synchronized (activeTimers)
            {
                if (activeTimers.get(timerId) == this)
                {
                    activeTimers.remove(timerId);
                }
            }
        }

        if (delegate != null)
        {
            delegate.onTimer(this, userInfo);
        }
    }

    public static void startTimer(String timerId, long interval, Object userInfo, TimerDelegate delegate)
    {
        new UUTimer(timerId, interval, false, userInfo, delegate).start();
    }

    public static void cancelActiveTimer(String timerId)
    {
        UUTimer timer = findActiveTimer(timerId);
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public static UUTimer findActiveTimer(String timerId)
    {
        synchronized (activeTimers)
        {
            return activeTimers.get(timerId);
        }
    }
}
