/*
 * Supplies the Android side of the diagnostic client: it adds the device's android.os.Build
 * constants to the report header, serializes the report element to UTF-8 XML bytes, and mails
 * those bytes as a file attachment together with the key's serial number and system code. The
 * three test methods each announce a test by posting a DIAGNOSTIC_CLIENT_BEGIN_TEST event carrying
 * the test's id and then call postTestSleep. localDatabase, eventListener and postTestSleep are
 * inherited from DiagnosticClient.
 */
package com.brivono.fs.ekey.diagnostics;

import android.net.Uri;
import android.os.Environment;

import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.XmlTools;
import com.brivono.fs.ekey.ui.UiTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

//------------------------------------------------------------------------------------
// AndroidDiagnosticClient
//------------------------------------------------------------------------------------
/**
 * Diagnostic Client Android implementation
 */
public class AndroidDiagnosticClient extends DiagnosticClient
{
	//------------------------------------------------------------------------------------
	// public				AndroidDiagnosticClient
	//------------------------------------------------------------------------------------
	public AndroidDiagnosticClient(IFactory factory)
	{
		super(factory);
	}

	//------------------------------------------------------------------------------------
	// protected				appendPlatformSpecificInfo
	//------------------------------------------------------------------------------------

	protected void appendPlatformSpecificInfo(Element header)
	{
		try
		{
			// Child elements reuse the header's namespace so they serialize as part of the same
			// document.
			String ns = header.getNamespace();
			Element child = XmlTools.createElement(ns, "AndroidSpecificInfo");

			Element subChild = XmlTools.createElement(ns, "android.os.Build");

			Vector<String[]> v = AndroidDeviceTools.getAllBuildConstants();
			if (v != null)
			{
				// Each entry is a name/value pair: o[0] becomes the element name and o[1] its
				// text.
				for (int i = 0; i < v.size(); i++)
				{
					String[] o = v.elementAt(i);
					subChild.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, o[0], o[1]));
				}
			}
			// Attached even when no constants were returned, so the report then holds an empty
			// android.os.Build element.
			child.addChild(Element.ELEMENT, subChild);

			header.addChild(Element.ELEMENT, child);
		}
		catch (Exception e)
		{
			// Because the header is touched only by the last addChild, a failure earlier leaves it
			// unchanged; the error is only logged.
			AppLog.logError(getClass(), "appendPlatformSpecificInfo", e);
		}
	}

	//------------------------------------------------------------------------------------
	// protected				compressXml
	//------------------------------------------------------------------------------------

	protected byte[] compressXml(Element diagnostic)
	{
		try
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			XmlSerializer serializer = new KXmlSerializer();
			// The serializer writes into memory, so the returned array is the whole UTF-8
			// document.
			serializer.setOutput(bOut, "utf-8");

			diagnostic.write(serializer);
			// flush pushes buffered serializer output into bOut; without it the array could miss
			// the document's tail.
			serializer.flush();

			return bOut.toByteArray();
		}
		catch (Exception e)
		{
			AppLog.logError(getClass(), "compressXml", e);
		}
		// Reached only after an exception, so callers must handle a null result.
		return null;
	}

	//------------------------------------------------------------------------------------
	// protected				emailDiagnosticSummary
	//------------------------------------------------------------------------------------

	protected void emailDiagnosticSummary(byte[] data)
	{
		String keySerialStr = null;
		String sysCodeStr = null;

		try
		{
			// get the keys serial & system code
			KeyIDCookie info = new KeyIDCookie();
			// A result of 0 means the cookie was read; otherwise both strings stay null and no
			// email is prepared.
			if (localDatabase.getCookie(info) == 0)
			{
				keySerialStr = String.valueOf(info.serialNumber);
				sysCodeStr = info.formatSystemCode();
			}

			if (keySerialStr != null && sysCodeStr != null)
			{
				String dateTime = DateTools.formatCompressed(DateTools.now());

				// The same stamp goes into the subject and the attachment file name, tying the
				// message and its file together.
				String timeStamp = dateTime + "." + keySerialStr + "." + sysCodeStr;

				// create the properly formatted subject header
				String subject = "eKEY.Diag." + timeStamp;

				// create a file to hold the attachment
				String attachmentFileStr = timeStamp + ".xml";
				// The attachment goes in the root of external storage, named after the time stamp
				// with an .xml suffix.
				Uri attachment = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), attachmentFileStr));

				// write the file
				String attachmentPath = attachment.getPath();
				FileTools.writeFile(attachmentPath, data);

				// make sure the file was written
				if (!FileTools.doesFileExist(attachmentPath))
				{
					// If the write produced no file, the email is still launched, just without an
					// attachment.
					attachment = null;
				}

				// write the body of the email
				StringBuffer body = new StringBuffer();
				body.append("Android eKEY Diagnostic Information" + "\n\n");
				body.append("KeySerial: " + keySerialStr + "\n");
				body.append("SystemCode: " + sysCodeStr + "\n");
				body.append("\n");

				// Hands the message to an email app through the current activity; the body repeats
				// the serial and system code in plain text.
				AndroidDeviceTools.launchEmail(AndroidFactory.getAppActivity(), UiTools.DIAGNOSTIC_SUPPORT_EMAIL, subject, body.toString(), attachment);
			}
		}
		catch (Exception e)
		{
			AppLog.logError(getClass(), "emailDiagnosticSummary", e);
		}
	}
	
	//------------------------------------------------------------------------------------
	// protected				hasRadioCoverageTest
	//------------------------------------------------------------------------------------

	protected void hasRadioCoverageTest()
	{
		// diagnostic test event, radio coverage test
		eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_HAS_RADIO_COVERAGE)));
		// Each test method follows the same two steps: post the begin event with its test id, then
		// wait in postTestSleep before returning.
		postTestSleep();
	}

	//------------------------------------------------------------------------------------
	// protected				isBluetoothOnTest
	//------------------------------------------------------------------------------------

	protected void isBluetoothOnTest()
	{
		// diagnostic test event, bluetooth test
		eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_IS_BLUETOOTH_ON)));
		postTestSleep();
	}
	
	//------------------------------------------------------------------------------------
	// protected				hasPairedTranslatorTest
	//------------------------------------------------------------------------------------

	protected void hasPairedTranslatorTest()
	{
		// diagnostic test event, paired translator test
		eventListener.postEvent(new Event(EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST, new Integer(DiagnosticSummary.TEST_HAS_PAIRED_TRANSLATOR)));
		postTestSleep();
	}
}
