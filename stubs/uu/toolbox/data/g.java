// Stand-in for the uu.toolbox library: companion of UUSQLiteStatement (a: null-safe close).
package uu.toolbox.data;

import uu.toolbox.logging.UULog;

public final class g
{
    public static void a(UUSQLiteStatement statement)
    {
        try
        {
            if (statement != null)
            {
                statement.close();
            }
        }
        catch (Exception ex)
        {
            UULog.debug(g.class, "safeClose", ex);
        }
    }
}
