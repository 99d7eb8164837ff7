/*
 * Replaces the locally stored cookies with those in the download: all stored cookies are deleted,
 * then each Cookie child element that has a CookieData element adds one cookie decoded from hex
 * text into bytes.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.StringTools;

import org.kxml2.kdom.Element;

public class DownloadCookiesISP extends InfoSourceProvider {

	public DownloadCookiesISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 32);
	}

	@Override
	public void parseDownloadData(Element request) {
		localDatabase.deleteAllCookies();
		
		// recordsProcessed counts only cookies actually added; Cookie elements without CookieData
		// are skipped silently.
		recordsProcessed = 0;
		
		int childCount = request.getChildCount();
		for (int i=0; i<childCount; i++) {
			// <Cookie>
			Element child = request.getElement(i);
			if (child != null && "Cookie".equals(child.getName())) {
				// <CookieData>
				int dataIndex = child.indexOf(null, "CookieData", 0);
				Element cookieData = (dataIndex != -1) ? child.getElement(dataIndex) : null;
				if (cookieData != null) {
					String cookieStr = (String)cookieData.getChild(0);
					byte[] cookie = StringTools.hexToByte(cookieStr);
					localDatabase.addCookie(cookie);
					recordsProcessed++;
					
					// Progress reports the child index against the total child count, including
					// children that were skipped.
					postEvent(new Event(EventCode.SYNC_CLIENT_PROCESS_PROGRESS, new int[]{i, childCount}));
				}
			}
		}
	}

}
