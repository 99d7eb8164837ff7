/*
 * Runs a release-shackle operation. The input fragment's beginOpenShackle shows the discovery
 * prompt and passes the pin, biometric flag, reason and optional reason text to
 * EKFramework.openShackle, with this activity as the callback. On success the shared handling runs
 * and the status container hides after a delay. A device snapshot fragment built from the device
 * serial number and battery percent then replaces the content. That fragment reports back through
 * snapshotLoaded, and the activity closes after a delay only when no snapshot was loaded.
 */
package com.brivono.fs.ekey.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReason;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReasonStringType;
import com.brivono.fs.ekey.ui.fragments.EKDeviceSnapshotFragment;
import com.brivono.fs.ekey.ui.fragments.EKKeyboxOperationInputFragment;
import com.brivono.fs.ekey.ui.fragments.EKOpenShackleInputFragment;

public class EKOpenShackleActivity extends DeviceOperationActivity implements EKOpenShackleInputFragment.Listener,
                                                                              EKDeviceSnapshotFragment.Listener {

    @Override
    protected int getTitleResourceId() {
        return R.string.open_shackle;
    }

    @NonNull
    @Override
    protected EKKeyboxOperationInputFragment createInitialFragment() {
        return EKOpenShackleInputFragment.newInstance();
    }

    @NonNull
    @Override
    protected EKDeviceAction getAction() {
        return EKDeviceAction.ReleaseShackle;
    }

    @Override
    protected void handleOperationSuccess(@NonNull EKDeviceSessionSummary summary) {
        // Base success handling runs before the status is hidden and the snapshot fragment takes
        // over the content area.
        super.handleOperationSuccess(summary);
        hideStatusContainerAfterDelay();

        // show the snapshot details
        EKDeviceSnapshotFragment fragment = EKDeviceSnapshotFragment.newInstance(summary.getDeviceSerialNumber(),
                summary.getBatteryPercent(),
                true,
                false);

        // The input fragment is replaced with the snapshot fragment under the tag
        // "DeviceSnapshotDetails", using slide animations.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.contentFragmentContainer, fragment, "DeviceSnapshotDetails");
        transaction.commit();
    }

    @Override
    public void beginOpenShackle(@NonNull String pin, boolean needsBioAuth, @NonNull EKOpenShackleReason reason, @Nullable EKOpenShackleReasonStringType reasonStringType, @Nullable String reasonString) {
        showDiscoveryPrompt();

        // open the shackle
        EKFramework.sharedInstance().openShackle(pin, needsBioAuth, reason, reasonStringType, reasonString, userSessionId, this);
    }

    /**
     * Callback from the snapshot fragment; a non-null snapshot keeps the activity open so the
     * details stay on screen.
     */
    @Override
    public void snapshotLoaded(@Nullable EKDeviceSnapshot snapshot) {

        // no snapshot was loaded so close the activity
        if (snapshot == null) {
            finishAfterDelay();
        }
    }
}
