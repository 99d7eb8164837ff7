package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.ui.core.EKWebViewActivity;

/**
 * Loads the URL built by EKStrings under the supraweb title. It skips the authorization check on
 * resume and has no local content file.
 */
public class EKViewSuprawebActivity extends EKWebViewActivity {

    // region Constructors
    public EKViewSuprawebActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected String getRemoteUrl() {
        return EKStrings.getSuprawebUrl();
    }

    @Override
    protected String getContentFileName() {
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.supraweb_title;
    }

    @Override
    protected boolean shouldCheckAuthorizationOnResume() {
        return false;
    }
    // endregion

}
