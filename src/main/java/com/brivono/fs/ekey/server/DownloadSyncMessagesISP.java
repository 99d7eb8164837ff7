/*
 * Replaces the local sync message table with one message per child element of the downloaded root,
 * taken from the text of that element's Field child. Each stored message is logged, counted in
 * recordsProcessed and reported as progress.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;

import org.kxml2.kdom.Element;

public class DownloadSyncMessagesISP extends InfoSourceProvider
{
   public DownloadSyncMessagesISP(LocalDatabase db)
   {
      super(db, InfoSourceProvider.SYNC_DIRECTION_DOWNLOAD, 45);
   }

   @Override
   public void parseDownloadData(Element root)
   {
      int            returnCode = 0;
      int            index = 0;
      int            count = 0;
      String         message = null;
      Element        field = null;

      // Clearing first makes the download a full replacement. If clearing fails, nothing is added.
      returnCode = this.localDatabase.deleteAllSyncMessages();
      if (returnCode != 0) // If we can't delete the sync message table this data is not useful.
      {
         this.logger.error("parseDownloadData", "Failed to delete Sync Message Database! DBErrorCode=" + returnCode);
      }
      else
      {
         this.recordsProcessed = 0;

         count = root.getChildCount();
         for (int z = 0; z < count; z++)
         {
            field = (Element)root.getElement(z);
            if (field == null) // text or whitespace node, not an element
            {
               continue;
            }
            index = field.indexOf(null, "Field", 0);
            if (index == -1) // not found
            {
               this.logger.error("parseDownloadData", "'Field' tag not found, skipping node");
               continue;
            }
            else
            {
               field = field.getElement(index);
               // Only the first child of Field is taken as the message text.
               message = (String)field.getChild(0);
               this.logger.debug("parseDownloadData", "Message=" + message);
               this.localDatabase.addSyncMessage(message);
               this.recordsProcessed++;
               // Progress is sent as {child position, total children}. With 5 children, the third
               // posts {2, 5}.
               this.postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, new int[] {z, count}));
            }
         }
      }
   }
}
