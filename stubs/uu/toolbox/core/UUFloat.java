// Stand-in for the uu.toolbox library: Float helpers.
package uu.toolbox.core;

public final class UUFloat
{
    public static int compare(float lhs, float rhs)
    {
        return Float.compare(lhs, rhs);
    }
}
