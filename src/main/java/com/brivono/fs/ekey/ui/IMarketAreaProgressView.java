/*
 * Market area progress screen callbacks: state changes, byte-level download progress and a final
 * summary.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.server.MarketAreaSummary;

public interface IMarketAreaProgressView extends IView
{
	void stateChanged(int state);
	void receiveProgress(long totalBytes, long totalLoaded);
	void done(MarketAreaSummary summary);
}
