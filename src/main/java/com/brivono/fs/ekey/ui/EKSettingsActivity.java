/*
 * Builds the settings menu as a flat list of rows: section headers, dividers, footers, switches
 * bound to framework getters and setters, and tappable items. setupContent clears the list,
 * rebuilds it from the current framework values, and then refreshes the adapter once. The save-PIN
 * switch depends on the device having a secure lock screen. The biometrics switch also needs
 * fingerprint hardware with registered fingerprints. Professional rows, including delete actions
 * behind a confirmation dialog, appear only for the Pro and ProDemo service levels.
 */
package com.brivono.fs.ekey.ui;

import android.app.KeyguardManager;
import android.content.Context;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.device.EKFingerPrintManager;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKMenuActivity;
import com.brivono.fs.ekey.ui.core.EKSwitchListItem;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import supra.framework.SPServiceLevel;

import uu.toolbox.ui.UUAlert;

public class EKSettingsActivity extends EKMenuActivity {


    // -- Private --
    private EKFingerPrintManager fingerPrintManager;




	// -- Public Overrides --

	protected int getTitleResourceId() {
		return R.string.settings;
	}




    // -- Private --

    private void addProfessionalSettings() {

        EKFramework framework = EKFramework.sharedInstance();
        listData.add(new EKListDividerItem());
        listData.add(new EKListSectionHeaderItem(R.string.settings_group_professional));
        listData.add(new EKListDividerItem());

        // Each switch is seeded from the framework getter and writes back through the matching
        // setter, which is passed as a method reference.
        listData.add(new EKSwitchListItem(R.string.settings_item_download_listings, framework.isDownloadListingsEnabled(), framework::setDownloadListingsEnabled));
        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKSwitchListItem(R.string.settings_item_download_roster, framework.isDownloadRosterEnabled(), framework::setDownloadRosterEnabled));

