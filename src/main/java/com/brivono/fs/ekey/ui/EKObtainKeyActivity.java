/*
 * Drives an obtain-key keybox operation. The input fragment calls beginObtainKey, which shows the
 * discovery prompt, keeps the pin and optional CBS input, and passes the request to the shared
 * EKFramework with this activity as the callback. Results come back through handleOperationFailed
 * and handleOperationSuccess: a missing CBS code opens a dialog, and a wrong pin clears the stored
 * pin. Success saves the pin, then either swaps in a data-at-the-door chooser or closes after a
 * delay. Between onStart and onStop a device scan feeds the initial fragment's multi-box list, and
 * dkBeginObtainKey reuses the kept pin and CBS value for a chosen device.
 */
package com.brivono.fs.ekey.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.fragments.EKDataAtTheDoorDetailFragment;
import com.brivono.fs.ekey.ui.fragments.EKDataAtTheDoorFragment;
import com.brivono.fs.ekey.ui.fragments.EKKeyboxOperationInputFragment;
import com.brivono.fs.ekey.ui.fragments.EKObtainKeyInputFragment;
import com.brivono.fs.ekey.ui.widgets.EKAlert;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRError;

import java.util.ArrayList;

import uu.toolbox.core.UUString;

public class EKObtainKeyActivity extends DeviceOperationActivity implements EKObtainKeyInputFragment.Listener,
                                                                            EKDataAtTheDoorFragment.Listener,
                                                                            EKKeyboxOperationInputFragment.Listener {

    /**
     * Set by beginObtainKey and read again by dkBeginObtainKey and handleOperationSuccess; success
     * persists it through the framework and then sets it to null.
     */
    private String pin; // save the pin for save preferences later on
    /**
     * CBS input sent with the last attempt; when it is empty, a WrongCbsCode failure opens the CBS
     * input dialog instead of taking the normal failure path.
     */
    private String cbsInputValue;
    /**
     * Tracking record id from the last successful session, -1 until then; dataAtTheDoorSelected
     * passes it to the framework when a listing is chosen.
     */
    private long trackingRecordId = -1;

    @Override
    protected int getTitleResourceId() {
        return R.string.obtain_key;
    }

    @NonNull
    @Override
    protected EKKeyboxOperationInputFragment createInitialFragment() {
        return EKObtainKeyInputFragment.newInstance();
    }

    @NonNull
    @Override
    protected EKDeviceAction getAction() {
        return EKDeviceAction.ObtainKey;
    }

    @Override
    public void beginObtainKey(@NonNull String pin, @Nullable String cbsInput) {
        // The prompt is shown before the framework call so it is already up while discovery runs.
        showDiscoveryPrompt();

        // save off our pin for later
        this.pin = pin;
        this.cbsInputValue = cbsInput;

        // perform the obtain key
        EKFramework framework = EKFramework.sharedInstance();
        framework.obtainKey(pin, cbsInput, userSessionId, this);
    }

    /**
     * Receives the code entered in the CBS dialog and restarts the operation through the input
     * fragment; the cast relies on createInitialFragment returning an EKObtainKeyInputFragment.
     */
    public void handleCbsInput(@NonNull String cbsInput) {
        EKObtainKeyInputFragment obtainKeyFragment = (EKObtainKeyInputFragment)initialFragment;
        obtainKeyFragment.beginOperation(cbsInput);
    }

    @Override
    protected void handleOperationFailed(@NonNull EKDeviceSessionSummary summary) {

        // A WrongCbsCode error prompts for a code only when none was sent; if a code was already
        // supplied, the error goes through the normal failure handling like any other exit code.
        if (UUString.isEmpty(cbsInputValue) && summary.exitCode == EKErrorCode.WrongCbsCode) {
            EKAlert.showCbsInputDialog(this, summary);
        }
        else {

            // a pin error, better erase what is saved
            if (summary.exitCode == EKErrorCode.IncorrectPin) {
                EKFramework.sharedInstance().clearPin();
            }

            super.handleOperationFailed(summary);
        }
    }

    @Override
    protected void handleOperationSuccess(@NonNull EKDeviceSessionSummary summary) {
        super.handleOperationSuccess(summary);

        // save our tracking record id
        trackingRecordId = summary.getTrackingRecordId();

        // save off our pin
        EKFramework framework = EKFramework.sharedInstance();
        // The pin is persisted only after a successful operation, and the in-memory copy is then
        // dropped.
        framework.savePin(pin);
        pin = null;

        // monitor end of showing
        framework.monitorEndOfShowing(summary);

        // if we can load data at the door, do so
        if (framework.canLoadDataAtTheDoor(summary)) {
            EKDataAtTheDoorFragment fragment = EKDataAtTheDoorFragment.newInstance(summary.getDeviceSerialNumber());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.contentFragmentContainer, fragment, "DataAtTheDoorChooser");
            transaction.commit();
        }
        else {
            initialFragment.hideEverything();
            finishAfterDelay();
        }
    }

    /**
     * Callback from the chooser; a null listing means none was chosen, so the record is saved
     * without attaching a listing or updating its listing id.
     */
    @Override
    public void dataAtTheDoorSelected(@NonNull EKDataAtTheDoor dataAtTheDoor, @Nullable EKListing listing) {

        // set up our listing id based on what was selected
        if (listing != null) {
            dataAtTheDoor.setSelectedListing(listing);

            // pass off our listing id to the framework
            EKFramework.sharedInstance().updateDataAtTheDoorListingId(dataAtTheDoor, trackingRecordId);
        }

        // save off the most recent datd
        EKFramework.sharedInstance().saveLastDataAtTheDoor(dataAtTheDoor);

        // if the datd has data, show the datd details screen
        if (dataAtTheDoor.hasData()) {
            hideStatusContainerAfterDelay();

            // The detail screen is shown only inside the refresh callback, using the listing it
            // hands back; the listing passed in may be null.
            EKFramework.sharedInstance().refreshRecommendedTo(listing, listingUpdated -> showDataAtTheDoorDetail(dataAtTheDoor, listingUpdated));
        }
    }

    @Override
    public void dkBeginObtainKey(@NonNull TRDevice device) {
        // Starts the operation on a specific scanned device, using the pin and CBS value captured
        // by beginObtainKey.
        EKFramework.sharedInstance().dkObtainKey(device, pin, cbsInputValue, userSessionId, this);
    }

    @Override
    public void noDataAtTheDoorToShow() {
        // Same closing path as a success that has no data at the door.
        initialFragment.hideEverything();
        finishAfterDelay();
    }

    /**
     * Replaces the content container with the detail fragment under the tag "DataAtTheDoorDetail",
     * using the same slide animations as the chooser.
     */
    private void showDataAtTheDoorDetail(EKDataAtTheDoor dataAtTheDoor, EKListing listingAtKeyboxSerialNumber) {
        EKDataAtTheDoorDetailFragment fragment = EKDataAtTheDoorDetailFragment.newInstance(dataAtTheDoor, listingAtKeyboxSerialNumber);

        // show the fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.contentFragmentContainer, fragment, "DataAtTheDoorDetail");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // scan for supported devices being advertised
        EKFramework.sharedInstance().dkStartScan((trDevices, error) -> updateDeviceList(trDevices, error));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop the bluetooth scanner
        EKFramework.sharedInstance().dkStopScan();
    }

    /**
     * Hands each scan result's device list straight to the initial fragment's multi-box list.
     */
    private void updateDeviceList(ArrayList<TRDevice> trDevices, TRError error) {
        initialFragment.updateMultiBoxListDevices(trDevices);
    }
}
