/*
 * Holds an arbitrary block of bytes so it can pass through code that works on IBitConvertible
 * records. maxLength is only reported as the byte size and passed on to copies made by create.
 */
package com.brivono.fs.ekey.database;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Wraps raw binary data as an IBitConvertible.
 */
final class BinaryConvertible implements IBitConvertible
{
    public final int maxLength;
    public byte[] data;

    public BinaryConvertible(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public IBitConvertible create()
    {
        return new BinaryConvertible(maxLength);
    }

    public int getByteSize()
    {
        return maxLength;
    }

    /**
     * Copies everything from offset to the end of the buffer, whatever maxLength says, and
     * replaces any earlier array.
     */
    public int get(byte[] data, int offset)
    {
        this.data = new byte[data.length - offset];
        return BitConverter.copyBytes(data, offset, this.data, 0, this.data.length);
    }

    /**
     * Writes the whole array last stored by get or by the caller, so data must be set before this
     * is called.
     */
    public int put(byte[] data, int offset)
    {
        return BitConverter.copyBytes(this.data, 0, data, offset, this.data.length);
    }
}
