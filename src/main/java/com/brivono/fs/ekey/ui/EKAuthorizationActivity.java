/*
 * Drives the first screen, where the user enters a ten-character authorization code split across
 * two fields and ticks the EULA and privacy-policy boxes before the code is sent to EKFramework.
 * Each field's TextWatcher moves focus from the first field, swaps the digits 0 and 1 for the
 * letters O and I, validates the joined code and refreshes the submit button. A multi-character
 * insert also reads the clipboard, which may hold launch args carrying an API host as well as a
 * code. Launch args from the starting Intent are applied the same way in onCreate. On success the
 * screen waits three seconds and replaces the task with the home screen; on failure it re-enables
 * the form and unticks both boxes.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKLaunchArgs;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKClipboard;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKUiTools;
import com.brivono.fs.ekey.ui.widgets.EKAlert;
import com.brivono.fs.ekey.ui.widgets.EKEditText;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.Locale;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;
import uu.toolbox.ui.UUMultipleTapClickHandler;

/**
 * The authorization activity. this is the user's initial page, where they enter their authorization code.
 */
public class EKAuthorizationActivity extends EKBaseActivity
{
    /**
     * Same id is passed to every updateStatusMessage call on this screen, so progress, success and
     * error messages all share one key.
     */
    private final String      statusId                    = UURandom.randomUuidString();
    /**
     * Clipboard text already handled by handlePastedAuthCode; a clip equal to it is ignored. It is
     * reset to null after a failed authorization so the same clip can be applied again.
     */
    private       String      lastClipText                = null;
    
    // UI
    private AppCompatButton       authorizeButton;
    private AppCompatTextView     visitSuprawebLabel;
    private AppCompatTextView eulaLabel;
    private AppCompatTextView privacyPolicyLabel;
    private CheckBox       eulaCheckBox;
    private CheckBox       privacyPolicyCheckBox;
    private EKEditText     authCode1Field;
    private EKEditText     authCode2Field;
    private AppCompatTextView  authHintLabel;
    /**
     * Kept as fields so fillAuthCodeFromText and normalizeAuthCodeText can detach and re-attach
     * these exact instances around their own setText calls.
     */
    private TextWatcher    authCode1Watcher;
    private TextWatcher    authCode2Watcher;
    
    @Override
    protected boolean shouldCheckAuthorizationOnResume()
    {
        return false;
    }
    
