package com.brivono.fs.ekey.tools;

import java.util.Vector;

/**
 * Static front for the application log. The platform provider (AndroidAppLog) is set by init and
 * dropped by destroy; while none is set, entries are discarded.
 */
public final class AppLog
{
    /**
     * Name of the record store the Android provider logs under.
     */
    public static final String APP_LOG_DB_NAME = "eKeyAppLog";

    private static IAppLog provider = null;

    private AppLog()
    {
        // Nothing!
    }

    public static final void init(IAppLog appLogProvider)
    {
        AppLog.provider = appLogProvider;
    }

    public static final void destroy()
    {
        AppLog.provider = null;
    }

    public static final void log(String logMessage)
    {
        if (provider != null)
        {
            provider.log(logMessage);
        }
    }

    /**
     * Logs an exception caught in the named method of the given class.
     */
    public static final void logError(Class<?> classRef, String method, Exception exception)
    {
        log(classRef.getName() + "." + method + ": " + exception);
    }

    public static final Vector getLog()
    {
        return (provider != null) ? provider.getLog() : null;
    }

    public static final void clearLog()
    {
        if (provider != null)
        {
            provider.clearLog();
        }
    }
}
