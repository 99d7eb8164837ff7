/*
 * Reads cellular and connectivity state from the Android telephony and connectivity services and
 * returns it as plain strings and booleans for the report. Each getter falls back to an empty
 * string, "?" or "-", or false when a permission is missing, the SDK level is too low, or a state
 * code is not mapped. The telephony service is looked up once in the constructor, while the
 * connectivity service is fetched on each call.
 */
package com.brivono.fs.ekey.diagnostics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

public class EKNetworkDiagnostic {
    private final @NonNull
    Context context;
    private final @NonNull
    TelephonyManager telephonyManager;

    EKNetworkDiagnostic(@NonNull Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the platform's list rendered with toString, or "" when fine location permission is
     * denied or the list is null.
     */
    public String getAllCellInfo(){
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        List<CellInfo> cellInfoList = this.telephonyManager.getAllCellInfo();

        return cellInfoList == null ? "" : cellInfoList.toString();
    }

    public String getCarrierName() {
        CharSequence s = null;

        // getSimCarrierIdName exists only from API 28, so older devices report "".
        if (Build.VERSION.SDK_INT >= 28) {
            s = this.telephonyManager.getSimCarrierIdName();
        }

        return s == null ? "" : s.toString();
    }

    /**
     * Maps the data connection state to a label; a code matching none of the listed cases leaves
     * "".
     */
    public String getDataState() {
        String state = "";
        int i = this.telephonyManager.getDataState();

        switch (i) {
            case TelephonyManager.DATA_CONNECTED:
                state = "Connected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                state = "Connecting";
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                state = "Disconnected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                state = "Suspended";
                break;
            case TelephonyManager.DATA_UNKNOWN:
                state = "Unknown";
                break;
        }

        return state;
    }

    /**
     * Returns "-" without a connected active network, "WIFI" for Wi-Fi, a generation label for
     * known mobile subtypes, and "?" for any other network type or unlisted subtype. For example,
     * a connected mobile network with subtype LTE yields "4G".
     */
    public String getNetworkClass() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE carrier aggregation (hidden platform constant)
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";
                }
            }
            return "?";
        } else {
            return "-";
        }
    }

    public String getNetworkName() {
        return this.telephonyManager.getNetworkOperatorName().toString();
    }

    public String getNetworkOperator() {
        return this.telephonyManager.getNetworkOperator().toString();
    }

    /**
     * Only CDMA, NONE and GSM are mapped; any other phone type code yields "".
     */
    public String getPhoneType() {
        String phoneType = "";
        int i = this.telephonyManager.getPhoneType();

        switch (i) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = "GSM";
                break;
        }

        return phoneType;
    }

    public boolean isDataEnabled() {
        boolean isDataEnabled = false;

        // isDataEnabled needs API 26, so older devices report false.
        if (Build.VERSION.SDK_INT >= 26) {
            isDataEnabled = this.telephonyManager.isDataEnabled();
        }

        return isDataEnabled;
    }

    /**
     * Reports false both without READ_PHONE_STATE and below API 29, so false does not tell whether
     * roaming is actually off.
     */
    public boolean isDataRoamingEnabled() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        boolean isDataRoamingEnabled = false;

        if (Build.VERSION.SDK_INT >= 29) {
            isDataRoamingEnabled = this.telephonyManager.isDataRoamingEnabled();
        }

        return isDataRoamingEnabled;
    }

    /**
     * Tries a real reachability test only when an active network is connected or connecting. It
     * runs a one-packet ping and blocks until the process exits. Exit code 0 means available; any
     * exception, including an interrupt, yields false. The finally block destroys the process on
     * every path.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("ping -c 1 google.com");
                int exitValue = process.waitFor();
                return exitValue == 0;
            } catch (Exception e) {
                return false;
            } finally {
                if (process != null) process.destroy();
            }
        }

        return false;
    }

    public boolean isRoaming() {
        return this.telephonyManager.isNetworkRoaming();
    }
}
