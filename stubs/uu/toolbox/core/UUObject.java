// Stand-in for the uu.toolbox library: object helpers.
package uu.toolbox.core;

public final class UUObject
{
    public static <T> T safeCast(Class<T> type, Object object)
    {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
