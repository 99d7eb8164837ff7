// Stand-in for the uu.toolbox library: companion of UUListDelegate (b: null-safe invoke, c: the same on the main thread).
package uu.toolbox.core;

import java.util.ArrayList;

public final class j
{
    public static <T> void b(UUListDelegate<T> delegate, ArrayList<T> list)
    {
        if (delegate != null)
        {
            delegate.onCompleted(list);
        }
    }

    public static <T> void c(UUListDelegate<T> delegate, ArrayList<T> list)
    {
        UUThread.runOnMainThread(() -> b(delegate, list));
    }
}
