/*
 * A debug screen that lists the shared EKFramework state and lets a developer change it, as one
 * long list. setupContent is the only place rows are built: it clears listData, appends section
 * headers, dividers, read-only label rows, toggles, editable number fields and confirm-gated
 * action rows, then notifies the adapter. Values are read from the framework once, while the list
 * is built, so a row only changes when setupContent runs again. Rows that change data go through
 * ConfirmActionItem or ConfirmTimestampItem, which ask Yes/No, run an ActionCallback, and show a
 * "Done" box once the callback's completion Runnable is run.
 */
package com.brivono.fs.ekey.dev;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncGroup;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.ekey.framework.device.EKDeviceCommMode;
import com.brivono.fs.ekey.ui.EKFilePermissionsActivity;
import com.brivono.fs.ekey.ui.EKObtainKeyFeedbackActivity;
import com.brivono.fs.ekey.ui.core.EKEditableStringItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListButtonItem;
import com.brivono.fs.ekey.ui.core.EKListCheckboxItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKAlert;
import com.brivono.fs.ekey.ui.widgets.EKChoiceButtonBar;

import java.io.File;
import java.util.ArrayList;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUFile;
import uu.toolbox.core.UUInteger;
import uu.toolbox.core.UULong;
import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UUThread;
import uu.toolbox.data.UUDataCache;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UURemoteImage;
import uu.toolbox.ui.UUAlert;

public class EKDebugActivity extends EKListViewActivity
{
    /**
     * Read-only row that shows an epoch timestamp as text, formatted once at construction with
     * EKStrings.formatSupportLogTimestamp.
     */
    static class TimestampItem extends EKListLabelValueItem
    {
        TimestampItem(int resId, long timestamp)
        {
            super(resId, EKStrings.formatSupportLogTimestamp(timestamp));
        }
    }

    /**
     * Read-only row whose value text is the literal "true" or "false", fixed when the row is
     * built.
     */
    static class BooleanLabelItem extends EKListLabelValueItem
    {
        BooleanLabelItem(int resId, boolean value)
        {
            super(resId, value ? "true" : "false");
        }
    }

    /**
     * Checkbox row wired to a getter and a setter, so any boolean framework property can become a
     * toggle through method references such as eKey::isPromoModeEnabled and eKey::setPromoEnabled.
     */
    static class ToggleItem extends EKListCheckboxItem
    {
        ToggleItem(int resId, @NonNull BooleanGetter getter, @NonNull BooleanSetter setter)
        {
            // The getter is read only here, so the checkbox starts from the value the framework
            // held when setupContent ran; later outside changes are not picked up until the list
            // is rebuilt.
            super(resId, getter.getValue(), (value) -> {
                // The checkbox callback hands over a boxed Boolean; a null value is dropped so the
                // primitive setter is never called with it.
                if (value != null) {
                    setter.setValue(value);
                }
            });
        }
    }

    /**
     * Row holding a segmented button bar with one button per EKDeviceCommMode constant; tapping a
     * button writes that mode to the framework straight away, with no confirmation.
     */
    static class DeviceCommModeItem extends EKListItem
    {
        DeviceCommModeItem()
        {
            super(R.layout.listing_search_bool_item, R.string.debug_item_device_comm_mode, null);
        }

        @Override
        protected void setupView(@NonNull View view)
        {
            super.setupView(view);

            // Forces a white background on the row view whatever the layout declares.
            view.setBackgroundColor(view.getResources().getColor(R.color.white));

            EKChoiceButtonBar buttonBar = (EKChoiceButtonBar)view.findViewById(R.id.buttons);
            ArrayList<String> buttonLabels = new ArrayList<String>();

            // Labels are added in values() order, so button index N is the constant whose ordinal
            // is N; both the listener and the initial selection below depend on that match.
            for (EKDeviceCommMode commMode : EKDeviceCommMode.values()) {
                buttonLabels.add(commMode.name());
            }

            buttonBar.setButtons(buttonLabels);
            // The tapped index goes back through EKDeviceCommMode.fromInt to a mode.
            buttonBar.setListener((selectedIndex) -> {
                EKDeviceCommMode selectedMode = EKDeviceCommMode.fromInt(selectedIndex);

                // If fromInt gives no mode for the index, Dual is stored instead.
                if (selectedMode == null) {
                    selectedMode = EKDeviceCommMode.Dual;
                }

                EKFramework.sharedInstance().setDeviceCommMode(selectedMode);
            });

            // Marks the button for the mode currently stored in the framework, using its ordinal
            // as the button index.
            buttonBar.setSelectionIndex(EKFramework.sharedInstance().getDeviceCommMode().ordinal());
        }
    }

