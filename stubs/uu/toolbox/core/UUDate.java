// Stand-in for the uu.toolbox library: date formatting and parsing helpers.
package uu.toolbox.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class UUDate
{
    private static final String RFC_3999_JAVA_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String EXTENDED_JAVA_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    public static TimeZone utcTimeZone()
    {
        return TimeZone.getTimeZone("UTC");
    }

    public static String formatDate(long millis, String format, TimeZone timeZone)
    {
        return formatDate(new Date(millis), format, timeZone);
    }

    public static String formatDate(Date date, String format, TimeZone timeZone)
    {
        if (date == null || format == null)
        {
            return null;
        }

        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(timeZone);
        return df.format(date);
    }

    public static Date parseDate(String string, TimeZone timeZone, String format)
    {
        return parseDate(string, timeZone, new String[] { format });
    }

    public static Date parseDate(String string, TimeZone timeZone, String[] formats)
    {
        if (string == null || formats == null)
        {
            return null;
        }

        for (String format : formats)
        {
            try
            {
                SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
                df.setTimeZone(timeZone);
                return df.parse(string);
            }
            catch (Exception ex)
            {
                // Try the next format
            }
        }

        return null;
    }

    public static String formatUtcRfc3999JavaDate(long millis)
    {
        return formatDate(millis, RFC_3999_JAVA_FORMAT, utcTimeZone());
    }

    public static String formatRfc3999JavaDate(long millis)
    {
        return formatDate(millis, RFC_3999_JAVA_FORMAT, TimeZone.getDefault());
    }

    public static String formatExtendedJavaDate(long millis)
    {
        return formatDate(millis, EXTENDED_JAVA_FORMAT, TimeZone.getDefault());
    }

    public static Date fromHourAndMinute(int hour, int minute, TimeZone timeZone)
    {
        Calendar c = Calendar.getInstance(timeZone);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date fromYearMonthDay(int year, int month, int day, TimeZone timeZone)
    {
        Calendar c = Calendar.getInstance(timeZone);
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    public static boolean isToday(long millis, TimeZone timeZone)
    {
        Calendar now = Calendar.getInstance(timeZone);
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }
}
