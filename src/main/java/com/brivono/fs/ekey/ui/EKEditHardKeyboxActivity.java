/*
 * Edits the settings of a hard keybox and passes them on for programming. The base activity loads
 * the device snapshot and calls buildSnapshotTableContent. That method lazily creates the editable
 * items from the snapshot and lists them below read-only details such as serial number, program
 * date and battery. Each item's change callback ends in updateButtons, so the program button
 * tracks whether anything changed and all inputs are valid. Clicking program copies the current
 * item values into a memory snapshot and opens the programming activity with it.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.device.EKDeviceMemorySnapshot;
import com.brivono.fs.ekey.framework.device.EKTimeAccess;
import com.brivono.fs.ekey.ui.core.EKEditCbsCodeItem;
import com.brivono.fs.ekey.ui.core.EKEditShackleCodeListItem;
import com.brivono.fs.ekey.ui.core.EKEditTimeAccessListItem;
import com.brivono.fs.ekey.ui.core.EKListCheckboxItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListingDetailItem;

import uu.toolbox.logging.UULog;

/**
 * Activity allowing configuration of a hard keybox.
 */
public class EKEditHardKeyboxActivity extends EKEditKeyboxBaseActivity {

    // Bound data items
    private EKEditShackleCodeListItem shackleCodeItem;
    private EKEditCbsCodeItem cbsCodeItem;
    private EKListCheckboxItem feedbackItem;
    private EKListCheckboxItem timedAccessItem;
    private EKEditTimeAccessListItem weekdayAccessItem;
    private EKEditTimeAccessListItem saturdayAccessItem;
    private EKEditTimeAccessListItem sundayAccessItem;

    /**
     * Creates and returns a new checkbox item
     * @param labelId The item's resource id.
     * @param checked The value of the checkbox.
     * @return A new checkbox item.
     */
    private EKListCheckboxItem createCheckboxItem(int labelId, boolean checked) {
        EKEditHardKeyboxActivity me = this;
        // Every checkbox made here reports to onCheckboxChanged, which only refreshes the button
        // state.
        return new EKListCheckboxItem(
                R.layout.listing_detail_checkbox_item,
                labelId, checked,
                me::onCheckboxChanged);
    }

    /**
     * Initializes all of the bound form items.
     */
    private void initItems() {

        // Init the shackle code item.
        if (shackleCodeItem == null) {
            // Each null check means creation happens only on the first build. Later rebuilds, such
            // as after toggling timed access, reuse the same instances, so typed edits and their
            // changed state survive the rebuild.
            shackleCodeItem = new EKEditShackleCodeListItem(
                    this,
                    snapshot.getShackleCode(),
                    this::handleTextChanged);
        }

        // Pairs a required flag with a code. The flag reports through onCheckboxChanged and code
        // edits through handleTextChanged, so both refresh the program button.
        if (cbsCodeItem == null) {
            EKEditHardKeyboxActivity me = this;
            cbsCodeItem = new EKEditCbsCodeItem(
                    snapshot.isRequireCbs(),
                    snapshot.getCbsCode(),
                    me::onCheckboxChanged,
                    this::handleTextChanged);
        }
        if (feedbackItem == null) {
            feedbackItem = createCheckboxItem(
                    R.string.require_feedback,
                    snapshot.isRequireFeedback());
        }
        if (timedAccessItem == null) {
            timedAccessItem = createCheckboxItem(
                    R.string.timed_access,
                    snapshot.isTimedAccessEnabled());
            // Timed access changes go to onTimedAccessToggled, which also rebuilds the table so
            // the day rows pick up the new enabled state.
            timedAccessItem.setListener(this::onTimedAccessToggled);
        }
        // The three day rows start from the snapshot's weekday, Saturday and Sunday windows.
        // handleProgramClicked writes them back in that order as timeAccess1, timeAccess2 and
        // timeAccess3.
        if (weekdayAccessItem == null) {
            EKEditHardKeyboxActivity me = this;
            weekdayAccessItem = new EKEditTimeAccessListItem(
                    this,
                    R.string.weekday,
                    R.string.weekday_start_dialog_title,
                    R.string.weekday_end_dialog_title,
                    124,
                    snapshot.weekdayTimeAccess(), me::onTimeAccessChanged);
        }

        if (saturdayAccessItem == null) {
            EKEditHardKeyboxActivity me = this;
            saturdayAccessItem = new EKEditTimeAccessListItem(
                    this,
                    R.string.saturday,
                    R.string.saturday_start_dialog_title,
                    R.string.saturday_end_dialog_title,
                    1,
                    snapshot.saturdayTimeAccess(),
                    me::onTimeAccessChanged);
        }

        if (sundayAccessItem == null) {
            EKEditHardKeyboxActivity me = this;
            sundayAccessItem = new EKEditTimeAccessListItem(
                    this,
                    R.string.sunday,
                    R.string.sunday_start_dialog_title,
                    R.string.sunday_end_dialog_title,
                    2,
                    snapshot.sundayTimeAccess(),
                    me::onTimeAccessChanged);
        }
    }

