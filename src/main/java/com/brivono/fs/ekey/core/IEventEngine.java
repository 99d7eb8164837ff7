package com.brivono.fs.ekey.core;

/**
 * The interface definition for event engines.
 */
public interface IEventEngine
{
	/**
	 * @param rootHandler Starts the event processing
	 */
	public void start(IEventHandler rootHandler);

	/**
	 * Stops the event processing
	 */
	public void stop();

	/**
	 * Adds an event handler to the handler stack
	 * @param handler The handler which will be responsible for the processing of the specified events
	 */
	public void addHandler(IEventHandler handler);

	/**
	 * Removes an event handler from the handler stack
	 * @param handler The handler which will be removed from the stack, and therefore, will no longer be responsible
	 *            for the processing of that event type
	 */
	public void removeHandler(IEventHandler handler);
}
