/*
 * Holds five scanning settings as a mutable bean: an RSSI filter level, an RSSI averaging factor,
 * an RSSI range filter, an out-of-range timeout and a discovery update frequency. fillFromJson and
 * toJsonObject move all five through a JSONObject keyed by the ScanningConfigKey constants. The
 * Parcelable members route through writeJsonToParcel and fillJsonFromParcel. The static fields at
 * the end give bounds and defaults, which no method of this class reads.
 */
package com.brivono.fs.ekey.framework.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;

public class DKScanningConfig implements UUJsonConvertible, Parcelable {

    /**
     * Every field is zero after the no-arg constructor, because the *_DEFAULT constants are not
     * applied here; callers get defaults only by setting them or filling from JSON.
     */
    private int      rssiFilterLevel;
    private float    rssiAverage;
    private int      rssiRangeFilter;
    private float    outOfRangeTimeout;
    private float    discoveryUpdateFreq;


    public DKScanningConfig() {}

    @Override
    public void fillFromJson(@NonNull JSONObject jod) {
        // Each field is read under its ScanningConfigKey, the same keys toJsonObject writes, so a
        // new field needs an enum constant and a line in both methods.
        rssiFilterLevel = UUJson.safeGetInt(jod, ScanningConfigKey.RssiFilterLevel);
        rssiAverage = UUJson.safeGetFloat(jod, ScanningConfigKey.RssiAverage);
        rssiRangeFilter = UUJson.safeGetInt(jod, ScanningConfigKey.RssiRangeFilter);
        outOfRangeTimeout = UUJson.safeGetFloat(jod, ScanningConfigKey.OutOfRangeTimeout);
        discoveryUpdateFreq = UUJson.safeGetFloat(jod, ScanningConfigKey.DiscoveryUpdateFreq);
    }

    public float getDiscoveryUpdateFreq() {
        return discoveryUpdateFreq;
    }

    public float getOutOfRangeTimeout() {
        return outOfRangeTimeout;
    }

    public float getRssiAverage() {
        return rssiAverage;
    }

    public int getRssiFilterLevel() {
        return rssiFilterLevel;
    }

    public int getRssiRangeFilter() {
        return rssiRangeFilter;
    }

    public void setDiscoveryUpdateFreq(float discoveryUpdateFreq) {
        this.discoveryUpdateFreq = discoveryUpdateFreq;
    }

    public void setOutOfRangeTimeout(float outOfRangeTimeout) {
        this.outOfRangeTimeout = outOfRangeTimeout;
    }

    public void setRssiAverage(float rssiAverage) {
        this.rssiAverage = rssiAverage;
    }

    public void setRssiFilterLevel(int rssiFilterLevel) {
        this.rssiFilterLevel = rssiFilterLevel;
    }

    public void setRssiRangeFilter(int rssiRangeFilter) {
        this.rssiRangeFilter = rssiRangeFilter;
    }

    @NonNull
    @Override
    public JSONObject toJsonObject() {
        JSONObject jod = new JSONObject();
        UUJson.safePut(jod, ScanningConfigKey.RssiFilterLevel, rssiFilterLevel);
        UUJson.safePut(jod, ScanningConfigKey.RssiAverage, rssiAverage);
        UUJson.safePut(jod, ScanningConfigKey.RssiRangeFilter, rssiRangeFilter);
        UUJson.safePut(jod, ScanningConfigKey.OutOfRangeTimeout, outOfRangeTimeout);
        UUJson.safePut(jod, ScanningConfigKey.DiscoveryUpdateFreq, discoveryUpdateFreq);
        return jod;
    }

    // Parcelable
    //
    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writing goes through the JSON helper, and the Parcel constructor reads back with
        // fillJsonFromParcel, so the two must stay paired.
        writeJsonToParcel(parcel, i);
    }


    public DKScanningConfig(Parcel parcel) {
        fillJsonFromParcel(parcel);
    }

    /**
     * Required creator for parcelable
     */
    public static final Creator<DKScanningConfig> CREATOR =
        new Creator<DKScanningConfig>() {
            // Android finds this through the static CREATOR field; each instance it builds is
            // filled by the Parcel constructor.
            @Override
            public DKScanningConfig createFromParcel(Parcel in) {
                return new DKScanningConfig(in);
            }

            @Override
            public DKScanningConfig[] newArray(int size) {
                return new DKScanningConfig[size];
            }
        };



    private enum ScanningConfigKey {
       RssiFilterLevel, RssiRangeFilter, RssiAverage, OutOfRangeTimeout, DiscoveryUpdateFreq
    }
    /**
     * The filter default of -80 and the range default of -95 both fall inside the -120 to -50
     * bounds.
     */
    public static int RSSI_UPPER_VALUE = -50;
    public static int RSSI_LOWER_VALUE = -120;

    public static int RSSI_UPPER_DIFFERENCE_VALUE = 20;
    public static int RSSI_LOWER_DIFFERENCE_VALUE = 15;

    /**
     * The averaging default of 0.75 lies inside these 0 to 1 bounds.
     */
    public static int RSSI_AVERAGE_UPPER_VALUE = 1;
    public static int RSSI_AVERAGE_LOWER_VALUE = 0;

    // default values
    public static int RSSI_FILTER_DEFAULT = -80;
    public static float RSSI_AVERAGE_DEFAULT = .75f;
    public static int RSSI_RANGE_DEFAULT = -95;
    public static float OUT_RANGE_DEFAULT = 10.00f;
    public static float DISCOVER_DEFAULT = 1.00f;
}
