/*
 * Shows a snapshot of one device, identified by a serial number passed as a long intent extra,
 * inside a fragment container. The work is done in the setContentView override, after the base
 * class has set the layout: it reads the serial, puts an EKDeviceSnapshotFragment for it into the
 * container and titles the header with the serial.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKFragmentViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKDeviceSnapshotFragment;

import uu.toolbox.logging.UULog;

public class EKViewKeyboxSnapshotActivity extends EKFragmentViewActivity {

    // region Variables
    protected long deviceSerialNumber;
    // endregion

    // region Constructors
    public EKViewKeyboxSnapshotActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected int getTitleResourceId() {
        // The header title comes from the serial number set in setContentView rather than from a
        // string resource.
        return -1;
    }

    @Override
    public void setContentView(int layoutResourceID) {
        super.setContentView(layoutResourceID);

        // Now we can do extra stuff.
        deviceSerialNumber = -1;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.DEVICE_SERIAL_NUMBER)) {
                deviceSerialNumber = intent.getLongExtra(EKExtra.DEVICE_SERIAL_NUMBER, -1);
            }
        }

        // -1 marks a missing serial, both as the starting value and as the extra's default; in
        // that case the error is logged and finish() is requested.
        if (deviceSerialNumber == -1) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a device serial number.");
            finish();
        }

        EKDeviceSnapshotFragment fragment = EKDeviceSnapshotFragment.newInstance(deviceSerialNumber, -1, false, false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container; the tag lets this one be looked
        // up later with findFragmentByTag.
        transaction.replace(R.id.contentFragmentContainer, fragment, "DeviceSnapshotDetails");
        transaction.commit();

        // The serial is shown in decimal, so 40123 becomes "40123".
        navHeader.setTitle(String.valueOf(deviceSerialNumber));
    }
    // endregion

}
