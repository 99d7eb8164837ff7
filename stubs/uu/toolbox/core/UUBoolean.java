// Stand-in for the uu.toolbox library: null-safe Boolean helpers.
package uu.toolbox.core;

public final class UUBoolean
{
    public static boolean areEqual(Boolean lhs, Boolean rhs)
    {
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }
}
