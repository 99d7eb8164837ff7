/*
 * Sends each pending keybox software change as a CKSKeyboxInfo element holding the keybox serial,
 * listing id and compressed change time, as upload source 13. After the upload,
 * postProcessUploadData deletes every pending software change, so the next run only sees changes
 * recorded later.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.KeyboxSoftwareChange;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadPendingSWKeyboxISP extends InfoSourceProvider
{
	public UploadPendingSWKeyboxISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 13);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		Vector softwareChanges = localDatabase.getAllPendingKeyboxSoftwareChanges();
		// A null result from the database adds no elements.
		if(softwareChanges != null)
		{
			int count = softwareChanges.size();
			for(int i = 0; i < count; i++)
			{
				KeyboxSoftwareChange softwareChange = (KeyboxSoftwareChange) softwareChanges.elementAt(i);

				Element pendingNode = XmlTools.createElement(ns, "CKSKeyboxInfo");
				XmlTools.appendTextElement(pendingNode, "kbserno", String.valueOf(softwareChange.serialNumber));
				XmlTools.appendTextElement(pendingNode, "listcode", softwareChange.listingId);
				// timeStamp is a raw long here, so it is converted with DateTools.toCalendar
				// before formatting.
				XmlTools.appendTextElement(pendingNode, "InfoChangeDate", DateTools.formatCompressed(DateTools.toCalendar(softwareChange.timeStamp)));
				parent.addChild(Node.ELEMENT, pendingNode);
			}
		}
	}

	@Override
	public void postProcessUploadData()
	{
		localDatabase.deleteAllPendingKeyboxSoftwareChanges();
	}
}
