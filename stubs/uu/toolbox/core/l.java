// Stand-in for the uu.toolbox library: companion of UUObjectDelegate (b: null-safe invoke, c: the same on the main thread).
package uu.toolbox.core;

public final class l
{
    public static <T> void b(UUObjectDelegate<T> delegate, T object)
    {
        if (delegate != null)
        {
            delegate.onCompleted(object);
        }
    }

    public static <T> void c(UUObjectDelegate<T> delegate, T object)
    {
        UUThread.runOnMainThread(() -> b(delegate, object));
    }
}
