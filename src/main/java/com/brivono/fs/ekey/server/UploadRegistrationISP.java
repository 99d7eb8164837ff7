/*
 * Adds one RegistrationData element to the upload as source 3, with a fixed question, a fixed
 * answer and an empty email. It reads no database data and defines no post-upload step.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.XmlTools;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadRegistrationISP extends InfoSourceProvider
{
	public UploadRegistrationISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 3);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		Element node = XmlTools.createElement(ns, "RegistrationData");
		node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RegistrationQuestion", "blackberry"));
		node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RegistrationAnswer", "REGISTRATION_ANSWER"));
		// The email is always sent as an empty element.
		node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RegistrationEmail", ""));

		parent.addChild(Node.ELEMENT, node);
	}
}
