/*
 * Progress screen for a keybox operation. Its title, escape event and on-screen elements all come
 * from KeyboxProgressViewController. initView sets the layout first, maps four buttons to progress
 * events (interrupt, done, retry, cancel), and then asks the controller to load its UI elements
 * into that layout.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class KeyboxProgressViewActivity extends ViewActivityBase {
	

	protected String getViewTitle() {
		return ((KeyboxProgressViewController)viewController).getViewTitle();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.ViewActivityBase#initView(java.lang.Object)
	 */
	@Override
	protected void initView(Object extra) {
		// The layout must be set first, so that the button IDs and the controller's elements refer
		// to views that exist in it.
		setContentView(R.layout.keybox_progress_view);
		assignClickEvent(R.id.ProgressCancelButton, EventCode.KEYBOX_PROGRESS_INTERRUPT);
		assignClickEvent(R.id.DoneButton, EventCode.KEYBOX_PROGRESS_DONE);
		assignClickEvent(R.id.FinishRetryButton, EventCode.KEYBOX_PROGRESS_RETRY);
		assignClickEvent(R.id.FinishCancelButton, EventCode.KEYBOX_PROGRESS_CANCEL);
		((KeyboxProgressViewController)viewController).loadUiElements();
	}
	
	protected Event getEscapeEvent() {
		return ((KeyboxProgressViewController)viewController).getEscapeEvent();
	}
	
	protected String getHelpFile() {
		// Returns null, so this screen names no help page.
		return null;
	}
	
}
