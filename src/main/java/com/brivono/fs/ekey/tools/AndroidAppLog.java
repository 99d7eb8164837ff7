package com.brivono.fs.ekey.tools;

import java.util.Vector;

/**
 * AppLog implementation for Android. Logging uses the android.util.Log class.
 * Please also refer to the documentation of AppLog.
 */
public class AndroidAppLog implements IAppLog {

    private AndroidConsoleLogger logger;

    public AndroidAppLog(String recordStoreName) {
        logger = new AndroidConsoleLogger(recordStoreName, 3);

    }

    public void log(String logMessage) {
        logger.info("", logMessage);
    }

    /**
     * Entries go only to the Android log, so there is nothing kept to return here and clearLog has
     * nothing to clear.
     */
    public Vector getLog() {
        return null;
    }

    public void clearLog() {
    }
}
