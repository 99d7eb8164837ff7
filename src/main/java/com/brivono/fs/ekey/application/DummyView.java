/*
 * An IView whose every method only logs a warning naming the called method and the view id with
 * its name from ViewId. It does no UI work, so calls on it are harmless but visible in the log.
 */
package com.brivono.fs.ekey.application;

import android.util.Log;

import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.ViewId;

class DummyView implements IView {

	/**
	 * Used only in the warning text.
	 */
	private int viewId;
	
	public DummyView(int viewId) {
		this.viewId = viewId;
	}
	
	private void logMethod(String method) {
		Log.w("eKEY", "--- WARNING --- Method " + method + " called on DummyView with Id: " + viewId + " (" + ViewId.getViewName(viewId) + ")");
	}
	
	public void beginInitView(Object object) {
		logMethod("beginInitView");
	}

	public void hideView() {
		logMethod("hideView");
	}

	public void initView(Object object) {
		logMethod("initView");
	}

	public void refreshView() {
		logMethod("refreshView");
	}

	public void showView() {
		logMethod("showView");
	}

}
