package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;

import java.util.Calendar;
import java.util.Vector;

/**
 * One access window stored as three bytes: start and end in quarter hours since midnight, then the
 * day flags. 255 in a byte means unused.
 */
public class TimeAccess implements IBitConvertible
{
   public static final int BYTE_SIZE = 3;
   
   // time access constants
   public static final int              ALL_DAYS                = 0x7F;
   /**
    * WEEK_DAYS is Monday through Friday (4|8|16|32|64 = 0x7C). WEEKEND_DAYS is Saturday and Sunday
    * (1|2).
    */
   public static final int              WEEK_DAYS               = 0x7C;
   public static final int              WEEKEND_DAYS            = 0x03;
   public static final int SUNDAY    = 1 << 1;
   public static final int MONDAY    = 1 << 2;
   public static final int TUESDAY   = 1 << 3;
   public static final int WEDNESDAY = 1 << 4;
   public static final int THURSDAY  = 1 << 5;
   public static final int FRIDAY    = 1 << 6;
   /**
    * Saturday takes bit 0 and Sunday bit 1, so the bits do not follow calendar order.
    */
   public static final int SATURDAY  = 1 << 0;   
   
   // quarter hours since midnight (255 when unused)
   private int startTime = 0;
   
   // quarter hours since midnight (255 when unused)
   private int endTime = 0;
   
   // flags representing the days of the week, see SUNDAY..SATURDAY
   private int daysOfWeek = 0;
   
   /**
    * <i>Constructor</i>
    */
   public TimeAccess()
   {
      // A new window starts unused, so isEnabled is false until times and days are set.
      setToUnused();
   }
   
   /**
    * <i>Constructor</i> -  Method description
    * 
    * @param startTimeMinutes int raw start time in quarter hours
    * @param endTimeMinutes   int raw end time in quarter hours
    * @param dayOfWeekFlags   int
    */
   public TimeAccess(
      int startTimeMinutes, int endTimeMinutes, int dayOfWeekFlags)
   {
      // All three values are raw stored bytes, quarter hours and day flags, taken without any
      // check.
      startTime = startTimeMinutes;
      endTime = endTimeMinutes;
      daysOfWeek = dayOfWeekFlags;
   }
   
   /**
    * <i>create</i> - Method description
    * 
    * @return Object
    */
   public IBitConvertible create()
   {
      return new TimeAccess();
   }

   /**
    * <i>getByteSize</i> - Method description
    * 
    * @return int
    */
   public int getByteSize()
   {
      return BYTE_SIZE;
   }
   
   /**
    * <i>put</i> - Method description
    * 
    * @param buffer byte[]
    * @param offset int
    * @return int
    */
   public int put(byte[] buffer, int offset)
   {
      int origin = offset;
      // Each value goes out as one unsigned byte, so anything over 255 does not fit.
      offset += BitConverter.putUInt8(buffer, offset, startTime);
      offset += BitConverter.putUInt8(buffer, offset, endTime);
      offset += BitConverter.putUInt8(buffer, offset, daysOfWeek);
      return offset - origin;
   }

   /**
    * <i>get</i> - Method description
    * 
    * @param buffer byte[]
    * @param offset int
    * @return int
    */
   public int get(byte[] buffer, int offset)
   {
      int origin = offset;
      startTime = BitConverter.getUInt8(buffer, offset); offset++;
      endTime   = BitConverter.getUInt8(buffer, offset); offset++;      
      daysOfWeek = BitConverter.getUInt8(buffer, offset);offset++;
      return offset - origin;
   }

   /**
    * <i>setToUnused</i> - Method description
    */
   public void setToUnused()
   {
      // 255 is the unused sentinel that toString and isEnabled check.
      startTime = 255;
      endTime = 255;
      daysOfWeek = 255;
   }

   /**
    * <i>copy</i> - Method description
    * 
    * @param access TimeAccess
    */
   public void copy(TimeAccess access)
   {
      startTime = access.startTime;
      endTime = access.endTime;
      daysOfWeek = access.daysOfWeek;
   }

   /**
    * <i>setStartTime</i> - Method description
    * 
    * @param hours   int
    * @param minutes int
    */
   public void setStartTime(int hours, int minutes)
   {
      startTime = calculateTime(hours, minutes);
   }
   
   /**
    * <i>setEndTime</i> - Method description
    * 
    * @param hours   int
    * @param minutes int
    */
   public void setEndTime(int hours, int minutes)
   {
      endTime = calculateTime(hours, minutes);
   }
   
   /**
    * Method returns the time in quarter hours
    * @param hours
    * @param minutes
    * @return
    */
   private final static int calculateTime(int hours, int minutes)
   {
      // Integer division truncates to the quarter hour below. 8:10 gives 490/15 = 32, which reads
      // back as 08:00, and 24:00 gives 96.
      return (hours*60+minutes)/15;  
   }

   
   /**
    * <i>setDayFlags</i> - Method description
    * 
    * @param flags int
    */
   public void setDayFlags(int flags)
   {
      daysOfWeek = flags;
   }
   
