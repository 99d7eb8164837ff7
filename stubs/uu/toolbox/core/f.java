// Stand-in for the uu.toolbox library: companion of UUErrorDelegate (b: null-safe invoke, c: the same on the main thread).
package uu.toolbox.core;

public final class f
{
    public static void b(UUErrorDelegate delegate, UUError error)
    {
        if (delegate != null)
        {
            delegate.onCompleted(error);
        }
    }

    public static void c(UUErrorDelegate delegate, UUError error)
    {
        UUThread.runOnMainThread(() -> b(delegate, error));
    }
}
