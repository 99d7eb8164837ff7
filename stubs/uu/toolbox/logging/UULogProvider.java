// Stand-in for the uu.toolbox library: a sink for tagged log lines.
package uu.toolbox.logging;

public interface UULogProvider
{
    void logDebug(String tag, String message);

    void logError(String tag, String message);

    void logFatal(String tag, String message);

    void logInfo(String tag, String message);

    void logTrace(String tag, String message);

    void logWarning(String tag, String message);
}