   /**
    * <i>getDayFlags</i> - Method description
    * 
    * @return int
    */
   public int getDayFlags()
   {
      return daysOfWeek;
   }

   /**
    * Method returns raw time access data exactly as it exists in the 
    * object, or the keystore itself.  This value is in quarter hour 
    * increments.  If the call doesn't understand how to convert this into 
    * usable values, it can get the real time by multiplying this value by 
    * 15, dividing the result by 60 and using that value as the hour
    * and the remainder as the minute.
    * @return
    */
   public int getRawStartTime()
   {
      return startTime;
   }

   /**
    * Method returns raw time access data exactly as it exists in the 
    * object, or the keystore itself.  This value is in quarter hour 
    * increments.  If the call doesn't understand how to convert this into 
    * usable values, it can get the real time by multiplying this value by 
    * 15, dividing the result by 60 and using that value as the hour
    * and the remainder as the minute.
    * @return
    */
   public int getRawEndTime()
   {
      return endTime;
   }

   /**
    * Method returns the start time in a calender format.
    * @return
    */
   public long getLongStartTime()
   {
      return buildLongTime(getStartHour(), getStartMinute());
   }
   
   /**
    * Method returns the end time in a calender format.
    * @return
    */
   public long getLongEndTime()
   {
      return buildLongTime(getEndHour(), getEndMinute());
   }

   public void setStartTime(long date)
   {
      // Only the hour and minute of the instant are kept. The date and seconds are dropped.
      Calendar cal = DateTools.toCalendar(date);
      int hours = cal.get(Calendar.HOUR_OF_DAY);
      int minutes = cal.get(Calendar.MINUTE);
      setStartTime(hours, minutes);
   }

   public void setEndTime(long date)
   {
      Calendar cal = DateTools.toCalendar(date);
      int hours = cal.get(Calendar.HOUR_OF_DAY);
      int minutes = cal.get(Calendar.MINUTE);
      setEndTime(hours, minutes);
   }

   public long getDefaultStartTime()
   {
      // The defaults are 08:00 to 18:00 on buildLongTime's reference day.
      return buildLongTime(8, 0);
   }

   public long getDefaultEndTime()
   {
      return buildLongTime(18, 0);
   }

   /**
    * <i>buildLongTime</i> - Method description
    * 
    * @param hour int
    * @param min  int
    * @return long
    */
   public final static long buildLongTime(int hour, int min)
   {
      // A fixed reference day is used, so values differ only by hour and minute and compare as
      // times of day.
      return DateTools.getDateMilliseconds(1978, 4, 26, hour, min, 0);
   }

   /**
    * <i>toString</i> - Method description
    * 
    * @return String
    */
   public String toString()
   {
      String retValue;
      // Any single unused byte prints as Not Set, even when the other two are set.
      if (startTime == 255 || endTime == 255 || daysOfWeek == 255)
      {
         retValue = "Not Set";
      }
      else
      {
      // convert minutes to hours and minutes
      int startMins  = startTime*15;
      int endMins    = endTime*15;  
      // Example: start 34 and end 70 give 510 and 1050 minutes, printed as 08:30 to 17:30.
      int startHours = startMins/60;
      startMins      %= 60;
      int endHours   = endMins/60;
      endMins        %= 60; 

      StringBuffer buffer = new StringBuffer();
      
      // HH:mm to HH:mm
      buffer.append(StringTools.padLeft(String.valueOf(startHours), '0', 2));
      buffer.append(":");
      buffer.append(StringTools.padLeft(String.valueOf(startMins), '0', 2));
      buffer.append(" to ");
      buffer.append(StringTools.padLeft(String.valueOf(endHours), '0', 2));
      buffer.append(":");
      buffer.append(StringTools.padLeft(String.valueOf(endMins), '0', 2));

      // build a list of the set days, Sunday through Saturday
      Vector days = new Vector();
      // Days are listed Sunday to Saturday by their masks, so Saturday's mask 1 is tested last.
      if (BitConverter.isBitSet(daysOfWeek, 2))
      {
         days.addElement("Sun");
      }
      if (BitConverter.isBitSet(daysOfWeek, 4))
      {
         days.addElement("Mon");
      }
      if (BitConverter.isBitSet(daysOfWeek, 8))
      {
         days.addElement("Tue");
      }
      if (BitConverter.isBitSet(daysOfWeek, 16))
      {
         days.addElement("Wed");
      }
      if (BitConverter.isBitSet(daysOfWeek, 32))
      {
         days.addElement("Thu");
      }
      if (BitConverter.isBitSet(daysOfWeek, 64))
      {
         days.addElement("Fri");
      }
      if (BitConverter.isBitSet(daysOfWeek, 1))
      {
         days.addElement("Sat");
      }
      
      // append each valid day to the buffer
      int count = days.size();
      for (int i = 0; i < count; i++)
      {          
         // One space separates the times from the first day. With no day bits set, nothing follows
         // the times.
         if (i == 0)
         {
            buffer.append(" ");
         }

         // append current day
         buffer.append(days.elementAt(i));
         
         // do we need a comma?
         if (i < count - 1) 
         {
            buffer.append(", ");
         }
      }          
      retValue = buffer.toString();
      }
      return retValue;
   }

