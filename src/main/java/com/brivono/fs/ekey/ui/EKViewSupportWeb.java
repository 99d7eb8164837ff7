package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKWebViewActivity;

/**
 * Page for the about screen's web item. The address comes from the constant below, and no bundled
 * content file is used.
 */
public class EKViewSupportWeb extends EKWebViewActivity {

    // region Constructors
    public EKViewSupportWeb () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected String getRemoteUrl() {
        getString(R.string.support_web);
        final String SUPPORT_URL_BASE = "http://www.vendor.example/Pages/Home.aspx";
        return SUPPORT_URL_BASE;
    }

    @Override
    protected String getContentFileName() {
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.about_item_web;
    }
    // endregion

}
