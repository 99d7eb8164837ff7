/*
 * Lets the user upgrade a legacy account once both the EULA and privacy checkboxes are ticked.
 * startUpgrade hides the buttons, locks the form, shows a progress status and calls the
 * framework's legacyAuthorize. Success shows a status message and moves to the home screen after a
 * 3000 ms timer. Failure unlocks the form, clears both boxes and shows the action button: it
 * retries when the error allows a retry, and otherwise relaunches the splash screen. A run of
 * quick taps on a hidden view opens the API host dialog.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.widgets.EKAlert;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUTimer;

/**
 * Lets the user accept the EULA and privacy policy and upgrade an account from eKey Legacy
 * authorization.
 */
public class EKLegacyAuthorizationActivity extends EKBaseActivity {

    private AppCompatButton actionButton;
    private AppCompatButton beginUpgradeButton;
    private CheckBox eulaCheckBox;
    private CheckBox privacyCheckBox;
    private AppCompatTextView eulaLabel;
    private AppCompatTextView privacyLabel;

    private boolean canRetry;
    /**
     * One random key per activity instance, passed with every status update this screen makes.
     */
    private final String statusMessageKey = UURandom.randomUuidString();

    private boolean isRetryableError(@NonNull UUError error) {
        return EKFramework.canRetryLegacyAuth(error);
    }

