package com.brivono.fs.ekey.core;

/**
 * The interface definition for the event listeners.
 */
public interface IEventListener
{
	/**
	 * @param event Queues the event for processing
	 */
	public void postEvent(Event event);

	/**
	 * @param event Queues the event and waits until the sender is notified
	 */
	public void sendEvent(Event event);
}
