package com.brivono.fs.ekey.server;

/**
 * Holds the status, identifier, name and optional sync error text for one processed info source.
 */
public class ProcessInfoSourceSummary {
    public  static String    RESULT_OK                    = "ok";

    public String            status;
    public int               infoSourceIdentifier;
    public String            infoSourceName;

    public String            dsSyncError;

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(infoSourceName);
        sb.append(" " + status);
        if (dsSyncError != null) {
            sb.append(" DSSyncError: " + dsSyncError);
        }
        return sb.toString();
    }

    /**
     * Returns 1 when status matches "ok" ignoring case, and 2 otherwise, including when status is
     * null.
     */
    public int getResultCode() {
        return (RESULT_OK.equalsIgnoreCase(status)) ? 1 : 2;
    }
}