    @Override
    protected void handleKeyStateInvalidated()
    {
        // do nothing
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // inflate view, connect views
        setContentView(R.layout.activity_authorization);
        // bindViews must run before clearForm, because clearForm's setText calls fire the
        // watchers, which read authHintLabel and the other bound views.
        bindViews();
        clearForm();
        
        // set up label # 1
        AppCompatTextView label = findViewById(R.id.visitSupraWebLabel);
        // Fallback text: if building the clickable two-part label below throws, the exception is
        // only logged and this underlined text stays.
        label.setText(EKUiTools.createUnderlinedLabel(applicationContext, R.string.visit_supraweb_label));
        
        try
        {
            // set up label # 2
            label.setText(EKUiTools.createTwoPartClickableLabel(applicationContext,
                    R.string.visit_supraweb_label,
                    R.string.supraweb_title,
                    null,
                    R.color.light_navy_blue,
                    R.color.light_navy_blue,
                    () -> {},
                    () -> onSuprawebLabelClicked(label)));
            
            // set up label movement & highlight
            label.setMovementMethod(LinkMovementMethod.getInstance());
            // Replaces the default link-tap highlight with the null_highlight color.
            label.setHighlightColor(resources.getColor(R.color.null_highlight));
        }
        
        catch (Exception exception)
        {
            UULog.debug(getClass(), "setupLinkCheckbox", exception);
        }
        
        // four taps within four seconds on the secret button open the API host dialog
        ((Button) findViewById(R.id.secretButton)).setOnClickListener(new UUMultipleTapClickHandler(4, 4000L, this::showApiHostDialog));
        
        // set up check box for the EULA agreement
        setupLinkCheckbox(R.string.agree_to_eula_link,
                R.string.eula_text,
                R.color.light_navy_blue,
                R.color.light_navy_blue,
                R.id.agreeToEulaLabel,
                eulaCheckBox,
                EKViewEulaActivity.class);
        
        // set up check box for the Privacy Policy agreement
        setupLinkCheckbox(R.string.agree_to_privacy_policy_link,
                R.string.privacy_policy_link,
                R.color.light_navy_blue,
                R.color.light_navy_blue,
                R.id.agreeToPrivacyPolicyLabel,
                privacyPolicyCheckBox,
                EKViewPrivacyPolicyActivity.class);
        
        // delete on an empty second field moves focus back to the first field
        authCode2Field.setOnKeyListener((v, keyCode, event) -> onAuthCodeKey(v, keyCode, event));
        findViewById(R.id.bg).setOnClickListener(v -> onBackgroundTapped(v));
        
        // handle state change on EULA agreement
        eulaCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onEulaCheckedChanged(buttonView, isChecked));
        privacyPolicyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onPrivacyPolicyCheckedChanged(buttonView, isChecked));
        
        Intent args = getIntent();
        if (args != null)
        {
            // try to extract launch args
            EKLaunchArgs launchArgs = args.getParcelableExtra(EKExtra.LAUNCH_ARGS);
            // Launch args may set the API host and prefill both code fields before the first
            // submit-state refresh.
            if (launchArgs != null)
            {
                applyLaunchArgs(launchArgs);
            }
        }
        
        // Sets the button's starting enabled state from whatever the fields and boxes hold after
        // clearing and launch args.
        updateSubmitState();
    }
    
    /**
     * Rechecks canSubmit, so a call while the code is invalid or a box is unticked does nothing.
     */
    public void onSubmitAuthorization(View sender)
    {
        if (canSubmit())
        {
            hideKeyboard();
            authorize();
        }
    }
    
    public void onVisitSuprawebClicked(View sender)
    {
        launchActivityModal(EKViewSuprawebActivity.class);
    }
    
    private void showApiHostDialog()
    {
        EKAlert.showEditApiHostDialog(this, EKFramework.sharedInstance());
    }
    
    private void onSuprawebLabelClicked(AppCompatTextView label)
    {
        onVisitSuprawebClicked(label);
    }
    
    private boolean onAuthCodeKey(View v, int keyCode, KeyEvent event)
    {
        // Only focus moves, and only when the second field is already empty; returning false in
        // every case lets the field handle the key as usual.
        if (keyCode == KeyEvent.KEYCODE_DEL && authCode2Field.getText().length() == 0)
        {
            authCode1Field.requestFocus();
        }
        
        return false;
    }
    
    private void onBackgroundTapped(View v)
    {
        hideKeyboard();
    }
    
    private void clearForm()
    {
        // reset fields
        eulaCheckBox.setSelected(false);
        privacyPolicyCheckBox.setSelected(false);
        authCode1Field.setText("");
        authCode2Field.setText("");
        authHintLabel.setTextColor(getResources().getColor(R.color.light_navy_blue));
        authHintLabel.setText(R.string.enter_authorization_code);
    }
    
    private void onEulaCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateSubmitState();
    }
    
    private void onPrivacyPolicyCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateSubmitState();
    }

    /**
     * A null error means success. Any other value is formatted into the error status.
     */
    private void onAuthorizeResult(UUError error)
    {
        if (error == null)
        {
            // we succeed.
            EKClipboard.clearLaunchArgs(getApplicationContext());
            updateStatusMessage(statusId, R.string.authorize_success, EKStatusBar.StatusMessageType.Success);
            scheduleSwitchToHome();
        }
        
        else
        {
            // authorization failed
            updateStatusMessage(statusId, EKStrings.formatAuthorizationError(error), EKStatusBar.StatusMessageType.Error);
            // False here re-enables every control that authorize disabled.
            setFormEnabled(false);
            
            // clear them so the user has to re-confirm
            privacyPolicyCheckBox.setChecked(false);
            eulaCheckBox.setChecked(false);
            lastClipText = null;
        }
    }
    
    /**
     * Runs launchHome 3000 ms later, so the success status stays on screen for that time.
     */
    private void scheduleSwitchToHome()
    {
        // start a timer to switch to home in a moment
        //noinspection SpellCheckingInspection
        UUTimer.startTimer("SwitchToHome", 3000L, null, (timer, userData) -> launchHome(timer, userData));
    }
    
    private void launchHome(UUTimer timer, Object userData)
    {
        // start home screen and reset this one.
        Bundle  data = new Bundle();
        data.putBoolean(EKExtra.NEEDS_TO_FULL_SYNC_ON_RESUME, true);
        // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so back from home
        // cannot return here.
        launchActivityPush(EKHomeActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, data);
    }
    
    private boolean canSubmit()
    {
        // validateAuthCode runs first on every call and updates the hint label; because of
        // short-circuiting, the checkbox tests run only when the code passes.
        return validateAuthCode() && isEulaChecked() && isPrivacyPolicyChecked();
    }
    
    private boolean isEulaChecked()
    {
        return eulaCheckBox.isChecked();
    }
    
    private boolean isPrivacyPolicyChecked()
    {
        return privacyPolicyCheckBox.isChecked();
    }
    
    private String getAuthCode()
    {
        return authCode1Field.getText().toString() + authCode2Field.getText().toString();
    }
    
    private void updateSubmitState()
    {
        authorizeButton.setEnabled(canSubmit());
        
        if (canSubmit())
        {
            hideKeyboard();
            
            // With the button INVISIBLE it cannot be pressed, so a form that passes canSubmit is
            // submitted at once. Any text or checkbox change can reach this path.
            if (authorizeButton.getVisibility() == View.INVISIBLE)
            {
                onSubmitAuthorization(authorizeButton);
            }
        }
    }
    
    private boolean validateAuthCode()
    {
        String authCode = getAuthCode();
        // Outcomes: a 10-character code the framework accepts clears the hint and returns true. A
        // rejected 10-character code shows the invalid message in cherry. An empty code shows the
        // prompt in navy, and any other length blanks the hint. For example "ABCDE" plus "FGH" is
        // 8 characters, so the hint is blank and false is returned.
        if (!UUString.isEmpty(authCode) && authCode.length() == 10)
        {
            if (EKFramework.sharedInstance().isAuthCodeValid(authCode))
            {
                authHintLabel.setText("");
                return true;
            }
            
            else
            {
                authHintLabel.setTextColor(getResources().getColor(R.color.cherry));
                authHintLabel.setText(R.string.authorization_code_is_invalid);
            }
        }
        
        else if (UUString.isEmpty(authCode))
        {
            authHintLabel.setTextColor(getResources().getColor(R.color.light_navy_blue));
            authHintLabel.setText(getString(R.string.enter_authorization_code));
        }
        
        else
        {
            authHintLabel.setText("");
        }
        
        return false;
    }
    
    private void bindViews()
    {
        // grab edit fields
        eulaCheckBox          = findViewById(R.id.agreeToEulaButton);
        privacyPolicyCheckBox = findViewById(R.id.agreeToPrivacyPolicyButton);
        authCode1Field        = findViewById(R.id.auth1);
        authCode2Field        = findViewById(R.id.auth2);
        
        // grab button and labels
        authorizeButton       = findViewById(R.id.authorizeButton);
        visitSuprawebLabel    = findViewById(R.id.visitSupraWebLabel);
        eulaLabel             = findViewById(R.id.agreeToEulaLabel);
        privacyPolicyLabel    = findViewById(R.id.agreeToPrivacyPolicyLabel);
        
        // grab the existing filters from the first field
        // and append one that makes sure the auth code is all upper case
        InputFilter[] allCaps = authCode1Field.getFilters();
        // Builds an array one slot longer than field one's filters and appends AllCaps. With two
        // existing filters, the new array holds three and AllCaps is last.
        InputFilter[] newAllCaps = new InputFilter[allCaps.length + 1];
        System.arraycopy(allCaps, 0, newAllCaps, 0, allCaps.length);
        newAllCaps[allCaps.length] = new InputFilter.AllCaps();
        
        // set them for both fields
        authCode1Field.setFilters(newAllCaps);
        // Field two gets this same array, so its own earlier filters are replaced by field one's.
        authCode2Field.setFilters(newAllCaps);
        
        // get the validation text
        authHintLabel = findViewById(R.id.authHint);
        
        // set up watchers
        authCode1Watcher = createAuthCodeWatcher(authCode1Field);
        // Each watcher is bound to its own field, which afterTextChanged uses to decide on focus
        // moves and normalization.
        authCode2Watcher = createAuthCodeWatcher(authCode2Field);
        authCode1Field.addTextChangedListener(authCode1Watcher);
        authCode2Field.addTextChangedListener(authCode2Watcher);
    }
    
    private TextWatcher createAuthCodeWatcher(@NonNull EKEditText authCode)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                return;
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Compares inserted against replaced character counts. Pasting 10 characters into
                // an empty field gives count 10 and before 0, so 10 > 1 and the clipboard is
                // checked; typing one character gives 1 - 0 = 1, which does not.
                if (count - before > 1)
                {
                    // more than one character was inserted at once: treat it as an autocomplete or paste operation.
                    // the clipboard contents are tracked so the same clip is not handled twice.
                    handlePastedAuthCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The identity check limits the jump to field one's watcher. Focus moves once that
                // field holds more than four characters while focused, so typing the fifth
                // character moves to field two.
                if (authCode == authCode1Field && authCode1Field.getText().toString().length() > 4 && authCode1Field.hasFocus())
                {
                    authCode.clearFocus();
                    authCode2Field.requestFocus();
                }
                
                // scan for invalid characters and replace with the proper ones
                normalizeAuthCodeText(authCode);
                
                // validateAuthCode also sets the hint label on every pass, whether or not the
                // keyboard is hidden.
                if (validateAuthCode())
                {
                    // close the keyboard
                    hideKeyboard();
                }
                
                // update our button state
                updateSubmitState();
            }
        };
    }
    
    private void applyLaunchArgs(@NonNull EKLaunchArgs launchArgs)
    {
        // grab the host
        String host = launchArgs.getHost();
        // An empty host leaves the current API host unchanged; the auth code is still applied.
        if (UUString.isNotEmpty(host))
        {
            UULog.debug(getClass(), "handleLaunchArgs", "Setting API Host from launch args: " + host);
            EKFramework.sharedInstance().setApiHost(host);
        }
        
        // grab the auth code
        fillAuthCodeFromText(launchArgs.getAuthCode());
    }
    
    private void handlePastedAuthCode()
    {
        try
        {
            // grab the clip text
            String clip = EKClipboard.getClipText(getApplicationContext());
            // A null clip or one equal to lastClipText is skipped, so repeated inserts of the same
            // clip are handled only once.
            if (clip != null && !UUString.areEqual(clip, lastClipText))
            {
                // we have a clip that was not handled yet
                // see if the clip itself is a command
                EKLaunchArgs launchArgs = EKLaunchArgs.fromString(clip);
                if (launchArgs != null)
                {
                    // we successfully parsed out the command arguments. we should have a host + auth code
                    // apply the args to the app
                    lastClipText = clip;
                    applyLaunchArgs(launchArgs);
                }
                
                else
                {
                    // the string could not be recognized as a command. let's try to pick out an auth code and fill in the fields
                    lastClipText = clip;
                    fillAuthCodeFromText(clip);
                }
            }
        }
        
        catch (Exception ex)
        {
            // Failures while reading or parsing the clip are only logged, and the fields keep what
            // was typed.
            UULog.error(getClass(), "handleAuthCodePasted", ex);
        }
    }
    
    private void fillAuthCodeFromText(@NonNull String text)
    {
        if (UUString.isNotEmpty(text))
        {
            UULog.debug(getClass(), "onCreate", "Setting auth code from pasteboard");
            // Strips whitespace and hyphens, then lowercases. For example "ABCDE-FGHIJ" becomes
            // "abcdefghij".
            text = text.replaceAll("[\\s\\-]", "").toLowerCase(Locale.US);
            // Any length other than 10 after stripping is ignored, and the fields are left
            // untouched.
            if (text.length() == 10)
            {
                // Detached so the two setText calls skip paste detection, focus moves, 0/1
                // replacement and validation while only half the code is filled. A single
                // updateSubmitState then validates the whole code.
                authCode1Field.removeTextChangedListener(authCode1Watcher);
                authCode2Field.removeTextChangedListener(authCode2Watcher);
                
                // fill in auth code
                authCode1Field.setText(text.substring(0, 5));
                // Splits at index 5: "abcdefghij" puts "abcde" in field one and "fghij" in field
                // two.
                authCode2Field.setText(text.substring(5, text.length()));
                
                // text filled, re-attach the watchers and resubmit
                authCode1Field.addTextChangedListener(authCode1Watcher);
                authCode2Field.addTextChangedListener(authCode2Watcher);
                updateSubmitState();
            }
        }
    }
    
    private void normalizeAuthCodeText(EKEditText field)
    {
        // scan for invalid characters and replace with the proper ones
        String text = field.getText().toString();
        // Every 0 becomes O and every 1 becomes I, so "AB0C1" becomes "ABOCI". The length is
        // unchanged, which keeps the saved cursor index in range.
        if (text.contains("0") || text.contains("1"))
        {
            // Both watchers are detached because setText on the field would otherwise re-enter
            // afterTextChanged and loop back here.
            authCode1Field.removeTextChangedListener(authCode1Watcher);
            authCode2Field.removeTextChangedListener(authCode2Watcher);
            int originalPosition = field.getSelectionStart();
            text = text.replaceAll("0", "O");
            text = text.replaceAll("1", "I");
            
            // apply text
            field.setText(text);
            field.setSelection(originalPosition);
            
            // text replaced, re-attach the watchers
            authCode1Field.addTextChangedListener(authCode1Watcher);
            authCode2Field.addTextChangedListener(authCode2Watcher);
        }
    }
    
    public void authorize()
    {
        updateStatusMessage(statusId, R.string.authorizing_progress, EKStatusBar.StatusMessageType.Progress);
        // True disables every input while the request runs; onAuthorizeResult re-enables them only
        // on failure.
        setFormEnabled(true);
        
        // generate request and submit to the service
        EKFramework.sharedInstance().authorizeKey(getAuthCode(), error -> onAuthorizeResult(error));
    }
    
    /**
     * The parameter means "submitting": true disables all eight controls and false enables them.
     */
    private void setFormEnabled(boolean isSubmitting)
    {
        // controls are disabled while submitting
        boolean duringSubmission = !isSubmitting;
        authCode1Field.setEnabled(duringSubmission);
        authCode2Field.setEnabled(duringSubmission);
        eulaCheckBox.setEnabled(duringSubmission);
        privacyPolicyCheckBox.setEnabled(duringSubmission);
        authorizeButton.setEnabled(duringSubmission);
        visitSuprawebLabel.setEnabled(duringSubmission);
        eulaLabel.setEnabled(duringSubmission);
        privacyPolicyLabel.setEnabled(duringSubmission);
    }
}
