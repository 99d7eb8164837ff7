/*
 * Table controller for showing records. It passes the device page size and the showing summary and
 * detail views to the base class.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.tools.DeviceTools;

class ShowingController extends TableController
{
	public ShowingController(IFactory theFactory)
	{
		super(
			theFactory,
			DeviceTools.getMaxRecordsPerPage(),
			72476,
			72477,
			72478,
			72479,
			72453,
			theFactory.getShowingView(),
			theFactory.getShowingDetailView());
	}
}
