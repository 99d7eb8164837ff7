/*
 * Names device memory regions, each with a start address and a byte count; for example Upi spans 4
 * bytes.
 */
package com.brivono.fs.trframework;

/**
 * Memory regions of a device, given by address and length.
 */
enum DeviceMemoryRegion {

    /**
     * The L suffix keeps these values positive; as int literals they would be negative.
     */
    IBeaconProperties ( 0xFFFF005EL, 17),
    LockCalibration   ( 0xFFFF003AL,  7),
    Upi               ( 0x000000CC,   4),
    TestStamp         ( 0x0000009C,   9),
    BluetoothMac      ( 0x00001300,   6),
    IBeaconMac        ( 0x00001306,   6);

    private long address;
    private int length;

    DeviceMemoryRegion(final long address, int length) {
        this.address = address;
        this.length = length;
    }

    public long getAddress() {
        return this.address;
    }

    public int getLength() {
        return this.length;
    }

}
