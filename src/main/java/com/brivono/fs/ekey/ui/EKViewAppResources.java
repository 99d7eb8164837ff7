package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKWebViewActivity;

/**
 * Help screen that loads the remote support page named by a string resource. No bundled content
 * file is used, so null is returned.
 */
public class EKViewAppResources extends EKWebViewActivity {

    // region Constructors
    public EKViewAppResources () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected String getRemoteUrl() {
        return getString(R.string.supra_support_raw_url);
    }

    @Override
    protected String getContentFileName() {
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.about_item_help;
    }
    // endregion

}
