/*
 * Configures TableController for client profile records with the device page size, five numeric
 * codes, the client profile view and the advanced search view. The detail view gets an argument
 * array built from the selected profile plus the stored market area.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.ClientProfile;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.tools.DeviceTools;

class ClientProfileController extends TableController {

	public ClientProfileController(IFactory factory) {
		super(factory,
				DeviceTools.getMaxRecordsPerPage(),
				72480,
				72481,
				72482,
				72483,
				72467,
				factory.getClientProfileView(),
				factory.getListingAdvancedSearchView());
	}

	protected Object getDetailViewInitArgs(Object record) {
		ClientProfile p = (ClientProfile) record;
		MarketArea ma = new MarketArea();
		localDatabase.getMarketArea(ma);
		// The array holds the header, the built search criteria, the name, the note, Boolean true
		// and a MarketArea filled from the local database, in that order.
		Object[] args = new Object[]{
				p.fieldHeader,
				p.buildSearchCriteria(),
				p.name,
				p.note,
				new Boolean(true),
				ma
		};
		return args;
	}
}
