package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.tools.DeviceTools;

import java.util.Vector;

class KeyboxActivityController
	extends TableController
{
	private long keyboxSerialNumber ;

	public KeyboxActivityController(IFactory factory)
	{
		super(factory,
				// Maximum number of records to read in one batch into memory
				DeviceTools.getMaxRecordsPerPage(),
				// Read action
				67595,
				// Read next page action
				67596,
				// Read previous page action
				67597,
				// Begin detail view action
				67598,
				// Cancel detail view action
				67594,
				// Initial view
				factory.getKeyboxActivityView(),
				// Detail view
				factory.getKeyboxActivityDetailView()) ;
	}

	public void setKeyboxSerialNumber(long keyboxSerialNumber)
	{
		this.keyboxSerialNumber = keyboxSerialNumber ;
	}

	@Override
	protected Object getTableViewInitArgs(Vector page)
	{
		// The table view gets the page plus the serial number wrapped in a Long. The serial stays
		// 0 until setKeyboxSerialNumber is called, so set it before the read action runs.
		return new Object[] { page, new Long(keyboxSerialNumber) } ;
	}
}
