/*
 * Dialog for a market area sync: sets its layout, maps Done, Yes and No to events, then has its
 * controller find and fill the widgets. Escape posts NO_EVENT, and there is no help file.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class MarketAreaSyncViewActivity extends DialogViewActivity {

	@Override
	protected void initView(Object data) {
		super.initView(data);

		setContentView(R.layout.market_area_sync_view);

		// Yes closes this view and also posts event UPDATE_KEY_AND_LISTINGS, while Done and No only close it.
		this.assignClickEvent(R.id.DoneButton, new Event(EventCode.VIEW_DONE, viewController));
		this.assignMultipleClickEvents(R.id.YesButton, new Event[] { new Event(EventCode.VIEW_DONE, viewController),
				new Event(EventCode.UPDATE_KEY_AND_LISTINGS) });
		this.assignClickEvent(R.id.NoButton, new Event(EventCode.VIEW_DONE, viewController));

		((MarketAreaSyncViewController) viewController).loadUiElements();
	}

	@Override
	protected Event getEscapeEvent() {
		return new Event(EventCode.NO_EVENT);
	}

	@Override
	protected String getHelpFile() {
		return null;
	}

}
