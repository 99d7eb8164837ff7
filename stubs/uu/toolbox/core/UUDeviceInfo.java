// Stand-in for the uu.toolbox library: device and app information.
package uu.toolbox.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class UUDeviceInfo
{
    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    // The network country, then the SIM country, then the locale country, upper case.
    public static String getDeviceIso(Context context)
    {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            iso = tm.getNetworkCountryIso();
            if (UUString.isEmpty(iso))
            {
                iso = tm.getSimCountryIso();
            }
        }

        if (UUString.isEmpty(iso))
        {
            iso = Locale.getDefault().getCountry();
        }

        return UUString.safeString(iso).toUpperCase(Locale.US);
    }
}
