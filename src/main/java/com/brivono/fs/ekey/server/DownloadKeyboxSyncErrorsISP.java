/*
 * Declares a download provider whose only code is a constructor passing the database, the download
 * direction and a fixed number to InfoSourceProvider.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;

/**
 * Reply Info Source Provider
 * 
 */
public class DownloadKeyboxSyncErrorsISP extends InfoSourceProvider {

	public DownloadKeyboxSyncErrorsISP(LocalDatabase localDatabase) {
		super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 49);
	}
}
