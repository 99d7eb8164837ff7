package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;

public class MarketAreaSyncViewActivity extends DialogViewActivity {

	@Override
	protected void initView(Object data) {
		super.initView(data);

		setContentView(R.layout.market_area_sync_view);

		// Yes closes this view and also posts event 11, while Done and No only close it.
		this.assignClickEvent(R.id.DoneButton, new Event(65536, viewController));
		this.assignMultipleClickEvents(R.id.YesButton, new Event[] { new Event(65536, viewController),
				new Event(11) });
		this.assignClickEvent(R.id.NoButton, new Event(65536, viewController));

		((MarketAreaSyncViewController) viewController).loadUiElements();
	}

	@Override
	protected Event getEscapeEvent() {
		// Escape posts event -1, not the close event the buttons use.
		return new Event(-1);
	}

	@Override
	protected String getHelpFile() {
		return null;
	}

}
