package com.brivono.fs.trframework;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is a collection of utilities for formatting and converting dates.
 */
public final class DateTools {
   /**
    * One tick is 3.75 seconds. The 127-tick limit in calculateTicksToAdjust is therefore 127 ×
    * 3750 = 476,250 ms.
    */
   public static final long MILLIS_PER_TICK = 3750L;
   /**
    * The 'Z' is a literal, not a zone pattern, so the text is correct only when formatted in UTC,
    * as formatServerTime does.
    */
   public static final String SERVER_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
   private static final char DASH = '-';
   private static final char SLASH = '/';
   private static final char COLON = ':';
   private static final char SPACE = ' ';
   private static final char PERIOD = '.';
   private static final char TIME_DESIGNATOR = 'T';
   private static final int YEAR_PAD = 4;
   private static final int MONTH_PAD = 2;
   private static final int DAY_PAD = 2;
   private static final int HOUR_PAD = 2;
   private static final int MINUTE_PAD = 2;
   private static final int SECOND_PAD = 2;
   private static final int MILLISECOND_PAD = 3;
   private static String AM = "AM";
   private static String PM = "PM";
   /**
    * Sentinel meaning "no seconds". checkParameters lets it through, and formatUnitedStates then
    * leaves the seconds field out.
    */
   public static final int IGNORE_SECONDS = -1;

   /**
    * Validates the parameters needed to construct a date/time.
    * 
    * @param year
    * @param month
    * @param day
    * @param hour
    * @param minute
    * @param second
    */
   private static void checkParameters(int year, int month, int day, int hour, int minute, int second) {
      if ((year < 1) || (year > 9999)) {
         throw new IllegalArgumentException("year is out of bounds");
      }
      if ((month < 1) || (month > 12)) {
         throw new IllegalArgumentException("month is out of bounds");
      }
      // Day is checked only against 1..31, not against the length of the given month.
      if ((day < 1) || (day > 31)) {
         throw new IllegalArgumentException("day is out of bounds");
      }
      if ((hour < 0) || (hour > 23)) {
         throw new IllegalArgumentException("hour is out of bounds");
      }
      if ((minute < 0) || (minute > 59)) {
         throw new IllegalArgumentException("minute is out of bounds");
      }
      if (second != IGNORE_SECONDS && ((second < 0) || (second > 59))) {
         throw new IllegalArgumentException("second is out of bounds");
      }
   }

   /**
    * Returns the date formatted in the compressed (CCYYMMDDhhmmss) format.
    * 
    * @param year
    * @param month
    * @param day
    * @param hour
    * @param minute
    * @param second
    * @return
    */
   public static String formatCompressed(int year, int month, int day, int hour, int minute, int second) {
      // Every field is zero-padded to a fixed width, so the result is always 14 characters; for
      // example month 3 becomes 03 and year 987 becomes 0987.
      checkParameters(year, month, day, hour, minute, second);
      StringBuffer date = new StringBuffer();

      date.append(StringTools.padWithZeros(year, YEAR_PAD));
      date.append(StringTools.padWithZeros(month, MONTH_PAD));
      date.append(StringTools.padWithZeros(day, DAY_PAD));
      date.append(StringTools.padWithZeros(hour, HOUR_PAD));
      date.append(StringTools.padWithZeros(minute, MINUTE_PAD));
      date.append(StringTools.padWithZeros(second, SECOND_PAD));
      return date.toString();
   }

   /**
    * Formats the date with the given format and time zone.
    *
    * @param dateMilliseconds
    *          The date to format, in milliseconds.
    * @param dateFormat
    *          The date format to apply.
    * @param timeZone
    * 			TimeZone to use in formatting.
    * @return The formatted date string, or null if the date is null.
    */
   public static String formatDate(Long dateMilliseconds, String dateFormat, TimeZone timeZone) {
      if (dateMilliseconds != null) {
         Date date = new Date(dateMilliseconds);
         return formatDate(date, dateFormat, timeZone);
      }
      return null;
   }

   /**
    * Returns the date formatted in the extended (CCYY-MM-DDThh:mm:ss.SSS) format.
    * 
    * @param dateMilliseconds
    * @return String containing extended format date.
    */
   public static String formatExtended(long dateMilliseconds) {
      // Uses the device's default time zone. The output carries no zone designator, so it cannot
      // be told apart from formatExtendedUtc output.
      Calendar calendar = toCalendar(dateMilliseconds);
      return DateTools.formatExtended(calendar);
   }
   
   /**
    * Returns the date formatted in the extended (CCYY-MM-DDThh:mm:ss.SSS) format.
    * 
    * @param dateMilliseconds
    * @return String containing extended format date.
    */
   public static String formatExtendedUtc(long dateMilliseconds) {
      Calendar calendar = toCalendarUtc(dateMilliseconds);
      return DateTools.formatExtended(calendar);
   }

