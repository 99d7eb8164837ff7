/*
 * Access code kinds, each with a fixed integer from integerValue: 0, 1 and 2 in declaration order.
 */
package com.brivono.fs.ekey.framework.device;

public enum EKDeviceCodeType {
    Pin(0),
    Shackle(1),
    Programming(2);

    private int value;

    EKDeviceCodeType(int value) {
        this.value = value;
    }

    public int integerValue() {
        return value;
    }
}
