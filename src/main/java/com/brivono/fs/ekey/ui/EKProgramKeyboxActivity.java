/*
 * Programs a keybox from a device memory snapshot passed in the intent. setContentView reads the
 * snapshot extra and finishes the activity if it is missing. The input fragment's beginReadKeybox
 * then shows the discovery prompt and sends the pin and snapshot to EKFramework.programKeybox,
 * with this activity as the callback. On success the shared handling runs, the status hides after
 * a delay, and a device snapshot fragment for the programmed device replaces the content.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.device.EKDeviceMemorySnapshot;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.fragments.EKDeviceSnapshotFragment;
import com.brivono.fs.ekey.ui.fragments.EKKeyboxOperationInputFragment;
import com.brivono.fs.ekey.ui.fragments.EKReadKeyboxInputFragment;

import uu.toolbox.logging.UULog;

public class EKProgramKeyboxActivity extends DeviceOperationActivity implements EKReadKeyboxInputFragment.Listener {

    // memory snapshot sent as an activity extra
    public static final String EXTRA_MEMORY_SNAPSHOT = EKProgramKeyboxActivity.class.getName() + "_memorySnapshot";

    // state information
    private EKDeviceMemorySnapshot memorySnapshot;

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);

        // get our activity parameters
        memorySnapshot = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_MEMORY_SNAPSHOT)) {
                memorySnapshot = intent.getParcelableExtra(EXTRA_MEMORY_SNAPSHOT);
            }
        }

        // ensure we have a memory snapshot
        if (memorySnapshot == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a memory snapshot.");
            finish();
        }
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.program_keybox_title;
    }

    @NonNull
    @Override
    protected EKKeyboxOperationInputFragment createInitialFragment() {
        return EKReadKeyboxInputFragment.newInstance();
    }

    @NonNull
    @Override
    protected EKDeviceAction getAction() {
        return EKDeviceAction.ProgramKeybox;
    }

    @Override
    protected void handleOperationSuccess(@NonNull EKDeviceSessionSummary summary) {
        super.handleOperationSuccess(summary);
        // Base success handling runs first, then the status is hidden after a delay while the
        // snapshot fragment is shown.
        hideStatusContainerAfterDelay();

        // show the snapshot details
        EKDeviceSnapshotFragment fragment = EKDeviceSnapshotFragment.newInstance(summary.getDeviceSerialNumber(),
                -1,
                false,
                false);

        // The input fragment is replaced with the snapshot fragment under the tag
        // "DeviceSnapshotDetails", using slide animations.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.contentFragmentContainer, fragment, "DeviceSnapshotDetails");
        transaction.commit();
    }

    @Override
    public void beginReadKeybox(@NonNull String pin) {
        showDiscoveryPrompt();
        EKFramework.sharedInstance().programKeybox(pin, memorySnapshot, userSessionId, this);
    }
}