   /**
    * Returns the time formatted in the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" format in UTC.
    *
    * @param dateMilliseconds
    * @return String containing the server time date format.
    */
   public static String formatServerTime(Long dateMilliseconds) {
      // Null in gives null out.
      return formatDate(dateMilliseconds, SERVER_TIMESTAMP_FORMAT, TimeZone.getTimeZone("UTC"));
   }

   /**
    * Returns the date formatted in the United States (MM/DD/CCYY hh:mm:ss AM/PM where seconds are optional) format.
    * 
    * @param calendar
    * @param includeSeconds
    * @return String containing United States format date.
    */
   public static String formatUnitedStates(Calendar calendar, boolean includeSeconds) {
      final int DEFAULT_MONTH_OFFSET = 1;
      // Calendar.MONTH is zero-based, hence the +1 so that January is 1.
      int month = calendar.get(Calendar.MONTH) + DEFAULT_MONTH_OFFSET;
      int seconds = IGNORE_SECONDS;
      if (includeSeconds) {
         seconds = calendar.get(Calendar.SECOND);
      }
      return formatUnitedStates(calendar.get(Calendar.YEAR), month, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), seconds);
   }

   /**
    * Gets the milliseconds for the given date.
    * 
    * @param year
    * @param month (January is 1)
    * @param day
    * @param hour
    * @param min
    * @param sec
    * @return Milliseconds since Jan 1, 1970, GMT.
    */
   public static long getDateMilliseconds(int year, int month, int day, int hour, int min, int sec) {
      // The calendar starts at the current instant. Every field down to the millisecond is
      // overwritten, so none of the current time leaks into the result. The calendar is lenient,
      // so out-of-range values roll over; for example day 32 becomes the first of the next month.
      GregorianCalendar calender = new GregorianCalendar();
      calender.set(Calendar.YEAR, year);
      calender.set(Calendar.MONTH, month - 1);
      calender.set(Calendar.DATE, day);
      calender.set(Calendar.HOUR_OF_DAY, hour);
      calender.set(Calendar.MINUTE, min);
      calender.set(Calendar.SECOND, sec);
      calender.set(Calendar.MILLISECOND, 0);
      return calender.getTime().getTime();
   }

   /**
    * Gets the milliseconds for the given UTC date.
    * 
    * @param year
    * @param month (January is 1)
    * @param day
    * @param hour
    * @param min
    * @param sec
    * @return Milliseconds since Jan 1, 1970, GMT.
    */
   public static long getUtcDateMilliseconds(int year, int month, int day, int hour, int min, int sec) {
	   GregorianCalendar calender = new GregorianCalendar();
	   // The zone is set before the fields, so they are taken as UTC wall-clock values rather than
	   // local ones.
	   calender.setTimeZone(TimeZone.getTimeZone("UTC"));
	   calender.set(Calendar.YEAR, year);
	   calender.set(Calendar.MONTH, month - 1);
	   calender.set(Calendar.DATE, day);
	   calender.set(Calendar.HOUR_OF_DAY, hour);
	   calender.set(Calendar.MINUTE, min);
	   calender.set(Calendar.SECOND, sec);
	   calender.set(Calendar.MILLISECOND, 0);
	   return calender.getTime().getTime();
   }

   /**
    * Parses a string with the given format and time zone.
    * 
    * @param timeString
    *          The string to parse.
    * @param format
    *          The format of the string
    * @param timeZone
    * 			TimeZone to use in parsing.
    * @return The parsed time, or null if parsing fails.
    */
   private static Date parseTimeString(String timeString, String format, TimeZone timeZone) {
      // Returns null for a null string or format and for any parse failure. Locale.US keeps month
      // and AM/PM names independent of the device locale.
      Date timeValue = null;
      if ((timeString != null) && (format != null)) {
         try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
            formatter.setTimeZone(timeZone);
            GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
            formatter.setCalendar(calendar);
            timeValue = formatter.parse(timeString);
         } catch (Exception exception) {
            timeValue = null;
         }
      }
      return timeValue;
   }

   /**
    * Creates a Calendar instance for the given date.
    * 
    * @param dateMilliseconds
    * @return Calendar
    */
   public static Calendar toCalendar(long dateMilliseconds) {
      Date date = new Date(dateMilliseconds);
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTime(date);
      return calendar;
   }
   
   /**
    * Creates a UTC Calendar instance for the given date.
    * 
    * @param dateMilliseconds
    * @return Calendar
    */
   public static Calendar toCalendarUtc(long dateMilliseconds) {
      Date date = new Date(dateMilliseconds);
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTime(date);
      return calendar;
   }

   /**
    * Returns the date formatted in the extended (CCYY-MM-DDThh:mm:ss.SSS) format.
    * 
    * @param calendar
    * @return String containing extended format date.
    */
   public static String formatExtended(Calendar calendar) {
      final int DEFAULT_MONTH_OFFSET = 1;
      final int milliseconds = calendar.get(Calendar.MILLISECOND);
      final int month = calendar.get(Calendar.MONTH) + DEFAULT_MONTH_OFFSET;
      final int second = calendar.get(Calendar.SECOND);
      final int minute = calendar.get(Calendar.MINUTE);
      final int hour = calendar.get(Calendar.HOUR_OF_DAY);
      final int day = calendar.get(Calendar.DAY_OF_MONTH);
      final int year = calendar.get(Calendar.YEAR);
      return formatExtended(year, month, day, hour, minute, second, milliseconds);
   }

   /**
    * Formats the date with the given format and time zone.
    *
    * @param date
    *          The date to format.
    * @param dateFormat
    *          The date format to apply.
    * @param timeZone
    * 			TimeZone to use in formatting.
    * @return The formatted date string, or null if the date is null.
    */
   public static String formatDate(Date date, String dateFormat, TimeZone timeZone) {
      if (date != null) {
         // A new formatter is made per call, since SimpleDateFormat is not thread-safe. Locale.US
         // fixes digits and names regardless of the device locale.
         SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
         formatter.setTimeZone(timeZone);
         // setCalendar replaces the formatter's calendar, so the replacement must carry the same
         // zone or the setTimeZone call above would be lost.
         GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
         formatter.setCalendar(calendar);
         return formatter.format(date);
      }
      return null;
   }

   /**
    * Returns the date formatted in the United States (MM/DD/CCYY hh:mm:ss AM/PM where seconds are optional) format.
    * 
    * @param year
    * @param month
    * @param day
    * @param hour
    * @param minute
    * @param second
    * @return String containing United States format date.
    */
   public static String formatUnitedStates(int year, int month, int day, int hour, int minute, int second) {
      checkParameters(year, month, day, hour, minute, second);
      StringBuffer date = new StringBuffer();
      date.append(StringTools.padWithZeros(month, MONTH_PAD));
      date.append(SLASH);
      date.append(StringTools.padWithZeros(day, DAY_PAD));
      date.append(SLASH);
      date.append(StringTools.padWithZeros(year, YEAR_PAD));
      date.append(SPACE);

      // Hours 12 and up are PM, but only hours above 12 are reduced, so 12 stays "12 PM" and 13
      // becomes "01 PM".
      final int HOUR_12 = 12;
      boolean am = true;
      if (hour < HOUR_12) {
         am = true;
      } else {
         am = false;
      }
      if (hour > HOUR_12) {
         hour = hour - HOUR_12;
      }
      date.append(StringTools.padWithZeros(hour, HOUR_PAD));
      date.append(COLON);
      date.append(StringTools.padWithZeros(minute, MINUTE_PAD));
      if (second != IGNORE_SECONDS) {
         date.append(COLON);
         date.append(StringTools.padWithZeros(second, SECOND_PAD));
      }
      date.append(SPACE);
      if (am) {
         date.append(AM);
      } else {
         date.append(PM);
      }
      return date.toString();
   }

   /**
    * Returns the date formatted in the extended (CCYY-MM-DDThh:mm:ss.SSS) format.
    * 
    * @param year
    * @param month
    * @param day
    * @param hour
    * @param minute
    * @param second
    * @param millisecond
    * @return String containing extended format date.
    */
   public static String formatExtended(int year, int month, int day, int hour, int minute, int second, int millisecond) {
      // millisecond is not range-checked. It is padded to three digits, so 7 becomes "007".
      checkParameters(year, month, day, hour, minute, second);
      StringBuffer date = new StringBuffer();
      date.append(StringTools.padWithZeros(year, YEAR_PAD));
      date.append(DASH);
      date.append(StringTools.padWithZeros(month, MONTH_PAD));
      date.append(DASH);
      date.append(StringTools.padWithZeros(day, DAY_PAD));
      date.append(TIME_DESIGNATOR);
      date.append(StringTools.padWithZeros(hour, HOUR_PAD));
      date.append(COLON);
      date.append(StringTools.padWithZeros(minute, MINUTE_PAD));
      date.append(COLON);
      date.append(StringTools.padWithZeros(second, SECOND_PAD));
      date.append(PERIOD);
      date.append(StringTools.padWithZeros(millisecond, MILLISECOND_PAD));
      return date.toString();
   }
   
   /**
    * Calculates the number of ticks between two times, limited to +/-127.
    *
    * @param previous
    * @param current
    * @return
    */
   public static byte calculateTicksToAdjust(long previous, long current) {
      // Each time is converted to ticks separately and the difference is truncated toward zero.
      // For example, previous 0 and current 10,000 ms give 2.67, so 2.
      int ticksDelta = (int)(current / (double)(MILLIS_PER_TICK) - previous / (double)(MILLIS_PER_TICK));

      // Enforce limits.
      final int MAX_DURATION = 127;
      // Clamped to ±127 so the cast to byte keeps the value, and -128 is never returned. For
      // example, a 1,000,000 ms gap is 266 ticks and is returned as 127.
      if (ticksDelta > MAX_DURATION) { ticksDelta = MAX_DURATION; }
      else if (ticksDelta < -MAX_DURATION) { ticksDelta = -MAX_DURATION; }

      return (byte)ticksDelta;
   }
}
