// Stand-in for the uu.toolbox library: callback with one result object.
package uu.toolbox.core;

public interface UUObjectDelegate<T>
{
    void onCompleted(T object);

    static <T> void safeInvoke(UUObjectDelegate<T> delegate, T object)
    {
        l.b(delegate, object);
    }
}
