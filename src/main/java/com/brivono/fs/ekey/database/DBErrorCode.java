/*
 * Defines database status codes, zero for success and small negative numbers for failures, and
 * turns any code into display text.
 */
package com.brivono.fs.ekey.database;

public final class DBErrorCode
{
        public static final int SUCCESS = 0x00000000;
	/**
	 * As signed ints these failure codes run from -1 down to -9.
	 */
	public static final int UNHANDLED_ERROR = 0xFFFFFFFF;
	public static final int INVALID_RECORD_ID = 0xFFFFFFFE;
	public static final int RECORD_STORE_FULL = 0xFFFFFFFD;
	public static final int RECORD_STORE_NOT_FOUND = 0xFFFFFFFC;
	public static final int RECORD_STORE_NOT_OPEN = 0xFFFFFFFB;
	public static final int RECORD_STORE_ERROR = 0xFFFFFFFA;
	public static final int RECORD_NOT_FOUND = 0xFFFFFFF9;
	public static final int INSERT_FAILED = 0xFFFFFFF8;
	public static final int UPDATE_FAILED = 0xFFFFFFF7;

	public static final String toString(int errorCode)
	{
		String result;

		switch(errorCode)
		{
			case SUCCESS:
			{
				result = "SUCCESS";
				break;
			}
			case UNHANDLED_ERROR:
			{
				result = "UNHANDLED_ERROR";
				break;
			}
			case INVALID_RECORD_ID:
			{
				result = "INVALID_RECORD_ID";
				break;
			}
			case RECORD_STORE_FULL:
			{
				result = "RECORD_STORE_FULL";
				break;
			}
			case RECORD_STORE_NOT_FOUND:
			{
				result = "RECORD_STORE_NOT_FOUND";
				break;
			}
			case RECORD_STORE_NOT_OPEN:
			{
				result = "RECORD_STORE_NOT_OPEN";
				break;
			}
			case RECORD_STORE_ERROR:
			{
				result = "RECORD_STORE_ERROR";
				break;
			}
			case RECORD_NOT_FOUND:
			{
				result = "RECORD_NOT_FOUND";
				break;
			}
			case INSERT_FAILED:
			{
				result = "INSERT_FAILED";
				break;
			}
			case UPDATE_FAILED:
			{
				result = "UPDATE_FAILED";
				break;
			}
			default:
			{
				// Positive values not listed also read as success. An unlisted negative value
				// prints as its uppercase two's-complement hex; for example, -16 becomes FFFFFFF0.
				if(errorCode > 0)
					result = "SUCCESS";
				else
					result = Integer.toHexString(errorCode).toUpperCase();
				break;
			}
		}

		return result;
	}
}
