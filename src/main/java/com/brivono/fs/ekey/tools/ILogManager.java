package com.brivono.fs.ekey.tools;

/**
 * createLogger takes a name and the logging level for each logger.
 */
public interface ILogManager
{
    void init(LoggingConfig config);
    void deleteLogs();
    void shutdown();
    Logger createLogger(String name, int level);
}
