/*
 * Defines the integer result codes returned by the server client methods and converts a code into
 * a readable name. SUCCESS is 0 and every error code is nonzero, in hex from 0x9B00 upward.
 * toString maps each constant declared here to its own name and any other value to uppercase hex.
 */
package com.brivono.fs.ekey.server;

/**
 * Holds only static constants and one static method, so it is never instantiated.
 */
public final class DSErrorCode
{
    /**
     * The only zero code. AndroidMarketAreaClient.connect() returns any coverage result other than
     * SUCCESS, so every nonzero value is treated as a failure.
     */
    public static final int SUCCESS = 0;

    /**
     * The codes 0x9B00 to 0x9B28 run without gaps: 41 codes, 39680 to 39720 in decimal. A new code
     * needs a value that no other constant uses, because toString switches on these constants and
     * duplicate case labels do not compile.
     */
    public static final int CONNECT_IO_ERROR = 0x9B00;
    /**
     * AndroidMarketAreaClient.send() returns this when logging the request or executing the POST
     * throws an IOException.
     */
    public static final int SEND_IO_ERROR = 0x9B01;
    /**
     * AndroidMarketAreaClient.receive() returns this for an IOException while reading and also for
     * a 200 reply that has no entity.
     */
    public static final int RECEIVE_IO_ERROR = 0x9B02;
    /**
     * Returned by receive() for any status other than exactly 200, including other 2xx codes.
     */
    public static final int RECEIVE_HTTP_ERROR = 0x9B03;
    public static final int VERIFY_IO_ERROR = 0x9B04;
    public static final int VERIFY_XML_ERROR = 0x9B05;
    public static final int SOAP_ENVELOPE_NOT_FOUND = 0x9B06;
    public static final int SOAP_BODY_NOT_FOUND = 0x9B07;
    public static final int SOAP_FAULT = 0x9B08;
    public static final int SOAP_RESPONSE_NOT_FOUND = 0x9B09;
    public static final int SOAP_RESULT_NOT_FOUND = 0x9B0A;
    public static final int PREPARE_IO_ERROR = 0x9B0B;
    public static final int AUTHORIZE_DS_SYNC_ERROR = 0x9B0C;
    public static final int CHALLENGE_DS_SYNC_ERROR = 0x9B0D;
    public static final int CHALLENGE_NOT_FOUND = 0x9B0E;
    public static final int SYNC_CODE_NOT_FOUND = 0x9B0F;
    public static final int INVALID_SYNC_CODE_FORMAT = 0x9B10;
    public static final int KPIN_CODE_NOT_FOUND = 0x9B11;
    public static final int INVALID_KPIN_CODE_FORMAT = 0x9B12;
    public static final int SAVE_SYNC_CODE_FAILURE = 0x9B13;
    public static final int SAVE_KPIN_CODE_FAILURE = 0x9B14;
    public static final int SYNC_CODE_LOC_NOT_FOUND = 0x9B15;
    public static final int INVALID_SYNC_CODE_LOC_FORMAT = 0x9B16;
    public static final int NEW_SYNC_CODE_NOT_FOUND = 0x9B17;
    public static final int INVALID_NEW_SYNC_CODE_FORMAT = 0x9B18;
    public static final int READ_SYNC_CODE_FAILURE = 0x9B19;
    public static final int SECURITY_RESPONSE_NOT_FOUND = 0x9B1A;
    public static final int SAVE_NEW_SYNC_CODE_FAILURE = 0x9B1B;
    public static final int NOT_AUTHORIZED = 0x9B1C;
    public static final int SERVER_RESPONSE_NOT_FOUND = 0x9B1D;
    public static final int META_DATA_MISMATCH = 0x9B1E;
    public static final int UPLOAD_STATUS_NOT_FOUND = 0x9B1F;
    public static final int DOWNLOAD_DATA_NOT_FOUND = 0x9B20;
    public static final int ACKNOWLEDGE_NOT_FOUND = 0x9B21;
    public static final int ACKNOWLEDGE_FAILED = 0x9B22;
    public static final int COOKIE_LOOKUP_FAILURE = 0x9B23;
    public static final int KEY_CONFIG_LOOKUP_FAILURE = 0x9B24;
    public static final int NO_COVERAGE = 0x9B25;
    public static final int NOT_ENOUGH_MEMORY = 0x9B26;
    /**
     * The CONFIGURE_MARKET_AREA codes start here at 0x9B27 and 0x9B28 and continue in the 0x9C
     * block below.
     */
    public static final int CONFIGURE_MARKET_AREA_FAILED = 0x9B27;
    public static final int CONFIGURE_MARKET_AREA_PARSE_ERROR = 0x9B28;

