// Stand-in for the uu.toolbox library: runs an action after a number of taps within a time window.
package uu.toolbox.ui;

import android.os.SystemClock;
import android.view.View;

public class UUMultipleTapClickHandler implements View.OnClickListener
{
    private final int tapCount;
    private final long window;
    private final Runnable action;
    private int taps;
    private long firstTapTime;

    public UUMultipleTapClickHandler(int tapCount, long window, Runnable action)
    {
        this.tapCount = tapCount;
        this.window = window;
        this.action = action;
    }

    @Override
    public void onClick(View view)
    {
        long now = SystemClock.elapsedRealtime();
        if (taps == 0 || now - firstTapTime > window)
        {
            taps = 0;
            firstTapTime = now;
        }

        taps++;
        if (taps >= tapCount)
        {
            taps = 0;
            if (action != null)
            {
                action.run();
            }
        }
    }
}
