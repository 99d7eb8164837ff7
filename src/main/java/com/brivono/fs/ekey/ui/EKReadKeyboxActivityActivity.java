/*
 * Runs the keybox read-activity device operation. The listener callback beginReadKeyboxActivity
 * receives a battery identifier and a full-upload flag, shows the discovery prompt, and hands the
 * request to the shared framework with this activity as the receiver of results. On success the
 * base success handling runs first. The status area is then scheduled to hide, and the keybox
 * activity list opens for the serial number reported by the session summary.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.fragments.EKKeyboxOperationInputFragment;
import com.brivono.fs.ekey.ui.fragments.EKReadKeyboxActivityInputFragment;

public class EKReadKeyboxActivityActivity extends DeviceOperationActivity implements EKReadKeyboxActivityInputFragment.Listener {


    // -- Protected --

    @Override
    protected void handleOperationSuccess(@NonNull EKDeviceSessionSummary deviceSessionSummary) {

        // override & call super first...
        super.handleOperationSuccess(deviceSessionSummary);

        hideStatusContainerAfterDelay();
        Bundle extras = new Bundle();
        extras.putLong(EKKeyboxActivityListActivity.EXTRA_DEVICE_SERIAL_NUMBER, deviceSessionSummary.getDeviceSerialNumber());
        // The serial number travels as a long extra under the list screen's own key, which is the
        // key that screen reads.
        this.launchActivityPush(EKKeyboxActivityListActivity.class, extras);
    }

    @Override
    public void setContentView(int layout) {
        super.setContentView(layout);
    }

    @NonNull
    protected EKDeviceAction getAction() {
        return EKDeviceAction.ReadActivity;
    }

    protected int getTitleResourceId() {
        return R.string.read_activity;
    }

    @NonNull
    protected EKKeyboxOperationInputFragment createInitialFragment() {
        return EKReadKeyboxActivityInputFragment.newInstance();
    }

    public void beginReadKeyboxActivity(@NonNull String batteryIdentifier, boolean fullyUpload) {
        showDiscoveryPrompt();
        EKFramework.sharedInstance().readKeyboxActivity(batteryIdentifier, fullyUpload, userSessionId, this);
    }

}
