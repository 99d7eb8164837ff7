package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.StringTools;

/**
 * <code>Event</code> is the Event class that allows information to be passed around to components looking for
 * notification alerts.<br>
 * <br>
 * Note: The <code>Event</code> object is passed by reference, so be careful when working with it to ensure you aren't
 * working with the same values
 */
public class Event
{
	/**
	 * Used in determining which event triggered as well as what to do
	 */
	public int eventCode;

	/**
	 * Used to extract data from an <code>Event</code>
	 */
	public Object eventArgs;

	/**
	 * If <code>true</code>, the <code>Event</code> is currently blocking
	 */
	public boolean blocking;

	/**
	 * Overloaded constructor that sets all values to their default values
	 */
	public Event()
	{
		// Event code 0 with null arguments.
		this(0, null);
	}

	/**
	 * Overloaded constructor
	 * @param eventCode Used to set the <code>eventCode</code>
	 */
	public Event(int eventCode)
	{
		this(eventCode, null);
	}

	/**
	 * Overloaded constructor
	 * @param eventCode Used to set the <code>eventCode</code>
	 * @param eventArgs Used to set <code>eventArgs</code>
	 */
	public Event(int eventCode, Object eventArgs)
	{
		this.eventCode = eventCode;
		this.eventArgs = eventArgs;
	}

	/**
	 * Assumes that <code>eventArgs</code> is of type <code>Integer</code>
	 * @return Returns the integer value stored in <code>eventArgs</code>
	 */
	public int getIntArgs()
	{
		// Unboxing throws ClassCastException if eventArgs holds another type, and
		// NullPointerException if it is null.
		return (Integer)eventArgs;
	}

	/**
	 * Assumes that <code>eventArgs</code> is of type <code>Long</code>
	 * @return Returns the long value stored in <code>eventArgs</code>
	 */
	public long getLongArgs()
	{
		return (Long)eventArgs;
	}

	/**
	 * Assumes that <code>eventArgs</code> is of type <code>String</code>
	 * @return Returns the string value stored in <code>eventArgs</code>
	 */
	public String getStringArgs()
	{
		return ((String)eventArgs);
	}

	/**
	 * Assumes that <code>eventArgs</code> is of type <code>Boolean</code>
	 * @return Returns the boolean value stored in <code>eventArgs</code> 
	 */
	public boolean getBooleanArgs()
	{
		return ((Boolean)eventArgs);
	}

	/**
	 * Wakes the sender waiting on this <code>Event</code>
	 */
	public void notifySender()
	{
		// sendEvent holds this object's lock while queueing and waiting, so this call cannot get
		// the lock until the sender is inside wait(); a blocked sender wakes only when a handler
		// calls this.
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * @return Returns a textual description of the <code>Event</code>
	 */
	public String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("EventCode=");
		sb.append(StringTools.toHex(eventCode));
		sb.append(" (");
		sb.append(EventCode.getDescription(eventCode));
		sb.append(")");
		return (sb.toString());
	}
}
