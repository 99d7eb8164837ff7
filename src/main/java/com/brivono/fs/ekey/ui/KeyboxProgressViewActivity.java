package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;

/**
 * Progress screen whose title, escape event and UI loading are all delegated to
 * KeyboxProgressViewController.
 */
public class KeyboxProgressViewActivity extends ViewActivityBase {
	

	protected String getViewTitle() {
		return ((KeyboxProgressViewController)viewController).getViewTitle();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.ViewActivityBase#initView(java.lang.Object)
	 */
	@Override
	protected void initView(Object extra) {
		// The layout must be set first, because the buttons are looked up in it. Each of the four
		// buttons posts its own event code.
		setContentView(R.layout.keybox_progress_view);
		assignClickEvent(R.id.ProgressCancelButton, 67328);
		assignClickEvent(R.id.DoneButton, 67331);
		assignClickEvent(R.id.FinishRetryButton, 67330);
		assignClickEvent(R.id.FinishCancelButton, 67329);
		((KeyboxProgressViewController)viewController).loadUiElements();
	}
	
	protected Event getEscapeEvent() {
		return ((KeyboxProgressViewController)viewController).getEscapeEvent();
	}
	
	protected String getHelpFile() {
		// Returns null because this screen has no help file.
		return null;
	}
	
}
