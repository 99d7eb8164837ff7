/*
 * Downloads the personal listing table as a full replacement, then rebuilds its record and id
 * indexes when any rows were written.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;

import org.kxml2.kdom.Element;

public class DownloadPersonalISP extends InfoSourceProvider
{
   public DownloadPersonalISP(LocalDatabase db)
   {
      super(db, InfoSourceProvider.SYNC_DIRECTION_DOWNLOAD, 39);
   }

   @Override
   public void parseDownloadData(Element root)
   {
      this.parseDSHeaderData(root);

      if (this.recordsProcessed > 0)
      {
         this.changeState(7);
         this.localDatabase.buildPersonalListingRecordIndex();
         this.localDatabase.buildPersonalListingIdIndex(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);
      }

      return;
   }

   @Override
   protected void processCompressedRecords(String compressed, boolean isAdd, boolean isDelete)
   {
      // The isAdd and isDelete flags are ignored here. Every block is written as a full personal
      // listing, and the header's record count is passed along.
      this.recordsProcessed = this.localDatabase.writeFullPersonalListing(compressed, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100, this.dsHeaderNumRecords);

      return;
   }
}
