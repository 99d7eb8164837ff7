package com.brivono.fs.ekey.database;

//--------------------------------------------------------------------------------
// IRecordFilter
//--------------------------------------------------------------------------------
/**
 * Interface that serves the purpose of filtering a list of records in a more efficient way, as opposed to just looking at a byte array and comparing hashes.
 */
public interface IRecordFilter
{
	//--------------------------------------------------------------------------------
	// public				matches
	//--------------------------------------------------------------------------------
	/**
	 * Inspects the given byte array and returns true if the field attribute matches the filter.
	 * 
	 * @param entry - The byte buffer entry to inspect
	 * @return true if the field attribute matches the filter
	 */
	public boolean matches(byte[] entry);
}
