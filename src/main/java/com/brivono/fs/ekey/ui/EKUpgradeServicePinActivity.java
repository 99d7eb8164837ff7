/*
 * Collects the consents and PIN needed to complete an upgrade, in normal or promotion mode.
 * onCreate requires an EKUpgradeInfo extra and finishes at once without it, then wires three link
 * checkboxes and a digits-only, four-character PIN field whose listeners all recompute whether
 * submit is enabled. Submitting locks the navigation and submit buttons, shows a progress status
 * and calls the framework's promo or normal upgrade with the PIN. The completion is moved to the
 * UI thread, unlocks the buttons and either opens the welcome screen or shows the formatted error
 * in the status bar.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;
import java.util.List;

import uu.toolbox.core.UUError;
import uu.toolbox.logging.UULog;

public class EKUpgradeServicePinActivity extends EKBaseActivity implements View.OnClickListener {

    // region Variables
    private EKUpgradeInfo upgradeInfo;
    private boolean promoMode = false;
    private CheckBox eulaCheckBox;
    private CheckBox privacyPolicyCheckBox;
    private CheckBox exhibitACheckBox;
    private EditText pinInput;
    private Button submitButton;
    private AppCompatButton backButton;
    private AppCompatButton declineButton;
    // endregion

    // region Private Methods
    private boolean canSubmit() {
        // Submit needs all three agreements checked and a PIN of exactly four digits; for example
        // three checked boxes with PIN "123" still give false.
        return isEulaChecked() && isPrivacyPolicyChecked() && isExhibitAChecked() && isValidPin();
    }

    private void showUpgradeError(@NonNull UUError error) {
        updateStatusMessage(EKStrings.formatUpgradeError(error), EKStatusBar.StatusMessageType.Error);
    }

    private void showWelcomeScreen() {
        launchActivityPush(EKWelcomeToProfessionalActivity.class);
    }
    // endregion

    // region Private Methods
    private boolean isEulaChecked() {
        return eulaCheckBox.isChecked();
    }

    private boolean isExhibitAChecked() {
        return exhibitACheckBox.isChecked();
    }

    private boolean isPrivacyPolicyChecked() {
        return privacyPolicyCheckBox.isChecked();
    }

    /**
     * Buttons locked in onClick are re-enabled on both outcomes before branching, so a failed
     * attempt can be retried.
     */
    private void onPromoUpgradeResult(UUError error) {
        backButton.setEnabled(true);
        declineButton.setEnabled(true);
        submitButton.setEnabled(true);

        if (error == null) {
            showWelcomeScreen();

        } else {
            showUpgradeError(error);
        }
    }

    /**
     * Same unlocking and branching as the promo result, for the normal upgrade call.
     */
    private void onUpgradeResult(UUError error) {
        backButton.setEnabled(true);
        declineButton.setEnabled(true);
        submitButton.setEnabled(true);

        if (error == null) {
            showWelcomeScreen();

        } else {
            showUpgradeError(error);
        }
    }

    /**
     * The completion is wrapped in runOnUiThread so the view changes in the result handler run on
     * the main thread whatever thread the framework calls back on.
     */
    private void onPromoUpgradeFailedOrDone(UUError error) {
        runOnUiThread(() -> onPromoUpgradeResult(error));
    }

    private void onUpgradeFailedOrDone(UUError error) {
        runOnUiThread(() -> onUpgradeResult(error));
    }

    private void onEulaCheckedChanged(CompoundButton button, boolean isChecked) {
        updateSubmitEnabled();
    }

    private void onPrivacyPolicyCheckedChanged(CompoundButton button, boolean isChecked) {
        updateSubmitEnabled();
    }

    private void onExhibitACheckedChanged(CompoundButton button, boolean isChecked) {
        updateSubmitEnabled();
    }

    private boolean onPinEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed by returning true; other actions return false and get
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            pinInput.clearFocus();
            hideKeyboard();
            return true;
        } else {
            return false;
        }
    }

    private void bindViews() {
        eulaCheckBox = findViewById(R.id.agreeToEulaButton);
        privacyPolicyCheckBox = findViewById(R.id.agreeToPrivacyPolicyButton);
        exhibitACheckBox = findViewById(R.id.agreeToExhibitAButton);
        pinInput = findViewById(R.id.input);
        submitButton = findViewById(R.id.submit_button);
        backButton = findViewById(R.id.back_button);
        declineButton = findViewById(R.id.decline_button);
    }

    /**
     * Must run after bindViews, since it uses the bound fields.
     */
    private void resetForm() {
        eulaCheckBox.setSelected(false);
        privacyPolicyCheckBox.setSelected(false);
        pinInput.setText("");
    }

    private void showExhibitA() {
        try {
            // An exception from opening the PDF is caught and only logged at debug level, so it
            // does not escape the link click.
            openPdf(upgradeInfo.getExhibitAFileUri());
        } catch (Exception ex) {
            UULog.debug(getClass(), "showExhibitApdf", ex);
        }
    }

    private void updateSubmitEnabled() {
        submitButton.setEnabled(canSubmit());
    }
    // endregion

    // region Public Methods
    public boolean isValidPin() {
        // The whole text must be exactly four characters 0-9: "0420" passes, while "042" and
        // "04a0" fail.
        return pinInput.getText().toString().matches("^\\d{4}$");
    }

    @Override
    public void onClick(View sender) {
        // One listener serves the back, decline and submit buttons, dispatched by view id; any
        // other id is ignored.
        int senderId = sender.getId();

        if (senderId == R.id.back_button) {
            onNavBack();
        } else if (senderId == R.id.decline_button) {
            onNavHome();
        } else if (senderId == R.id.submit_button) {
            updateStatusMessage(R.string.upgrading_to_ekey_pro, EKStatusBar.StatusMessageType.Progress);
            // Locking back, decline and submit stops a second upgrade request or leaving the
            // screen while one is in flight; the result handlers unlock them.
            backButton.setEnabled(false);
            declineButton.setEnabled(false);
            submitButton.setEnabled(false);

            pinInput.clearFocus();

            // The mode from the intent selects the framework call; both receive the PIN text and
            // report only an error, null meaning success.
            if (promoMode) {
                EKFramework.sharedInstance().upgradeToProfessionalWithPromo(pinInput.getText().toString(), e -> onPromoUpgradeFailedOrDone(e));
            } else {
                EKFramework.sharedInstance().upgradeToProfessional(pinInput.getText().toString(), e -> onUpgradeFailedOrDone(e));
            }
        }

    }
    // endregion

    // region Constructors
    public EKUpgradeServicePinActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_upgrade_service);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.UPGRADE_INFO)) {
                upgradeInfo = intent.getParcelableExtra(EKExtra.UPGRADE_INFO);
            }
            if (intent.hasExtra(EKExtra.IS_PROMO_MODE)) {
                promoMode = intent.getBooleanExtra(EKExtra.IS_PROMO_MODE, false);
            }
        }

        // Without upgradeInfo the exhibit link has nothing to open, so the screen logs and closes;
        // returning here also skips all view binding and listener setup.
        if (upgradeInfo == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a info object.");
            finish();
            return;
        }

        TextView titleLabel = findViewById(R.id.titleLabel);
        if (promoMode) {
            titleLabel.setText(R.string.promotion_title);
        } else {
            titleLabel.setText(R.string.upgrade_to_ekey_professional_title);
        }

        // Views must be bound before resetForm and the listener setup below, which all use these
        // fields.
        bindViews();
        resetForm();

        setupLinkCheckbox(R.string.agree_to_eula_link, R.string.eula_text, R.color.light_navy_blue, R.color.light_navy_blue, R.id.agreeToEulaButtonLabel, eulaCheckBox, EKViewEulaActivity.class);
        setupLinkCheckbox(R.string.agree_to_privacy_policy_link, R.string.privacy_policy_link, R.color.light_navy_blue, R.color.light_navy_blue, R.id.agreeToPrivacyPolicyLabel, privacyPolicyCheckBox, EKViewPrivacyPolicyActivity.class);
        // Unlike the two checkboxes above, the exhibit link opens a PDF through showExhibitA
        // instead of launching an activity.
        setupLinkCheckbox(R.string.exhibit_a_text, R.string.exhibit_a_link, R.color.light_navy_blue, R.color.light_navy_blue, R.id.agreeToExhibitAButtonLabel, exhibitACheckBox, this::showExhibitA);

        eulaCheckBox.setOnCheckedChangeListener((button, isChecked) -> onEulaCheckedChanged(button, isChecked));
        privacyPolicyCheckBox.setOnCheckedChangeListener((button, isChecked) -> onPrivacyPolicyCheckedChanged(button, isChecked));
        exhibitACheckBox.setOnCheckedChangeListener((button, isChecked) -> onExhibitACheckedChanged(button, isChecked));

        List<InputFilter> filters = new ArrayList<>();
        filters.add(new InputFilter.LengthFilter(4));
        // Rejects the whole inserted chunk if any character in it is not 0-9; for example pasting
        // "12a4" inserts nothing, while "1234" is accepted within the four-character limit.
        // Returning null accepts the input unchanged.
        filters.add((CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> {
            char[] numbers = "0123456789".toCharArray();

            for (int i = start; i < end; i++) {
                boolean isFound = false;
                for (char c : numbers) {
                    if (c == source.charAt(i)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound)
                    // return empty string which mean force disable new character input
                    return "";
            }
            // return null which means accept new character input
            return null;
        });
        pinInput.setFilters(filters.toArray(new InputFilter[filters.size()]));
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching four characters dismisses the keyboard, since the length filter accepts
                // no more input.
                if (pinInput.getText().toString().length() == 4) {
                    pinInput.clearFocus();
                    hideKeyboard();
                }

                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        pinInput.setOnEditorActionListener((v, actionId, event) -> onPinEditorAction(v, actionId, event));

        // Sets the initial state: with an empty PIN canSubmit is false, so submit starts disabled.
        updateSubmitEnabled();
    }
    // endregion

}
