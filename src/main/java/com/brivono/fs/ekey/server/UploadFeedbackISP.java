/*
 * Builds the upload payload for stored feedback and clears that store afterwards. appendUploadData
 * reads every upload feedback record from the local database and appends one Feedback element per
 * record to the supplied element. Some Feedback children always carry fixed or empty values.
 * postProcessUploadData then calls the database's deleteAllUploadFeedback, so it belongs after the
 * payload has been built.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadFeedbackISP extends InfoSourceProvider
{

    public UploadFeedbackISP(LocalDatabase localDatabase)
    {
        super(localDatabase, SYNC_DIRECTION_UPLOAD, 7);
    }

    protected void appendUploadData(Element inputElement)
    {
        String ns = inputElement.getNamespace();
        
        Vector feedbackList = localDatabase.getAllUploadFeedback();
        // A null list appends nothing, and an empty list runs the loop zero times; both leave
        // inputElement without Feedback children.
        if (feedbackList != null)
        {
            Feedback currentFeedback;
            int count = feedbackList.size();
            for (int i = 0; i < count; i++)
            {
                currentFeedback = (Feedback)feedbackList.elementAt(i);
                
                Element newEltFeedback = XmlTools.createElement(ns, "Feedback");
                
                // Send and the two Junk fields carry the same constant values for every record,
                // whatever the record holds.
                XmlTools.appendTextElement(newEltFeedback, "Send", "1");
                XmlTools.appendTextElement(newEltFeedback, "Junk1", "");
                XmlTools.appendTextElement(newEltFeedback, "Junk2", "");
                
                XmlTools.appendTextElement(newEltFeedback, "Kbserno", String.valueOf(currentFeedback.keyboxSerialNumber));
                // The stored timeStamp goes through a Calendar before DateTools gives it the
                // compressed text format.
                XmlTools.appendTextElement(newEltFeedback, "Trandate", DateTools.formatCompressed(DateTools.toCalendar(currentFeedback.timeStamp)));
                XmlTools.appendTextElement(newEltFeedback, "Interest", currentFeedback.interest);
                XmlTools.appendTextElement(newEltFeedback, "Price", currentFeedback.price);
                XmlTools.appendTextElement(newEltFeedback, "RecPrice", "");
                XmlTools.appendTextElement(newEltFeedback, "Contact", "");
                XmlTools.appendTextElement(newEltFeedback, "Notes", currentFeedback.notes);
                XmlTools.appendTextElement(newEltFeedback, "Esource", currentFeedback.source);
                
                inputElement.addChild(Node.ELEMENT, newEltFeedback);
            }
        }
    }

    /**
     * If this runs before appendUploadData, that method finds no records to send.
     */
    public void postProcessUploadData()
    {
        localDatabase.deleteAllUploadFeedback();
    }

}
