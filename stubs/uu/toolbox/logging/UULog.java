// Stand-in for the uu.toolbox library: logging over android.util.Log, tagged by the calling class.
package uu.toolbox.logging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

public final class UULog
{
    private static String tag(Class<?> callingClass)
    {
        return (callingClass != null) ? callingClass.getSimpleName() : "UULog";
    }

    private static String line(String method, String message)
    {
        return method + ": " + message;
    }

    public static void debug(Class<?> callingClass, String method, String message)
    {
        Log.d(tag(callingClass), line(method, message));
    }

    public static void debug(Class<?> callingClass, String method, Throwable throwable)
    {
        Log.d(tag(callingClass), line(method, ""), throwable);
    }

    public static void debug(Class<?> callingClass, String method, String message, Throwable throwable)
    {
        Log.d(tag(callingClass), line(method, message), throwable);
    }

    public static void warn(Class<?> callingClass, String method, String message)
    {
        Log.w(tag(callingClass), line(method, message));
    }

    public static void error(Class<?> callingClass, String method, String message)
    {
        Log.e(tag(callingClass), line(method, message));
    }

    public static void error(Class<?> callingClass, String method, Throwable throwable)
    {
        Log.e(tag(callingClass), line(method, ""), throwable);
    }

    public static void error(Class<?> callingClass, String method, String message, Throwable throwable)
    {
        Log.e(tag(callingClass), line(method, message), throwable);
    }

    public static void logIntent(Class<?> callingClass, String method, String message, Intent intent)
    {
        StringBuilder sb = new StringBuilder(message);
        if (intent == null)
        {
            sb.append(" intent: null");
        }
        else
        {
            sb.append(" intent: ").append(intent);
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                for (String key : extras.keySet())
                {
                    sb.append(", ").append(key).append("=").append(extras.get(key));
                }
            }
        }
        debug(callingClass, method, sb.toString());
    }

    public static void logDisplayMetrics(Class<?> callingClass, String method, String message, Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        debug(callingClass, method, message + " widthPixels: " + dm.widthPixels + ", heightPixels: " + dm.heightPixels
                + ", density: " + dm.density + ", densityDpi: " + dm.densityDpi + ", scaledDensity: " + dm.scaledDensity);
    }
}