    /**
     * These two sit at the top of the 0x9B block, 0x9BFE and 0x9BFF (39934 and 39935), which
     * leaves 0x9B29 to 0x9BFD unassigned.
     */
    public static final int INTERRUPTED = 0x9BFE;
    public static final int UNHANDLED_ERROR = 0x9BFF;
    /**
     * Numbering continues in the 0x9C block with 0x9C00 to 0x9C08, no gaps, directly after
     * UNHANDLED_ERROR at 0x9BFF.
     */
    public static final int CONFIGURE_MARKET_AREA_VALIDATION_ERROR = 0x9C00;
    public static final int CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR = 0x9C01;
    public static final int CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR = 0x9C02;
    public static final int CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR = 0x9C03;
    public static final int CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR = 0x9C04;
    public static final int CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR = 0x9C05;
    public static final int CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR = 0x9C06;
    public static final int CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR = 0x9C07;
    public static final int CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR = 0x9C08;

    /**
     * Kept apart from the 0x9C00 to 0x9C08 run, so 0x9C09 to 0x9CEF are unassigned.
     */
    public static final int CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR = 0x9CF0; // 40176
    	
    /**
     * Static and taking an int, so it overloads Object.toString() instead of overriding it. For
     * example, toString(0) returns "SUCCESS" and toString(0x9B03) returns "RECEIVE_HTTP_ERROR".
     */
    public static final String toString( int code )
    {
        String result;
        // Every constant declared above has its own case, so only values outside this class reach
        // default.
        switch( code )
        {
            case SUCCESS:
                result = "SUCCESS";
                break;
            case CONNECT_IO_ERROR:
                result = "CONNECT_IO_ERROR";
                break;
            case SEND_IO_ERROR:
                result = "SEND_IO_ERROR";
                break;
            case RECEIVE_IO_ERROR:
                result = "RECEIVE_IO_ERROR";
                break;
            case RECEIVE_HTTP_ERROR:
                result = "RECEIVE_HTTP_ERROR";
                break;
            case VERIFY_IO_ERROR:
                result = "VERIFY_IO_ERROR";
                break;
            case VERIFY_XML_ERROR:
                result = "VERIFY_XML_ERROR";
                break;
            case SOAP_ENVELOPE_NOT_FOUND:
                result = "SOAP_ENVELOPE_NOT_FOUND";
                break;
            case SOAP_BODY_NOT_FOUND:
                result = "SOAP_BODY_NOT_FOUND";
                break;
            case SOAP_FAULT:
                result = "SOAP_FAULT";
                break;
            case SOAP_RESPONSE_NOT_FOUND:
                result = "SOAP_RESPONSE_NOT_FOUND";
                break;
            case SOAP_RESULT_NOT_FOUND:
                result = "SOAP_RESULT_NOT_FOUND";
                break;
            case PREPARE_IO_ERROR:
                result = "PREPARE_IO_ERROR";
                break;
            case AUTHORIZE_DS_SYNC_ERROR:
                result = "AUTHORIZE_DS_SYNC_ERROR";
                break;
            case CHALLENGE_DS_SYNC_ERROR:
                result = "CHALLENGE_DS_SYNC_ERROR";
                break;
            case CHALLENGE_NOT_FOUND:
                result = "CHALLENGE_NOT_FOUND";
                break;
            case SYNC_CODE_NOT_FOUND:
                result = "SYNC_CODE_NOT_FOUND";
                break;
            case INVALID_SYNC_CODE_FORMAT:
                result = "INVALID_SYNC_CODE_FORMAT";
                break;
            case KPIN_CODE_NOT_FOUND:
                result = "KPIN_CODE_NOT_FOUND";
                break;
            case INVALID_KPIN_CODE_FORMAT:
                result = "INVALID_KPIN_CODE_FORMAT";
                break;
            case SAVE_SYNC_CODE_FAILURE:
                result = "SAVE_SYNC_CODE_FAILURE";
                break;
            case SAVE_KPIN_CODE_FAILURE:
                result = "SAVE_KPIN_CODE_FAILURE";
                break;
            case SYNC_CODE_LOC_NOT_FOUND:
                result = "SYNC_CODE_LOC_NOT_FOUND";
                break;
            case INVALID_SYNC_CODE_LOC_FORMAT:
                result = "INVALID_SYNC_CODE_LOC_FORMAT";
                break;
            case NEW_SYNC_CODE_NOT_FOUND:
                result = "NEW_SYNC_CODE_NOT_FOUND";
                break;
            case INVALID_NEW_SYNC_CODE_FORMAT:
                result = "INVALID_NEW_SYNC_CODE_FORMAT";
                break;
            case READ_SYNC_CODE_FAILURE:
                result = "READ_SYNC_CODE_FAILURE";
                break;
            case SECURITY_RESPONSE_NOT_FOUND:
                result = "SECURITY_RESPONSE_NOT_FOUND";
                break;
            case SAVE_NEW_SYNC_CODE_FAILURE:
                result = "SAVE_NEW_SYNC_CODE_FAILURE";
                break;
            case NOT_AUTHORIZED:
                result = "NOT_AUTHORIZED";
                break;
            case SERVER_RESPONSE_NOT_FOUND:
                result = "SERVER_RESPONSE_NOT_FOUND";
                break;
            case META_DATA_MISMATCH:
                result = "META_DATA_MISMATCH";
                break;
            case UPLOAD_STATUS_NOT_FOUND:
                result = "UPLOAD_STATUS_NOT_FOUND";
                break;
            case DOWNLOAD_DATA_NOT_FOUND:
                result = "DOWNLOAD_DATA_NOT_FOUND";
                break;
            case ACKNOWLEDGE_NOT_FOUND:
                result = "ACKNOWLEDGE_NOT_FOUND";
                break;
            case ACKNOWLEDGE_FAILED:
                result = "ACKNOWLEDGE_FAILED";
                break;
            case COOKIE_LOOKUP_FAILURE:
                result = "COOKIE_LOOKUP_FAILURE";
                break;
            case KEY_CONFIG_LOOKUP_FAILURE:
                result = "KEY_CONFIG_LOOKUP_FAILURE";
                break;
            case NO_COVERAGE:
                result = "NO_COVERAGE";
                break;
            case NOT_ENOUGH_MEMORY:
                result = "NOT_ENOUGH_MEMORY";
                break;
            case CONFIGURE_MARKET_AREA_FAILED:
                result = "CONFIGURE_MARKET_AREA_FAILED";
                break;
            case CONFIGURE_MARKET_AREA_PARSE_ERROR:
                result = "CONFIGURE_MARKET_AREA_PARSE_ERROR";
                break;
            case INTERRUPTED:
                result = "INTERRUPTED";
                break;
            case UNHANDLED_ERROR:
                result = "UNHANDLED_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_VALIDATION_ERROR:
                result = "CONFIGURE_MARKET_AREA_VALIDATION_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR:
                result = "CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR:
                result = "CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR:
                result = "CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR:
                result = "CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR";
                break;
            // Listed before MISSING_CRITERIA_ERROR even though its value, 0x9CF0, is higher; the
            // order of cases does not affect the result because each label is distinct.
            case CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR:
                result = "CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR:
            	result = "CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR:
            	result = "CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR:
            	result = "CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR";
                break;
            case CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR:
            	result = "CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR";
                break;
            // Reached for 0x9B29 to 0x9BFD, 0x9C09 to 0x9CEF, values above 0x9CF0, and any nonzero
            // value below 0x9B00, including negatives.
            default:
                // Unknown codes come back as uppercase hex with no prefix or leading zeros: 0x9B29
                // gives "9B29", 255 gives "FF", and -1 gives "FFFFFFFF", because toHexString
                // treats the value as unsigned.
                result = Integer.toHexString(code).toUpperCase();
        }
        return result;
    }
}