    /**
     * Action row labelled with the given text. A tap asks "<text>?" with Yes and No; only Yes runs
     * the callback.
     */
    static class ConfirmActionItem extends EKListItem
    {
        ConfirmActionItem(@NonNull Activity context, String message, @NonNull ActionCallback action)
        {
            // The label text is also the prompt text, so a row built from "Clear trackings" would
            // ask "Clear trackings?" and later report "Clear trackings" with the message "Done".
            super(message, () -> {
                UUAlert.showMessageBox(context, message + "?", "", "Yes", "No", (buttonType) -> {
                    if (buttonType == UUAlert.ButtonType.Positive) {
                        // The action gets a Runnable that shows the "Done" box; if the action
                        // never runs it, the user sees no confirmation that it finished.
                        action.invokeWith(() -> UUAlert.showMessageBox(context, message, "Done", null));
                    }
                });
            });
        }
    }

    /**
     * Same confirm, act, report flow as ConfirmActionItem, but the row also shows a formatted
     * timestamp beside its title, so the current value is visible before it is cleared.
     */
    static class ConfirmTimestampItem extends EKListLabelValueItem
    {
        ConfirmTimestampItem(@NonNull Activity context, String title, long timestamp, @NonNull ActionCallback action)
        {
            // The timestamp is formatted once, at construction; after an action runs, the row
            // keeps the old text until the list is rebuilt.
            super(title, EKStrings.formatSupportLogTimestamp(timestamp), () -> {
                UUAlert.showMessageBox(context, title + "?", "", "Yes", "No", (buttonType) -> {
                    if (buttonType == UUAlert.ButtonType.Positive) {
                        action.invokeWith(() -> UUAlert.showMessageBox(context, title, "Done", null));
                    }
                });
            });
        }
    }

    /**
     * Contract for confirm-gated actions: do the work, then run complete. Every implementation
     * here either runs it through UUThread.runOnMainThread or passes it to a framework call that
     * takes a completion.
     */
    interface ActionCallback
    {
        void invokeWith(@NonNull Runnable complete);
    }

    /**
     * Lets ToggleItem read a boolean through a method reference.
     */
    private interface BooleanGetter
    {
        boolean getValue();
    }

    /**
     * Lets ToggleItem write a boolean through a method reference.
     */
    private interface BooleanSetter
    {
        void setValue(boolean value);
    }

    @Override
    protected int getTitleResourceId()
    {
        return R.string.debug_screen_title;
    }

