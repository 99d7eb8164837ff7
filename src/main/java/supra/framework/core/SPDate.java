/*
 * Converts between epoch milliseconds, server date strings and "compact" dates, which are the
 * yyyyMMddHHmmss digits of a wall-clock time read back as if they were UTC. Server strings are
 * parsed in UTC when they end in Z and in the device zone otherwise, after trimming extra
 * fractional digits. Failed parses give 0 rather than throwing. The auto-sync helpers build a
 * six-hour window that opens each day at 1:15 local time plus a per-user offset taken from the
 * last two digits of the user id.
 */
package supra.framework.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class SPDate
{
    /**
     * Fourteen digits at second precision, so milliseconds are dropped on any round trip through
     * this format.
     */
    public static final String COMPACT_DATE_FORMAT = "yyyyMMddHHmmss";
    public static final String DATE_ONLY_FORMAT = "MM/dd/yyyy";
    public static final String UPLOAD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * parseServerDate tries only this one pattern, so fractions must be cut to three digits first.
     */
    public static final String[] JSON_DATE_FORMATS = new String[] {UPLOAD_DATE_FORMAT};

    @Nullable
    private static String formatCompactDateLocal(@Nullable Long timeMillis)
    {
        // Formats in the device zone, unlike formatCompactDate's UTC; convertToCompactLocal relies
        // on pairing this local format with a UTC parse.
        return UUDate.formatDate(timeMillis, COMPACT_DATE_FORMAT, TimeZone.getDefault());
    }

    private static TimeZone timeZoneForDate(@NonNull String date)
    {
        // Only a trailing Z selects UTC; any other string, including one with a numeric offset, is
        // read in the device zone.
        if (date.endsWith("Z"))
        {
            // UTC
            return TimeZone.getTimeZone("UTC");
        }
        else
        {
            // Local
            return TimeZone.getDefault();
        }
    }

    public static long calculateAutoSyncTimeStartTime(long usersId)
    {
        // Auto sync starts at 1:15 AM local time today, staggered by an offset derived from the user id

        long syncOffset = calculateSyncOffset(usersId);
        Calendar startTime = GregorianCalendar.getInstance(TimeZone.getDefault());

        // Starting from now in the device zone keeps today's local date while the time fields
        // below are replaced.
        startTime.setTimeInMillis(System.currentTimeMillis());
        startTime.set(Calendar.HOUR_OF_DAY, 1);
        startTime.set(Calendar.MINUTE, 15);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        // Example: user 1234 gives an offset of 5,563,636 ms, about 92.7 minutes, so the start
        // falls near 2:47:44 local time.
        return startTime.getTime().getTime() + syncOffset;
    }

    @NonNull
    public static long[] calculateAutoSyncWindow(long usersId)
    {
        long startTime = calculateAutoSyncTimeStartTime(usersId);
        // The window is today's start plus six hours; isTimeWithinAutoSyncWindow treats both ends
        // as inside.
        long duration = 21600000L; // 6 hours

        return new long[] {startTime, (startTime + duration)};
    }

    public static long calculateNextAutoSyncTime(long usersId)
    {
        long timeStartTime = calculateAutoSyncTimeStartTime(usersId);
        long now = System.currentTimeMillis();

        // A now exactly equal to the start already counts as passed, so tomorrow's start is
        // returned.
        if (now >= timeStartTime)
        {
            // Today's start time has passed, return tomorrow's start time
            timeStartTime += 86400000L; // 1 day
        }

        return timeStartTime;
    }

    public static long calculateSyncOffset(long usersId)
    {
        // Staggers the sync start across a range of minutes based on the last two digits of the user id

        double percent = usersId % 100L;
        int windowMinutes = 6;
        double syncOffset = percent * (double)windowMinutes / 2.2 * 60000;

        return (long)syncOffset;
    }

    public static long compactNow()
    {
        long compactLocalNow = convertToCompactLocal(System.currentTimeMillis());

        return compactLocalNow;
    }

    public static long convertToCompactLocal(long timeMillis)
    {
        String dateString = formatCompactDateLocal(timeMillis);
        // Example: 14:30:05 local formats to digits ending 143005 and parses as 14:30:05 UTC, so
        // the result differs from the true instant by the device's zone offset.
        long compactDate = parseCompactDate(dateString);

        return compactDate;
    }

    @Nullable
    public static String formatCompactDate(@Nullable Long timeMillis)
    {
        // UTC here is the inverse of parseCompactDate, so a compact value formats back to the same
        // digits it was parsed from.
        return UUDate.formatDate(timeMillis, COMPACT_DATE_FORMAT, UUDate.utcTimeZone());
    }

    @NonNull
    public static String formatDateOnlyFromCompactDate(long compactDate)
    {
        // Compact values are shown in UTC so their stored wall-clock fields appear unchanged; the
        // same holds for formatTimeOnlyFromCompactDate.
        return UUDate.formatDate(compactDate, DATE_ONLY_FORMAT, UUDate.utcTimeZone());
    }

    @Nullable
    public static String formatServerDate(@Nullable Long timeMillis)
    {
        return UUDate.formatDate(timeMillis, UPLOAD_DATE_FORMAT, UUDate.utcTimeZone());
    }

    @NonNull
    public static String formatTimeOnlyFromCompactDate(long compactDate)
    {
        return UUDate.formatDate(compactDate, "h:mm a", UUDate.utcTimeZone());
    }

    public static boolean isTimeWithinAutoSyncWindow(long usersId, long time)
    {
        long[] window = calculateAutoSyncWindow(usersId);
        boolean isInWindow = false;

        if (window.length == 2)
        {
            long startTime = window[0];
            long endTime = window[1];

            // The window is built on today's date, so a time on any other day falls outside it.
            isInWindow = (time >= startTime && time <= endTime);
        }

        return isInWindow;
    }

    public static long parseCompactDate(@Nullable String date)
    {
        // Defaults to time zero when the date cannot be parsed
        Date parsed = UUDate.parseDate(date, UUDate.utcTimeZone(), COMPACT_DATE_FORMAT);
        // A null or unparsable string leaves this at 0.
        long time = 0;

        if (parsed != null)
        {
            time = parsed.getTime();
        }

        return time;
    }

    public static long parseServerDate(@NonNull JSONObject json, @NonNull Object key)
    {
        // A missing key gives null, which the string overload turns into 0.
        String rawDate = UUJson.safeGetString(json, key, null);

        return parseServerDate(rawDate);
    }

    @NonNull
    public static String sanitizeServerDateString(@NonNull String rawDate)
    {
        // The date format only holds milliseconds with three digits (e.g. .000), so any extra
        // precision after the decimal point is truncated before parsing.

        try
        {
            // Example: a string ending T10:20:30.1234567Z splits into the part before the dot and
            // 1234567Z, which becomes 123Z.
            int decimalIndex = rawDate.indexOf(".");

            if (decimalIndex != -1)
            {
                String datePart = rawDate.substring(0, decimalIndex);
                String postDecimal = rawDate.substring(decimalIndex + 1);

                if (postDecimal.endsWith("Z"))
                {
                    // Four or more characters means at least three digits before the Z; shorter
                    // fractions are left as they are.
                    if (postDecimal.length() >= 4)
                    {
                        postDecimal = postDecimal.substring(0, 3) + "Z";
                        rawDate = datePart + "." + postDecimal;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The reassignment happens last, so an exception before it returns the input
            // unchanged.
            UULog.error(SPDate.class, "sanitizeServerDateString", e);
        }

        return rawDate;
    }

    public static long parseServerDate(@Nullable String rawDate)
    {
        if (UUString.isEmpty(rawDate) == false)
        {
            rawDate = sanitizeServerDateString(rawDate);

            // The zone is chosen after sanitizing, which keeps any trailing Z, so the UTC choice
            // is unaffected.
            TimeZone tz = timeZoneForDate(rawDate);
            Date parsed = UUDate.parseDate(rawDate, tz, JSON_DATE_FORMATS);

            if (parsed != null)
            {
                return parsed.getTime();
            }
        }

        // If null, default to time zero
        return 0;
    }
}
