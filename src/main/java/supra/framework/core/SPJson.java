/*
 * Reads compact date fields from JSON into milliseconds and writes a location into a JSON object
 * under the enum constant keys. A location's fix time is stored as a compact string of the
 * device's local wall-clock digits.
 */
package supra.framework.core;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;

public class SPJson
{
    public static long getCompactServerDate(@NonNull JSONObject json, @NonNull Object key)
    {
        // A missing key becomes an empty string, which parseCompactDate turns into 0.
        String dateStr = UUJson.safeGetString(json, key, "");
        long date = SPDate.parseCompactDate(dateStr);

        return date;
    }

    public static void safePut(@NonNull JSONObject container, @Nullable Location location)
    {
        // A null location leaves the container untouched.
        if (location != null)
        {
            UUJson.safePut(container, LocationKey.Latitude, location.getLatitude());
            UUJson.safePut(container, LocationKey.Longitude, location.getLongitude());

            long dateTime = location.getTime();

            dateTime = SPDate.convertToCompactLocal(dateTime);
            // Converting to compact local and then formatting in UTC yields the local digits; a
            // 14:30:05 local fix is written ending 143005.
            String dateTimeStr = SPDate.formatCompactDate(dateTime);

            UUJson.safePut(container, LocationKey.CompactDatetime, dateTimeStr);
            UUJson.safePut(container, LocationKey.Accuracy, location.getAccuracy());
        }
    }

    private enum LocationKey
    {
        Latitude,
        Longitude,
        CompactDatetime,
        Accuracy
    }
}
