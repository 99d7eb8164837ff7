package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Basic date and time utilities that deal with conversion, formatting and validation.
 */
final class DateTimeUtils {
    /**
     * Calendar.MONTH is zero-based, hence +1. Fields are read in the calendar's own time zone, and
     * no zone suffix is appended.
     */
    public static String toIsoString(Calendar clock) {
        return formatIsoWithMillis(clock.get(Calendar.YEAR), clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DATE), clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND), clock.get(Calendar.MILLISECOND));
    }

    /**
     * Uses the default time zone; formatMillisUtc is the UTC counterpart.
     */
    public static String formatMillis(long time) {
        return toIsoString(toCalendar(time));
    }

    /**
     * Convert given date/time parameters to milliseconds.
     *
     * @param year   the year.
     * @param month  the month (1-12).
     * @param day    the day (1-31).
     * @param hour   the hour (0-23).
     * @param minute the minute (0-59).
     * @param second the second (0-59).
     * @return the time in milliseconds.
     */
    public static long toMillisLocal(int year, int month, int day, int hour, int minute, int second) {
        // A new calendar starts at the current time. Every field down to milliseconds is
        // overwritten, so the result never depends on "now". Calendars are lenient by default, so
        // month 13 rolls into January of the next year.
        Calendar clock = new GregorianCalendar();
        clock.set(Calendar.YEAR, year);
        clock.set(Calendar.MONTH, month - 1);
        clock.set(Calendar.DATE, day);
        clock.set(Calendar.HOUR_OF_DAY, hour);
        clock.set(Calendar.MINUTE, minute);
        clock.set(Calendar.SECOND, second);
        clock.set(Calendar.MILLISECOND, 0);
        return clock.getTime().getTime();
    }

    /**
     * Convert given date/time parameters to milliseconds in UTC.
     *
     * @param year   the year.
     * @param month  the month (1-12).
     * @param day    the day (1-31).
     * @param hour   the hour (0-23).
     * @param minute the minute (0-59).
     * @param second the second (0-59).
     * @return the time in milliseconds.
     */
    public static long toMillisUtc(int year, int month, int day, int hour, int minute, int second) {
        Calendar clock = new GregorianCalendar();
        // The zone is set before the fields so they are interpreted as UTC wall time.
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        clock.set(Calendar.YEAR, year);
        clock.set(Calendar.MONTH, month - 1);
        clock.set(Calendar.DATE, day);
        clock.set(Calendar.HOUR_OF_DAY, hour);
        clock.set(Calendar.MINUTE, minute);
        clock.set(Calendar.SECOND, second);
        clock.set(Calendar.MILLISECOND, 0);
        return clock.getTime().getTime();
    }

    /**
     * Convert milliseconds to a Calendar clock.
     *
     * @param time the time in milliseconds.
     * @return the Calendar clock object.
     */
    public static Calendar toCalendar(long time) {
        Calendar clock = new GregorianCalendar();
        clock.setTime(new Date(time));
        return clock;
    }

    /**
     * Convert milliseconds to a Calendar clock in UTC.
     *
     * @param time the time in milliseconds.
     * @return the Calendar clock object in UTC.
     */
    public static Calendar toUtcCalendar(long time) {
        Calendar clock = new GregorianCalendar();
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        clock.setTime(new Date(time));
        return clock;
    }

    /**
     * Formats the date/time parameters to a compact time stamp standard.
     * The returned value is formatted based on the following:
     * <p/>
     * "yyyyMMddHHmmss"
     * <p/>
     * This format has no dashes and other special characters to enable easy
     * read and parse capabilities. Each value is padded to its full length,
     * so "yyyyMMddHHmmss" always has a fixed length.
     * <p/>
     * The range for each value is defined as follows:
     * <p/>
     * <table>
     * <tr><td>yyyy</td><td>1</td><td>to</td><td>9999</td></tr>
     * <tr><td>MM</td><td>1</td><td>to</td><td>12</td></tr>
     * <tr><td>dd</td><td>1</td><td>to</td><td>31</td></tr>
     * <tr><td>HH</td><td>0</td><td>to</td><td>23</td></tr>
     * <tr><td>mm</td><td>0</td><td>to</td><td>59</td></tr>
     * <tr><td>ss</td><td>0</td><td>to</td><td>59</td></tr>
     * </table>
     * <p/>
     *
     * @param year   the year.
     * @param month  the month.
     * @param day    the day.
     * @param hour   the hour, in military format (e.g. 7pm = 19).
     * @param minute the minute.
     * @param second the second.
     * @return the compact time stamp String.
     */
    public static String formatCompact(int year, int month, int day, int hour, int minute, int second) {
        // Throws IllegalArgumentException on out-of-range parts. Day is checked only against
        // 1..31, not against the month. Output is 14 characters: 4 for the year and 2 for each
        // other part.
        validateDateParts(year, month, day, hour, minute, second);
        return new StringBuffer()
                .append(StringTools.padWithZeros(year, 4))
                .append(StringTools.padWithZeros(month, 2))
                .append(StringTools.padWithZeros(day, 2))
                .append(StringTools.padWithZeros(hour, 2))
                .append(StringTools.padWithZeros(minute, 2))
                .append(StringTools.padWithZeros(second, 2))
                .toString();
    }

    /**
     * Formats the date/time parameters to an ISO string with milliseconds.
     *
     * @param year   the year.
     * @param month  the month (1-12).
     * @param day    the day (1-31).
     * @param hour   the hour (0-23).
     * @param minute the minute (0-59).
     * @param second the second (0-59).
     * @param millis the milliseconds.
     * @return the formatted ISO date/time string.
     */
    public static String formatIsoWithMillis(int year, int month, int day, int hour, int minute, int second, int millis) {
        // Millis is not validated here.
        validateDateParts(year, month, day, hour, minute, second);
        return new StringBuffer()
                .append(StringTools.padWithZeros(year, 4))
                .append('-')
                .append(StringTools.padWithZeros(month, 2))
                .append('-')
                .append(StringTools.padWithZeros(day, 2))
                .append('T')
                .append(StringTools.padWithZeros(hour, 2))
                .append(':')
                .append(StringTools.padWithZeros(minute, 2))
                .append(':')
                .append(StringTools.padWithZeros(second, 2))
                .append('.')
                .append(StringTools.padWithZeros(millis, 3))
                .toString();
    }

    /**
     * Format a UTC time in milliseconds to ISO string format.
     *
     * @param time the time in milliseconds.
     * @return the formatted ISO date/time string.
     */
    public static String formatMillisUtc(long time) {
        return toIsoString(toUtcCalendar(time));
    }

    /**
     * Sanitize server date string by cutting its fractional seconds to three digits,
     * i.e. 2013-05-08T19:46:30.1081234Z ==> 2013-05-08T19:46:30.108Z.
     *
     * @param serverDateString the server date string.
     * @return the sanitized server date string.
     */
    public static String sanitizeServerDate(String serverDateString) {

        try {
            // Uses the first dot. The fraction is cut only if it ends in Z and has at least three
            // digits: ".1081234Z" becomes ".108Z", and ".1Z" is left unchanged. Null input is
            // logged and returned as null.
            int decimalPosition = serverDateString.indexOf(".");
            if (decimalPosition != -1) {
                String left = serverDateString.substring(0, decimalPosition);
                String right = serverDateString.substring(decimalPosition + 1, serverDateString.length());
                if (right.endsWith("Z") && right.length() >= 4) {
                    right = right.substring(0, 3) + "Z";
                    serverDateString = left + "." + right;
                }
            }

        } catch (Exception ex) {
            TRLog.logDebugError(DateTimeUtils.class, "sanitizeServerDateString", ex);
        }

        return serverDateString;
    }

    /**
     * Day start is epoch2000 plus whole days since 2000-01-01 UTC for localNow. The result counts
     * 3.75-second slots from that point to the current system time. For example, 60 s after the
     * day start gives 60 / 3.75 = 16.
     */
    static int elapsedSlotsSince(long localNow) {
        long epoch2000Millis = epoch2000Millis();
        long elapsed = epoch2000Millis + daysSinceEpoch2000(localNow) * 24L * 60L * 60L * 1000L;
        return (int) (long) ((System.currentTimeMillis() - elapsed) / 1000d / 3.75d);
    }

    private static void validateDateParts(int year, int month, int day, int hour, int minute, int second) {
        if (year < 1 || year > 9999)
            throw new IllegalArgumentException("year is out of bounds");
        if (month < 1 || month > 12)
            throw new IllegalArgumentException("month is out of bounds");
        if (day < 1 || day > 31)
            throw new IllegalArgumentException("day is out of bounds");
        if (hour < 0 || hour > 23)
            throw new IllegalArgumentException("hour is out of bounds");
        if (minute < 0 || minute > 59)
            throw new IllegalArgumentException("minute is out of bounds");
        // A second of -1 passes validation.
        if (second != -1 && (second < 0 || second > 59))
            throw new IllegalArgumentException("second is out of bounds");
    }

    @Nullable
    public static String formatLongDefault(@Nullable Long date) {
        // The UTC pattern uses a literal Z and matches parseIso, so values round-trip at
        // millisecond precision.
        return formatLongDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    @Nullable
    public static String formatLongDate(@Nullable Long date, String format, TimeZone timeZone) {
        return date != null ? formatDate(new Date(date), format, timeZone) : null;
    }

    @Nullable
    public static String formatDate(@Nullable Date date, String format, TimeZone timeZone) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
        // replacement calendar carries the same zone.
        return date != null ? new SimpleDateFormat(format, Locale.US){{
            setTimeZone(timeZone);
            setCalendar(new GregorianCalendar(timeZone, Locale.US));
        }}.format(date) : null;
    }

    @Nullable
    public static Date parseIso(@Nullable String iso) {
        return parseDate(iso, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    @Nullable
    private static Date parseDate(@Nullable String dateString, @Nullable String format, TimeZone timeZone) {
        Date res = null;
        if (dateString != null && format != null) {
            try {
                // A parse failure yields null instead of throwing.
                res = new SimpleDateFormat(format, Locale.US) {{
                    setTimeZone(timeZone);
                    setCalendar(new GregorianCalendar(timeZone, Locale.US));
                }}.parse(dateString);
            } catch (Exception ignore) {
            }
        }
        return res;
    }

    static long epoch2000Millis() {
        // Recomputed on every call.
        return DateTimeUtils.toMillisUtc(2000, 1, 1, 0, 0, 0);
    }

    static int daysSinceEpoch2000(long localNow) {
        long epoch = epoch2000Millis();
        // Truncates toward zero. For example, 36 hours after epoch2000 gives day 1, and times less
        // than a day before epoch2000 also give 0.
        return (int) ((localNow - epoch) / 1000d / 60d / 60d / 24d);
    }

    static String formatDuration(long ms, boolean stripLeadingZeroes) {
        // Integer division drops sub-second time. For example, 3,725,000 ms becomes "01:02:05", or
        // "02:05" when stripping and hours are 0. For negative input, abs leaves the sign only on
        // the leading field.
        long s = ms / 1000;
        long hours = s / 3600;
        s = s % 3600;
        long minutes = s / 60;
        s = s % 60;

        if (stripLeadingZeroes && hours == 0) {
            return String.format(Locale.US, "%02d:%02d", minutes, Math.abs(s));
        } else {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, Math.abs(minutes), Math.abs(s));
        }
    }

    /** The default (ISO-8601 UTC with milliseconds) text of a time; null gives null. */
    @Nullable
    public static String formatDefault(@Nullable Long date) {
        return formatLongDefault(date);
    }

    /** A time as local ISO text, for log lines. */
    public static String formatTimestamp(long time) {
        return formatMillis(time);
    }
}
