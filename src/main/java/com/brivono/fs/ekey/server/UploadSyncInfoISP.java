/*
 * Reports sync metadata as upload source 1. It sends one UploadSyncInfo element with the fixed
 * connection type Wireless and the sync type last passed to setSyncType.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.XmlTools;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UploadSyncInfoISP extends InfoSourceProvider
{
	private static String CONNECTION_TYPE_WIRELESS = "Wireless";

	/**
	 * The field starts empty, so SyncType is sent as an empty element if setSyncType is not called
	 * before the upload.
	 */
	private String syncType = "";

	public UploadSyncInfoISP(final LocalDatabase localDatabase)
	{
		super(localDatabase, SYNC_DIRECTION_UPLOAD, 1);
	}

	public void setSyncType(final String syncType)
	{
		this.syncType = syncType;
	}

	@Override
	protected void appendUploadData(final Element parent)
	{
		String ns = parent.getNamespace();

		Element node = XmlTools.createElement(ns, "UploadSyncInfo");
		node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ConnectionType", CONNECTION_TYPE_WIRELESS));
		node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "SyncType", syncType));

		parent.addChild(Node.ELEMENT, node);
	}
}