        listData.add(new EKListDividerItem());
        listData.add(new EKListSectionFooterItem());
        listData.add(new EKListDividerItem());
        // Delete items do not act directly; a tap first opens a yes/no confirmation.
        listData.add(new EKListItem(R.string.settings_item_delete_listings, () -> confirmDeleteListings(framework)));
        listData.add(new EKListDividerItem());
        listData.add(new EKListSectionFooterItem());
        listData.add(new EKListDividerItem());
        listData.add(new EKListItem(R.string.settings_item_delete_roster, () -> confirmDeleteRoster(framework)));
        listData.add(new EKListDividerItem());
        listData.add(new EKListSectionFooterItem());
    }

    /**
     * Returns false when the keyguard service is unavailable, so a missing service is treated like
     * an unsecured device.
     */
    private boolean isDeviceSecure() {
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    private void confirmDeleteListings(EKFramework framework) {
        UUAlert.showMessageBox(this, R.string.delete_listings_confirm_title, R.string.delete_listings_confirm_message, R.string.yes, R.string.no, buttonType -> {
            // Only the positive button starts deletion. The info log is written from the callback
            // passed to deleteListings, not right after the request.
            if (buttonType == UUAlert.ButtonType.Positive) {
                framework.deleteListings(() -> framework.logInfo("Listings", "User deleted listing database"));
            }
        });
    }

    private void confirmDeleteRoster(EKFramework framework) {
        UUAlert.showMessageBox(this, R.string.delete_roster_confirm_title, R.string.delete_roster_confirm_message, R.string.yes, R.string.no, buttonType -> {
            if (buttonType == UUAlert.ButtonType.Positive) {
                framework.deleteRoster(() -> framework.logInfo("Roster", "User deleted the roster"));
            }
        });
    }

    /**
     * Handles a toggle of the save-PIN switch. On a secure device, a non-null value is stored in
     * the framework and a null value is ignored. Without a secure lock screen nothing is stored:
     * an error status is shown and scheduled to hide, and the switch is turned back off.
     */
    private void onSavePinChanged(EKFramework framework, EKSwitchListItem switchListItem, Boolean isChecked) {
        if (isDeviceSecure()) {
            if (isChecked != null) {
                framework.setSavePinEnabled(isChecked);
            }
        } else {
            updateStatusMessage(R.string.daily_pin_error, EKStatusBar.StatusMessageType.Error);
            hideStatusContainerAfterDelay();
            switchListItem.changeValueSwitch(false);
        }
    }


	// -- SPActivity Overrides --

	public void setupContent() {
        fingerPrintManager = new EKFingerPrintManager(this);

		// Clearing first lets setupContent run again without duplicating rows.
		listData.clear();

        SPServiceLevel serviceLevel = EKFramework.sharedInstance().getServiceLevel();
        EKFramework framework = EKFramework.sharedInstance();
        listData.add(new EKListSectionHeaderItem(R.string.settings_group_basic));
        listData.add(new EKListDividerItem());
		listData.add(new EKSwitchListItem(R.string.settings_item_automatic_update, framework.isAutomaticUpdateEnabled(), framework::setAutomaticUpdateEnabled));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKSwitchListItem(R.string.settings_item_location_tracking, framework.isLocationTrackingEnabled(), framework::setLocationTrackingEnabled));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKSwitchListItem(R.string.settings_item_audio_feedback, framework.isAudioFeedbackEnabled(), framework::setAudioFeedbackEnabled));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKSwitchListItem(R.string.settings_item_vibrate_feedback, framework.isVibrateFeedbackEnabled(), framework::setVibrateFeedbackEnabled));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKSwitchListItem(R.string.settings_item_ekey_notifications, framework.isNotificationsEnabled(), framework::setNotificationsEnabled));
        listData.add(new EKIndentedListDividerItem());
        EKSwitchListItem cbsInput = new EKSwitchListItem(R.string.settings_item_cbs_input, framework.isCbsInputEnabled(), framework::setCbsInputEnabled);
        // When the framework requires CBS input, the switch is shown disabled and dimmed to 60%
        // opacity while still reflecting the stored value.
        if (framework.requireCbsInput()) {
            cbsInput.setDisabledUi(true);
            cbsInput.setSwitchAlpha(0.60f);
        }
        listData.add(cbsInput);
        listData.add(new EKIndentedListDividerItem());
        // The switch shows on only if the saved setting is on and the device is secure right now.
        // For example, a stored true on a device whose lock screen was removed shows off.
        boolean savePinEnabled = framework.isSavePinEnabled() && isDeviceSecure();
        // Built with a null listener because the listener needs a reference to this same item in
        // order to reset it; the listener is attached a few lines below.
        EKSwitchListItem savePin = new EKSwitchListItem(R.layout.list_switch_item, R.string.settings_item_save_pin, -1, savePinEnabled, null);
        boolean requireBiometrics = framework.shouldRequireBiometrics();
        int secondaryResId = -1;
        // Biometrics is usable only with a secure lock screen, fingerprint hardware and registered
        // fingerprints. If any of these is missing, the switch shows off with a setup-required
        // line and a disabled look, whatever the stored preference.
        boolean enabled = isDeviceSecure() && fingerPrintManager.haveFingerprintHardware() && fingerPrintManager.haveFingerprintsRegistered();
        if (!enabled) {
            requireBiometrics = false;
            secondaryResId = R.string.setup_required;
        }
        EKSwitchListItem biometrics = new EKSwitchListItem(R.layout.list_switch_item, R.string.settings_item_require_biometrics, secondaryResId, requireBiometrics, framework::setRequireBiometrics);
        biometrics.setDisabledUi(!enabled);
        savePin.setListener((isChecked) -> onSavePinChanged(framework, savePin, isChecked));
        listData.add(savePin);
        listData.add(new EKIndentedListDividerItem());
        listData.add(biometrics);
		// For Pro and ProDemo, the basic rows are followed by the professional section. Other
		// service levels only close the basic section with a footer.
		if (serviceLevel == SPServiceLevel.Pro || serviceLevel == SPServiceLevel.ProDemo) {
            addProfessionalSettings();
		} else {
            listData.add(new EKListSectionFooterItem());
		}

		listAdapter.notifyDataSetChanged();

	}


}
