// Stand-in for the uu.toolbox library: null-safe delegate invocation.
package uu.toolbox.core;

public final class UUDelegates
{
    public static <T> void safeInvoke(UUNonNullObjectDelegate<T> delegate, T object)
    {
        k.a(delegate, object);
    }
}
