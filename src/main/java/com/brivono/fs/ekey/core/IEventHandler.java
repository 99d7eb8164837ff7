package com.brivono.fs.ekey.core;

/**
 * <code>IEventHandler</code> is the interface definition for all event handlers.
 */
public interface IEventHandler
{
	/**
	 * Activates the event handler.
	 */
	public void activate();

	/**
	 * Deactivates the event handler.
	 */
	public void deactivate();

	/**
	 * @param event The event which is to be handled
	 * @return <code>true</code> if the event was handled, <code>false</code> if not.
	 */
	public boolean handleEvent(Event event);
}
