// Stand-in for the uu.toolbox library: runtime permission checks and requests with per-request-code callbacks.
package uu.toolbox.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashMap;

public final class UUPermissions
{
    public interface UUPermissionDelegate
    {
        void onPermissionRequestComplete(String permission, boolean granted);
    }

    public interface UUMultiplePermissionDelegate
    {
        void onPermissionRequestComplete(HashMap<String, Boolean> result);
    }

    private static final HashMap<Integer, UUMultiplePermissionDelegate> delegates = new HashMap<>();

    public static boolean hasPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // False once a permission was asked for, refused and may no longer be asked for (permanently denied).
    public static boolean canRequestPermission(Activity activity, String permission)
    {
        return hasPermission(activity, permission)
                || !preferences(activity).getBoolean(permission, false)
                || activity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean canRequestAllPermissions(Activity activity, String[] permissions)
    {
        for (String permission : permissions)
        {
            if (!canRequestPermission(activity, permission))
            {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String permission, int requestCode, UUPermissionDelegate delegate)
    {
        requestMultiplePermissions(activity, new String[] { permission }, requestCode, result ->
        {
            if (delegate != null)
            {
                delegate.onPermissionRequestComplete(permission, Boolean.TRUE.equals(result.get(permission)));
            }
        });
    }

    public static void requestMultiplePermissions(Activity activity, String[] permissions, int requestCode, UUMultiplePermissionDelegate delegate)
    {
        synchronized (delegates)
        {
            delegates.put(requestCode, delegate);
        }

        SharedPreferences.Editor editor = preferences(activity).edit();
        for (String permission : permissions)
        {
            editor.putBoolean(permission, true);
        }
        editor.apply();

        activity.requestPermissions(permissions, requestCode);
    }

    public static void handleRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        UUMultiplePermissionDelegate delegate;
        synchronized (delegates)
        {
            delegate = delegates.remove(requestCode);
        }

        if (delegate != null)
        {
            HashMap<String, Boolean> result = new HashMap<>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++)
            {
                result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            delegate.onPermissionRequestComplete(result);
        }
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(UUPermissions.class.getName(), Context.MODE_PRIVATE);
    }
}
