package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Hotsheet;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.tools.DeviceTools;

import java.util.Vector;

/**
 * Controller for Listing (Feature) Records.  Main difference is it caches field headers
 * and passes them into the detail view.
 */
class ListingController extends TableController
{
	/** Cached Field Header Array */
	private FieldHeader[] cachedFieldHeader;
	
	/** Cached Market Area, reloaded on each table activation */
	private final MarketArea cachedMarketArea = new MarketArea();
	
	/**
	 * Constructor
	 * @param pFactory Factory
	 */
	public ListingController(IFactory pFactory)
	{
		super(
			pFactory,
			DeviceTools.getMaxRecordsPerPage(),
			72468,
			72469,
			72470,
			72471,
			72454,
			pFactory.getListingView(),
			pFactory.getListingDetailView());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void activateTable(Vector tableData, int jumpToIndex)
	{
		// Headers and market area are reloaded before super.activateTable, so the page and detail
		// init args are built from current data.
		cachedFieldHeader = this.localDatabase.getAllFieldHeaders();
		// This fills the one cached instance in place, and that same object is handed to every
		// table and detail init.
		localDatabase.getMarketArea(cachedMarketArea);
		super.activateTable(tableData, jumpToIndex);
	}

	protected Object getTableViewInitArgs(Vector page)
	{
		return new Object[]{page, cachedFieldHeader, cachedMarketArea};
	}

	protected Object getDetailViewInitArgs(Object record)
	{
		// Records are raw byte arrays; anything else fails this cast.
		byte[] rawListingRecord = (byte[])record;
		Listing listing = new Listing(cachedFieldHeader, cachedMarketArea);
		listing.fillStrings(rawListingRecord);
		Hotsheet hotsheet = null;
		if (listing.isHotsheet())
		{
			hotsheet = new Hotsheet();
			int returnCode = localDatabase.getHotsheet(hotsheet, listing.getListingId(), listing.getListingPrice());
			// A nonzero return code drops the hotsheet. The listing is still shown, paired with
			// null rather than a partly filled record.
			if (returnCode != 0)
			{
				logger.error("handleEvent", "Failed to Find Hotsheet Record!.  DBReturnCode=" + returnCode);
				hotsheet = null;
			}
		}
		return new Object[]{listing, hotsheet};
	}
}
