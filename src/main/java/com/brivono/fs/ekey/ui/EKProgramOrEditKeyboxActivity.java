/*
 * Offers a choice, for one keybox serial number, between editing it as a soft keybox and
 * programming it as a hard keybox. setContentView reads the serial from the intent, finishing if
 * it is absent, and shows it as the navigation title. setupContent shows the choice fragment,
 * whose listener callbacks launch the matching editor with the serial number and wait for a
 * result. Result codes 2 or 4 from the editor are passed back to this activity's caller and close
 * it; other codes keep it open.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKFragmentViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKProgramOrEditKeyboxFragment;

import java.util.Locale;

import uu.toolbox.logging.UULog;

public class EKProgramOrEditKeyboxActivity extends EKFragmentViewActivity implements EKProgramOrEditKeyboxFragment.Listener {

    /**
     * -1 marks a serial number that was not supplied in the intent.
     */
    private long deviceSerialNumber;

    private void onEditorResult(int resultCode, Intent data) {
        // Only codes 2 and 4 are passed back: an editor returning 2 makes this activity set result
        // 2 and finish, while a result of 0 leaves it open.
        if (resultCode == 2 || resultCode == 4) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onCancelClicked() {
        onNavBack();
    }

    @Override
    public void onEditClicked() {
        launchEditorForResult(EKEditSoftKeyboxActivity.class);
    }

    @Override
    public void onProgramKeyboxClicked() {
        launchEditorForResult(EKEditHardKeyboxActivity.class);
    }

    private void launchEditorForResult(Class<?> activityClass) {
        Bundle args = new Bundle();
        args.putLong(EKExtra.DEVICE_SERIAL_NUMBER, deviceSerialNumber);
        // Both editors receive the serial number under EKExtra.DEVICE_SERIAL_NUMBER and report
        // back through onEditorResult with request code 12345.
        launchActivityPushForResult(activityClass, args, 12345, this::onEditorResult);
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);

        // parse our launch parameters
        deviceSerialNumber = -1L;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.DEVICE_SERIAL_NUMBER)) {
                deviceSerialNumber = intent.getLongExtra(EKExtra.DEVICE_SERIAL_NUMBER, -1L);
            }
        }

        // ensure we have all the correct parameters
        if (deviceSerialNumber == -1L) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a device serial number.");
            finish();
        }

        // show the device serial number as the nav header title
        navHeader.setTitle(String.format(Locale.getDefault(), "%d", deviceSerialNumber));
    }

    @Override
    public void setupContent() {

        // show the fragment
        EKProgramOrEditKeyboxFragment fragment = EKProgramOrEditKeyboxFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Unlike the device operation screens, this replace uses no custom animations.
        transaction.replace(R.id.contentFragmentContainer, fragment, "FragmentContent");
        transaction.commit();
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.program_or_edit_keybox;
    }
}
