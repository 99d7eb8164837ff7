/*
 * Gathers device and app facts as strings: OS release, model, Android ID, screen size, package
 * name, app version and a battery summary. The battery summary reads the sticky
 * ACTION_BATTERY_CHANGED broadcast and joins level, status, health and plug source, each mapped to
 * text through its own lookup helper. The battery, screen and app methods catch exceptions and
 * fall back to a fixed string, so they still return a value when a system query fails.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.Locale;

final class DeviceInfo {
    /**
     * String.valueOf turns a null release string into the text "null".
     */
    protected static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    protected static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Get a string contains a description of the battery state.
     *
     * @param context The context used to query for the information.
     * @return a string contains a description of the battery state.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    static String getBatteryStatus(@NonNull Context context) {
        // Returned unchanged if anything below throws before the assignment after the builder is
        // filled.
        String batteryStatus = "unknown";
        try {
            StringBuilder sb = new StringBuilder();

            // Read the sticky battery status broadcast.
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the current sticky battery intent without
            // subscribing; the result is null when no such broadcast exists.
            Intent batteryStatusIntent = context.registerReceiver(null, batteryFilter);

            if (batteryStatusIntent != null) {
                // Get level percentage information.
                int level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Float division, so level 45 with scale 50 gives 90.0, printed as "90"; a scale
                // of 0 gives infinity or NaN rather than an exception.
                float batteryLevelPercentage = (float) (level * 100) / scale;
                // %.0f rounds to a whole number, so level 1 with scale 3 (33.33) is printed as
                // "33".
                sb.append(String.format(Locale.US, "%.0f", batteryLevelPercentage));

                // Get status information.
                int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                sb.append(", ").append(statusText(status));

                // Get health information.
                int health = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                sb.append(", ").append(healthText(health));

                // Get plugged-in information.
                int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // A full result reads like "90, charging, good, USB".
                sb.append(", ").append(pluggedText(plugged));
            } else {
                // With no sticky broadcast the summary is the literal "null" rather than the
                // "unknown" fallback.
                sb.append("null");
            }

            batteryStatus = sb.toString();
        } catch (Exception e) {
            // Any failure is logged with an empty message and the method returns "unknown".
            TRLog.logErrorWithMessage(DeviceInfo.class, "getBatteryStatus", "", e);
        }

        return batteryStatus;
    }

    protected static String getAndroidId(Context c) {
        // Has no exception handling, so failures from the content resolver reach the caller.
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected static String getScreenSize(Context c) {
        try {
            // Any failure here, such as a null window service, is logged at debug level and the
            // method falls back to "unknown".
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // Width comes first, for example "1080x1920".
            return String.format(Locale.US, "%dx%d", width, height);
        } catch (Exception ignored) {
            // Log this error quietly.
            TRLog.logDebugError(DeviceInfo.class, "getScreenSize", ignored);
        }
        return "unknown";
    }

    protected static String getAppName(Context c) {
        try {
            return c.getPackageName();
        } catch (Exception ignored) {
            // Log this error quietly.
            TRLog.logDebugError(DeviceInfo.class, "getAppName", ignored);

        }
        return "unknown";
    }

    protected static String getAppVersion(Context c) {
        try {
            // Flags 0 asks for basic package info; a NameNotFoundException is caught below and a
            // null versionName is returned as is.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // Log this error quietly.
            TRLog.logDebugError(DeviceInfo.class, "getAppVersion", ignored);

        }
        return "unknown";
    }

    /**
     * Any value not listed, including the -1 used when the extra is absent, maps to "unknown
     * status".
     */
    private static String statusText(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING: return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING: return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL: return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "not charging";
            default: return "unknown status";
        }
    }

    private static String healthText(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD: return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "overheat";
            case BatteryManager.BATTERY_HEALTH_DEAD: return "dead";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "over voltage";
            case BatteryManager.BATTERY_HEALTH_COLD: return "cold";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "failure";
            default: return "unknown health";
        }
    }

    private static String pluggedText(int plugged) {
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC: return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB: return "USB";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: return "wireless";
            // A plugged value of 0 means no power source is connected.
            case 0: return "unplugged";
            default: return "unknown plug";
        }
    }
}
