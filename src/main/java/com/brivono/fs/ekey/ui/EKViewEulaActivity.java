package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKWebViewActivity;

/**
 * Shows the EULA from its remote link with no local content file. It returns false from
 * shouldCheckAuthorizationOnResume, so that check is skipped when the page resumes.
 */
public class EKViewEulaActivity extends EKWebViewActivity {

    // region Constructors
    public EKViewEulaActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected String getRemoteUrl() {
        return getResources().getString(R.string.eula_link);
    }

    @Override
    protected String getContentFileName() {
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.eula_title;
    }

    @Override
    protected boolean shouldCheckAuthorizationOnResume() {
        return false;
    }
    // endregion

}
