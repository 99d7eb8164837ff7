/*
 * Replaces the local showing table with the rows of a downloaded NewDataSet. parseDownloadData
 * clears the table, then reads each element row's kbserno, address, username, phone and trandate
 * children into a Showing. It saves that Showing and posts a progress event. Rows missing any of
 * those children are skipped, and rows that fail to save are logged and skipped. recordsProcessed
 * ends as the number of showings saved.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Showing;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.XmlTools;

import org.kxml2.kdom.Element;

public class DownloadShowingsISP extends InfoSourceProvider
{
   public DownloadShowingsISP(LocalDatabase db)
   {
      super(db, InfoSourceProvider.SYNC_DIRECTION_DOWNLOAD, 35);
   }

   @Override
   public void parseDownloadData(Element root)
   {
      int            returnCode = 0;
      int            index = 0;
      int            count = 0;
      int            index2 = 0;
      Element        newDataSet = null;
      Element        row = null;
      Showing        newShowing = null;

      // Clearing first makes the download a full replacement. If clearing fails, no rows are read
      // and recordsProcessed is not reset.
      returnCode = this.localDatabase.deleteAllShowings();
      if (returnCode != 0) // If we can't delete the showing table this data is not useful.
      {
         this.logger.error("parseDownloadData", "Failed to delete Showing Database! DBErrorCode=" + returnCode);
      }
      else
      {
         this.recordsProcessed = 0;
         index = root.indexOf(null, "NewDataSet", 0);
         if (index == -1) // If there's no NewDataSet node then we don't know what to do, we're done.
         {
            // An absent NewDataSet leaves the showing table empty, since it was already cleared
            // above.
            this.logger.debug("parseDownloadData", "'NewDataSet' tag not found, Not processing this info source!");
         }
         else
         {
            newDataSet = (Element)root.getElement(index);
            count = newDataSet.getChildCount();
            for (index = 0; index < count; index++)
            {
               if (newDataSet.getType(index) != Element.ELEMENT)
               {
                  this.logger.trace("parseDownloadData", "Non-Element node found, skipping it");
                  continue;
               }

               row = newDataSet.getElement(index);

               // A new Showing is made per row, so a skipped row never carries fields into the
               // next one.
               newShowing = new Showing();
               // Each required child is looked up by name, so their order within the row does not
               // matter. The first missing one ends the row with continue.
               index2 = row.indexOf(null, "kbserno", 0);
               if (index2 == -1) // not found
               {
                  this.logger.error("parseDownloadData", "'kbserno' tag not found, skipping node");
                  continue;
               }
               else
               {
                  newShowing.keyboxSerialNumber = XmlTools.getText(row.getElement(index2));
               }
               index2 = row.indexOf(null, "address", 0);
               if (index2 == -1) // not found
               {
                  this.logger.error("parseDownloadData", "'address' tag not found, skipping node");
                  continue;
               }
               else
               {
                  newShowing.address = XmlTools.getText(row.getElement(index2));
               }

               index2 = row.indexOf(null, "username", 0);
               if (index2 == -1) // not found
               {
                  this.logger.error("parseDownloadData", "'username' tag not found, skipping node");
                  continue;
               }
               else
               {
                  newShowing.name = XmlTools.getText(row.getElement(index2));
               }

               index2 = row.indexOf(null, "phone", 0);
               if (index2 == -1) // not found
               {
                  this.logger.error("parseDownloadData", "'phone' tag not found, skipping node");
                  continue;
               }
               else
               {
                  newShowing.phone = XmlTools.getText(row.getElement(index2));
               }

               index2 = row.indexOf(null, "trandate", 0);
               if (index2 == -1) // not found
               {
                  this.logger.error("parseDownloadData", "'trandate' tag not found, skipping node");
                  continue;
               }
               else
               {
                  newShowing.timeStamp = XmlTools.getText(row.getElement(index2));
                  newShowing.timeStamp = CoreTools.normalizeSqlDate(newShowing.timeStamp);
               }

               // A failed save is logged but does not stop the loop, and it is neither counted nor
               // reported as progress.
               returnCode = this.localDatabase.addShowing(newShowing);
               if (returnCode != 0)
               {
                  this.logger.error("parseDownloadData", "Failed to save Showing to local database! DBErrorCode=" + returnCode);
               }
               else
               {
                  this.recordsProcessed++;
                  // Progress is sent as {child position, total children}, and both numbers include
                  // skipped non-element nodes. With 10 children, saving child 4 posts {4, 10}.
                  this.postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, new int[] {index, count}));
               }
            }
         }
      }
   }
}
