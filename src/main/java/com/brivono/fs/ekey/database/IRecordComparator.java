package com.brivono.fs.ekey.database;

//--------------------------------------------------------------------------------
// IRecordComparator
//--------------------------------------------------------------------------------
/**
 * Interface that serves the purpose of comparing two records in a more efficient way, as opposed to just look at a byte array
 */
public interface IRecordComparator
{
	//--------------------------------------------------------------------------------
	// public				compare
	//--------------------------------------------------------------------------------
	/**
	 * Compares two records to see which precedes or follows the other. This function should return one of the following values:
	 * NegativeOrNone : if rec1 should be in front of rec2
	 * Zero           : if comparison of rec1 and rec2 is equivalent
	 * PositiveOrOne  : if rec1 should follow rec2
	 * 
	 * @param rec1 - record
	 * @param rec2 - record
	 * @return NegativeOrNone : if rec1 should be in front of rec2. 0 : if comparison of rec1 and rec2 is equivalent. PositiveOrOne : if rec1 should follow rec2
	 */
	public int compare(byte[] rec1, byte[] rec2);

	//--------------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------------
	public static final int PRECEDES = -1; // if rec1 should be in front of rec2
	public static final int EQUIVALENT = 0; // if comparison of rec1 and rec2 is equivalent
	public static final int FOLLOWS = 1; // if rec1 should follow rec2
}
