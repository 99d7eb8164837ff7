package com.brivono.fs.ekey.ui;

import android.view.Window;

/**
 * Base class for dialog windows, shown without a title bar.
 */
public abstract class DialogViewActivity extends ViewActivityBase {
	
	protected boolean useCustomTitleBar () {
		return false;
	}
	
	protected String getViewTitle () {
		return "";
	}
	
	/**
	 * Must run before setContentView, or Android rejects the window feature request.
	 */
	protected void initView (Object object) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
