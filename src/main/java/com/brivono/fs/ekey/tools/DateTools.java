/*
 * Converts between 1-based calendar fields, epoch milliseconds and several fixed-width text
 * layouts: compressed YYYYMMDDHHMMSS, extended YYYY-MM-DDTHH:MM:SS.LLL, two-digit-year SQL-style
 * text and 12-hour US forms. The Calendar-taking formatters read the fields, add one to the
 * 0-based month and hand off to the int overloads. Those overloads validate through
 * checkParameters, then join the zero-padded fields and separators. The parsers go the other way
 * and rebuild a Calendar in the default time zone. They report bad input by returning a sentinel
 * instead of throwing: -1 from parseCompressed, 0 from parseSqlDate.
 */
package com.brivono.fs.ekey.tools;

import java.util.Calendar;
import java.util.Date;

public final class DateTools
{
    public static final int SECOND_MIN = 0;
    public static final int SECOND_MAX = 59;
    public static final int MINUTE_MIN = 0;
    public static final int MINUTE_MAX = 59;
    /**
     * HOUR_MIN is 1, but checkParameters compares against HOUR_MIN-1, so the hours it accepts run
     * from 0 to 23.
     */
    public static final int HOUR_MIN = 1;
    public static final int HOUR_MAX = 23;
    public static final int DAY_MIN = 1;
    public static final int DAY_MAX = 31;
    public static final int MONTH_MIN = 1;
    public static final int MONTH_MAX = 12;
    public static final int YEAR_MIN = 1;
    public static final int YEAR_MAX = 9999;

    /**
     * The product is computed in int arithmetic as 86,400,000, which fits in an int, and is then
     * widened to long.
     */
    public static final long MILLISECONDS_IN_ONE_DAY = 1000 * 60 * 60 * 24;

    // Field formatting / parsing constants
    private static final int MONTH_PAD = 2;
    private static final int DAY_PAD = 2;
    private static final int MINUTE_PAD = 2;
    private static final int HOUR_PAD = 2;
    private static final int SECOND_PAD = 2;
    private static final int YEAR_PAD = 4;
    private static final int MILLISECOND_PAD = 3;

    private static final char SPACE = ' ';
    private static final char COLON = ':';
    private static final char DASH = '-';
    private static final char SLASH = '/';
    private static final char PERIOD = '.';
    private static final char TIME_DESIGNATOR = 'T';

    /**
     * Sentinel passed in place of a second value: checkParameters skips the seconds range check
     * for it, and formatUnitedStates leaves out the ":SS" part. Any other negative second still
     * fails.
     */
    public static final int IGNORE_SECONDS = -1;
    public static final int IGNORE_MILLISECONDS = -1;

    private static String AM = "AM";
    private static String PM = "PM";

