package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKWebViewActivity;

/**
 * Opens the fixed base address under the supraweb title. Unlike EKViewSuprawebActivity, it does
 * not override shouldCheckAuthorizationOnResume.
 */
public class EKViewSuprawebBaseActivity extends EKWebViewActivity {

    // region Constructors
    public EKViewSuprawebBaseActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected String getRemoteUrl() {
        final String SUPPORT_URL_BASE = "https://web.vendor.example";
        return SUPPORT_URL_BASE;
    }

    @Override
    protected String getContentFileName() {
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.supraweb_title;
    }
    // endregion

}
