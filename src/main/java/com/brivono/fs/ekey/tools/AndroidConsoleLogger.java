package com.brivono.fs.ekey.tools;

import android.util.Log;

class AndroidConsoleLogger extends Logger {

    protected static final String TAG = "eKEY";

    protected char separator = '\t';

    public AndroidConsoleLogger(String name, int level) {
        super(name, level);

    }

    /**
     * Writes a log line to Android's android.util.Log facility. 
     */
    protected void writeLogLine(String level, String method, String message, Throwable e) {
        StringBuffer sb = new StringBuffer();
        appendTimeStamp(sb);
        sb.append(separator).append(level);
        sb.append(separator).append(name);
        sb.append(separator).append(method);
        sb.append(separator).append(message);
        if (e != null) {
            sb.append(separator).append(e.toString());
        }
        String logLine = sb.toString();

        // Log.println writes the whole line in one call; its return value is a byte count that
        // includes the tag and header, so it cannot be used as a char offset into the line.
        Log.println(toAndroidLogLevel(level), TAG, logLine);

    }

    /**
     * Convert eKey log levels to Android log levels.
     */
    private static final int toAndroidLogLevel(String ekeyLogLevel) {
        int level = Logger.getLevelFromString(ekeyLogLevel);
        // Only levels 2, 4, 5 and 6 get their own mapping, with 5 and 6 both going to ERROR. Any
        // other value is logged as VERBOSE.
        switch (level) {
            case 2:
                return Log.DEBUG;
            case 4:
                return Log.WARN;
            case 5:
                return Log.ERROR;
            case 6:
                return Log.ERROR;
            default:
                return Log.VERBOSE;

        }
    }
}
