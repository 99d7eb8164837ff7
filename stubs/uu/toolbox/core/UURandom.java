// Stand-in for the uu.toolbox library: random values.
package uu.toolbox.core;

import java.util.UUID;

public final class UURandom
{
    public static String randomUuidString()
    {
        return UUID.randomUUID().toString();
    }
}
