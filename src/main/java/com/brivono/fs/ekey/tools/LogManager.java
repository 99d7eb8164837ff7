/*
 * Keeps a static cache of named loggers and passes setup and teardown on to a pluggable
 * ILogManager provider. init must run first: it stores the provider, pushes the configured level
 * into every cached logger and then hands the config to the provider. Until a provider is set,
 * getLogger for an uncached name, shutdown and deleteLogs throw UnsupportedOperationException.
 * getLogger builds each name's logger once through the provider at the current global level and
 * caches it, and later level changes reach every cached logger. destroy only clears the provider
 * and leaves the cache as it is.
 */
package com.brivono.fs.ekey.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* LogManager.java
*
* <p>Title: LogManager</p>
* <p>Description: Provides generic logging functionality for clients</p>
*/
public final class LogManager
{
    private static ILogManager provider;
    private static int currentLevel;
    /**
     * Maps logger name to Logger. Hashtable rejects null keys, so getLogger(null) throws
     * NullPointerException at containsKey.
     */
    private static Hashtable loggers;

    static
    {
        // Starting global level; init replaces it with the configured level.
        currentLevel = Logger.DEBUG;
        loggers = new Hashtable();
    }

    private LogManager()
    {
    }

    private static final void checkProvider()
    {
        if (provider == null)
        {
            throw new UnsupportedOperationException("LogManager has not been initialized!");
        }
    }

    /**
     * Sets the underlying writer and config
     */
    public static void init(ILogManager provider, LoggingConfig config)
    {
        // The provider is stored before the check, so init with a null provider still changes the
        // global level and then throws at checkProvider. A null config fails even earlier, at the
        // status print.
        LogManager.provider = provider;

        System.out.println("LogManager.init.LoggingLevel=" +
            Logger.getLevelString(config.loggingLevel) + ", " +
            "LogFile=" + config.logFileName + ", " +
            "MaxBackups=" + config.maxLogFileBackups + ", " +
            "MaxFileSize=" + config.maxLogFileSize);

        // Runs before provider.init, so loggers cached from an earlier init already carry the new
        // level.
        setGlobalLoggingLevel(config.loggingLevel);

        checkProvider();
        provider.init(config);
    }

    /**
     * Drops the current provider
     */
    public static final void destroy()
    {
        provider = null;
    }


    public static void shutdown()
    {
        // The cache is emptied before the provider check, so even a throwing call leaves it empty,
        // and later getLogger calls build fresh loggers.
        loggers.clear();
        
        checkProvider();
        provider.shutdown();
    }

    public static void deleteLogs()
    {
        checkProvider();
        provider.deleteLogs();
    }

    /**
    * Returns a logger of a given name
    */
    public static Logger getLogger(String name)
    {
        Logger logger;

        if (loggers.containsKey(name))
        {
            logger = (Logger) loggers.get(name);
        }
        else
        {
            // On a cache miss with no provider, createLogger throws and nothing is cached.
            logger = createLogger(name);
            loggers.put(name, logger);
        }

        return logger;
    }

    /**
    * Sets the logging level for ALL categories
    */
    public static final void setGlobalLoggingLevel(int newLevel)
    {
        System.out.println("LogManager.setGlobalLoggingLevel. NewLevel=" + Logger.getLevelString(newLevel));
        currentLevel = newLevel;

        // A failure in one logger's setLevel ends the loop there, so loggers later in the
        // enumeration keep their old level, and the caller gets no exception.
        try
        {
            Enumeration e = loggers.elements();
            while (e.hasMoreElements())
            {
                Logger logger = (Logger) e.nextElement();
                logger.setLevel(currentLevel);
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error setting global logging level! " + ex);
        }
    }


    /**
    * Returns the global logging level
    */
    public static final int getGlobalLoggingLevel()
    {
        return currentLevel;
    }


    /**
     * Returns a new Vector, so changing it does not touch the cache; element order follows
     * Hashtable enumeration, not creation order.
     */
    public static final Vector getAllLoggers()
    {
        Vector v = new Vector();

        Enumeration e = loggers.elements();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            v.addElement(o);
        }

        return v;
    }

    /**
    * Creates a logger through the provider at the current global level
    */
    private static Logger createLogger(String name)
    {
        checkProvider();
        return provider.createLogger(name, currentLevel);
    }

}
