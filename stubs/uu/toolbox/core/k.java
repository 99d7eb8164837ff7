// Stand-in for the uu.toolbox library: companion of UUNonNullObjectDelegate (a: null-safe invoke).
package uu.toolbox.core;

public final class k
{
    public static <T> void a(UUNonNullObjectDelegate<T> delegate, T object)
    {
        if (delegate != null)
        {
            delegate.onCompleted(object);
        }
    }
}
