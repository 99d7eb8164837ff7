/*
 * Lets the user request an authorization code by entering an email address, or a phone number
 * where allowed, together with a PIN. One text watcher re-runs updateSubmitState on every edit of
 * either field; that method enables submit only for valid input and otherwise shows a hint. submit
 * disables the form and calls generateAuthCode on the shared EKFramework instance.
 * handleGenerateAuthCodeResult then posts a success dialog or an error in the status bar and
 * re-enables the form. The emailAndPhoneAllowed flag, set once from the device country, decides
 * whether a phone number is accepted.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.widgets.EKAlert;
import com.brivono.fs.ekey.ui.widgets.EKEditText;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import supra.framework.SPApiErrorCode;

import uu.toolbox.core.UUDeviceInfo;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUString;
import uu.toolbox.ui.UUMultipleTapClickHandler;

/**
 * Activity for requesting an authorization code.
 * <p>
 * An authorization code is requested by providing an email address (or phone number) and a PIN code
 */
public class EKGetAuthorizationCodeActivity extends EKBaseActivity
{
    // MARK: Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ekget_authorization_code);
        navHeader.toggleHomeVisibility(false);

        // Order matters: the other two calls use the views that bindViews looks up, and
        // configureEmailHint sets emailAndPhoneAllowed before anything validates.
        bindViews();
        configureEmailHint();
        resetFields();

