/*
 * Callbacks for a sync progress screen. They report state and sub-state changes, downloaded files,
 * data and upload status. They also report byte and step progress, a market area update and a
 * final summary.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.server.SyncSummary;

public interface ISyncProgressView extends IView {
	void stateChanged(int state);

	void processStateChanged(int nextState);
	void processDownloadFile(String bodyFromServer);
	void processDownloadData(String connectionValue);
	void processUploadStatus(String connectionValue);
	void processProgress(int value, int max);
	void updateMarketArea();
	
	void receiveProgress(long totalBytes, long totalLoaded);
	void subStateChanged(int state);
	void done(SyncSummary summary);
}
