/*
 * Holds a minute-resolution date and time that is written as 6 bytes: minute, hour, day and month
 * as one BCD byte each, then a two-byte BCD year. Months are 1-based, as toCalendar subtracts one.
 * All fields zero marks a blank value, for which the US formatters return a caller-chosen string
 * instead of a date.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.IBitConvertible;

public class CalendarTime implements IBitConvertible
{
	//---------------------------
	public static final int BYTE_SIZE = 6;

	//---------------------------
	public int minute 		= 0;
	public int hour 		= 0;
	public int day 			= 0;
	public int month 		= 0;
	public int year 		= 0;

	//---------------------------
	public CalendarTime()
	{
		this(0, 0, 0, 0, 0);
	}
	
	public CalendarTime(int year, int month, int day, int hour, int minute)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	
	//---------------------------
	public IBitConvertible create()
	{
		// Returns a blank instance for get to fill.
		return new CalendarTime();
	}
	
	public int getByteSize()
	{
		return CalendarTime.BYTE_SIZE;
	}
	
	/**
	 * Returns the bytes written, summed from each BitConverter call; get must read in this same
	 * order.
	 */
	public int put(byte [] buffer, int index)
	{
		int count = 0;
		count += BitConverter.putBCD8(buffer, index + count, this.minute);
		count += BitConverter.putBCD8(buffer, index + count, this.hour);
		count += BitConverter.putBCD8(buffer, index + count, this.day);
		count += BitConverter.putBCD8(buffer, index + count, this.month);
		count += BitConverter.putBCD16(buffer, index + count, this.year);
		return count;
	}
	
	public int get(byte [] buffer, int index)
	{
		int count = 0;
		// Advances by fixed widths (1 byte each, 2 for the year) to mirror put.
		this.minute = BitConverter.getBCD8(buffer, index + count); count++;
		this.hour = BitConverter.getBCD8(buffer, index + count); count++;
		this.day = BitConverter.getBCD8(buffer, index + count); count++;
		this.month = BitConverter.getBCD8(buffer, index + count); count++;
		this.year = BitConverter.getBCD16(buffer, index + count); count += 2;
		return count;
	}
	
	//---------------------------
	public void clear()
	{
		minute 		= 0;
		hour 		= 0;
		day 		= 0;
		month		= 0;
		year 		= 0;
	}
	
	public void copy(CalendarTime currentDate)
	{
		// Copies field by field, so later changes to currentDate do not affect this object.
		minute 		= currentDate.minute;
		hour 		= currentDate.hour;
		day 		= currentDate.day;
		month		= currentDate.month;
		year 		= currentDate.year;
	}
	
	//---------------------------
	public String toString()
	{
		// Seconds are always passed as 0.
		return DateTools.formatCompressed(year, month, day, hour, minute, 0);
	}
	
	//---------------------------
	public String toUSString()
	{
		return this.toUSString("");
	}
	
	//---------------------------
	public String toUSString(String blankString)
	{
		if(isBlank())
			return blankString;
		else
			return DateTools.formatUnitedStates(year, month, day, hour, minute, -1);
	}
	
	//---------------------------
	public String toShortUSString(String blankString)
	{
		if(isBlank())
			return blankString;
		else
		{
			// Converts to milliseconds first, then formats that instant.
			long d = DateTools.getDateMilliseconds(year, month, day, hour, minute, 0);
			return DateTools.formatSqlDate(d);
		}
	}
	
	//---------------------------
	public java.util.Calendar toCalendar()
	{
		// Fields not set below, such as milliseconds, keep the values getInstance took from the
		// current time.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.YEAR, year);
		// Calendar months count from 0, so month 3 becomes 2.
		cal.set(java.util.Calendar.MONTH, month - 1);
		cal.set(java.util.Calendar.DAY_OF_MONTH, day);
		cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
		cal.set(java.util.Calendar.MINUTE, minute);
		cal.set(java.util.Calendar.SECOND, 0);
		
		return cal;
	}
	
	//---------------------------
	public void set(int year, int month, int day, int hour, int minute)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	
	//---------------------------
	public boolean isBlank()
	{
		// new CalendarTime() and clear() both produce this all-zero blank state.
		return
			year == 0
			&& month == 0
			&& day == 0
			&& hour == 0
			&& minute == 0;
	}
	
	//---------------------------
}
