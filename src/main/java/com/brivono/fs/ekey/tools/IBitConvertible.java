package com.brivono.fs.ekey.tools;

/**
 * Interface for objects that can be written to and read from a data array.
 */
public interface IBitConvertible
{
    /**
     * Writes this object to a data array at a specific offset
     *
     * @param data Data array
     * @param offset Offset into data where this object should be written
     * @return new offset into the data array to be use by next converted object
     */
    int put(byte data[], int offset);

    /**
     * Reads this object from a data array at a specific offset
     *
     * @param data Data array
     * @param offset Offset into data where this object should be read
     * @return new offset into the data array to be use by next converted object
     */
    int get(byte data[], int offset);

    /**
     * @return number of bytes required to pack this object into data array.
     */
    int getByteSize();
    /**
     * Unlike put and get, this takes no data array or offset.
     */
    IBitConvertible create();
}