    @Override
    protected boolean shouldCheckAuthorizationOnResume() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legacy_authorize);
        beginUpgradeButton = findViewById(R.id.beginUpgradeButton);
        actionButton = findViewById(R.id.actionButton);

        eulaCheckBox = findViewById(R.id.agreeToEulaButton);
        privacyCheckBox = findViewById(R.id.agreeToPrivacyPolicyButton);
        eulaLabel = findViewById(R.id.agreeToEulaLabel);
        privacyLabel = findViewById(R.id.agreeToPrivacyPolicyLabel);

        // The action button stays hidden until a failed upgrade reveals it as retry or restart.
        actionButton.setVisibility(View.INVISIBLE);
        eulaCheckBox.setSelected(false);
        privacyCheckBox.setSelected(false);

        setupLinkCheckbox(
                R.string.agree_to_eula_link,
                R.string.eula_text,
                R.color.white,
                R.color.white,
                R.id.agreeToEulaLabel,
                eulaCheckBox,
                EKViewEulaActivity.class);

        setupLinkCheckbox(
                R.string.agree_to_privacy_policy_link,
                R.string.privacy_policy_link,
                R.color.white,
                R.color.white,
                R.id.agreeToPrivacyPolicyLabel,
                privacyCheckBox,
                EKViewPrivacyPolicyActivity.class);

        eulaCheckBox.setOnCheckedChangeListener(this::onEulaCheckedChanged);
        privacyCheckBox.setOnCheckedChangeListener(this::onPrivacyCheckedChanged);

        // Both boxes start unchecked, so both buttons start disabled.
        updateSubmitState();
    }

    private boolean canSubmit() {
        return isEulaChecked() && isPrivacyChecked();
    }

    private void updateSubmitState() {
        // Both buttons are enabled only when both boxes are checked; this runs on every checkbox
        // change.
        actionButton.setEnabled(canSubmit());
        beginUpgradeButton.setEnabled(canSubmit());
    }

    private boolean isEulaChecked() {
        return eulaCheckBox.isChecked();
    }

    private boolean isPrivacyChecked() {
        return privacyCheckBox.isChecked();
    }

    private void onEulaCheckedChanged(CompoundButton buttonView, boolean c) {
        updateSubmitState();
    }

    private void onPrivacyCheckedChanged(CompoundButton buttonView, boolean c) {
        updateSubmitState();
    }
    private int secretTapCount = 0;
    private long lastSecretTapTime = 0;

    /** Number of taps, made within as many seconds, that opens the API host dialog */
    private static final int secretTapsToCount = 4;

    public void onSecretClicked(View view) {
        final long now = System.currentTimeMillis();
        // The window is 1000 * 4 = 4000 ms, measured from the first tap of a series, because later
        // taps do not update lastSecretTapTime. Taps at 0, 1, 2 and 3 s reach 4 and open the
        // dialog; a tap more than 4 s after the series began starts over at 1.
        if(lastSecretTapTime == 0 || (now - lastSecretTapTime) > (1000 * secretTapsToCount)) {
            // Reset tap count
            secretTapCount = 1;
            lastSecretTapTime = now;
        } else {
            secretTapCount++;
        }
        if(secretTapCount >= secretTapsToCount) {
            EKAlert.showEditApiHostDialog(this, EKFramework.sharedInstance());
            // After the dialog opens the count drops to 0, but the window start is kept.
            secretTapCount = 0;
        }
    }

    private void switchToHome(UUTimer t, Object o) {
        Bundle extras = new Bundle();
        extras.putBoolean(EKExtra.NEEDS_TO_FULL_SYNC_ON_RESUME, true);
        // Launch arguments the splash handed on go on to home.
        extras.putParcelable(EKExtra.LAUNCH_ARGS, getIntent().getParcelableExtra(EKExtra.LAUNCH_ARGS));
        // NEW_TASK with CLEAR_TASK starts home as a fresh task, so the back button cannot return
        // here.
        launchActivityPush(EKHomeActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, extras);
    }

    private void onLegacyAuthorizeResult(UUError error) {
        if(error == null) {
            updateStatusMessage(statusMessageKey, R.string.legacy_auth_success, EKStatusBar.StatusMessageType.Success);
            scheduleSwitchToHome();
        } else {
            // false means not upgrading, so this re-enables every control. Unchecking the boxes
            // then fires the checkbox listeners, which disable both buttons again. A retry
            // therefore needs both boxes rechecked. For a non-retryable error, the action button
            // is re-enabled explicitly below.
            setFormEnabled(false);
            actionButton.setVisibility(View.VISIBLE);
            privacyCheckBox.setChecked(false);
            eulaCheckBox.setChecked(false);
            canRetry = isRetryableError(error);
            if(canRetry) {
                actionButton.setText(R.string.try_again_caps);
            } else {
                actionButton.setEnabled(true);
                actionButton.setText(R.string.activate_ekey);
            }
            updateStatusMessage(statusMessageKey, error, EKStatusBar.StatusMessageType.Error);
        }
    }

    private void setFormEnabled(final boolean isUpgrading) {
        final boolean enabled = !isUpgrading;
        eulaCheckBox.setEnabled(enabled);
        privacyCheckBox.setEnabled(enabled);
        actionButton.setEnabled(enabled);
        beginUpgradeButton.setEnabled(enabled);
        eulaLabel.setEnabled(enabled);
        privacyLabel.setEnabled(enabled);
    }

    private void scheduleSwitchToHome() {
        // Runs switchToHome once, 3000 ms after a successful upgrade.
        UUTimer.startTimer("SwitchToHome", 3000L, null, this::switchToHome);
    }

    private void startUpgrade() {
        actionButton.setVisibility(View.INVISIBLE);
        beginUpgradeButton.setVisibility(View.INVISIBLE);
        updateStatusMessage(statusMessageKey, R.string.legacy_auth_progress_text, EKStatusBar.StatusMessageType.Progress);
        // true means upgrading, so all checkboxes, labels and buttons are disabled while the
        // request is in flight.
        setFormEnabled(true);
        EKFramework.sharedInstance().legacyAuthorize(this::onLegacyAuthorizeResult);
    }

    public void onActionButtonClicked(View view) {
        // Retry:
        if(canRetry) {
            startUpgrade();
        } else { // Reset to login:
            // Restarts from the splash screen with the task cleared, so this screen is not left on
            // the back stack.
            launchActivityPush(EKSplashActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

    }

    public void onBeginUpgradeClicked(View view) {
        startUpgrade();
    }


}
