package com.brivono.fs.ekey.tools;

import java.util.Vector;

/**
 * Platform-specific provider behind the static AppLog front.
 */
public interface IAppLog
{
    public void log(String logMessage);

    public Vector getLog();

    public void clearLog();
}
