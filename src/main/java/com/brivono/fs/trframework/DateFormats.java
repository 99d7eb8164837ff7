package com.brivono.fs.trframework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateFormats
{
	/**
	 * Formats a date and time as "yyyy-MM-dd HH:mm:ss" in the device's timezone.
	 *
	 * @param date the date to format
	 * @return the formatted date / time
	 */
	public static String formatLocalDateTime(Long date)
	{
		// Unlike formatIsoLocal, this writes no zone offset, so the result depends on the device's
		// zone setting.
		return formatMillis(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
	}

	/**
	 * Formats a date and time in the device's timezone.
	 *
	 * @param date the date to format
	 * @return the date/time string with timezone information included
	 */
	public static String formatIsoLocal(Long date)
	{
		// "ZZ" writes the zone offset without a colon, for example +0000.
		return formatMillis(date, "yyyy-MM-dd'T'HH:mm:ssZZ", TimeZone.getDefault());
	}

	/**
	 * The same as formatIsoLocal but in UTC time
	 *
	 * @param date the date to format
	 * @return the date/time string with timezone information included
	 */
	public static String formatIsoUtc(Long date)
	{
		return formatMillis(date, "yyyy-MM-dd'T'HH:mm:ssZZ", getUtcTimeZone());
	}

	/**
	 * Formats a date and time using the provided pattern and timezone.
	 *
	 * @param date       the date to format
	 * @param formatting the pattern to format with
	 * @param zone       the timezone (use TimeZone.getDefault() to get the devices timezone)
	 * @return the formatted date / time
	 */
	public static String formatMillis(Long date, String formatting, TimeZone zone)
	{
		// A null date returns null rather than formatting the epoch.
		if (date != null)
			return formatDate(new Date(date), formatting, zone);

		return null;
	}

	/**
	 * Formats a date and time using the provided pattern and timezone.
	 *
	 * @param date       the date to format
	 * @param formatting the pattern to format with
	 * @param zone       the timezone (use TimeZone.getDefault() to get the devices timezone)
	 * @return the formatted date / time
	 */
	public static String formatDate(Date date, String formatting, TimeZone zone)
	{
		if (date != null)
		{
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
			// Locale.US keeps digits fixed whatever the device locale is.
			SimpleDateFormat format = new SimpleDateFormat(formatting, Locale.US);
			format.setTimeZone(zone);
			return format.format(date);
		}

		return null;
	}

	public static TimeZone getUtcTimeZone()
	{
		return TimeZone.getTimeZone("UTC");
	}
}