   /**
    * <i>isEnabled</i> - Method description
    * 
    * @return boolean
    */
   public boolean isEnabled()
   {
      // start must be strictly before end, so a zero-length window or one crossing midnight counts
      // as disabled.
      return daysOfWeek != 255 && startTime != 255 && endTime != 255 && startTime < endTime;
	}

   public Calendar toCalendarTime(int rawTimeAccess)
   {
      // multiply by 15 minutes
      int totalMinutes = rawTimeAccess * 15;

      // build a calendar object to represent this time
      Calendar cal = Calendar.getInstance();
      // Only hour and minute are set. The date, seconds and milliseconds stay as
      // Calendar.getInstance returned them.
      cal.set(Calendar.HOUR_OF_DAY, totalMinutes/60);
      cal.set(Calendar.MINUTE, totalMinutes%60);
      return cal;
   }
   
	/**
	 * Method returns the hour of the start time.
	 * @return
	 */
	public int getStartHour()
	{
	   // multiply by 15 minutes
		int totalMinutes = startTime * 15;	
		
		// The unused value 255 gives 3825 minutes, so hour 63 here and minute 45 in
		// getStartMinute. Check isEnabled first.
		return totalMinutes/60;			
	}

	/**
	 * Method returns the minute of the start time.
	 * @return
	 */
	public int getStartMinute()
	{
	   // multiply by 15 minutes
		int totalMinutes = startTime * 15;	
		
		return totalMinutes%60;			
	}

   /**
    * Method returns the hour of the end time.
    * @return
    */
   public int getEndHour()
   {
      // multiply by 15 minutes
      int totalMinutes = endTime * 15;	
		
      return totalMinutes/60;			
   }

   /**
    * Method returns the minute of the end time.
    * @return
    */
   public int getEndMinute()
   {
      // multiply by 15 minutes
      int totalMinutes = endTime * 15;	
		
      return totalMinutes%60;			
   }	

	/**
	 * Method creates a summary of this time access that can be easily presented to the
	 * end user.  
	 * @param useDaylightSavings
	 * @param offset
	 */
	public String formatTimeSummary(boolean useDaylightSavings, int offset)
	{
		// holds the description
		String timeAccessText = "";
		
		// is it enabled?
		if (isEnabled())
		{
			// Unset windows, and windows whose start is not before their end, produce No Access.
			// The offset only applies when useDaylightSavings is true.
			StringBuffer buffer = new StringBuffer();
      	     
			// start and end time
			long start = getAdjustedLongStartTime(useDaylightSavings, offset);
			long end = getAdjustedLongEndTime(useDaylightSavings, offset);
			buffer.append(DateTools.formatTime(start));
			buffer.append(" - ");
			buffer.append(DateTools.formatTime(end));
			
			timeAccessText = buffer.toString();
		}
		else
		{
			// no access
			timeAccessText = "No Access";
		}
		
		return timeAccessText;
	}

	/**
	 * Method adjusts the specified time.  If the daylightSavings parameter is 
	 * set, the system will adjust the result by the offset (in minutes). 
	 * @param daylightSavings
	 * @param offset
	 * @param milliseconds
	 */
	private long getAdjustedLongTime(
	   boolean daylightSavings, int offset, long milliseconds)
	{
	   // offset is in minutes and is multiplied in int arithmetic. 60 adds 3,600,000 ms, and
	   // values beyond about ±35,791 minutes would overflow.
	   if (daylightSavings)
	   {
	      // add the offset (minutes converted to milliseconds)
	      milliseconds = milliseconds + offset*60000;
	   }
	   return milliseconds;
	}
	
	/**
	 * Method returns the start time as a long with any daylight savings configuration
	 * applied to it.
	 * @param useDaylightSavings
	 * @param offset
	 */
	public long getAdjustedLongStartTime(boolean useDaylightSavings, int offset)
	{
		return getAdjustedLongTime(
		   useDaylightSavings, offset, getLongStartTime());	   
	}

	/**
	 * Method returns the end time as a long with any daylight savings configuration
	 * applied to it.
	 * @param useDaylightSavings
	 * @param offset
	 */
	public long getAdjustedLongEndTime(boolean useDaylightSavings, int offset)
	{
		return getAdjustedLongTime(
		   useDaylightSavings, offset, getLongEndTime());	   
	}

	/**
	 * Method returns the default start time as a long with any daylight savings 
	 * configuration applied to it.
	 * @param useDaylightSavings
	 * @param offset
	 */
	public long getAdjustedDefaultStartTime(boolean useDaylightSavings, int offset)
	{
		return getAdjustedLongTime(
		   useDaylightSavings, offset, getDefaultStartTime());	   
	}

	/**
	 * Method returns the default end time as a long with any daylight savings 
	 * configuration applied to it.
	 * @param useDaylightSavings
	 * @param offset
	 */
	public long getAdjustedDefaultEndTime(boolean useDaylightSavings, int offset)
	{
		return getAdjustedLongTime(
		   useDaylightSavings, offset, getDefaultEndTime());	   
	}

}
