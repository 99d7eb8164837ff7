package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListItems;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

/**
 * When extended provides a scroll view for editing a keybox
 */
public abstract class EKEditKeyboxBaseActivity extends EKListViewActivity {

    /** Button to delete this device snapshot*/
    private Button deleteButton;

    /** Button to view activity of this device snapshot. */
    private Button readButton;

    /** Button to initiate the programming of this device snapshot. */
    private Button programButton;

    /** The serial number of the device associated with this activity. */
    protected long deviceSerialNumber;

    /** Listing the snapshot relates to. */
    protected EKListing listing;

    /** Snapshot containing all current details for the programmed items. */
    protected EKDeviceSnapshot snapshot;

    /** Whether any data has been changed by any of the functions of this activity. */
    protected boolean didChangeData = false;

    /**
     * Checks if the list of inputs have been modified.
     * @return True if one or more user inputs were changed.
     */
    private boolean isListDataValid() {
        // "Valid" here means at least one input differs from its original value. Together with
        // isListDataComplete, this gates the program button.
        return EKListItems.hasAnyValueChanged(listData);
    }

    /**
     * Checks if all of the user's inputs were filled out.
     * @return True if all of the user's inputs were filled out.
     */
    private boolean isListDataComplete() {
        return EKListItems.allInputsValid(listData);
    }

    /**
     * Called when the user confirms or denies the delete operation.
     * @param confirmed True if the operation is confirmed.
     */
    private void onDeleteConfirmed(boolean confirmed) {
        if (confirmed) {
            // The result is reported only after the store finishes deleting, through
            // onSnapshotDeleted.
            EKFramework.sharedInstance().deleteDeviceSnapshot(deviceSerialNumber, this::onSnapshotDeleted);
        }
    }

    /**
     * Called when the listing associated with the device is fetched from the local store.
     * @param listing The listing or null.
     */
    private void onListingLoaded(EKListing listing) {
        // The listing may be null. In that case getFullListingAddress falls back to the address
        // stored in the snapshot.
        this.listing = listing;
        buildTableContent();
    }

    /**
     * Called when the snapshot has been deleted.
     */
    private void onSnapshotDeleted() {
        // Result 2 tells the caller the snapshot was deleted.
        finishWithResult(2);
    }

    /**
     * Called when the delete button is clicked.
     * @param view The view which was clicked.
     */
    private void onDeleteClicked(View view) {
        handleDeleteClicked();
    }

    /**
     * Called when the view activity button is clicked.
     * @param view The view which was clicked.
     */
    private void onViewActivityClicked(View view) {
        handleViewActivityClicked();
    }

