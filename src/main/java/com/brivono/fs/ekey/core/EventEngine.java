package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;

import java.util.Vector;

/**
 * <code>EventEngine</code> queues the events that are submitted to it and dispatches them on its own thread to a
 * stack of event handlers.<br>
 * <br>
 * For each event retrieved from the queue the following events are performed:<br>
 * <ul>
 * <li> Retrieve the next event from the queue.
 * <li> Starting with the first (top) handler in the stack, call the <code>handleEvent</code> function to see if the
 * event is handled.
 * <li> If an event handler handles the event, it must return TRUE, if not it is passed to the next event handler in the
 * stack. This continues until either one of the handlers handles it, or the end of the stack is reached.
 * </ul>
 */
public class EventEngine implements IEventListener, IEventEngine, Runnable
{
	private static final Logger logger = LogManager.getLogger(EventEngine.class.getName());

	private final Vector eventQueue = new Vector();

	/**
	 * The thread is created once, so start may be called only once; Thread.start throws
	 * IllegalThreadStateException on a second call.
	 */
	private final Thread thread = new Thread(this);

	private final Vector eventHandlerStack = new Vector();

	private IEventHandler rootHandler;

	private boolean running = false;

	/**
	 * Handles the processing of the events in the queue.
	 */
	public void run()
	{
		try
		{
			// The root handler is activated on the engine thread before any event is taken. It is
			// not put on the handler stack.
			rootHandler.activate();

			while (running)
			{
				Event e = getEvent();
				if (e != null)
				{
					handleEvent(e);
				}
			}

		}
		catch (Exception e)
		{
			logger.error("run", "", e);
		}
	}

	/**
	 * @param e The event which is being queued
	 */
	protected void queueEvent(Event e)
	{
		// The size is read outside the lock and is used only for logging.
		logger.trace("queueEvent", e.getDescription() + " QueueSizeBefore=" + eventQueue.size());

		synchronized (eventQueue)
		{
			eventQueue.addElement(e);
			eventQueue.notify();
		}
	}

	/**
	 * @return retrieves the first event from the queue
	 * @throws InterruptedException
	 */
	protected Event getEvent() throws InterruptedException
	{
		synchronized (eventQueue)
		{
			while (eventQueue.size() <= 0 && running)
			{
				logger.trace("getEvent", "waiting for events");
				eventQueue.wait();
			}
			if (eventQueue.size() <= 0)
			{
				return null;
			}
			// Events are taken from the front, so dispatch is first in, first out.
			Event event = (Event)eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			return event;
		}
	}

	/**
	 * Handles an event
	 * @param event The event which is being handled
	 */
	protected void handleEvent(Event event)
	{
		IEventHandler eventHandler = null;
		try
		{
			logger.trace("handleEvent", event.getDescription());

			boolean handled = false;
			int controllerCount = eventHandlerStack.size();
			// The first handler that returns true ends the search; index 0 is the handler added
			// last.
			for (int i = 0; i < controllerCount && !handled; i++)
			{
				eventHandler = (IEventHandler)eventHandlerStack.elementAt(i);
				handled = eventHandler.handleEvent(event);
				logger.trace("handleEvent", eventHandler.getClass().getName() + ".handleEvent returned "
						+ handled);
			}

			if (handled == false)
			{
				logger.warn("handleEvent", "EventCode=" + StringTools.toHex(event.eventCode) + " was unhandled!");
				if (event.blocking)
				{
					synchronized (event)
					{
						event.notify();
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception from a handler is logged and that event is dropped; the dispatch loop
			// keeps running. A blocked sender is woken here.
			StringBuffer sb = new StringBuffer();
			sb.append("Uncaught exception in handleEvent. ");
			sb.append(event.getDescription());
			if (eventHandler != null)
			{
				sb.append(", Handler=" + eventHandler.getClass().getName());
			}
			logger.error("handleEvent", sb.toString(), e);
			if (event.blocking)
			{
				synchronized (event)
				{
					event.notify();
				}
			}
		}
	}

	/**
	 * @param event Queues the event for processing
	 */
	public void postEvent(Event event)
	{
		queueEvent(event);
	}

	/**
	 * @param event Queues the event and waits until the sender is notified
	 */
	public void sendEvent(Event event)
	{
		try
		{
			// Holding the event's lock from before queueing until wait() releases it means a fast
			// handler's notifySender cannot run first and leave this thread waiting forever. On
			// interrupt the error is logged and the call returns without further waiting.
			synchronized (event)
			{
				event.blocking = true;
				queueEvent(event);
				event.wait();
			}
		}
		catch (InterruptedException e)
		{
			logger.error("sendEvent", "", e);
		}
	}

	/**
	 * @param handler Starts the event processing
	 */
	public void start(IEventHandler handler)
	{
		logger.trace("start", "RootHandler=" + handler.getClass().getName());
		running = true;
		rootHandler = handler;
		thread.start();
	}

	/**
	 * Stops the event processing
	 */
	public void stop()
	{
		logger.trace("stop", "Event Engine is Stopping");
		synchronized (eventQueue)
		{
			// running is cleared under the queue lock, and the notify wakes getEvent if it is
			// waiting.
			running = false;
			eventQueue.notify();
		}
	}

	/**
	 * Adds an event handler to the handler stack
	 * @param handler The handler which will be responsible for the processing of the specified events
	 */
	public void addHandler(IEventHandler handler)
	{
		synchronized (eventHandlerStack)
		{
			logger.trace("addHandler", handler.getClass().getName());
			// Inserting at index 0 makes the most recently added handler the first to see each
			// event.
			eventHandlerStack.insertElementAt(handler, 0);
		}
	}

	/**
	 * Removes an event handler from the handler stack
	 * @param handler The handler which will be removed from the stack, and therefore, will no longer be responsible
	 *            for the processing of that event type
	 */
	public void removeHandler(IEventHandler handler)
	{
		synchronized (eventHandlerStack)
		{
			logger.trace("removeHandler", handler.getClass().getName());
			// Removes the first matching entry; a handler not on the stack leaves it unchanged.
			eventHandlerStack.removeElement(handler);
			logger.trace("removeHandler", "removeHandler done. eventHandlerStack.size="
					+ eventHandlerStack.size());
		}
	}
}
