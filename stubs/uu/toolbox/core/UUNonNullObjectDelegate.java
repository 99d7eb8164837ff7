// Stand-in for the uu.toolbox library: callback with a non-null result object.
package uu.toolbox.core;

public interface UUNonNullObjectDelegate<T>
{
    void onCompleted(T object);
}
