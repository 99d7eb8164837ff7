/*
 * Table controller for roster records. Each raw byte-array record is decoded into a Roster object,
 * read from offset 0, before it is handed to the detail view.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.Roster;
import com.brivono.fs.ekey.tools.DeviceTools;

class RosterController extends TableController
{
	public RosterController(IFactory theFactory)
	{
		super(
			theFactory,
			DeviceTools.getMaxRecordsPerPage(),
			72472,
			72473,
			72474,
			72475,
			72455,
			theFactory.getRosterView(),
			theFactory.getRosterDetailView());
	}

	protected Object getDetailViewInitArgs(Object record)
	{
		Roster obj = new Roster();
		obj.get((byte[])record, 0);
		return obj;
	}
}
