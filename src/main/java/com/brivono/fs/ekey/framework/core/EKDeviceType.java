/*
 * Classifies a device from its memory snapshot's family code, product code and firmware version.
 * Anything unmatched, including a null snapshot, is Unknown.
 */
package com.brivono.fs.ekey.framework.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.device.EKDeviceMemorySnapshot;

public enum EKDeviceType
{
    // @formatter:off
        Unknown     // unknown device
    ,   iBox        // legacy iBox device
    ,   iBoxBT      // Classic Bluetooth iBox
    ,   iBoxBTLE    // Bluetooth Low Energy iBox
    // @formatter:on
    ;

    // ------------------------------------------------------------------------
    // static methods
    // ------------------------------------------------------------------------

    @NonNull
    public static EKDeviceType fromSnapshot(@Nullable EKDeviceMemorySnapshot snapshot) {
        if (snapshot == null) {
            return EKDeviceType.Unknown;
        }

        short familyCode = snapshot.familyCode;
        short productCode = snapshot.productCode;
        short firmwareVersion = snapshot.firmwareVersion;

        // Only family 0x43 is recognized; any other family gives Unknown whatever the product
        // code.
        if (familyCode == 0x43) {
            // Product codes other than 0x01 and 0x03 fall out of the switch to Unknown.
            switch (productCode) {
                case 0x01:
                    return EKDeviceType.iBox;
                case 0x03:
                    // Firmware 8 or higher gives iBoxBTLE; for example, version 7 gives iBoxBT.
                    if (firmwareVersion >= 8) {
                        return EKDeviceType.iBoxBTLE;
                    } else {
                        return EKDeviceType.iBoxBT;
                    }
            }
        }

        return EKDeviceType.Unknown;
    }
}