    /**
     * Called when one of the checkbox inputs value changes.
     * @param value The new value.
     */
    private void onCheckboxChanged(Boolean value) {
        // Only the button state is refreshed here; the values stay in the items until program is
        // clicked.
        updateButtons();
    }

    /**
     * Called when a time access traits change.
     * @param value The new time access values.
     */
    private void onTimeAccessChanged(EKTimeAccess value) {
        updateButtons();
    }

    /**
     * Called when the user toggles the timed access switch.
     * @param toggled True if the user turned on timed access.
     */
    private void onTimedAccessToggled(Boolean toggled) {
        // Call the standard on changed method.
        onCheckboxChanged(toggled);
        // The rebuild clears and refills listData through the base class.
        // buildSnapshotTableContent then reads the new checkbox value to enable or disable the day
        // rows.
        buildTableContent();
    }

    @Override
    int getProgramButtonTextResId() {
        // The base class labels the toolbar's third button with this string when it sets up its
        // content.
        return R.string.program;
    }

    @Override
    protected void buildSnapshotTableContent(@NonNull EKDeviceSnapshot snapshot) {
        // Items must exist before they are added. The base class has already cleared listData and
        // added the address row, and it appends the footer after this returns.
        initItems();

        listData.add(new EKListSectionHeaderItem(R.string.keybox_details));
        listData.add(new EKListDividerItem());
        listData.add(new EKListingDetailItem(
                R.string.keybox_serial_number,
                String.valueOf(snapshot.getSerialNumber())));
        listData.add(new EKListDividerItem());
        listData.add(new EKListingDetailItem(
                R.string.program_date,
                EKStrings.formatDateOnly(snapshot.getMoreRecentHardwareProgrammingDate())));
        listData.add(new EKListDividerItem());
        listData.add(new EKListingDetailItem(
                R.string.battery,
                EKStrings.formatPercent(snapshot.getBatteryPercent())));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.keybox_settings));
        listData.add(new EKListDividerItem());
        listData.add(shackleCodeItem);
        listData.add(new EKListDividerItem());
        listData.add(cbsCodeItem);
        listData.add(new EKListDividerItem());
        listData.add(feedbackItem);
        listData.add(new EKListDividerItem());
        listData.add(timedAccessItem);
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.access_hours));
        listData.add(new EKListDividerItem());

        // Reads the live checkbox rather than the snapshot, so a toggle the user has not yet
        // programmed takes effect. With timed access off, the three rows are still listed but
        // their input is disabled.
        boolean timedAccessEnabled = timedAccessItem.getValue();
        weekdayAccessItem.setInputEnabled(timedAccessEnabled);
        saturdayAccessItem.setInputEnabled(timedAccessEnabled);
        sundayAccessItem.setInputEnabled(timedAccessEnabled);

        listData.add(weekdayAccessItem);
        listData.add(new EKListDividerItem());
        listData.add(saturdayAccessItem);
        listData.add(new EKListDividerItem());
        listData.add(sundayAccessItem);
        listData.add(new EKListDividerItem());
    }

    /**
     * Called when the program snapshot button is clicked.
     */
    @Override
    protected void handleProgramClicked() {
        UULog.debug(getClass(), "handleProgramClicked", "Program Snapshot clicked");
        // Build a memory snapshot from the current inputs.
        EKDeviceMemorySnapshot memorySnapshot = new EKDeviceMemorySnapshot();
        // Values come from the current items rather than the loaded snapshot, so edits not yet
        // programmed are what gets sent.
        memorySnapshot.serialNumber = deviceSerialNumber;
        memorySnapshot.shackleCode = shackleCodeItem.getCurrentValue();
        memorySnapshot.setFeedbackRequired(feedbackItem.getValue());
        memorySnapshot.setCbsRequired(cbsCodeItem.getCheckedValue());
        memorySnapshot.setTimeAccessEnabled(timedAccessItem.getValue());
        memorySnapshot.timeAccess1.copy(weekdayAccessItem.getValue());
        memorySnapshot.timeAccess2.copy(saturdayAccessItem.getValue());
        memorySnapshot.timeAccess3.copy(sundayAccessItem.getValue());
        memorySnapshot.cbsCode = cbsCodeItem.getCurrentStringValue();

        // Indicate that the snapshot values have changed.
        didChangeData = true;
        // didChangeData, set just above, makes the base onNavBack finish with result 3 instead of
        // 0. After this method returns, the base click handler calls saveAllItems on the list and
        // notifies the adapter.
        Bundle extras = new Bundle();
        extras.putParcelable(EKProgramKeyboxActivity.EXTRA_MEMORY_SNAPSHOT, memorySnapshot);
        launchActivityPush(EKProgramKeyboxActivity.class, extras);
    }

    @Override
    protected int getTitleResourceId() {
        // Returns the same title resource as the base class default.
        return R.string.program_keybox;
    }
}
