/*
 * A download-only info source provider that reads a header through parseDSHeaderData and turns
 * '|'-separated number lists into long values, which it stores through
 * localDatabase.addSecureKeyTokens.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.StringTools;

import java.util.Vector;

import org.kxml2.kdom.Element;

public class OneTimePasswordISP extends InfoSourceProvider {
    
    public OneTimePasswordISP(LocalDatabase localDatabase) {
        super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 50);
    }

    public void parseDownloadData(Element syncData) {
        parseDSHeaderData(syncData);
    }

    protected void processCompressedRecords(String records, boolean processAdds, boolean keepAdds) {
        Vector recordList = StringTools.split(records, '|');
        long[] otpValues;
        if (recordList == null) return;
        int count = recordList.size();

        // the last token follows the final separator and is not a record
        count--;
        // Example: "123|456|" splits into "123", "456" and "", giving a count of 2. A string with
        // no separator gives a count of 0, and nothing is stored.
        if (count <= 0) return;
        otpValues = new long[count];
        for (int i=0;i<count;i++) {
            otpValues[i] = StringTools.parseUInt32((String)recordList.elementAt(i), 10, 0);
        }
        // add the otps to the expand secure keys table
        localDatabase.addSecureKeyTokens(otpValues, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);
    }

}
