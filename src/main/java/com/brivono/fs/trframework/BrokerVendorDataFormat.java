/*
 * Names the vendor data formats a broker advertisement can carry, each tied to its raw integer
 * value.
 */
package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

enum BrokerVendorDataFormat {
    TRBrokerAdvertisementVendorDataFormatSupra(0x1),
    TRBrokerAdvertisementVendorDataFormatEventCounter(0x2),
    TRBrokerAdvertisementVendorDataFormatEventData(0x3),
    TRBrokerAdvertisementVendorDataFormatUndefined(0xff);

    private int value;

    BrokerVendorDataFormat(int rawValue) {
        value = rawValue;
    }

    int getValue() {
        return value;
    }

    /**
     * Searches all constants in order. A value with no match, such as 4, returns null rather than
     * the Undefined constant.
     */
    @Nullable
    static BrokerVendorDataFormat fromValue(int value) {
        BrokerVendorDataFormat[] allValues = BrokerVendorDataFormat.values();
        for (BrokerVendorDataFormat e : allValues) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return null;
    }
}
