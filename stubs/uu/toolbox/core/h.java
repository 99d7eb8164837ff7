// Stand-in for the uu.toolbox library: companion of UUErrorObjectDelegate (b: null-safe invoke, c: the same on the main thread).
package uu.toolbox.core;

public final class h
{
    public static <T> void b(UUErrorObjectDelegate<T> delegate, UUError error, T object)
    {
        if (delegate != null)
        {
            delegate.onCompleted(error, object);
        }
    }

    public static <T> void c(UUErrorObjectDelegate<T> delegate, UUError error, T object)
    {
        UUThread.runOnMainThread(() -> b(delegate, error, object));
    }
}
