/*
 * Maps each heartbeat outcome to an int code, with 0 for success, small values for response
 * handling and network failures, and 255 as the catch-all, and turns a code back into its
 * constant's name for logs.
 */
package com.brivono.fs.ekey.heartbeat;

/**
 * Defines the heartbeat error codes.
 * 
 */

public final class HBErrorCode
{
	/**
	 * Also what AndroidHeartbeatClient.receive returns after a 200 response whose body is exactly
	 * 9 bytes.
	 */
	public final static int SUCCESS	                               = 0;

	// Response handling error codes.
	public final static int KEY_CONFIG_LOOKUP_FAILURE                  = 1;
	public final static int KEY_ID_COOKIE_LOOKUP_FAILURE               = 2;
	public final static int CONFIG_COOKIE_LOOKUP_FAILURE               = 3;
	/**
	 * Returned by AndroidHeartbeatClient.receive when a 200 response body is not exactly 9 bytes
	 * long.
	 */
	public final static int RECEIVE_ERROR_INCORRECT_RESPONSE_LENGTH = 4;
	
	public final static int INTERRUPTED                                = 5;
	public final static int SKIPPED_SYNC_ACTIVE                        = 6;
	public final static int SKIPPED_KEYBOX_ACTIVE                      = 7;
	
	public final static int UNSUPPORTED_RESPONSE_VERSION               = 8;
	public final static int UNSUPPORTED_RESPONSE_TYPE                  = 9;
	
	public final static int NO_COVERAGE                                = 10;
	public final static int DEVELOPER_CONFIG_LOOKUP_FAILURE            = 11;
	
	// Network communication error codes.
	public final static int RECEIVE_IO_ERROR = 12;
	/**
	 * Shares the value 12 with RECEIVE_IO_ERROR, so comparing a returned code against either
	 * constant matches both.
	 */
	public final static int CONNECT_IO_ERROR	                       = 12;
	

	
	// Fallthru error code for unexpected errors.
	public final static int UNHANDLED_ERROR                            = 255;
	
	/**
	 * Gives the constant's name for each code that has a case and the decimal string otherwise, so
	 * it never returns null.
	 */
	public static final String toString(int errorCode)
	{
		String s;
		
		// Case labels must be distinct compile-time constants, so a value shared by two constants
		// can appear in at most one case.
		switch(errorCode)
		{
		case SUCCESS:
			s = "SUCCESS";
			break;
			
		case KEY_CONFIG_LOOKUP_FAILURE:
			s = "KEY_CONFIG_LOOKUP_FAILURE";
			break;
			
		case KEY_ID_COOKIE_LOOKUP_FAILURE:
			s = "KEY_ID_COOKIE_LOOKUP_FAILURE";
			break;
			
		case CONFIG_COOKIE_LOOKUP_FAILURE:
			s = "CONFIG_COOKIE_LOOKUP_FAILURE";
			break;
			
		case RECEIVE_ERROR_INCORRECT_RESPONSE_LENGTH:
			s = "RECEIVE_ERROR_INCORRECT_RESPONSE_LENGTH";
			break;
			
		case INTERRUPTED:
			s = "INTERRUPTED";
			break;
			
		case SKIPPED_SYNC_ACTIVE:
			s = "SKIPPED_SYNC_ACTIVE";
			break;
			
		case SKIPPED_KEYBOX_ACTIVE:
			s = "SKIPPED_KEYBOX_ACTIVE";
			break;
			
		case UNSUPPORTED_RESPONSE_VERSION:
			s = "UNSUPPORTED_RESPONSE_VERSION";
			break;
			
		case UNSUPPORTED_RESPONSE_TYPE:
			s = "UNSUPPORTED_RESPONSE_TYPE";
			break;
			
		case NO_COVERAGE:
			s = "NO_COVERAGE";
			break;
			
		case DEVELOPER_CONFIG_LOOKUP_FAILURE:
			s = "DEVELOPER_CONFIG_LOOKUP_FAILURE";
			break;
			
		case UNHANDLED_ERROR:
			s = "UNHANDLED_ERROR";
			break;
			
		// Unlisted values, such as an HTTP status of 404 passed through from receive, come back as
		// their number, here "404".
		default:
			s = String.valueOf(errorCode);
			break;
		}
		return (s);
	}

}
