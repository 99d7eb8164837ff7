/*
 * Abstract base for named loggers that filter messages by a numeric severity and leave the output
 * format to subclasses. Each trace, debug, info, warn, error and fatal call goes through log,
 * which calls writeLogLine with the level's name only when the message level is at or above the
 * logger's own level. Exceptions thrown while writing are caught and printed to System.err, so
 * logging never throws to the caller. Static helpers convert between level numbers and names for
 * configuration and display.
 */
package com.brivono.fs.ekey.tools;

import java.util.Calendar;

/** * Logger.java * * Provides simple logging functionality for clients */
public abstract class Logger
{
    /**
     * Levels rise with severity from 0 to 7 and index levelStrings, so the two must stay in the
     * same order. Example: at WARN (4), warn, error and fatal pass, while info (3) is dropped.
     */
    public static final int ALL   = 0;
    public static final int TRACE = 1;
    public static final int DEBUG = 2;
    public static final int INFO  = 3;
    public static final int WARN  = 4;
    public static final int ERROR = 5;
    public static final int FATAL = 6;
    public static final int OFF   = 7;
    /**
     * Fallback used by getLevelFromString for unknown names and by LoggingConfig defaults.
     */
    public static final int DEFAULT_LOGGING_LEVEL = ERROR;

    private static final int FIRST_LOGGING_LEVEL = ALL;
    private static final int LAST_LOGGING_LEVEL  = OFF;

    /**
     * Entry i is the name of level i.
     */
    protected static final String[] levelStrings =
        { "ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF" };

    protected final String name;
    protected int currentLogLevel;


    protected Logger(String name, int currentLogLevel)
    {
        this.name = name;
        this.currentLogLevel = currentLogLevel;
    }


    /**
     * Returns the current level for this logger
     */
    public int getLevel()
    {
        return currentLogLevel;
    }

    /**
     * Sets the current level for this logger
     */
    public void setLevel(int level)
    {
        currentLogLevel = level;
    }

    public String getName()
    {
        return name;
    }

    public final void trace(String method, String text)
    {
        log(TRACE, method, text, null);
    }

    public final void trace(String method, String text, Throwable t)
    {
        log(TRACE, method, text, t);
    }

    public final void debug(String method, String text)
    {
        log(DEBUG, method, text, null);
    }

    public final void debug(String method, String text, Throwable t)
    {
        log(DEBUG, method, text, t);
    }

    public final void info(String method, String text)
    {
        log(INFO, method, text, null);
    }

    public final void info(String method, String text, Throwable t)
    {
        log(INFO, method, text, t);
    }


    public final void warn(String method, String text)
    {
        log(WARN, method, text, null);
    }

    public final void warn(String method, String text, Throwable t)
    {
        log(WARN, method, text, t);
    }


    public final void error(String method, String text)
    {
        log(ERROR, method, text, null);
    }

    public final void error(String method, String text, Throwable t)
    {
        log(ERROR, method, text, t);
    }

    public final void fatal(String method, String text)
    {
        log(FATAL, method, text, null);
    }

    public final void fatal(String method, String text, Throwable t)
    {
        log(FATAL, method, text, t);
    }

    protected void log(int level, String method, String message, Throwable t)
    {
        try
        {
            // The public methods pass at most FATAL (6), so a logger set to OFF (7) writes nothing
            // and one set to ALL (0) writes everything. A level outside 0..7 from a subclass makes
            // levelStrings throw, and the catch below prints the error.
            if (level >= currentLogLevel)
            {
                writeLogLine(levelStrings[level], method, message, t);
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error trying to log!: " + ex.toString());
        }
    }

    protected abstract void writeLogLine(String levelString, String method, String message, Throwable t);


    /**
     * Helper for subclasses building a line: appends the current time as formatted by
     * DateTools.formatExtended.
     */
    protected void appendTimeStamp(StringBuffer sb)
    {
        Calendar cal = DateTools.now();
        sb.append(DateTools.formatExtended(cal));
    }


    public static final String getLevelString(int levelIndex)
    {
        if (levelIndex < FIRST_LOGGING_LEVEL ||
            levelIndex > LAST_LOGGING_LEVEL)
        {
            // Out-of-range values come back as their number, e.g. 9 gives "9", so printing a bad
            // level never throws.
            return String.valueOf(levelIndex);
        }
        else
        {
            return levelStrings[levelIndex];
        }
    }

    /**
     * Match is exact and case-sensitive: "WARN" gives 4, while "warn", "" or null give ERROR (5).
     */
    public static final int getLevelFromString(String levelString)
    {
        int level = DEFAULT_LOGGING_LEVEL;

        if (levelString != null)
        {
            int levelStringsLength = levelStrings.length;
            for (int i = 0; i < levelStringsLength; i++)
            {
                if (levelString.equals(levelStrings[i]))
                {
                    level = i;
                    break;
                }
            }
        }

        return level;
    }


    public static final boolean isValidLogLevel(int level)
    {
        return (level >= FIRST_LOGGING_LEVEL && level <= LAST_LOGGING_LEVEL);
    }
}
