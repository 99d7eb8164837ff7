/*
 * Uploads keybox reads not yet synced: each unsynced activity record becomes a Keyboxread element
 * with the keybox serial, key serial and compressed transaction time, as upload source 11.
 * Afterwards postProcessUploadData calls deleteExtraKeyboxActivity and then
 * updateKeyboxActivitySyncFlag.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.KeyboxActivity;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Enumeration;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadReadKeyboxISP extends InfoSourceProvider
{
	public UploadReadKeyboxISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 11);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		// get all keybox activity from database that has not been uploaded yet
		Vector unsyncedActivity = localDatabase.getUnsyncedKeyboxActivity();

		// append to xml
		Enumeration elements = unsyncedActivity.elements();
		// The result is used without a null check, so the database must return a Vector, which is
		// empty when nothing is pending.
		while(elements.hasMoreElements())
		{
			KeyboxActivity keyboxActivity = (KeyboxActivity) elements.nextElement();

			Element keyboxReadNode = XmlTools.createElement(ns, "Keyboxread");
			// Child elements are built in the parent's namespace with createTextElement, so they
			// share the namespace of the Keyboxread node.
			keyboxReadNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Kbserno", String.valueOf(keyboxActivity.keyboxSerialNumber)));
			keyboxReadNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Cserno", String.valueOf(keyboxActivity.keySerialNumber)));
			keyboxReadNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "tKeyboxtrandate", DateTools.formatCompressed(keyboxActivity.transactionTime.toCalendar())));
			parent.addChild(Node.ELEMENT, keyboxReadNode);
		}
	}

	@Override
	public void postProcessUploadData()
	{
		// The extra activity is deleted first, and only then is the sync flag updated.
		localDatabase.deleteExtraKeyboxActivity();
		localDatabase.updateKeyboxActivitySyncFlag();
	}
}
