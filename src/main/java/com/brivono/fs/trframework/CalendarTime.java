/*
 * Holds a date and time to the minute and converts it to and from a BCD record of BYTE_SIZE bytes:
 * one byte each for minute, hour, day and month, then two bytes for the year. get decodes a record
 * at a buffer offset into the public fields, and put encodes them back in the same order. Both
 * report how many bytes they handled so callers can step through a larger buffer. The Calendar
 * constructor, set, copy and clear each overwrite all five fields.
 */
package com.brivono.fs.trframework;

import java.util.Calendar;
import java.util.Locale;

import uu.toolbox.logging.UULog;

public final class CalendarTime implements IBitConvertible
{
	public static final int BYTE_SIZE = 6;

	public int minute = 0;
	public int hour = 0;
	public int day = 0;
	public int month = 0;
	public int year = 0;


	public CalendarTime()
	{
		// Leaves every field at zero, the same state that clear() restores.
		this(0, 0, 0, 0, 0);
	}


	@Override
	public int getByteSize()
	{
		return BYTE_SIZE;
	}
	
	
	public void clear()
	{
		minute = 0;
		hour = 0;
		day = 0;
		month = 0;
		year = 0;
	}
	

	public void copy(CalendarTime sourceTime)
	{
		minute = sourceTime.minute;
		hour = sourceTime.hour;
		day = sourceTime.day;
		month = sourceTime.month;
		year = sourceTime.year;
	}
	
	
	@Override
	public IBitConvertible create()
	{
		return new CalendarTime();
	}


	@Override
	public int get(byte[] buffer, int pos)
	{
		// Reads in wire order; the year's two bytes sit last, so the buffer needs at least pos +
		// BYTE_SIZE bytes.
		minute = BitConverter.getBCD8(buffer, pos + 0); // [0]  TimeMinutes BCD
		hour = BitConverter.getBCD8(buffer, pos + 1); // [1]  TimeHours   BCD
		day = BitConverter.getBCD8(buffer, pos + 2); // [2]  Day BCD
		month = BitConverter.getBCD8(buffer, pos + 3); // [3]  Month BCD
		year = BitConverter.getBCD16(buffer, pos + 4); // [4]  Year BCD
		UULog.debug(BitConverter.class, "get", String.format(Locale.US, "Raw Keybox Time: %04d-%02d-%02d %02d:%02d", year, month, day, hour, minute)); 

		return BYTE_SIZE;
	}


	@Override
	public int put(byte[] buffer, int pos)
	{
		// Adds each encoder's returned byte count, so every field starts right after the previous
		// one; the total is returned.
		int idx = 0;

		// [0] TimeMinutes BCD
		idx += BitConverter.putBCD8(buffer, pos + idx, minute); 
		// [1] TimeHours BCD
		idx += BitConverter.putBCD8(buffer, pos + idx, hour); 
		// [2] Day BCD
		idx += BitConverter.putBCD8(buffer, pos + idx, day); 
		// [3] Month BCD
		idx += BitConverter.putBCD8(buffer, pos + idx, month); 
		// [4] Year BCD
		idx += BitConverter.putBCD16(buffer, pos + idx, year);
		return idx;
	}
	
	
	public void set(int year, int month, int day, int hour, int minute)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}


	public long toLongDateTime()
	{
		// Seconds are passed as zero because the record only has minute resolution.
		return DateTools.getUtcDateMilliseconds(year, month, day, hour, minute, 0);
	}
	
	
	@Override
	public String toString()
	{
		return DateTools.formatCompressed(year, month, day, hour, minute, 0);
	}


	public CalendarTime(int year, int month, int day, int hour, int minute)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	

	public CalendarTime(Calendar cal)
	{
		year = cal.get(Calendar.YEAR);
		// For example, Calendar.MARCH is 2 and is stored as month 3.
		month = cal.get(Calendar.MONTH) + 1; // Jan's value is 0 so we add 1
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
	}
}
