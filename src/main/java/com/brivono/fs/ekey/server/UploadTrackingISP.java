/*
 * Uploads every stored tracking entry as a Tracking element, as upload source 8. Each element
 * holds the action, the key and keybox serials, both device times, the keybox battery status in
 * hex, and the GPS position, accuracy and time. After the upload, postProcessUploadData empties
 * both the tracking table and the pending showing uploads table.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Enumeration;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadTrackingISP extends InfoSourceProvider
{
	public UploadTrackingISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 8);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		// get all trackings from the database
		Vector trackings = localDatabase.getAllTrackings();
		// append to xml
		Enumeration elements = trackings.elements();
		// The Vector from getAllTrackings is used without a null check, so the database must
		// return one, which is empty when there are no entries.
		while(elements.hasMoreElements())
		{
			Tracking trackingEntry = (Tracking) elements.nextElement();

			Element trackingNode = XmlTools.createElement(ns, "Tracking");
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Actionperformed", trackingEntry.getActionString()));
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Cserno", String.valueOf(trackingEntry.keySerial)));
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Kbserno", String.valueOf(trackingEntry.keyBoxSerial)));
			// The keybox and handheld times are already strings on the entry and are sent as
			// stored, with no reformatting here.
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "tKeyboxdatetime", trackingEntry.keyBoxTime));
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "tPdadatetime", trackingEntry.keyTime));
			// The battery status byte is written as hex text and not as a decimal number.
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Keyboxbatterystatus", StringTools.byteToHex(trackingEntry.keyBoxBatteryStatus)));
			// Latitude, longitude and accuracy go through String.valueOf, so they appear in Java's
			// default number form.
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Latitude", String.valueOf(trackingEntry.gpsLatitude)));
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Longitude", String.valueOf(trackingEntry.gpsLongitude)));
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "LocationAccuracy", String.valueOf(trackingEntry.gpsAccuracy)));
			trackingNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "LocationTime", trackingEntry.gpsTime));
			parent.addChild(Node.ELEMENT, trackingNode);
		}
	}

	@Override
	public void postProcessUploadData()
	{
		// clear tracking as well as pending showing uploads tables
		localDatabase.deleteAllTrackings();
		// Pending showing uploads are cleared in the same step, so that table is emptied whenever
		// a tracking upload finishes.
		localDatabase.deleteAllPendingShowingUploads();
	}
}
