/*
 * Replaces the local message table with the rows of a downloaded NewDataSet, then reformats one
 * summary message for display. The request node adds an int argument named @type whose value is
 * TYPE. parseDownloadData empties the table first, then builds a Message from each row's who,
 * subject, createdate and message children and saves it. fixSummaryMessage then reloads all
 * messages, finds the one whose text reports showing, message and listing counts, and replaces it
 * with a copy split into one line per '!'-separated part. recordsProcessed counts only rows
 * actually saved.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Message;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Vector;

import org.kxml2.kdom.Element;

public class DownloadMessagesISP extends InfoSourceProvider
{
   private static String TYPE = "3";

   public DownloadMessagesISP(LocalDatabase db)
   {
      super(db, InfoSourceProvider.SYNC_DIRECTION_DOWNLOAD, 34);
   }

   @Override
   protected Element createInfoSourceListNode(Element parent)
   {
      Element   infoNode = super.createInfoSourceListNode(parent);
      Element   argNode = XmlTools.createTextElement(infoNode.getNamespace(), "Arg", DownloadMessagesISP.TYPE);
      argNode.setAttribute("", "Name", "@type");
      argNode.setAttribute("", "Type", "int");
      argNode.setAttribute("", "Direction", "in");
      infoNode.addChild(Element.ELEMENT, argNode);
      return(infoNode);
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
      Element        field = null;
      Message        dbMessage = null;

      // The table is cleared before parsing so the download fully replaces it. If clearing fails,
      // nothing is parsed and recordsProcessed keeps its earlier value.
      returnCode = this.localDatabase.deleteAllMessages();
      if (returnCode != 0) // If we can't delete the message table this data is not useful.
      {
         this.logger.error("parseDownloadData", "Failed to delete Message Database! DBErrorCode=" + returnCode);
      }
      else
      {
         this.recordsProcessed = 0;

         index = root.indexOf(null, "NewDataSet", 0);
         if (index == -1) // If there's no NewDataSet node then we don't know what to do, we're done.
         {
            this.logger.error("parseDownloadData", "'NewDataSet' tag not found, Not processing this info source!");
         }
         else
         {
            newDataSet = (Element)root.getElement(index);
            count = newDataSet.getChildCount();

            // Each element child is one message row. Non-element children, such as whitespace
            // text, are skipped.
            for (index = 0; index < count; index++)
            {
               if (newDataSet.getType(index) != Element.ELEMENT)
               {
                  this.logger.trace("parseDownloadData", "Non-Element node found, skipping it");
               }
               else
               {
                  row = newDataSet.getElement(index);

                  // A row missing any of the four fields is skipped with an error log, and the
                  // Message built so far is dropped.
                  index2 = row.indexOf(null, "who", 0);
                  if (index2 == -1) // not found
                  {
                     this.logger.error("parseDownloadData", "'who' tag not found, skipping node");
                     continue;
                  }
                  else
                  {
                     dbMessage = new Message();
                     field = row.getElement(index2);
                     dbMessage.originator = (String)field.getChild(0);
                  }

                  index2 = row.indexOf(null, "subject", 0);
                  if (index2 == -1) // not found
                  {
                     this.logger.error("parseDownloadData", "'subject' tag not found, skipping node");
                     continue;
                  }
                  else
                  {
                     field = row.getElement(index2);
                     // An empty subject element has no child, so an empty string is stored instead
                     // of reading child 0.
                     dbMessage.subject = (field.getChildCount() > 0) ? (String)field.getChild(0) : "";
                  }

                  index2 = row.indexOf(null, "createdate", 0);
                  if (index2 == -1) // not found
                  {
                     this.logger.error("parseDownloadData", "'createdate' tag not found, skipping node");
                     continue;
                  }
                  else
                  {
                     field = row.getElement(index2);
                     dbMessage.createDate = (String)field.getChild(0);
                     dbMessage.createDate = CoreTools.normalizeSqlDate(dbMessage.createDate);
                  }

                  index2 = row.indexOf(null, "message", 0);
                  if (index2 == -1) // not found
                  {
                     this.logger.error("parseDownloadData", "'message' tag not found, skipping node");
                     continue;
                  }
                  else
                  {
                     field = row.getElement(index2);
                     dbMessage.message = (field.getChildCount() > 0) ? (String)field.getChild(0) : "";
                  }

                  returnCode = this.localDatabase.addMessage(dbMessage);
                  // A failed save is logged and the loop moves on, so one bad row does not stop
                  // the rest.
                  if (returnCode != 0)
                  {
                     this.logger.error("parseDownloadData", "Failed to save Message to local database! DBErrorCode=" + returnCode);
                  }
                  else
                  {
                     this.recordsProcessed++;
                  }
               }
            }

            // Runs only when a NewDataSet was found, after all rows are saved, because it reads
            // them back from the database.
            this.fixSummaryMessage();
         }
      }

      return;
   }

   /**
    * Finds the summary message by its content, not by an id. It is the first message whose
    * lowercased text contains all three phrases. That text is split at each '!', and each part is
    * trimmed and ended with CRLF. The first part becomes the subject. For example, "Showings
    * received: 2! Messages received: 1! Listings assigned to keyboxes: 4" becomes three lines with
    * the subject "Showings received: 2". The old row is deleted and the rebuilt one added, keeping
    * the originator and create date. If no message matches, nothing changes.
    */
   private void fixSummaryMessage()
   {
      Vector         messages = null;
      Message        dbMessage = null;
      Message        newMsg = null;
      String         temp = null;
      int            index = 0;
      int            count = 0;
      Vector         lines = null;
      String         line = null;
      StringBuffer   newMessage = null;
      StringBuffer   newSubject = null;

      messages = this.localDatabase.getAllMessages();
      dbMessage = null;
      count = messages.size();
      // The loop stops at the first match. Any later matching messages are left as they are.
      for (index = 0; (index < count) && (dbMessage == null); index++)
      {
         newMsg = (Message)messages.elementAt(index);
         // Lowercasing makes the match ignore case, so "Showings Received:" also matches.
         temp = newMsg.message.toLowerCase();
         if ((temp.indexOf("showings received:") != -1) && (temp.indexOf("messages received:") != -1) && (temp.indexOf("listings assigned to keyboxes:") != -1))
         {
            dbMessage = newMsg;
         }
      }

      if (dbMessage != null)
      {
         //Found the summary message, rebuild it one line per part
         lines = StringTools.split(dbMessage.message, '!'); //Split around the '!' characters
         newMessage = new StringBuffer();
         newSubject = new StringBuffer();
         count = lines.size();
         for (index = 0; index < count; index++)
         {
            line = ((String)lines.elementAt(index)).trim();
            newMessage.append(line);
            newMessage.append("\r\n");
         }
         // With no parts, the subject stays empty.
         if (count > 0) //Build subject line from the first line
         {
            newSubject.append(((String)lines.elementAt(0)).trim());
         }
         newMsg = new Message();
         newMsg.originator = dbMessage.originator;
         newMsg.subject = newSubject.toString();
         newMsg.createDate = dbMessage.createDate;
         newMsg.message = newMessage.toString();

         this.localDatabase.deleteMessage(dbMessage);
         this.localDatabase.addMessage(newMsg);
      }

      return;
   }
}
