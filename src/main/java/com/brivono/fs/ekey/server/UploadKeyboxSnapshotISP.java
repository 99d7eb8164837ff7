/*
 * Serializes each pending keybox snapshot into a CKSKeyboxSnapshot element that carries the
 * listing, shackle, timed-access windows, owner checks, battery level, business card and notes,
 * and registers as upload source 14. The helper appendTimeAccess is called four times for each
 * snapshot and writes each window as HHMM start and end text, shifted by the configured
 * daylight-savings offset. After the upload, postProcessUploadData clears the whole
 * pending-snapshot table.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.keybox.TimeAccess;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.util.Calendar;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/********************************************************************************
 * Uploads pending keybox snapshots to the server.
*/
public class UploadKeyboxSnapshotISP extends InfoSourceProvider
{
	public UploadKeyboxSnapshotISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 14);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		// A null result from the database adds no elements.
		Vector pendingSnapshots = localDatabase.getPendingKeyboxSnapshots();
		if(pendingSnapshots != null)
		{
			int count = pendingSnapshots.size();
			for(int i = 0; i < count; i++)
			{
				KeyboxSnapshot snapshot = (KeyboxSnapshot) pendingSnapshots.elementAt(i);
				// The timestamp is formatted once and reused for progdate, ReadDate and the
				// battery date, so all three always agree.
				String timeStamp = DateTools.formatCompressed(snapshot.timeStamp.toCalendar());

				Element node = XmlTools.createElement(ns, "CKSKeyboxSnapshot");
				XmlTools.appendTextElement(node, "kbserno", String.valueOf(snapshot.serialNumber));
				XmlTools.appendTextElement(node, "KeyboxListCode", snapshot.listingID);
				XmlTools.appendTextElement(node, "progdate", timeStamp);
				XmlTools.appendTextElement(node, "ReadDate", timeStamp);
				XmlTools.appendTextElement(node, "shackle", snapshot.shackleCode);

				// Operation flag 2 sets timed_access_on. The four windows below are written
				// whatever its value, each as a day-flags number followed by starttimeN and
				// endtimeN.
				XmlTools.appendTextElement(node, "timed_access_on", getBoolString(snapshot.getOpFlag(2)));
				XmlTools.appendTextElement(node, "timedaccessdays1", String.valueOf(snapshot.timeAccess1.getDayFlags()));
				appendTimeAccess(snapshot.timeAccess1, node, 1);
				XmlTools.appendTextElement(node, "timedaccessdays2", String.valueOf(snapshot.timeAccess2.getDayFlags()));
				appendTimeAccess(snapshot.timeAccess2, node, 2);
				XmlTools.appendTextElement(node, "timedaccessdays3", String.valueOf(snapshot.timeAccess3.getDayFlags()));
				appendTimeAccess(snapshot.timeAccess3, node, 3);
				XmlTools.appendTextElement(node, "timedaccessdays4", String.valueOf(snapshot.timeAccess4.getDayFlags()));
				appendTimeAccess(snapshot.timeAccess4, node, 4);

				XmlTools.appendTextElement(node, "cbson", getBoolString(snapshot.getOpFlag(1)));
				XmlTools.appendTextElement(node, "cbs", snapshot.cbsCode);

				// IGNORED and FIELD_DISABLED are inherited constants, so these three fields carry
				// fixed values and not snapshot data.
				XmlTools.appendTextElement(node, "SnapshotDigest", IGNORED);
				XmlTools.appendTextElement(node, "Advance", FIELD_DISABLED);
				XmlTools.appendTextElement(node, "GraceEnabled", FIELD_DISABLED);

				XmlTools.appendTextElement(node, "OwningKeySerial", String.valueOf(snapshot.ownerSerialNumber));
				XmlTools.appendTextElement(node, "CheckOwnerForProgramming", getBoolString(snapshot.getOpFlag(8)));
				XmlTools.appendTextElement(node, "CheckOwnerForRead", getBoolString(snapshot.getOpFlag(4)));
				XmlTools.appendTextElement(node, "CheckOwnerForReleaseShackle", getBoolString(snapshot.getOpFlag(16)));

				// These two values come from the E flags, a separate set from the operation flags
				// used above.
				XmlTools.appendTextElement(node, "AskForFeedback", getBoolString(snapshot.getEFlag(2)));
				XmlTools.appendTextElement(node, "AskForSource", getBoolString(snapshot.getEFlag(1)));

				XmlTools.appendTextElement(node, "BatteryCapacity", String.valueOf(snapshot.getRemainingBatteryLevel()));
				// substring(0, 8) keeps the first eight characters of the compressed timestamp. It
				// throws StringIndexOutOfBoundsException if the timestamp is shorter.
				XmlTools.appendTextElement(node, "BatteryCapacityDate", timeStamp.substring(0, 8));

				XmlTools.appendTextElement(node, "ClientName", snapshot.clientName);
				XmlTools.appendTextElement(node, "OccupantName", snapshot.occupantName);

				XmlTools.appendTextElement(node, "ListingDate", snapshot.listingDate);
				XmlTools.appendTextElement(node, "MlsName", snapshot.mlsName);
				XmlTools.appendTextElement(node, "ListingAddress", snapshot.listingAddress);

				XmlTools.appendTextElement(node, "BcAgentName", snapshot.businessCard.name);
				XmlTools.appendTextElement(node, "BcOfficeName", snapshot.businessCard.office);
				XmlTools.appendTextElement(node, "BcAddress", snapshot.businessCard.address);
				XmlTools.appendTextElement(node, "BcCity", snapshot.businessCard.city);
				XmlTools.appendTextElement(node, "BcState", snapshot.businessCard.state);
				XmlTools.appendTextElement(node, "BcPhone", snapshot.businessCard.phone);
				XmlTools.appendTextElement(node, "BcFax", snapshot.businessCard.fax);
				XmlTools.appendTextElement(node, "BcEmail", snapshot.businessCard.email);

				XmlTools.appendTextElement(node, "AgentMemo", snapshot.agentNote);
				// The listing flyer text is sent under the BuyerMemo tag.
				XmlTools.appendTextElement(node, "BuyerMemo", snapshot.listingFlyer);

				parent.addChild(Node.ELEMENT, node);
			}
		}
	}

	/**
	 * Appends starttimeN and endtimeN for window index N. An enabled window gets two-digit hour
	 * and minute text, and a disabled one gets 0.
	 */
	private void appendTimeAccess(final TimeAccess timeAccess,
										final Element node,
										final int index)
	{
		StringBuffer buffer = new StringBuffer();
		if(timeAccess.isEnabled())
		{
			long startTime = timeAccess.getLongStartTime();
			long endTime = timeAccess.getLongEndTime();

			// correct for daylight savings
			KeyConfig cfg = new KeyConfig();
			// A return of 0 from getKeyConfig is treated as success. On any other result, or when
			// daylight savings is off, the times are sent unshifted.
			if(localDatabase.getKeyConfig(cfg) == 0
			&& cfg.daylightSavingsEnabled)
			{
				// The offset is scaled by 60*1000 to milliseconds. An offset of 60 adds 3,600,000
				// ms, so a 09:00 start is sent as 10:00.
				startTime += (long) (cfg.daylightSavingsOffset * 60 * 1000);
				endTime += (long) (cfg.daylightSavingsOffset * 60 * 1000);
			}
			// Only the hour and minute are read from these calendars, so any date part of the
			// shifted time is dropped.
			Calendar startCal = DateTools.toCalendar(startTime);
			Calendar endCal = DateTools.toCalendar(endTime);

			// start time
			buffer.append(StringTools.padWithZeros(startCal.get(Calendar.HOUR_OF_DAY), 2));
			// Each part is zero-padded to two digits, so 9:05 becomes 0905.
			buffer.append(StringTools.padWithZeros(startCal.get(Calendar.MINUTE), 2));
			XmlTools.appendTextElement(node, "starttime" + index, buffer.toString());

			// end time
			buffer = new StringBuffer();
			// A fresh buffer was created just above, because reusing the old one would put the
			// start digits in front of the end time.
			buffer.append(StringTools.padWithZeros(endCal.get(Calendar.HOUR_OF_DAY), 2));
			buffer.append(StringTools.padWithZeros(endCal.get(Calendar.MINUTE), 2));
			XmlTools.appendTextElement(node, "endtime" + index, buffer.toString());
		}
		else
		{
			// A disabled window is sent as a single 0 for both ends, not as 0000.
			XmlTools.appendTextElement(node, "starttime" + index, "0");
			XmlTools.appendTextElement(node, "endtime" + index, "0");
		}
	}

	@Override
	public void postProcessUploadData()
	{
		// Clears the whole pending table, so the next upload only sees snapshots recorded after
		// this call.
		localDatabase.deleteAllPendingKeyboxSnapshots();
	}
}