    public static long getDateMilliseconds(int year, int month, int date, int hours, int minutes, int seconds)
    {
        // getInstance starts from the current time in the default time zone, so the result depends
        // on that zone. The fields are set without validation, and because a Calendar is lenient
        // by default, out-of-range values roll over instead of failing.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Callers pass a 1-based month, while Calendar.MONTH is 0-based.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, date);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        // Clearing the milliseconds is needed because getInstance carries the current millisecond.
        // Without it, two calls with the same fields could return different values.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    //
    //	Returns a Calendar from a Java date
    //
    public static final Calendar toCalendar(long date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        return calendar;
    }

    //
    //	Return the current time as a Calendar
    //
    public static final Calendar now()
    {
        return toCalendar(System.currentTimeMillis());
    }

    //
    //	Formats a Calendar in the compressed format:
    //		YYYYMMDDHHMMSS
    //
    public static final String formatCompressed(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, and the formatters expect 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Passing through the int overload means the range checks apply here too, so a Calendar
        // year above 9999 throws IllegalArgumentException.
        return formatCompressed(year, month, day, hour, minute, second);
    }

    //
    //	Formats a Calendar in the extended format:
    //		YYYY-MM-DDTHH:MM:SS.LLL
    //
    public static final String formatExtended(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // checkParameters does not check milliseconds, but Calendar supplies 0 to 999, which fills
        // the three-digit field.
        int milliseconds = calendar.get(Calendar.MILLISECOND);

        return formatExtended(year, month, day, hour, minute, second, milliseconds);
    }

    //
    //	Formats date time in the compressed format:
    //		YYYYMMDDHHMMSS
    //
    public static final String formatCompressed(int year, int month, int day, int hour, int minute, int second)
    {
        // Validation runs first, so an out-of-range field throws before any text is built.
        checkParameters(year, month, day, hour, minute, second);

        // The widths 4, 2, 2, 2, 2, 2 give the 14-character layout that parseCompressed reads back
        // at offsets 0, 4, 6, 8, 10 and 12.
        StringBuffer sb = new StringBuffer();
        sb.append(StringTools.padWithZeros(year, YEAR_PAD));
        sb.append(StringTools.padWithZeros(month, MONTH_PAD));
        sb.append(StringTools.padWithZeros(day, DAY_PAD));
        sb.append(StringTools.padWithZeros(hour, HOUR_PAD));
        sb.append(StringTools.padWithZeros(minute, MINUTE_PAD));
        sb.append(StringTools.padWithZeros(second, SECOND_PAD));

        return sb.toString();
    }

    //
    //	Formats date time in the extended format:
    //		YYYY-MM-DDTHH:MM:SS.LLL
    //
    public static final String formatExtended(int year, int month, int day, int hour, int minute, int second, int milliseconds)
    {
        checkParameters(year, month, day, hour, minute, second);

        StringBuffer sb = new StringBuffer();
        sb.append(StringTools.padWithZeros(year, YEAR_PAD));
        sb.append(DASH);
        sb.append(StringTools.padWithZeros(month, MONTH_PAD));
        sb.append(DASH);
        sb.append(StringTools.padWithZeros(day, DAY_PAD));
        sb.append(TIME_DESIGNATOR);
        sb.append(StringTools.padWithZeros(hour, HOUR_PAD));
        sb.append(COLON);
        sb.append(StringTools.padWithZeros(minute, MINUTE_PAD));
        sb.append(COLON);
        sb.append(StringTools.padWithZeros(second, SECOND_PAD));
        sb.append(PERIOD);
        // This value is padded to three digits but, unlike the other fields, is not range-checked.
        sb.append(StringTools.padWithZeros(milliseconds, MILLISECOND_PAD));

        return sb.toString();
    }

    //
    //	Formats date time in the Unites States format:
    //		MM/DD/YYYY HH:MM (AM/PM)
    //
    public static final String formatUnitedStates(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // With IGNORE_SECONDS the result has no seconds, giving "MM/DD/YYYY HH:MM AM".
        int second = IGNORE_SECONDS;

        return formatUnitedStates(year, month, day, hour, minute, second);
    }

    //
    //	Formats date time in the Unites States format:
    //		MM/DD/YYYY HH:MM:SS (AM/PM)
    //
    public static final String formatUnitedStates(int year, int month, int day, int hour, int minute, int second)
    {
        checkParameters(year, month, day, hour, minute, second);

        StringBuffer sb = new StringBuffer();
        sb.append(StringTools.padWithZeros(month, MONTH_PAD));
        sb.append(SLASH);
        sb.append(StringTools.padWithZeros(day, DAY_PAD));
        sb.append(SLASH);
        sb.append(StringTools.padWithZeros(year, YEAR_PAD));
        sb.append(SPACE);
        // AM or PM is decided from the 24-hour value before the hour is reduced. Hour 15 becomes
        // "03" with PM, hour 12 stays "12" with PM, and hour 0 is left unchanged and prints as
        // "00" with AM.
        boolean am = hour < 12;
        if (hour > 12)
        {
            hour = hour % 12;
        }

        sb.append(StringTools.padWithZeros(hour, HOUR_PAD));
        sb.append(COLON);
        sb.append(StringTools.padWithZeros(minute, MINUTE_PAD));
        if (second != IGNORE_SECONDS)
        {
            sb.append(COLON);
            sb.append(StringTools.padWithZeros(second, SECOND_PAD));
        }
        sb.append(SPACE);
        sb.append(am ? AM : PM);

        return sb.toString();
    }

    //
    //	Formats date time in the Unites States format:
    //		MM/DD/YYYY
    //
    public static final String formatUnitedStates(int year, int month, int day)
    {
        // The time fields are given as zeros, so only the date fields can fail validation.
        checkParameters(year, month, day, 0, 0, 0);

        StringBuffer sb = new StringBuffer();
        sb.append(StringTools.padWithZeros(month, MONTH_PAD));
        sb.append(SLASH);
        sb.append(StringTools.padWithZeros(day, DAY_PAD));
        sb.append(SLASH);
        sb.append(StringTools.padWithZeros(year, YEAR_PAD));

        return sb.toString();
    }

    private static final void checkParameters(int year, int month, int day, int hour, int minute, int second)
    {
        if (year < YEAR_MIN || year > YEAR_MAX)
        {
            throw new IllegalArgumentException("year is out of bounds");
        }
        if (month < MONTH_MIN || month > MONTH_MAX)
        {
            throw new IllegalArgumentException("month is out of bounds");
        }
        if (day < DAY_MIN || day > DAY_MAX)
        {
            throw new IllegalArgumentException("day is out of bounds");
        }
        // The lower bound works out to 0, which admits midnight as a 24-hour value.
        if (hour < HOUR_MIN-1 || hour > HOUR_MAX)
        {
            throw new IllegalArgumentException("hour is out of bounds");
        }
        if (minute < MINUTE_MIN || minute > MINUTE_MAX)
        {
            throw new IllegalArgumentException("minute is out of bounds");
        }
        // Only the exact IGNORE_SECONDS value skips this check.
        if (second != IGNORE_SECONDS)
        {
            if (second <SECOND_MIN || second > SECOND_MAX)
            {
                throw new IllegalArgumentException("second is out of bounds");
            }
        }
    }

    /**
     * Compares year, month and day as seen in the default time zone rather than measuring elapsed
     * time. Two instants two minutes apart, at 23:59 and 00:01, give false, while 00:00 and 23:59
     * on the same day give true.
     */
    public static final boolean isSameDay(long date1, long date2)
    {
        Calendar c1 = DateTools.toCalendar(date1);
        int y1 = c1.get(Calendar.YEAR);
        int m1 = c1.get(Calendar.MONTH)+1;
        int d1 = c1.get(Calendar.DATE);

        Calendar c2 = DateTools.toCalendar(date2);
        int y2 = c2.get(Calendar.YEAR);
        int m2 = c2.get(Calendar.MONTH)+1;
        int d2 = c2.get(Calendar.DATE);

        boolean same = (y1==y2);
        same = same && (m1==m2);
        same = same && (d1==d2);

        return same;
    }

    public static final long parseCompressed(String compressed)
    {
        //
        //	first verify the length
        //
        if (compressed == null)
        {
            // -1 marks invalid input. Valid results come from getDateMilliseconds instead.
            return -1;
        }
        if (compressed.length() != 14)
        {
            return -1;
        }

        //
        //	verify that all of the characters are digits
        //
        if (StringTools.isDigits(compressed) == false)
        {
            return -1;
        }

        //
        //	Compressed date looks like this: YYYYMMDDHHMMSS
        //
        int year = Integer.parseInt(compressed.substring(0, 4));
        int month = Integer.parseInt(compressed.substring(4, 6));
        int day = Integer.parseInt(compressed.substring(6, 8));
        int hour = Integer.parseInt(compressed.substring(8, 10));
        int minute = Integer.parseInt(compressed.substring(10, 12));
        int second = Integer.parseInt(compressed.substring(12, 14));

        return getDateMilliseconds(year, month, day, hour, minute, second);
    }

    /**
     * Every failure, whether a failed check or an exception from parsing, ends in a return of 0.
     * No exception reaches the caller.
     */
    public static final long parseSqlDate(String date)
    {
        //
        //	first verify the length
        //
        if (date == null)
        {
            return 0;
        }

        try
        {
            // Fifteen characters is the shortest accepted form, "MM/DD/YY H:MMAM": eight date
            // characters, one separator at index 8, and a time part that starts at index 9.
            if (date.length() < 15)
            {
                return 0;
            }

            //
            //	Sql date looks like this: MM/DD/YY HH:MM(AM/PM)
            //

            // Verify the slashes
            if (date.charAt(2) != '/' || date.charAt(5) != '/')
            {
                return 0;
            }

            //
            //	Get the month
            //
            String tmp = date.substring(0, 2);
            if (!StringTools.isDigits(tmp))
            {
                return 0;
            }

            int month = Integer.parseInt(tmp);

            //
            //	Get the day
            //
            tmp = date.substring(3, 5);
            if (!StringTools.isDigits(tmp))
            {
                return 0;
            }

            int day = Integer.parseInt(tmp);

            //
            //	Get the year
            //
            tmp = date.substring(6, 8);
            if (!StringTools.isDigits(tmp))
            {
                return 0;
            }

            int year = Integer.parseInt(tmp);

            //
            //	Get the time
            //
            tmp = date.substring(9).trim();
            // The hour is whatever comes before the first colon, so it may have one or two digits.
            // A non-numeric hour makes parseInt throw, and the catch below turns that into 0.
            int index = tmp.indexOf(':');
            if (index == -1)
            {
                return 0;
            }

            int hour = Integer.parseInt(tmp.substring(0, index));
            tmp = tmp.substring(index + 1);
            // After the colon there must be exactly four characters: two minute digits and a
            // two-letter marker. So "07PM" is accepted, while "07 PM" is five characters and
            // returns 0.
            if (tmp.length() != 4)
            {
                return 0;
            }

            int minute = Integer.parseInt(tmp.substring(0, 2));
            int second = 0;
            // Only "am", in any letter case, counts as morning. Any other two letters are treated
            // as PM.
            boolean isAm = tmp.substring(2).equalsIgnoreCase("am");

            // Calendar.HOUR runs from 0 to 11, so 12 maps to 0: "12:00AM" becomes midnight and
            // "12:00PM" becomes noon once AM_PM is applied.
            if (hour == 12)
            {
                hour = 0;
            }

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DATE, day);
            cal.set(Calendar.HOUR, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MILLISECOND, 0);
            // HOUR and AM_PM are set together, and Calendar combines them into the hour of day
            // when getTime is called.
            cal.set(Calendar.AM_PM, !isAm ? Calendar.PM : Calendar.AM);

            return cal.getTime().getTime();
        }
        catch (Exception ex)
        {
        }

        return 0;
    }

