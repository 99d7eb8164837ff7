/*
 * Reports the application, platform and device software versions as upload source 0, each as a
 * Version element that pairs AppVersion with AppName. It also overrides createInfoSourceListNode
 * to add an input Arg named nKeyType, of type short and value 1, to the list node the base class
 * builds.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.XmlTools;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadVersionsISP extends InfoSourceProvider
{
	private static String N_KEY_TYPE = "1";

	public UploadVersionsISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 0);
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		appendVersionNode(parent, "BBeKEY", DeviceTools.getAppVersion());
		appendVersionNode(parent, "DevicePlatform", DeviceTools.getPlatformVersion());
		appendVersionNode(parent, "DeviceSoftware", DeviceTools.getSoftwareVersion());
	}

	@Override
	protected Element createInfoSourceListNode(final Element parent)
	{
		// create an info-source-list node
		Element listNode = super.createInfoSourceListNode(parent);

		// append the arg node as a child
		Element arg = XmlTools.createTextElement(listNode.getNamespace(), "Arg", N_KEY_TYPE);
		// The attributes use the empty namespace, so they are written without a prefix.
		arg.setAttribute("", "Name", "nKeyType");
		arg.setAttribute("", "Type", "short");
		arg.setAttribute("", "Direction", "in");
		listNode.addChild(Node.ELEMENT, arg);

		return listNode;
	}

	/**
	 * Builds one Version element in the parent's namespace, with the version text placed before
	 * the name.
	 */
	protected void appendVersionNode(final Element parent, final String name, final String version)
	{
		String ns = parent.getNamespace();

		// append version node
		Element appVersionNode = XmlTools.createElement(ns, "Version");
		appVersionNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AppVersion", version));
		appVersionNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AppName", name));
		parent.addChild(Node.ELEMENT, appVersionNode);
	}
}
