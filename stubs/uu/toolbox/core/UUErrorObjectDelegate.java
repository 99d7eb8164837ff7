// Stand-in for the uu.toolbox library: callback with an optional error and a result object.
package uu.toolbox.core;

public interface UUErrorObjectDelegate<T>
{
    void onCompleted(UUError error, T object);

    static <T> void safeInvoke(UUErrorObjectDelegate<T> delegate, UUError error, T object)
    {
        h.b(delegate, error, object);
    }
}
