package com.brivono.fs.ekey.framework.device;

/**
 * Each constant pairs a device address with a byte count. EKDeviceMemoryBlock allocates exactly
 * that many bytes.
 */
public enum EKDeviceMemory {
    // Contains E-Flags
    EFlags(0x1402, 1),

    // Contains shackle code and access types
    ReadKeyboxSettings(0x10, 22),
    // Contains shackle code and access types
    WriteKeyboxSettings(0xC, 26),

    ShackleCode(0x10, 4),
    ProgrammingCode(0xF, 4),

    VirtualMemory(0xF2, 2),

    /**
     * The L suffix keeps this as a positive long. As an int literal it would be negative.
     */
    CryptoRollInfo(0xFFFF0030L, 8),
    LastProgrammedExpireDate(0x16A6, 4);

    private long address;
    private int size;

    EKDeviceMemory(long addressBlock, int segmentCount) {
        this.address = addressBlock;
        this.size = segmentCount;
    }

    public long getAddress() {
        return this.address;
    }

    public int getSize() {
        return this.size;
    }
}