    /**
     * Rebuilds the whole list from the current framework state. It clears listData first, so each
     * call replaces every row rather than adding to them; divider rows are placed by hand between
     * rows and sections.
     */
    @Override
    public void setupContent()
    {
        EKFramework eKey = EKFramework.sharedInstance();

        // Without this clear, every rebuild triggered by reloadUi would append a second copy of
        // all rows.
        listData.clear();

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_jwt));
        listData.add(new EKListDividerItem());
        listData.add(new BooleanLabelItem(R.string.debug_item_is_authorized, eKey.isAuthorized()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new BooleanLabelItem(R.string.debug_item_debug_enabled, eKey.isDebugEnabled()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new ToggleItem(R.string.debug_item_renew_if_expired, eKey::renewJwtIfExpired, eKey::setRenewJwtIfExpired));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_invalidate_jwt, this::invalidateJwtAndRun));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_key_expiration));
        listData.add(new EKListDividerItem());
        listData.add(new BooleanLabelItem(R.string.debug_item_is_updated, eKey.isKeyUpdated()));

        // The start and end timestamp rows appear only when the framework returns a window whose
        // two ends are both non-null; otherwise the section goes from "is updated" straight to the
        // update code timestamp row.
        Pair<Long, Long> keyConfigExpirationWindow = eKey.getKeyConfigExpirationWindow();

        if ((keyConfigExpirationWindow != null) && (keyConfigExpirationWindow.first != null) && (keyConfigExpirationWindow.second   != null)) {
            listData.add(new EKIndentedListDividerItem());
            listData.add(new TimestampItem(R.string.debug_item_start, keyConfigExpirationWindow.first));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new TimestampItem(R.string.debug_item_end, keyConfigExpirationWindow.second));
        }

        // This divider is added in both cases, so the update code row always follows a divider.
        listData.add(new EKIndentedListDividerItem());

        // -1 is treated as "no timestamp" and shown as the text "<null>" instead of a formatted
        // time.
        if (eKey.getUpdateCodeTimestamp() != -1) {
            listData.add(new TimestampItem(R.string.debug_item_update_code_timestamp, eKey.getUpdateCodeTimestamp()));
        }
        else {
            listData.add(new EKListLabelValueItem(R.string.debug_item_update_code_timestamp, "<null>"));
        }

        listData.add(new EKIndentedListDividerItem());
        listData.add(new BooleanLabelItem(R.string.debug_item_update_code_today, eKey.isUpdateCodeUpdatedForToday()));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_key_config));
        listData.add(new EKListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_item_version, eKey.getAppVersion()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_item_key_serial, eKey.getKeySerialNumber()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_item_service_level, EKStrings.getServiceLevelDescriptionId()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new ToggleItem(R.string.debug_item_buyer_module_enabled, eKey::isBuyerModuleEnabled, eKey::setBuyerModuleEnabled));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new ToggleItem(R.string.debug_item_upgrade_to_pro_enabled, eKey::isUpgradeToProEnabled, eKey::setUpgradeToProEnabled));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new ToggleItem(R.string.debug_item_promo_enabled, eKey::isPromoModeEnabled, eKey::setPromoEnabled));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new ToggleItem(R.string.debug_item_listing_roster_supported, eKey::isListingRosterSupported, eKey::setListingRosterSupported));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_trframework_config));
        listData.add(new EKListLabelValueItem(R.string.debug_trframework_version, eKey.dkGetFrameworkVersion()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_trframework_serial_number, eKey.dkGetSerialNumber()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_trframework_sync_dns, eKey.dkGetSyncDns()));
        listData.add(new EKIndentedListDividerItem());
        // Built with newStringItem, which resolves the resource to text first, while the next row
        // passes the resource id straight to EKListItem; both open a screen when tapped.
        listData.add(newStringItem(R.string.debug_trframework_data, this::launchTrfwData));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListItem(R.string.debug_tr_scanning_config, this::launchTrfwConfig));
        listData.add(new EKIndentedListDividerItem());

        // The rows in this block depend on authorization state: manual authorization is offered
        // only while the framework needs it; after that, removing authorization and the scan test
        // are offered instead. reloadUi rebuilds the list after either action so the block
        // switches over.
        if (EKFramework.sharedInstance().dkFrameworkNeedsAuthorization()) {
            listData.add(new EKListItem(R.string.debug_tr_manual_auth, this::manualTrAuth));
        } else {
            listData.add(new EKListItem(R.string.debug_tr_manual_remove_auth, this::resetFramework));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_test_trfw_scan, this::launchTrfwScanDebug));
        }

        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_cycle_test));
        listData.add(new EKListDividerItem());
        listData.add(new ToggleItem(R.string.debug_item_sync_cycle_test_enabled, eKey::getSyncCycleTestEnabled, eKey::setSyncCycleTestEnabled));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_push));
        listData.add(new EKListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_item_push_token, eKey.getPushToken()));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.debug_item_bundle_id, getApplicationContext().getPackageName()));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_database));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_clear_trackings, this::clearTrackings));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_clear_auth_cookies, this::clearAuthCookies));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_clear_sync_log, this::clearSyncLog));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_clear_keybox_log, this::clearKeyboxLog));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListItem(R.string.debug_item_edit_api_host, this::editApiHost));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListItem(R.string.debug_item_edit_supraweb_url, this::editSuprawebUrl));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListItem(R.string.debug_item_edit_bill_pay_url, this::editBillPayUrl));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListItem(R.string.debug_item_export_db, this::exportDatabaseWithPermission));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_corrupt_roster_table, this::corruptRosterTable));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_logging));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_force_log_upload, this::forceLogUpload));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_listings));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_assign_random_hotsheets, this::runAssignRandomHotsheets));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_assign_random_personals, this::runAssignRandomPersonals));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_set_random_field_header_version, this::setRandomFieldHeaderVersion));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_sync_groups));
        listData.add(new EKListDividerItem());

        // Adds one clear-timestamp row per sync group, titled "Clear <NAME> timestamp" and showing
        // that group's last sync time.
        for (EKSyncGroup group : EKSyncGroup.values()) {
            // Dividers go only between rows: the group with ordinal 0 gets none, so with three
            // groups exactly two dividers are added.
            if (group.ordinal() > 0) {
                listData.add(new EKIndentedListDividerItem());
            }

            listData.add(confirmTimestampItem("Clear " + group.name() + " timestamp", eKey.getLastSyncTime(group), (complete) -> {
                eKey.clearSyncGroupTimestamp(group);
                // The clear runs on whatever thread ConfirmTimestampItem calls the action from;
                // only the completion, which shows the "Done" box, is moved to the main thread.
                UUThread.runOnMainThread(complete);
            }));
        }

        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_showings));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_mark_showings_viewed, this::markShowingsViewed));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_buyer_feedback));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_mark_buyer_feedback_viewed, this::markBuyerFeedbackViewed));

        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_key_type));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_downgrade_to_basic, this::downgradeServiceLevel));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_upgrade_to_pro, this::upgradeToPro));
        listData.add(new EKIndentedListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_start_promo, this::startPromo));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_image_cache));
        listData.add(new EKListDividerItem());
        listData.add(confirmActionItem(R.string.debug_item_clear_image_cache, this::clearImageCache));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_keybox_comm));
        listData.add(new EKListDividerItem());
        listData.add(new DeviceCommModeItem());
        listData.add(new EKIndentedListDividerItem());

        // Editable digit field for the SPP connect delay, a long value. On commit the text is
        // parsed with UULong.safeParse, and the current delay is passed as its fallback argument.
        EKEditableStringItem commDelayItem = new EKEditableStringItem(
            R.string.debug_item_device_spp_connect_delay, String.valueOf(eKey.getSppConnectDelay()),
            2, 5, "0123456789", (text) -> eKey.setSppConnectDelay(UULong.safeParse(text, eKey.getSppConnectDelay())));

        listData.add(commDelayItem);
        listData.add(new EKListDividerItem());
        listData.add(newStringItem(R.string.debug_item_device_enter_feedback, this::enterBuyerFeedback));
        listData.add(new EKListDividerItem());

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_end_of_showing));
        listData.add(new EKListDividerItem());

        // The three end-of-showing wait and timeout fields use the same pattern with ints and
        // UUInteger.safeParse, each passing its own current value as the fallback.
        EKEditableStringItem initialNagTimeout = new EKEditableStringItem(
            R.string.debug_item_eos_initial_nag_timeout, String.valueOf(eKey.getEndOfShowingInitialWait()),
            2, 3, "0123456789", (text) -> eKey.setEndOfShowingInitialWait(UUInteger.safeParse(text, eKey.getEndOfShowingInitialWait())));

        listData.add(initialNagTimeout);
        listData.add(new EKIndentedListDividerItem());

        EKEditableStringItem snoozeNagTimeout = new EKEditableStringItem(
            R.string.debug_item_eos_snooze_nag_timeout, String.valueOf(eKey.getEndOfShowingSnoozeWait()),
            2, 3, "0123456789", (text) -> eKey.setEndOfShowingSnoozeWait(UUInteger.safeParse(text, eKey.getEndOfShowingSnoozeWait())));

        listData.add(snoozeNagTimeout);
        listData.add(new EKIndentedListDividerItem());

        EKEditableStringItem totalEosTimeout = new EKEditableStringItem(
            R.string.debug_item_eos_timeout, String.valueOf(eKey.getEndOfShowingTimeout()),
            2, 3, "0123456789", (text) -> eKey.setEndOfShowingTimeout(UUInteger.safeParse(text, eKey.getEndOfShowingTimeout())));

        listData.add(totalEosTimeout);
        listData.add(new EKIndentedListDividerItem());

        // Same pattern as the fields above, but this call passes 4 as the last numeric argument
        // where they pass 3.
        EKEditableStringItem monitorRadius = new EKEditableStringItem(
            R.string.debug_item_eos_monitor_radius, String.valueOf(eKey.getEndOfShowingMonitorRadius()),
            2, 4, "0123456789", (text) -> eKey.setEndOfShowingMonitorRadius(UUInteger.safeParse(text, eKey.getEndOfShowingMonitorRadius())));

        listData.add(monitorRadius);
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_location, this::launchLocationDebug));
        listData.add(new EKListDividerItem());

        // The footer closes the last section, after all rows are in place.
        listData.add(new EKListSectionFooterItem());
        // Tells the adapter the backing list changed, so the rows built above are shown.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Confirmed action that invalidates the stored JWT, then shows the "Done" box on the main
     * thread.
     */
    private void invalidateJwtAndRun(@NonNull Runnable complete)
    {
        EKFramework.sharedInstance().invalidateJwt();
        UUThread.runOnMainThread(complete);
    }

    /**
     * Opens the buyer feedback screen with a placeholder EKShowingFeedback, so that screen can be
     * exercised without a real showing.
     */
    private void enterBuyerFeedback()
    {
        EKShowingFeedback dbgFeedback = new EKShowingFeedback();

        // This is a virtual feedback; we only need the serial number
        dbgFeedback.setKeyboxSerialNumber(12345678L);

        // The feedback object travels to the next screen under the EKExtra.EOS_SHOWING_FEEDBACK
        // key.
        Bundle activityParams = new Bundle();
        activityParams.putParcelable(EKExtra.EOS_SHOWING_FEEDBACK, dbgFeedback);

        launchActivityModal(EKObtainKeyFeedbackActivity.class, activityParams);

        // Closes this debug screen right after launching the feedback screen, so returning from it
        // does not come back here.
        finish();
    }

    private void launchTrfwScanDebug()
    {
        launchActivityPush(EKTRFWScanDebugActivity.class);
    }

    private void launchTrfwConfig()
    {
        // Uses a plain startActivity with an explicit Intent, where the other screen launches here
        // go through the inherited launchActivityPush.
        startActivity(new Intent(this, EKTRFWConfigActivity.class));
    }

    private void launchTrfwData()
    {
        launchActivityPush(EKTRFWDataActivity.class);
    }

    private void launchLocationDebug()
    {
        launchActivityPush(EKLocationDebugActivity.class);
    }

    /**
     * Resolves the string resource to text and builds a plain tap row from it.
     */
    private EKListItem newStringItem(@StringRes int resId, @NonNull Runnable action)
    {
        return new EKListItem(getString(resId), action);
    }

    /**
     * ConfirmActionItem takes text, not a resource id, because it builds its prompt and "Done"
     * title by string concatenation; the id is resolved here first.
     */
    private ConfirmActionItem confirmActionItem(@StringRes int resId, @NonNull ActionCallback action)
    {
        return new ConfirmActionItem(this, getString(resId), action);
    }

    private ConfirmTimestampItem confirmTimestampItem(String title, long timestamp, @NonNull ActionCallback action)
    {
        return new ConfirmTimestampItem(this, title, timestamp, action);
    }

    /**
     * Confirmed action. Its only visible effect here is the error-level log entry below, followed
     * by the "Done" box on the main thread.
     */
    private void forceLogUpload(@NonNull Runnable complete)
    {
        logError("User forcing log upload");
        UUThread.runOnMainThread(complete);
    }

    private void corruptRosterTable(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.corruptRosterDb();

        UUThread.runOnMainThread(complete);
    }

    /**
     * This and the other actions that pass complete to a framework call leave it to the framework
     * to decide when, and on which thread, complete runs, so the "Done" box appears only after
     * that call finishes its work.
     */
    private void clearAuthCookies(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.deleteAuthCookies(complete);
    }

    private void clearKeyboxLog(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.deleteKeyboxLog(complete);
    }

    private void clearSyncLog(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.deleteSyncLog(complete);
    }

    /**
     * Deletes all rows of the EKTracking table through the framework's generic table delete, which
     * reports back through complete.
     */
    private void clearTrackings(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.deleteTable(EKTracking.class, complete);
    }

    private void markShowingsViewed(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.markAllShowingsAsViewed();
        UUThread.runOnMainThread(complete);
    }

    private void markBuyerFeedbackViewed(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.markAllFeedbackViewed();
        UUThread.runOnMainThread(complete);
    }

    private void runAssignRandomHotsheets(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.assignRandomHotsheets(complete);
    }

    private void runAssignRandomPersonals(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.assignRandomPersonals(complete);
    }

    /**
     * Sets the field header version to the fixed string "FAKE", not a random value, then completes
     * on the main thread.
     */
    private void setRandomFieldHeaderVersion(@NonNull Runnable complete)
    {
        EKFramework eKey = EKFramework.sharedInstance();
        eKey.setFieldHeaderVersion("FAKE");
        UUThread.runOnMainThread(complete);
    }

    /**
     * The three service level actions hand complete to an EKAlert debug dialog, which decides when
     * the action counts as done.
     */
    private void downgradeServiceLevel(@NonNull Runnable complete)
    {
        EKAlert.debugServiceLevelDowngrade(this, complete);
    }

    private void upgradeToPro(@NonNull Runnable complete)
    {
        EKAlert.debugServiceLevelUpgrade(this, complete);
    }

    private void startPromo(@NonNull Runnable complete)
    {
        EKAlert.debugServiceLevelPromo(this, complete);
    }

    /**
     * Clears both the data cache and the remote image cache on a background thread, then runs
     * complete on the main thread so the "Done" box is shown from there.
     */
    private void clearImageCache(@NonNull Runnable complete)
    {
        UUThread.runOnBackgroundThread(() -> {
            UUDataCache.sharedInstance().clearCache();
            UURemoteImage.sharedInstance().clearCache();
            UUThread.runOnMainThread(complete);
        });
    }

    /**
     * The three edit actions open EKAlert dialogs given the framework instance; none of them
     * rebuilds this list afterwards, so any value shown here is refreshed only on the next reload.
     */
    private void editApiHost()
    {
        EKAlert.showEditApiHostDialog(this, EKFramework.sharedInstance());
    }

    private void editSuprawebUrl()
    {
        EKAlert.showEditSuprawebUrlDialog(this, EKFramework.sharedInstance());
    }

    private void editBillPayUrl()
    {
        EKAlert.showEditBillPayUrlDialog(this, EKFramework.sharedInstance());
    }

    /**
     * Reloads the list after manual authorization, so the framework section swaps its auth rows.
     */
    private void manualTrAuth()
    {
        EKAlert.showManualTRAuthDialog(this, EKFramework.sharedInstance(), this::reloadUi);
    }

    /**
     * Completion callback after the framework reset action is performed.
     *
     * @param error The error object describing the error, if any.
     */
    private void onResetComplete(@Nullable UUError error) {
        // Reloads whether or not error is set; the hop to the main thread is there because the
        // reset may report back on another thread.
        UUThread.runOnMainThread(this::reloadUi);
    }

    /**
     * Sets the inherited contentNeedsReload flag, then calls refreshUi, so rows that depend on
     * framework state can be built again.
     */
    private void reloadUi()
    {
        contentNeedsReload = true;
        refreshUi();
    }

    /**
     * Starts a framework reset; the list is rebuilt in onResetComplete once the reset reports
     * back.
     */
    private void resetFramework()
    {
        EKFramework.sharedInstance().dkResetFramework(this::onResetComplete);
    }

    /**
     * Shares a copy of the app's "ek_database" file through a system chooser. Any exception, from
     * the copy or the URI lookup, is caught and logged, and the user gets no message.
     */
    private void exportDatabase()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "eKEY Debug");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

            // getDatabasePath gives the path of the app's private database file of that name.
            File originalFile = getDatabasePath("ek_database");
            // The copy goes into the app's external cache directory, and that copy is the file
            // that gets shared.
            File localCopy = new File(getExternalCacheDir(), "ek_database_copy");

            UUFile.copyFile(originalFile, localCopy);

            // FileProvider.getUriForFile needs an authority matching a provider declared for the
            // app and a path that provider covers; otherwise it throws, which ends up in the catch
            // below.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider_name), localCopy));
            // Wraps the share intent in a chooser titled "Export Db" and starts it for a result
            // with request code 2000.
            startActivityForResult(Intent.createChooser(intent, "Export Db"), 2000);
        } catch (Exception ex) {
            UULog.error(getClass(), "emailDatabase", ex);
        }
    }

    /**
     * Exports at once if WRITE_EXTERNAL_STORAGE is already granted; otherwise it opens the
     * permissions screen first, with request code 2001, and goes on in onWritePermissionResult.
     */
    private void exportDatabaseWithPermission()
    {
        Context context = getApplicationContext();

        if (UUPermissions.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            exportDatabase();
        } else {
            launchActivityPushForResult(EKFilePermissionsActivity.class, 2001, this::onWritePermissionResult);
        }
    }

    /**
     * Ignores resultCode and data and checks the permission again instead; if it is still missing,
     * nothing happens and no message is shown.
     */
    private void onWritePermissionResult(int resultCode, Intent data)
    {
        Context context = getApplicationContext();

        if (UUPermissions.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            exportDatabase();
        }
    }
}
