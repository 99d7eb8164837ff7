// Stand-in for the uu.toolbox library: quiet close.
package uu.toolbox.core;

import java.io.Closeable;

public final class UUCloseable
{
    public static void safeClose(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (Exception ex)
        {
            // Ignored
        }
    }
}
