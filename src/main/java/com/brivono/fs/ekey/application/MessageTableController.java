/*
 * Table controller for message records. It passes the page size, fixed numeric settings, and the
 * message summary and detail views to the base class.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.tools.DeviceTools;

class MessageTableController extends TableController
{
	public MessageTableController(IFactory theFactory)
	{
		super(
			theFactory,
			DeviceTools.getMaxRecordsPerPage(),
			71170,
			71171,
			71172,
			71173,
			71169,
			theFactory.getMessageSummaryView(),
			theFactory.getMessageDetailView());
	}
}