    /**
     * Writes "MM/DD/YY HH:MM AM" in the default time zone, keeping only two digits of the year.
     */
    public static final String formatSqlDate(long javaDate)
    {
        Calendar calendar = toCalendar(javaDate);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Year is written with its last 2 digits
        StringBuffer sb = new StringBuffer();
        sb.append(StringTools.padWithZeros(month, MONTH_PAD));
        sb.append(SLASH);
        sb.append(StringTools.padWithZeros(day, DAY_PAD));
        sb.append(SLASH);
        String tmp = StringTools.padWithZeros(year, YEAR_PAD);
        // The last two of four year digits are kept, so year 1234 becomes "34". The length guard
        // makes sure substring(2, 4) has four characters to cut from.
        if (tmp.length() >= YEAR_PAD){
            tmp = tmp.substring(2, 4);  
        }
        sb.append(tmp);
        sb.append(SPACE);
        // Uses the same 12-hour rule as formatUnitedStates: hour 13 becomes "01" with PM, and hour
        // 0 prints as "00" with AM.
        boolean am = hour < 12;
        if (hour > 12)
        {
            hour = hour % 12;
        }

        sb.append(StringTools.padWithZeros(hour, HOUR_PAD));
        sb.append(COLON);
        sb.append(StringTools.padWithZeros(minute, MINUTE_PAD));
        sb.append(SPACE);
        sb.append(am ? AM : PM);

        return sb.toString();
    }

    /**
     * Returns only the time of day, as "HH:MM AM" or "HH:MM PM", in the default time zone.
     */
    public static final String formatTime(long javaDate)
    {
        Calendar calendar = toCalendar(javaDate);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        StringBuffer sb = new StringBuffer();
        boolean am = hour < 12;
        if (hour > 12)
        {
            hour = hour % 12;
        }

        sb.append(StringTools.padWithZeros(hour, HOUR_PAD));
        sb.append(COLON);
        sb.append(StringTools.padWithZeros(minute, MINUTE_PAD));
        sb.append(SPACE);
        sb.append(am ? AM : PM);

        return sb.toString();
    }
}
