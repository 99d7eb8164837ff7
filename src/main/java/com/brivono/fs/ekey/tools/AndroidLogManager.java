/*
 * Supplies console loggers through the ILogManager contract; init, shutdown and deleteLogs do
 * nothing here.
 */
package com.brivono.fs.ekey.tools;

/**
 * Android implementation of LogManager
 */
public class AndroidLogManager implements ILogManager {
	@Override
	public void init(LoggingConfig config) {
	}
	
	@Override	
	public void shutdown()	{
	}
	
	@Override	
	public void deleteLogs() {
	}
	
	@Override	
	public Logger createLogger(String name, int level)	{
				// Each call returns a new logger built from the given name and level, with none
				// cached or shared.
				return new AndroidConsoleLogger(name, level);
	}
}
