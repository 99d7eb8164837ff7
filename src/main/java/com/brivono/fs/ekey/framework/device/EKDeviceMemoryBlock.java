/*
 * Holds a device memory address and a zero-filled byte buffer whose length equals the block size,
 * taken from an EKDeviceMemory entry or given directly.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;

public class EKDeviceMemoryBlock {
    private long address;
    private int size;

    public final byte[] buffer;

    EKDeviceMemoryBlock(@NonNull EKDeviceMemory memory) {
        this(memory.getAddress(), memory.getSize());
    }

    public long getAddress() {
        return this.address;
    }

    public int getSize() {
        return this.size;
    }

    EKDeviceMemoryBlock(long address, int size) {
        this.address = address;
        this.size = size;
        this.buffer = new byte[size];
    }
}
