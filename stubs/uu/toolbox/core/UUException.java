// Stand-in for the uu.toolbox library: classification of network exceptions.
package uu.toolbox.core;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class UUException
{
    public static boolean isNetworkTimeoutException(Exception ex)
    {
        return ex instanceof SocketTimeoutException;
    }

    public static boolean isUnknownHostError(Exception ex)
    {
        return ex instanceof UnknownHostException;
    }

    public static boolean isNetworkFailureException(Exception ex)
    {
        return ex instanceof IOException;
    }
}
