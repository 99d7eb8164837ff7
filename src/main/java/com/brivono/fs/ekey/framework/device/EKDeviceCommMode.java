/*
 * Lists the three ways of reaching a device (Btle, Spp, or Dual for both) and turns stored
 * integers or names back into these values. Callers ask an instance which transports to scan with,
 * and ask shouldForceToSpp whether the current handset's model is on a fixed list that must use
 * Spp.
 */
package com.brivono.fs.ekey.framework.device;

import android.os.Build;

import androidx.annotation.Nullable;

import uu.toolbox.logging.UULog;

public enum EKDeviceCommMode {
    Btle,
    Spp,
    Dual;

    @Nullable
    public static EKDeviceCommMode fromInt (int value) {
        // Matches on declaration position, so 0 gives Btle and 2 gives Dual, while 3 or -1 give
        // null; reordering the constants changes what stored numbers mean.
        EKDeviceCommMode[] commModes = EKDeviceCommMode.values();
        for (EKDeviceCommMode commMode : commModes) {
            if (commMode.ordinal() == value) {
                return commMode;
            }
        }
        return null;
    }

    @Nullable
    public static EKDeviceCommMode fromString (@Nullable String name) {
        EKDeviceCommMode[] commModes = EKDeviceCommMode.values();
        for (EKDeviceCommMode commMode : commModes) {
            // The match ignores case, so "spp" or "SPP" both give Spp; a null name matches nothing
            // and gives null.
            if (commMode.name().equalsIgnoreCase(name)) {
                return commMode;
            }
        }
        return null;
    }

    public static boolean shouldForceToSpp() {
        try {
            // Upper-casing first lets a lower-case model string still match the listed entries.
            String model = Build.MODEL.toUpperCase();

            // Device models that must use SPP
            switch (model) {
                case "SM-J320P":
                case "SM-J320R4":
                case "SM-J320V":
                case "SM-J320VPP":
                case "SM-J320W8":
                case "SM-J320ZN":
                case "SM-J327P":
                case "SM-J327R4":
                case "SM-J327R7":
                case "SM-J327T":
                case "SM-J327T1":
                case "SM-J327U":
                case "SM-J327V":
                case "SM-J327VPP":
                case "SM-J327W":
                case "SM-J330G":
                case "SM-J336AZ":
                case "SM-J337A":
                case "SM-J337AZ":
                case "SM-J337P":
                case "SM-J337R4":
                case "SM-J337T":
                case "SM-J337U":
                case "SM-J337V":
                case "SM-J337VPP":
                case "SM-J337W":
                case "SM-J320F":
                case "SM-J320M":
                case "SM-J327R6":
                case "SM-J727V":
                case "SM-J700T":
                case "SM-J737V":
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            UULog.debug(EKDeviceCommMode.class, "shouldForceToSpp", e);
            return false;
        }
    }

    public boolean shouldScanBtle() {
        // Dual enables BLE scanning as well as Btle; Spp alone does not.
        switch (this) {
            case Btle:
            case Dual:
                return true;
        }
        return false;
    }

    public boolean shouldScanSpp() {
        // Dual enables SPP scanning as well as Spp; Btle alone does not.
        switch (this) {
            case Spp:
            case Dual:
                return true;
        }
        return false;
    }
}
