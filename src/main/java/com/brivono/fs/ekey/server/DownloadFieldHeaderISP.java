/*
 * Replaces the stored field header definitions with downloaded ones: all existing headers are
 * deleted, then each row reaching processDsHeaderRow becomes one FieldHeader added to the
 * database.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.database.LocalDatabase;

import org.kxml2.kdom.Element;

/**
 * Reply Info Source Provider
 * 
 */
public class DownloadFieldHeaderISP extends InfoSourceProvider {

	private static final int FIELD_TYPE_INDEX = 0;
	private static final int FIELD_NAME_INDEX = 1;
	private static final int SEARCH_TYPE_INDEX = 2;
	private static final int DATA_LENGTH_INDEX = 3;
	private static final int COMPARISON_TYPE_INDEX = 4;
	private static final int ENUM_NAME_INDEX = 5;
	
	
	public DownloadFieldHeaderISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 37);
	}
	
	public void parseDownloadData(Element request) {
		
		localDatabase.deleteAllFieldHeader();
		
		parseDSHeaderData(request);
	}
	
	protected void processDsHeaderRow(Object[] fields, boolean isAdd, boolean isDelete) {

		FieldHeader fh = new FieldHeader();
		
		// the next 6 fields are field header data
		fh.fieldType = getUInt8(fields, FIELD_TYPE_INDEX);
		fh.fieldName = getString(fields, FIELD_NAME_INDEX);
		fh.searchType = getUInt8(fields, SEARCH_TYPE_INDEX);
		fh.dataLength = getUInt16(fields, DATA_LENGTH_INDEX);
		fh.comparisonType = getUInt8(fields, COMPARISON_TYPE_INDEX);
		// The header's index is the inherited recordsProcessed value at the moment this row is
		// handled, so it follows the order in which rows arrive.
		fh.fieldIndex = recordsProcessed;
		
		// enum fields carry their value list
		if (fh.fieldType == 2) {
			fh.enumValues = getStringArray(fields, ENUM_NAME_INDEX);
		}

		//finally persist field header in database
		int returnCode = localDatabase.addFieldHeader(fh);
		if (returnCode != 0) {
			logger.error("processDsHeaderRow", "Failed saving field header to local storage!");
		}
	}
}
