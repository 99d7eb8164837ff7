/*
 * Downloads the roster table during a sync, either as a full replacement or as add and delete
 * deltas merged into the stored roster. The request node carries a bRosterAll flag, set through
 * setDownloadAllFlag. processCompressedRecords writes each block through LocalDatabase and keeps
 * any add or delete vectors in fields. parseDownloadData then merges them into the full local
 * roster, rewrites it, stores a user message if rows were dropped, and rebuilds the roster
 * indexes.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Message;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.XmlTools;
import com.brivono.fs.ekey.ui.UiTools;

import java.util.Vector;

import org.kxml2.kdom.Element;

public class DownloadRosterISP extends InfoSourceProvider
{
   private boolean downloadAll = false; //If we should download all our information, not just changes
   /**
    * Set by processCompressedRecords from the delete table. Null means no delete block arrived
    * during the current parse.
    */
   private Vector deletes = null;
   private Vector adds = null;

   public DownloadRosterISP(LocalDatabase db)
   {
      super(db, InfoSourceProvider.SYNC_DIRECTION_DOWNLOAD, 36);
   }

   public void setDownloadAllFlag(boolean downloadEverything)
   {
      this.downloadAll = downloadEverything;
   }

   @Override
   protected Element createInfoSourceListNode(Element parent)
   {
      Element   infoNode = super.createInfoSourceListNode(parent);

      // The flag is sent as the text of an in-direction bool argument, "true" or "false" from
      // String.valueOf.
      Element   argNode = XmlTools.createTextElement(infoNode.getNamespace(), "Arg", String.valueOf(this.downloadAll));
      argNode.setAttribute("", "Name", "bRosterAll");
      argNode.setAttribute("", "Type", "bool");
      argNode.setAttribute("", "Direction", "in");
      infoNode.addChild(Element.ELEMENT, argNode);

      return(infoNode);
   }

   @Override
   public void parseDownloadData(Element root)
   {
      int            deleteCount = 0;
      int            addCount = 0;
      Vector         originalRoster = null;
      Message		 dbMsg = null;

      // Cleared before the header parse so the counts below reflect only vectors set during this
      // call.
      this.deletes = null;
      this.adds = null;
      this.parseDSHeaderData(root);
      if (this.deletes != null)
      {
         deleteCount = this.deletes.size();
      }
      if (this.adds != null)
      {
         addCount = this.adds.size();
      }
            
      if ((deleteCount > 0) || (addCount > 0))
      {
         // The whole stored roster is loaded into memory. Deletes and then adds are merged into
         // it, and it is written back in one pass.
         originalRoster = this.localDatabase.getAllRoster();

         this.changeState(4);
         this.localDatabase.mergeRosterDeletes(originalRoster, this.deletes, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);

         this.changeState(5);
         this.localDatabase.mergeRosterAdds(originalRoster, this.adds, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);

         this.changeState(6);
         this.recordsProcessed = this.localDatabase.writeFullRoster(originalRoster, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);
         // If fewer rows are written than the merged list holds, for example 90 of 100, a message
         // with both numbers and the current time is stored for the user.
         if (this.recordsProcessed < originalRoster.size())
         {
        	dbMsg = new Message();
        	dbMsg.createDate = DateTools.formatSqlDate(System.currentTimeMillis());
            dbMsg.message = UiTools.getRosterTruncatedMessage(this.recordsProcessed, originalRoster.size());
            dbMsg.originator = UiTools.MSG_ORIGIN_EKEY;
            dbMsg.subject = UiTools.getRosterTruncatedSubject();
            this.localDatabase.addMessage(dbMsg);
         }
      }

      // recordsProcessed may also come from a full download, so the indexes are rebuilt after
      // either kind of change.
      this.adds = null;
      this.deletes = null;
      if ((this.recordsProcessed > 0) || (addCount > 0) || (deleteCount > 0))
      {
         this.changeState(7);
         this.localDatabase.buildRosterRecordIndex();
         this.localDatabase.buildRosterIdIndex(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100);
      }

      return;
   }

   @Override
   protected void processCompressedRecords(String compressed, boolean isAdd, boolean isDelete)
   {
      if (isAdd)
      {
         // The delta block is written to its own table and read back as a vector for
         // parseDownloadData to merge.
         this.addsProcessed = this.localDatabase.writeRosterAdds(compressed, -1, 0, 0);
         this.adds = this.localDatabase.getRosterAdds();
      }
      else if (isDelete)
      {
         this.deletesProcessed = this.localDatabase.writeRosterDeletes(compressed, -1, 0, 0);
         this.deletes = this.localDatabase.getRosterDeletes();
      }
      else //is full download
      {
         // A full download replaces the roster directly. The header's record count is passed in
         // and compared with the rows written to detect truncation.
         this.recordsProcessed = this.localDatabase.writeFullRoster(compressed, EventCode.SYNC_CLIENT_PROCESS_PROGRESS, 100, this.dsHeaderNumRecords);
         if (this.recordsProcessed < this.dsHeaderNumRecords)
         {
            Message dbMsg1 = new Message();
            dbMsg1.createDate = DateTools.formatSqlDate(System.currentTimeMillis());
            dbMsg1.message = UiTools.getRosterTruncatedMessage(this.recordsProcessed, this.dsHeaderNumRecords);
            dbMsg1.originator = UiTools.MSG_ORIGIN_EKEY;
            dbMsg1.subject = UiTools.getRosterTruncatedSubject();
            this.localDatabase.addMessage(dbMsg1);
         }
      }

      return;
   }
}
