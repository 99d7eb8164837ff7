/*
 * Turns every keybox assignment the local database returns into one CKSKeyboxAssignment element
 * under the parent, holding the serial number, shackle code and two Y/N flags. It registers as
 * upload source 12 and overrides no post-upload hook here.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.KeyboxAssignment;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadKeyboxAssignmentISP extends InfoSourceProvider
{
	public UploadKeyboxAssignmentISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 12);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		Vector records = localDatabase.getAllKeyboxAssignments();
		// A null result adds nothing and leaves the parent unchanged.
		if(records != null)
		{
			int count = records.size();
			for(int i = 0; i < count; i++)
			{
				KeyboxAssignment assignment = (KeyboxAssignment) records.elementAt(i);

				Element node = XmlTools.createElement(ns, "CKSKeyboxAssignment");
				XmlTools.appendTextElement(node, "kbserno", String.valueOf(assignment.serialNumber));
				XmlTools.appendTextElement(node, "shackle", assignment.shackleCode);
				// The flags are sent as the letters Y or N, not as true or false.
				XmlTools.appendTextElement(node, "report", assignment.showingsOnWeb ? "Y" : "N");
				XmlTools.appendTextElement(node, "showing", assignment.showingsOnHandheld ? "Y" : "N");
				parent.addChild(Node.ELEMENT, node);
			}
		}
	}
}
