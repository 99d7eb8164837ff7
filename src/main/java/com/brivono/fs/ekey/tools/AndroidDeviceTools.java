/*
 * Supplies device facts and actions through Android system services reached from the constructor's
 * Context: package and build details, telephony identity and network state, free memory and
 * storage, last known location, and launching browser, dialer and email screens. The telephony
 * manager is fetched once and shared by the identity and network methods, while other services are
 * looked up on each call. scheduleApplication and cancelScheduleApplication build the same
 * AUTO_SYNC_ACTION intent, so the second can find the alarm set by the first. acquireWakeLock must
 * precede releaseWakeLock. Static helpers cover shared preferences and Build fields keyed by
 * twenty integer ids.
 */
package com.brivono.fs.ekey.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

/**
 * @see IDeviceTools
 */
public final class AndroidDeviceTools
        implements IDeviceTools {

    /**
     * Action string of the broadcast intent that scheduleApplication arms and
     * cancelScheduleApplication cancels.
     */
    public static final String AUTO_SYNC_ACTION = "com.brivono.fs.ekey.AUTO_SYNC";
    public static final String HEARBEAT_ACTION = "com.brivono.fs.ekey.HEARTBEAT";

    private Context rootContext;
    private TelephonyManager telephonyManager;
    /**
     * Set by acquireWakeLock and read by releaseWakeLock; null until the first acquire.
     */
    private PowerManager.WakeLock wakelock;
    /**
     * Read only by getGPSCoordinates, which returns null while this field is null.
     */
    private LocationManager locationManager;

    /**
     * Each callback body is empty, so location updates delivered to this listener change no state.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Name of the private preferences file shared by getSharedPrefInt and setSharedPrefInt, so a
     * value written by one is read back by the other.
     */
    private static final String SHARED_PREFS_FILENAME = "eKEYPrefs";

    public AndroidDeviceTools(Context context) {
        rootContext = context;
        // Cached once here; getDeviceId, getPhoneNumber, isRoaming and getCurrentNetworkName all
        // call it directly and assume a telephony service was returned.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @see IDeviceTools#getAppVersion()
     */
    public final String getAppVersion() {
        // Returned unchanged when the package lookup throws, so on failure callers get this
        // placeholder rather than an exception.
        String appVersion = "0.0.0";

        try {
            PackageManager pm = rootContext.getPackageManager();
            String packageName = rootContext.getPackageName();
            // Flags 0 asks for the basic PackageInfo only, which already carries versionName.
            PackageInfo info = pm.getPackageInfo(packageName, 0);

            appVersion = info.versionName;
        }
        catch (Exception ex) {
            AppLog.logError(AndroidDeviceTools.class, "getAppVersion", ex);
        }

        return appVersion;
    }

    /**
     * @see IDeviceTools#getDeviceId()
     */
    public final int getDeviceId() {
        // 0 is the fallback returned when the telephony identifier is unavailable.
        int id = 0;
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId != null) {
            // Folds the string identifier into an int through its hash code and drops the sign,
            // e.g. a hash of -5 becomes 5.
            id = Math.abs(deviceId.hashCode());
        }
        else {
            AppLog.log("Failed to get Device ID!!!");
        }
        return id;
    }

    /**
     * @see IDeviceTools#getPlatformVersion()
     */
    public final String getPlatformVersion() {
        // Returns the JVM's os.arch system property, the processor architecture name.
        return System.getProperty("os.arch");
    }

    /**
     * @see IDeviceTools#getSoftwareVersion()
     */
    public final String getSoftwareVersion() {
        // API level as decimal text, e.g. SDK_INT 19 yields "19".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * @see IDeviceTools#getPhoneNumber()
     */
    public final String getPhoneNumber() {
        String phoneNumber = telephonyManager.getLine1Number();
        if (phoneNumber == null) {
            // Normalizes a missing number to an empty string so callers need no null check.
            phoneNumber = "";
        }
        return phoneNumber;
    }

    /**
     * @see IDeviceTools#getDeviceType()
     */
    public final String getDeviceType() {
        return android.os.Build.MODEL;
    }

    /**
     * @see IDeviceTools#getDeviceFamily()
     */
    public final String getDeviceFamily() {
        return "Android";
    }

    /**
     * @see IDeviceTools#launchBluetoothSettings()
     */
    public final void launchBluetoothSettings() {
    }

    /**
     * @see IDeviceTools#launchUrl(String launchUrl)
     */
    public final void launchUrl(String launchUrl) {
        try {
            // ACTION_VIEW lets the system pick the handler from the URI scheme, e.g. an http URL
            // opens a browser.
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse(launchUrl));
            rootContext.startActivity(launchIntent);
        }
        catch (Exception ex) {
            // Failures such as no activity being able to handle the URI are logged and swallowed;
            // the caller gets no signal.
            Log.e("eKEY", "Error in launchUrl", ex);
        }
    }

    /**
     * @see IDeviceTools#makePhoneCall(String phoneNumber)
     */
    public final void makePhoneCall(String phoneNumber) {
        try {
            Intent dial = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills the dialer with the number; the user still has to place the
            // call.
            dial.setData(Uri.parse("tel:" + phoneNumber));
            rootContext.startActivity(dial);
        }
        catch (Exception ex) {
            Log.e("eKEY", "Error in makePhoneCall", ex);
        }
    }

    /**
     * @see IDeviceTools#scheduleApplication(long time,String[] arguments)
     */
    public final void scheduleApplication(long time, String[] arguments) {
        try {
            AlarmManager alarmManager = (AlarmManager) rootContext.getSystemService(Context.ALARM_SERVICE);
            // Each argument becomes an extra named by its position, e.g. {"a","b"} gives arg0="a"
            // and arg1="b", for the receiver to read back.
            Intent intent = new Intent(AUTO_SYNC_ACTION);
            if (arguments != null) {
                for (int i = 0; i < arguments.length; i++) {
                    String key = "arg" + Integer.toString(i);
                    String value = arguments[i];
                    intent.putExtra(key, value);
                }
            }
            // Request code 0 with FLAG_CANCEL_CURRENT makes a new schedule replace any pending
            // one, since extras are ignored when Android matches PendingIntents; only one
            // scheduled run exists at a time.
            PendingIntent sender = PendingIntent.getBroadcast(rootContext, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Type 0 is AlarmManager.RTC_WAKEUP, so time is wall-clock milliseconds since the
            // epoch and the alarm wakes the device.
            alarmManager.set(0, time, sender);
        }
        catch (Exception ex) {
            Log.e("eKEY", "Error in scheduleApplication", ex);
        }
    }

    public void cancelScheduleApplication(String[] arguments) {
        try {
            Intent intent = new Intent(AUTO_SYNC_ACTION);
            // Builds an intent equal, ignoring extras, to the one in scheduleApplication with the
            // same request code, so getBroadcast returns the pending alarm's PendingIntent and
            // cancel() voids it before it can send its broadcast.
            PendingIntent sender = PendingIntent.getBroadcast(rootContext, 0, intent, 0);
            sender.cancel();
        }
        catch (Exception ex) {
            Log.e("eKEY", "Error in cancelScheduleApplication", ex);
        }
    }

    /**
     * @see IDeviceTools#getRAMAvailable()
     */
    public final long getRAMAvailable() {
        // Free memory within this process's current heap, not system-wide RAM.
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * @see IDeviceTools#getDeviceStorageAvailable()
     */
    public final long getDeviceStorageAvailable() {
        // Free space is measured on the volume that holds the application folder.
        return FileTools.getSpaceAvailable(FileTools.getApplicationFolderPath());
    }

    /**
     * @see IDeviceTools#getMemoryCardAvailable()
     */
    public final long getMemoryCardAvailable() {
        long freeBytesExternal = -1;
        String state = Environment.getExternalStorageState();
        // -1 signals that external storage is not mounted for writing (absent, removed or
        // read-only), distinct from a mounted card with 0 bytes free.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            freeBytesExternal = -1;
        }
        else {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are widened to long before multiplying; as ints, 1,000,000 blocks of
            // 4096 bytes would give 4,096,000,000, past the int limit of 2,147,483,647, and wrap
            // to a negative number.
            freeBytesExternal = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        }
        return freeBytesExternal;
    }

    /**
     * @see IDeviceTools#isPhoneRadioOn()
     */
    public final boolean isPhoneRadioOn() {
        return false;
    }

    /**
     * @see IDeviceTools#getRadioSignalLevel()
     */
    public final int getRadioSignalLevel() {
        // -1 is a fixed result; no signal strength is queried.
        return -1;
    }

    /**
     * @see IDeviceTools#hasDataService()
     */
    public final boolean hasDataService() {
        return false;
    }

    /**
     * @see IDeviceTools#hasVoiceService()
     */
    public final boolean hasVoiceService() {
        return false;
    }

    /**
     * @see IDeviceTools#isRoaming()
     */
    public final boolean isRoaming() {
        // Reflects the telephony manager's view of the network the phone is currently registered
        // on.
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * @see IDeviceTools#getCurrentNetworkName()
     */
    public final String getCurrentNetworkName() {
        String networkName = telephonyManager.getNetworkOperatorName();
        if (networkName == null) {
            // Normalizes a missing name to an empty string, as getPhoneNumber does for the number.
            networkName = "";
        }
        return networkName;
    }

    /**
     * @see IDeviceTools#getNetworkTime()
     */
    public final long getNetworkTime() {
        // -1 is a fixed result; no network time is read.
        return -1;
    }

    public final int getBatteryLevel() {
        // -1 is a fixed result; no battery state is read.
        return -1;
    }

    public final void vibrateDevice(int milliseconds) {
        Vibrator v = (Vibrator) rootContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The int duration is widened to the long that vibrate takes; the call needs the VIBRATE
        // permission.
        v.vibrate(milliseconds);
    }

    public final void acquireWakeLock() {
        PowerManager manager = (PowerManager) rootContext.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off; each call replaces
        // the stored reference, so only the newest lock can be released through releaseWakeLock.
        wakelock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eKEY");
        wakelock.acquire();
    }

    public final void releaseWakeLock() {
        // Throws if acquireWakeLock has not run first, since wakelock is still null then.
        wakelock.release();
    }

    /**
     * Get the full path to the application data directory for the application
     * that is associated with the specified package name.
     * 
     * @param packageName
     *            used to lookup the application data directory
     * @return full path to the application data directory
     */
    public static final String getApplicationDataDirectory(String packageName) {
        // Builds the path from a fixed template, e.g. package "a.b" gives "/data/data/a.b/files";
        // nothing checks that the folder exists.
        String applicationFolder = "/data/data/" + packageName + "/files";
        return applicationFolder;
    }

    public static final void printMethodsForClass(Class c) {
        // A null class logs nothing.
        if (c != null) {
            try {
                Log.i("eKEY", " --- Methods for Class: " + c.getName() + " --- ");

                //
                // find methods
                //
                Method[] m = c.getMethods();
                // getMethods lists public methods including inherited ones, so the log also shows
                // those of Object.
                int i = 0;
                for (; i < m.length; i++) {
                    Class[] params = m[i].getParameterTypes();
                    Class returnType = m[i].getReturnType();

                    //
                    // write method signature
                    //
                    StringBuffer method = new StringBuffer();
                    // Each line reads like a declaration, e.g. "  void put(java.lang.String,
                    // int)", with names from Class.getName.
                    method.append("  ").append(returnType.getName()).append(" ").append(m[i].getName()).append("(");

                    int j = 0;
                    for (; j < params.length; j++) {
                        method.append(params[j].getName());
                        // The separator goes only between parameters, so a method without any
                        // prints "()".
                        if (j < params.length - 1) {
                            method.append(", ");
                        }
                    }

                    method.append(")");

                    String sig = method.toString();

                    Log.i("eKEY", sig);

                }

                //
                // find fields
                //
                Field[] f = c.getFields();
                Log.i("eKEY", " --- Fields for Class: " + c.getName() + " --- ");
                // i is reused from the method loop and reset here; each public field is logged
                // with its modifiers and type via toGenericString.
                for (i = 0; i < f.length; i++)
                    Log.i("eKEY", f[i].toGenericString());

            }
            catch (Exception e) {
                // Only the exception's text is logged, without a stack trace.
                Log.e("eKEY", "error reading method names: " + e.toString());
            }
        }
    }

    public static final void launchEmail(Context context, String recipient, String subject, String body) {
        // Delegates with a null attachment, so no EXTRA_STREAM is added.
        launchEmail(context, recipient, subject, body, null);
    }

    public static final void launchEmail(Context context, String recipient, String subject, String body,
            Uri attachmentURI) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The text/html type limits the chooser to apps that accept that type for ACTION_SEND.
        emailIntent.setType("text/html");

        // EXTRA_EMAIL expects an array of addresses, hence the single-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        if (attachmentURI != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachmentURI);
        }
        // The chooser, titled "Email", lets the user pick the mail app; exceptions here are not
        // caught and reach the caller.
        context.startActivity(Intent.createChooser(emailIntent, "Email"));
    }

    public final int getMaxRecordsPerPage() {
        // Integer.MAX_VALUE means callers get no page limit.
        return Integer.MAX_VALUE;
    }

    public final boolean showDeleteFromPairingListPrompt() {
        return false;
    }

    /**
     * @see IDeviceTools#stopGPSTracking()
     */
    public final void stopGPSTracking() {
    }

    /**
     * @see IDeviceTools#startGPSTracking()
     */
    public final void startGPSTracking() {
    }

    public final double[] getGPSCoordinates() {
        if (locationManager != null) {
            Location loc = null;
            // The true argument restricts the list to enabled providers.
            List<String> providers = locationManager.getProviders(true);

            // Providers are tried from last to first and the first non-null last known fix wins;
            // no new fix is requested.
            for (int i = providers.size() - 1; i >= 0; i--) {
                loc = locationManager.getLastKnownLocation(providers.get(i));
                if (loc != null) {
                    break;
                }
            }
            // Layout is latitude, longitude, accuracy in meters, fix time in epoch milliseconds;
            // all four stay 0.0 when no provider has a fix, so a time of 0 marks that case.
            double[] coords = new double[4];
            if (loc != null) {
                coords[0] = loc.getLatitude();
                coords[1] = loc.getLongitude();
                coords[2] = loc.getAccuracy();
                coords[3] = loc.getTime();
            }

            return coords;
        }
        // null instead of an array when there is no location manager.
        return null;
    }

    /**
     * Get an integer from the shared preferences. Returns 0 if the preference
     * has not been set, or an exception occurs.
     */
    public static final int getSharedPrefInt(String key, Context context) {
        int val = 0;
        try {
            // MODE_PRIVATE keeps the preferences file readable only by this app.
            val = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE).getInt(key, 0);
        }
        catch (Exception ex) {
        }
        return val;
    }

    public static final void setSharedPrefInt(String key, int value, Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            // commit writes before returning; its boolean result is not checked and exceptions are
            // discarded, so callers learn nothing of the outcome.
            editor.commit();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Ids 0 to 19 are contiguous and each one is handled by getBuildConstantValue,
     * getBuildConstantName and getAllBuildConstants, so a new id needs a case in all three.
     */
    public static final int BUILD_CONSTANT_BOARD = 0;
    public static final int BUILD_CONSTANT_BOOTLOADER = 1;
    public static final int BUILD_CONSTANT_BRAND = 2;
    public static final int BUILD_CONSTANT_CPU_ABI = 3;
    public static final int BUILD_CONSTANT_CPU_ABI2 = 4;
    public static final int BUILD_CONSTANT_DEVICE = 5;
    public static final int BUILD_CONSTANT_DISPLAY = 6;
    public static final int BUILD_CONSTANT_FINGERPRINT = 7;
    public static final int BUILD_CONSTANT_HARDWARE = 8;
    public static final int BUILD_CONSTANT_HOST = 9;
    public static final int BUILD_CONSTANT_ID = 10;
    public static final int BUILD_CONSTANT_MANUFACTURER = 11;
    public static final int BUILD_CONSTANT_MODEL = 12;
    public static final int BUILD_CONSTANT_PRODUCT = 13;
    public static final int BUILD_CONSTANT_RADIO = 14;
    public static final int BUILD_CONSTANT_TAGS = 15;
    public static final int BUILD_CONSTANT_TIME = 16;
    public static final int BUILD_CONSTANT_TYPE = 17;
    /**
     * UNKNOWN is a real id whose value is the literal "unknown", unlike the capitalized "Unknown"
     * returned for ids outside the table.
     */
    public static final int BUILD_CONSTANT_UNKNOWN = 18;
    public static final int BUILD_CONSTANT_USER = 19;

    public static final String getBuildConstantValue(int constantId) {
        try {
            switch (constantId) {
                case BUILD_CONSTANT_BOARD:
                    return Build.BOARD;
                case BUILD_CONSTANT_BOOTLOADER:
                    return Build.BOOTLOADER;
                case BUILD_CONSTANT_BRAND:
                    return Build.BRAND;
                case BUILD_CONSTANT_CPU_ABI:
                    return Build.CPU_ABI;
                case BUILD_CONSTANT_CPU_ABI2:
                    return Build.CPU_ABI2;
                case BUILD_CONSTANT_DEVICE:
                    return Build.DEVICE;
                case BUILD_CONSTANT_DISPLAY:
                    return Build.DISPLAY;
                case BUILD_CONSTANT_FINGERPRINT:
                    return Build.FINGERPRINT;
                case BUILD_CONSTANT_HARDWARE:
                    return Build.HARDWARE;
                case BUILD_CONSTANT_HOST:
                    return Build.HOST;
                case BUILD_CONSTANT_ID:
                    return Build.ID;
                case BUILD_CONSTANT_MANUFACTURER:
                    return Build.MANUFACTURER;
                case BUILD_CONSTANT_MODEL:
                    return Build.MODEL;
                case BUILD_CONSTANT_PRODUCT:
                    return Build.PRODUCT;
                case BUILD_CONSTANT_RADIO:
                    return Build.RADIO;
                case BUILD_CONSTANT_TAGS:
                    return Build.TAGS;
                case BUILD_CONSTANT_TIME:
                    // Build.TIME holds the build time in epoch milliseconds; it is turned into a
                    // Calendar and then into DateTools' compressed text form.
                    return DateTools.formatCompressed(DateTools.toCalendar(Build.TIME));
                case BUILD_CONSTANT_TYPE:
                    return Build.TYPE;
                case BUILD_CONSTANT_UNKNOWN:
                    return "unknown";
                case BUILD_CONSTANT_USER:
                    return Build.USER;
            }
        }
        catch (Throwable ex) {
            // fields missing on older platforms fall through to "Unknown"
        }
        // Reached for ids with no case, e.g. 42, and whenever reading a field threw.
        return "Unknown";
    }

    public static final String getBuildConstantName(int constantId) {
        switch (constantId) {
            case BUILD_CONSTANT_BOARD:
                return "BOARD";
            case BUILD_CONSTANT_BOOTLOADER:
                return "BOOTLOADER";
            case BUILD_CONSTANT_BRAND:
                return "BRAND";
            case BUILD_CONSTANT_CPU_ABI:
                return "CPU_ABI";
            case BUILD_CONSTANT_CPU_ABI2:
                return "CPU_ABI2";
            case BUILD_CONSTANT_DEVICE:
                return "DEVICE";
            case BUILD_CONSTANT_DISPLAY:
                return "DISPLAY";
            case BUILD_CONSTANT_FINGERPRINT:
                return "FINGERPRINT";
            case BUILD_CONSTANT_HARDWARE:
                return "HARDWARE";
            case BUILD_CONSTANT_HOST:
                return "HOST";
            case BUILD_CONSTANT_ID:
                return "ID";
            case BUILD_CONSTANT_MANUFACTURER:
                return "MANUFACTURER";
            case BUILD_CONSTANT_MODEL:
                return "MODEL";
            case BUILD_CONSTANT_PRODUCT:
                return "PRODUCT";
            case BUILD_CONSTANT_RADIO:
                return "RADIO";
            case BUILD_CONSTANT_TAGS:
                return "TAGS";
            case BUILD_CONSTANT_TIME:
                return "TIME";
            case BUILD_CONSTANT_TYPE:
                return "TYPE";
            case BUILD_CONSTANT_UNKNOWN:
                return "UNKNOWN";
            case BUILD_CONSTANT_USER:
                return "USER";
        }
        // Ids outside the table carry their number, e.g. 42 gives "Unknown-42", paired with the
        // value "Unknown".
        return "Unknown-" + String.valueOf(constantId);
    }

    public static final String[] getBuildConstant(int constantId) {
        // Index 0 holds the name and index 1 the value, e.g. {"MODEL", Build.MODEL}.
        String[] constant = new String[2];
        constant[0] = getBuildConstantName(constantId);
        constant[1] = getBuildConstantValue(constantId);
        return constant;
    }

    public static final Vector<String[]> getAllBuildConstants() {
        // One name and value pair per id, in ascending id order, twenty entries in all.
        Vector<String[]> binConfiguration = new Vector<String[]>();
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_BOARD));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_BOOTLOADER));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_BRAND));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_CPU_ABI));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_CPU_ABI2));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_DEVICE));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_DISPLAY));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_FINGERPRINT));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_HARDWARE));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_HOST));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_ID));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_MANUFACTURER));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_MODEL));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_PRODUCT));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_RADIO));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_TAGS));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_TIME));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_TYPE));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_UNKNOWN));
        binConfiguration.add(getBuildConstant(BUILD_CONSTANT_USER));

        return binConfiguration;
    }
}
