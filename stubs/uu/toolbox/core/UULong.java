// Stand-in for the uu.toolbox library: null-safe Long helpers.
package uu.toolbox.core;

public final class UULong
{
    public static boolean areEqual(Long lhs, Long rhs)
    {
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }

    public static int compare(Long lhs, Long rhs)
    {
        if (lhs == null || rhs == null)
        {
            return (lhs == null) ? ((rhs == null) ? 0 : -1) : 1;
        }
        return Long.compare(lhs, rhs);
    }

    public static long safeParse(String s, long defaultValue)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }
}