    /**
     * Called when the program button is clicked.
     * @param view The view which was clicked.
     */
    private void onProgramClicked(View view) {
        // The subclass reads the inputs before saveAllItems updates the items' cached values, so
        // the request is built from the edited values.
        handleProgramClicked();

        // Force all items to update their value caches.
        EKListItems.saveAllItems(listData);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the snapshot is loaded from the local store.
     * @param snapshot The snapshot data.
     */
    private void onSnapshotLoaded(EKDeviceSnapshot snapshot) {
        this.snapshot = snapshot;
        // The listing is looked up only when the snapshot has a non-empty getMlsId(). Otherwise
        // the table is built straight away with no listing.
        if (snapshot != null && UUString.isNotEmpty(snapshot.getMlsId())) {
            EKFramework.sharedInstance().getListingOnly(this.snapshot.getMlsId(),
                    this::onListingLoaded);
        }
        else {
            // A null snapshot also ends up here and leaves the list empty.
            buildTableContent();
        }
    }

    /**
     * Retrieves the resource identifier for the title of the button that programs this device.
     * @return Resource identifier for the program button's title.
     */
    @StringRes
    abstract int getProgramButtonTextResId();

    /**
     * Returns the activity title resource identifier.
     * @return The string resource identifier used for the activity's title.
     */
    @Override
    protected int getTitleResourceId() {
        return R.string.program_keybox;
    }

    /**
     * Clears the table and places detail items in the list view.
     */
    protected void buildTableContent() {
        listData.clear();
        // buildSnapshotTableContent is only called with a non-null snapshot, matching its NonNull
        // contract.
        if (snapshot != null) {
            // Add items based upon the data in the specified snapshot.
            EKListItem item = new EKListItem(
                    R.layout.list_multiline_link_item,
                    getFullListingAddress(),
                    null);
            listData.add(item);
            buildSnapshotTableContent(snapshot);
            listData.add(new EKListSectionFooterItem());
        }
        listAdapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Retrieves the formatted full address of the listing if available.  If the listing
     * associated to the snapshot doesn't exist the stored value in the snapshot is used. If
     * neither is available an empty string is returned.
     * @return The listing address.
     */
    protected String getFullListingAddress() {
        // Example: a listing whose formatted address is empty still falls back to the snapshot's
        // stored address.
        String listingAddress = "";
        if (listing != null) {
            listingAddress = EKStrings.formatMultilineAddress(listing);
        }

        if (UUString.isEmpty(listingAddress) && snapshot != null) {
            listingAddress = snapshot.getListingAddress();
        }

        return listingAddress;
    }

    /**
     * Builds the form data items for the snapshot.
     * @param snapshot The snapshot to build the content from which must not be null.
     */
    protected abstract void buildSnapshotTableContent(@NonNull EKDeviceSnapshot snapshot);

    /**
     * Triggered when the user presses the delete button.  The default implementation
     * prompts the user with a confirmation.
     */
    protected void handleDeleteClicked() {
        askYesNoQuestion(R.string.delete_keybox_confirmation_question, this::onDeleteConfirmed);
    }

    /**
     * Called when a field's value is changed.
     * @param value The value which was changed.
     */
    protected void handleTextChanged(String value) {
        updateButtons();
    }

    /**
     * Called when the user presses the view activity button.
     */
    protected void handleViewActivityClicked() {
        Bundle extras = new Bundle();
        extras.putLong(EKKeyboxActivityListActivity.EXTRA_DEVICE_SERIAL_NUMBER,
                deviceSerialNumber);
        launchActivityPush(EKKeyboxActivityListActivity.class, extras);
    }

    @Override
    protected boolean refreshUiOnSyncComplete() {
        return false;
    }

    /**
     * Triggered when the program snapshot button is clicked.  The subclass implements this method
     * to launch the appropriate Program Snapshot activity.
     */
    abstract void handleProgramClicked();

    /**
     * Triggered when the navigation header back button is pressed.
     */
    @Override
    public void onNavBack() {
        // Result 3 reports that something changed here, such as a program request, even without a
        // save. Otherwise the result is 0.
        if (didChangeData) {
            finishWithResult(3);
        }
        else {
            finishWithResult(0);
        }
    }

    @Override
    public void setupContent() {
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        listViewFooter.addView(buttonToolbar);

        // The buttons are created before the snapshot load starts, because updateButtons uses
        // programButton whenever the table is built.
        deleteButton = buttonToolbar.addButton(R.string.delete);
        readButton = buttonToolbar.addButton(R.string.read);
        programButton = buttonToolbar.addButton(getProgramButtonTextResId());

        deleteButton.setOnClickListener(this::onDeleteClicked);
        readButton.setOnClickListener(this::onViewActivityClicked);
        programButton.setOnClickListener(this::onProgramClicked);

        // Get data from context
        deviceSerialNumber = -1L;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.DEVICE_SERIAL_NUMBER)) {
                // -1 marks "no serial number", both as the default and when the extra is absent.
                deviceSerialNumber = intent.getLongExtra(EKExtra.DEVICE_SERIAL_NUMBER,
                        -1L);
            }
        }
        if (deviceSerialNumber == -1L) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a device serial number.");
            finish();
        }

        // Load the snapshot
        listData.clear();
        // The table is built later, in onSnapshotLoaded. The list is cleared first so no stale
        // rows show in the meantime.
        EKFramework.sharedInstance().getDeviceSnapshot(deviceSerialNumber,
                this::onSnapshotLoaded);

        // Check to see if there is any device activity.
        if (EKFramework.sharedInstance().hasDeviceActivity(deviceSerialNumber)) {
            // Device activity is checked once here and not rechecked when the snapshot loads.
            readButton.setEnabled(true);
        }
        else {
            readButton.setEnabled(false);
        }
    }

    /**
     * Updates the state of all the button widgets.
     */
    protected void updateButtons() {
        // Program needs at least one changed input and every input valid.
        programButton.setEnabled(isListDataValid() && isListDataComplete());
    }
}
