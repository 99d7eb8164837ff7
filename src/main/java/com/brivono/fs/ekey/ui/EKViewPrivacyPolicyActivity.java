package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKWebViewActivity;

/**
 * Shows the privacy policy from its remote URL with no local content file. It returns false from
 * shouldCheckAuthorizationOnResume, so that check is skipped on resume.
 */
public class EKViewPrivacyPolicyActivity extends EKWebViewActivity {

    // region Constructors
    public EKViewPrivacyPolicyActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected String getRemoteUrl() {
        return getResources().getString(R.string.privacy_policy_url);
    }

    @Override
    protected String getContentFileName() {
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.privacy_policy_title;
    }

    @Override
    protected boolean shouldCheckAuthorizationOnResume() {
        return false;
    }
    // endregion

}
