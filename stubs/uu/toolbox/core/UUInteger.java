// Stand-in for the uu.toolbox library: null-safe Integer helpers.
package uu.toolbox.core;

public final class UUInteger
{
    public static boolean areEqual(Integer lhs, Integer rhs)
    {
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }

    public static int compare(Integer lhs, Integer rhs)
    {
        if (lhs == null || rhs == null)
        {
            return (lhs == null) ? ((rhs == null) ? 0 : -1) : 1;
        }
        return Integer.compare(lhs, rhs);
    }

    public static int safeParse(String s, int defaultValue)
    {
        return safeParse(s, 10, defaultValue);
    }

    public static int safeParse(String s, int radix, int defaultValue)
    {
        try
        {
            return Integer.parseInt(s.trim(), radix);
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public static Integer safeParseAsInteger(String s, Integer defaultValue)
    {
        try
        {
            return Integer.valueOf(s.trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }
}
