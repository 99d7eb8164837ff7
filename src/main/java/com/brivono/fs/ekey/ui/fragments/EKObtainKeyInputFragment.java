/*
 * Collects an access code, an optional seven-character CBS code and, where required, a fingerprint
 * check before asking the host activity to obtain a key. setupView reads framework settings to
 * decide whether the CBS field is shown and whether biometrics are needed, and it may prefill a
 * saved PIN. Every text change goes through handleInputChanged, which moves focus to the field
 * still missing input. Once the codes are valid, it starts fingerprint authentication instead of
 * passing on to the base class. A successful fingerprint sets biometricAuthenticated and re-enters
 * handleInputChanged, so the base class can go on to begin the operation, which calls the Listener
 * with both codes.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKFingerPrintManager;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import uu.toolbox.core.UUString;

public class EKObtainKeyInputFragment extends EKKeyboxOperationInputFragment {

    /**
     * Implemented by the host context that receives the entered codes.
     */
    public interface Listener {
        void beginObtainKey(@NonNull String accessCode, @Nullable String cbsCode);
    }

    private Listener obtainKeyListener;

    private AppCompatTextView cbsCodeLabel;
    private AppCompatEditText cbsCodeInput;
    private AppCompatButton beginButton;

    /**
     * biometricsRequired is fixed in setupView. biometricAuthenticated is reset in setupView and
     * after every failed operation, so each attempt needs a new fingerprint.
     */
    private boolean biometricsRequired = false;
    private boolean biometricAuthenticated = false;
    private boolean cbsInputEnabled;
    private EKFingerPrintManager fingerPrintManager;
    /**
     * Holds the delegate of the current fingerprint attempt. Cancelling clears it, so a late
     * success from that attempt fails the identity check in onSuccessfulAuthentication and is
     * ignored.
     */
    private EKFingerPrintManager.UUFingerprintManagerDelegate activeFingerprintDelegate;
    private ConstraintLayout biometricView;
    private AppCompatTextView fingerprintMessageView;

    public static EKObtainKeyInputFragment newInstance() {
        return new EKObtainKeyInputFragment();
    }


    ////////
    //
    //  Getters

    @Override
    protected boolean shouldOverrideHasBeginButton() {
        return true;
    }

    private void setupBiometricView(View v) {
        biometricView = v.findViewById(R.id.biometricView);
        fingerprintMessageView = biometricView.findViewById(R.id.fingerprint_message);
        AppCompatButton cancelButton = biometricView.findViewById(R.id.fingerprint_cancel);
        cancelButton.setOnClickListener(view -> onBiometricCancelled(view));
    }

    private void onBiometricCancelled(View view) {
        // Cleared before stopping the scan so any callback still arriving for the old delegate is
        // dropped.
        activeFingerprintDelegate = null;
        fingerPrintManager.forceStopAuthentication();
        biometricView.setVisibility(View.INVISIBLE);
        // After a cancel, the retry button is the user's way back into the flow.
        retryButton.setVisibility(View.VISIBLE);
    }

    private void startFingerprintAuth() {
        biometricView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);

        // The placement instruction is kept only when a scan actually starts. Missing hardware or
        // no enrolled fingerprints replace it and leave activeFingerprintDelegate unchanged.
        String helpString = getString(R.string.touch_id_placement_instruction);
        if (!fingerPrintManager.haveFingerprintHardware()) {
            helpString = getString(R.string.touch_id_not_enabled);
        } else if (!fingerPrintManager.haveFingerprintsRegistered()) {
            helpString = getString(R.string.touch_id_no_fingerprints_registered);
        } else {
            activeFingerprintDelegate = new EKFingerPrintManager.UUFingerprintManagerDelegate() {
                @Override
                public void onAuthenticationFailed() {
                    updateStatusMessage(R.string.biometrics_wrong_finger, EKStatusBar.StatusMessageType.Error);
                    biometricAuthenticated = false;
                    hideStatusContainerAfterDelay();
                }

                @Override
                public void onAuthenticationError(String errorMessage, boolean systemIssue) {
                    updateStatusMessage(errorMessage, EKStatusBar.StatusMessageType.Error);
                    biometricAuthenticated = false;
                    hideStatusContainerAfterDelay();
                    // A system-level error abandons biometrics for this attempt. An ordinary error
                    // leaves the panel up for another touch.
                    if (systemIssue) {
                        // give up on biometrics and let the user retry
                        biometricView.setVisibility(View.INVISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onHelpMessageSent(String helpMessage) {
                    fingerprintMessageView.setText(helpMessage);
                }

                @Override
                public void onSuccessfulAuthentication() {
                    // Ignores a success reported for a delegate that has since been replaced, or
                    // cleared by cancelling.
                    if (activeFingerprintDelegate != this) {
                        return;
                    }
                    biometricView.setVisibility(View.INVISIBLE);

                    // move on to beginning the operation
                    biometricAuthenticated = true;
                    // Running input handling again now passes the biometric check, so it falls
                    // through to the base class instead of restarting the scan.
                    handleInputChanged();
                }
            };
            fingerPrintManager.performAuthentication(activeFingerprintDelegate);
        }

        fingerprintMessageView.setText(helpString);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host does not implement Listener, so obtainKeyListener is never left
        // unassigned after attach.
        if (context instanceof EKObtainKeyInputFragment.Listener) {
            obtainKeyListener = (EKObtainKeyInputFragment.Listener) context;
        } else {
            throw new RuntimeException(context + " must implement " + EKObtainKeyInputFragment.Listener.class);
        }
    }


    ////////
    //
    //  Adjustments


    @Override
    public void hideEverything() {
        super.hideEverything();

        cbsCodeLabel.setVisibility(View.INVISIBLE);
        cbsCodeInput.setVisibility(View.INVISIBLE);
        beginButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void toggleInputUi(boolean enabled) {
        super.toggleInputUi(enabled);

        cbsCodeInput.setEnabled(enabled);
    }

    @Override
    protected @StringRes int inputHintResourceId() {
        if(EKFramework.sharedInstance().isCbsInputEnabled()) {
            return R.string.pin_and_cbs_input_hint;
        }
        return R.string.pin_input_hint;
    }


    ////////
    //
    //  State Helpers

    private boolean isBiometricSatisfied() {
        // True when biometrics are not required, or when a fingerprint has been accepted since the
        // last reset.
        return !biometricsRequired || biometricAuthenticated;
    }

    private boolean isCbsInputValid() {
        // With CBS input on, exactly seven characters are needed; with it off, anything passes.
        // For example, six characters keeps this false, and handleInputChanged moves focus to the
        // CBS field.
        return !cbsInputEnabled || cbsCodeInput.getText().length() == 7;
    }

    /**
     * A missing activity or KeyguardManager counts as not secure, which stops setupView from
     * filling in the saved PIN.
     */
    private boolean isKeyguardSecure() {
        Activity activity = this.getActivity();

        boolean secure = false;
        if (activity != null) {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardSecure()) {
                secure = true;
            }
        }
        return secure;
    }


    ////////
    //
    //  UI Callbacks

    @Override
    protected boolean canAutoBeginOperation() {
        // Auto-begin needs a complete CBS code and a satisfied fingerprint check on top of the
        // base conditions.
        return super.canAutoBeginOperation() && isCbsInputValid() && isBiometricSatisfied();
    }

    @Override
    protected boolean canBeginOperation() {
        // Unlike auto-begin, an empty CBS field is accepted here, so the user can start without a
        // CBS code. A partly typed code, for example three characters, still blocks it.
        return super.canAutoBeginOperation() && (isCbsInputValid() || cbsCodeInput.getText().length() == 0) && isBiometricSatisfied();
    }

    @Override
    protected void beginOperation() {
        // Passes the CBS text as it is, so an empty field gives an empty string rather than null.
        beginOperation(cbsCodeInput.getText().toString());
    }

    @Override
    protected void handleInputChanged() {
        // A valid access code moves focus to an incomplete CBS field. An invalid access code with
        // a valid CBS code moves focus back to the access code.
        if (hasValidAccessCodeInput()) {
            if (!isCbsInputValid()) {
                cbsCodeInput.requestFocus();
            } else {
                if (biometricsRequired && !biometricAuthenticated) {
                    // try to authenticate with biometrics immediately
                    startFingerprintAuth();
                    // Returning here skips the base handling, so nothing can begin until the
                    // fingerprint succeeds.
                    return;
                }
            }
        } else if (isCbsInputValid()) {
            accessCodeInputBox.requestFocus();
        }

        super.handleInputChanged();
    }

    @Override
    public void handleOperationFailed(@NonNull EKDeviceSessionSummary summary) {
        super.handleOperationFailed(summary);

        biometricAuthenticated = false;
        // A wrong CBS code clears and focuses only the CBS field, keeping the access code for the
        // retry.
        if (summary.exitCode == EKErrorCode.WrongCbsCode && cbsInputEnabled) {
            cbsCodeInput.setText("");
            cbsCodeInput.requestFocus();
        }
    }


    ////////
    //
    //  Lifecycle

    @Override
    protected void setupView(@NonNull View v) {
        super.setupView(v);

        cbsCodeLabel = v.findViewById(R.id.cbsCodeLabel);
        cbsCodeInput = v.findViewById(R.id.cbsCodeInput);
        beginButton = v.findViewById(R.id.beginButton);

        EKFramework framework = EKFramework.sharedInstance();
        cbsInputEnabled = framework.isCbsInputEnabled();
        boolean isDefaultOn = framework.isSavePinEnabled();
        boolean isVisible = cbsInputEnabled;

        boolean shouldAutoFill = false;
        // The saved PIN is prefilled only when PIN saving is on and the device has a secure lock
        // screen.
        if (isDefaultOn && isKeyguardSecure()) {
            shouldAutoFill = true;
        }

        int visibility = View.GONE;
        if (isVisible) {
            visibility = View.VISIBLE;
        }
        cbsCodeLabel.setVisibility(visibility);
        cbsCodeInput.setVisibility(visibility);
        // The begin button shares the CBS field's visibility, so it is shown only when CBS input
        // is enabled.
        beginButton.setVisibility(visibility);

        // biometrics
        fingerPrintManager = new EKFingerPrintManager(getContext());
        setupBiometricView(v);
        biometricView.setVisibility(View.GONE);
        // Biometrics are required only when the device has fingerprint hardware and the framework
        // asks for them.
        biometricsRequired = fingerPrintManager.haveFingerprintHardware() && framework.shouldRequireBiometrics();
        biometricAuthenticated = false;

        // listeners
        cbsCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                handleInputChanged();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        if (shouldAutoFill) {
            fillSavedPin();
            // Called right after filling so a prefilled code can move focus or start the
            // fingerprint check at once.
            handleInputChanged();
        }
    }

    private void fillSavedPin() {
        // Cleared first so no earlier text stays behind when no PIN is stored.
        accessCodeInputBox.setText("");

        EKFramework framework = EKFramework.sharedInstance();
        String pin = framework.fetchPin();
        if (UUString.isNotEmpty(pin)) {
            accessCodeInputBox.setText(pin);
            accessCodeInputBox.setSelection(accessCodeInputBox.getText().length());
            // The retry button is shown only when a saved PIN was filled in.
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int layoutResourceId() {
        return R.layout.fragment_obtain_key_input;
    }


    ////////
    //
    //  Launching

    public void beginOperation(@Nullable String cbsCode) {
        // Uses the base class's access code text; cbsCode is an empty string when the field is
        // blank.
        obtainKeyListener.beginObtainKey(getAccessCodeText(), cbsCode);
    }
}
