package com.brivono.fs.trframework;

/**
 * Interface for bit convertible
 */
public interface IBitConvertible {

    /**
     * Binary presentation of byte size.
     * @return
     */
	int getByteSize();
	
    /**
     * Get object presentation from byte array.
     * 
     * @param data
     * @param startindex
     * @return the number of bytes read from the data inputed
     */
	int get(byte[] data, int startindex);
	
    /**
     * Put object in byte array.
     * 
     * @param data
     * @param startindex
     * @return the number of bytes inserted into the data inputed
     */
	int put(byte[] data, int startindex);
	
	/**
	 * Returns an IBitConvertible from the implementation. The interface fixes nothing about
	 * whether it is new or shared.
	 */
	IBitConvertible create();
}