        Button apiHostButton = findViewById(R.id.secretButton);
        // This hidden button is the only path to showEditApiHostDialog, and it is wrapped in a
        // multiple-tap handler rather than a plain click listener.
        apiHostButton.setOnClickListener(new UUMultipleTapClickHandler(4, 4000L, () -> showEditApiHostDialog()));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Detaches the shared watcher from both inputs; the null checks cover views that were
        // never bound.
        if (emailPhoneEditText != null)
        {
            emailPhoneEditText.removeTextChangedListener(inputTextWatcher);
        }
        if (pinCodeEditText != null)
        {
            pinCodeEditText.removeTextChangedListener(inputTextWatcher);
        }
    }

    @Override
    protected boolean shouldCheckAuthorizationOnResume()
    {
        return false;
    }

    // MARK: Private Methods
    private void bindViews()
    {
        rootLayout = findViewById(R.id.bg);
        hintText = findViewById(R.id.emailPhoneHint);
        emailPhoneEditText = findViewById(R.id.et_email_phone);
        pinCodeEditText = findViewById(R.id.et_pin_code);
        submitButton = findViewById(R.id.b_submit);


        // Set Listeners
        rootLayout.setOnClickListener(view -> onRootClicked(view));

        pinCodeEditText.setOnEditorActionListener((view, actionId, event) -> onPinEditorAction(view, actionId, event));

        submitButton.setOnClickListener(view -> onSubmitClicked(view));

        emailPhoneEditText.addTextChangedListener(inputTextWatcher);
        pinCodeEditText.addTextChangedListener(inputTextWatcher);
    }

    /**
     * The parameter means disabled: true turns off both inputs, the submit button and the root
     * layout, and false turns them back on.
     */
    private void setInputsEnabled(final boolean disabled)
    {
        emailPhoneEditText.setEnabled(!disabled);
        pinCodeEditText.setEnabled(!disabled);
        submitButton.setEnabled(!disabled);
        rootLayout.setEnabled(!disabled);
    }

    /**
     * Locks the form while the request runs; handleGenerateAuthCodeResult unlocks it on both
     * success and failure.
     */
    public void submit(String emailPhone, String pinCode)
    {
        updateStatusMessage(requestId, R.string.processing, EKStatusBar.StatusMessageType.Progress);
        setInputsEnabled(true);

        EKFramework.sharedInstance()
                .generateAuthCode(
                        emailPhone,
                        pinCode,
                        this::handleGenerateAuthCodeResult
                );
    }

    /**
     * Starts from a disabled button and an empty hint, then enables submit only for a valid
     * contact plus a non-empty PIN, and otherwise shows exactly one hint. With checkEmpty set and
     * both fields blank, it returns early and shows no hint.
     */
    private void updateSubmitState(boolean checkEmpty)
    {
        this.submitButton.setEnabled(false);
        this.hintText.setText("");

        String emailPhone = emailPhoneEditText.getText().toString().trim();
        String pinCode = pinCodeEditText.getText().toString().trim();

        if (checkEmpty && UUString.isEmpty(emailPhone) && UUString.isEmpty(pinCode))
        {
            return;
        }

        boolean isValidEmail = isValidEmail(emailPhone);
        boolean isValidPhone = isValidPhone(emailPhone);
        boolean isPinCodeFilled = pinCode.length() > 0;
        // In the US or Canada either an email address or a phone number is accepted; elsewhere
        // only an email address. Example: "123456789" with PIN "1234" enables submit in the US,
        // but elsewhere it shows the valid-email hint.
        boolean emailPhoneValidationNotRequired = emailAndPhoneAllowed && (isValidEmail || isValidPhone);
        boolean emailValidationNotRequired = !emailAndPhoneAllowed && isValidEmail;

        if ((emailPhoneValidationNotRequired || emailValidationNotRequired) && isPinCodeFilled)
        {
            hintText.setText("");
            this.submitButton.setEnabled(true);
        }
        else if (emailAndPhoneAllowed && !(isValidEmail || isValidPhone))
        {
            hintText.setText(R.string.hint_to_enter_valid_email_phone);
        }
        else if (!emailAndPhoneAllowed && !isValidEmail)
        {
            hintText.setText(R.string.hint_to_enter_valid_email);
        }
        else
        {
            hintText.setText(R.string.hint_to_enter_valid_pincode);
        }
    }

    private void resetFields()
    {
        emailPhoneEditText.setText("");
        pinCodeEditText.setText("");
        hintText.setText("");
        this.submitButton.setEnabled(false);
    }

    private void configureEmailHint()
    {
        // Phone numbers are allowed only when the device ISO code is US or CA, compared without
        // regard to case.
        String iso = UUDeviceInfo.getDeviceIso(getApplicationContext());

        if (iso.equalsIgnoreCase("US") || iso.equalsIgnoreCase("CA"))
        {
            emailAndPhoneAllowed = true;
            emailPhoneEditText.setHint(R.string.placeholder_email_phone);
        }
        else
        {
            emailAndPhoneAllowed = false;
            emailPhoneEditText.setHint(R.string.placeholder_email);
        }
    }

    /**
     * The pattern is anchored at both ends and ignores case, so the whole trimmed input must be a
     * single address.
     */
    private boolean isValidEmail(String emailAddress)
    {
        final String EMAIL_PATTERN = "\\A(?:[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)\\Z";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    private boolean isValidPhone(String phone)
    {
        // Any number of leading '+' signs, then 9 to 15 digits and nothing else: "123456789"
        // passes, while "12345678" and "123-456-789" fail.
        final String PHONE_NUMBER_PATTERN = "^[+]*[0-9]{9,15}$";
        Pattern pattern = Pattern.compile(PHONE_NUMBER_PATTERN);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    private void showEditApiHostDialog()
    {
        EKAlert.showEditApiHostDialog(this, EKFramework.sharedInstance());
    }

    private void launchSupraWebActivity()
    {
        launchActivityModal(EKViewSuprawebActivity.class);
    }

    /**
     * Codes from KeyAuthCodeNoData through KeyAuthCodeGenerationLimitReached, inclusive, get
     * auth-code messages. The multiple-records and lockout messages also add a status-bar link
     * that opens the web activity. Any other error gets the general authorization message.
     */
    private void handleGenerateAuthCodeResult(UUError error)
    {
        if (error == null)
        {
            hideStatusContainer();
            showMessageDialog(R.string.success, R.string.generate_authcode_success, null);
        }
        else if (error.getCode() >= SPApiErrorCode.KeyAuthCodeNoData.getRawErrorCode()
                && error.getCode() <= SPApiErrorCode.KeyAuthCodeGenerationLimitReached.getRawErrorCode())
        {
            int errorResourceId = EKStrings.formatGetAuthorizationError(error, emailAndPhoneAllowed);
            updateStatusMessage(requestId, errorResourceId, EKStatusBar.StatusMessageType.Error);
            if (errorResourceId == R.string.error_generate_authcode_multiplerecords ||
                    errorResourceId == R.string.error_generate_authcode_lockout)
            {
                updateSupraWebLinkInStatusBar(errorResourceId, null, () -> launchSupraWebActivity());
            }
        }
        else
        {
            updateStatusMessage(requestId, EKStrings.formatAuthorizationError(error), EKStatusBar.StatusMessageType.Error);
        }
        // Whatever the result, the form is unlocked and the PIN and hint are cleared, so a fresh
        // PIN must be entered before resubmitting.
        setInputsEnabled(false);
        pinCodeEditText.setText("");
        hintText.setText("");
    }

    // MARK: Private Data
    private final String requestId = UURandom.randomUuidString();
    private ConstraintLayout rootLayout;
    private AppCompatTextView hintText;
    private EKEditText emailPhoneEditText;
    private EKEditText pinCodeEditText;
    private AppCompatButton submitButton;
    private boolean emailAndPhoneAllowed;

    private void onRootClicked(View v)
    {
        hideKeyboard();
        updateSubmitState(true);
    }

    /**
     * Done or Go from the PIN keyboard submits only if the button is enabled, and returns true so
     * the action is consumed either way; other actions return false.
     */
    private boolean onPinEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO)
        {
            if (submitButton.isEnabled())
            {
                submitButton.callOnClick();
            }
            return true;
        }
        return false;
    }

    private void onSubmitClicked(View v)
    {
        submit(emailPhoneEditText.getText().toString().trim(), pinCodeEditText.getText().toString().trim());
    }

    private final TextWatcher inputTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            updateSubmitState(true);
        }
    };
}
