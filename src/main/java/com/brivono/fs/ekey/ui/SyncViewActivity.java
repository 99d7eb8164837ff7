/*
 * Sync-progress dialog screen: it shows the sync layout, makes Done post SYNC_PROGRESS_DONE and
 * has its controller fill the widgets; Escape posts NO_EVENT and there is no help file.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class SyncViewActivity extends DialogViewActivity
{
	@Override
	protected void initView(Object startupParameter)
	{
		super.initView(startupParameter);
		
		// show the layout
		setContentView(R.layout.sync_view);

		// initialize button event handlers
		assignClickEvent(R.id.DoneButton, EventCode.SYNC_PROGRESS_DONE);

		// populate the UI elements
		((SyncViewController) viewController).loadUiElements();		
	}

	@Override
	protected String getHelpFile()
	{
		return null;
	}

	@Override
	protected Event getEscapeEvent()
	{
		return new Event(EventCode.NO_EVENT);
	}
}
