/*
 * Static helpers that build modal dialogs on the main thread, each inflating a layout, wiring its
 * buttons and forcing the soft keyboard visible. Three debug PIN dialogs hand a four-digit pin to
 * an EKFramework service-level call and run a completion callback on success or cancel. The CBS
 * dialog takes a seven-character code and reports back to EKObtainKeyActivity. Three edit dialogs
 * share one layout to change the API host, bill pay URL and supraweb URL, each with a
 * reset-to-default. The remaining dialogs return a save-search name through a callback and collect
 * manual framework authorization input.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.EKObtainKeyActivity;
import com.brivono.fs.ekey.ui.core.EKClipboard;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUErrorDelegate;
import uu.toolbox.core.UUErrorObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;

public class EKAlert {
    /**
     * Receives the entered pin and must call the callback with null on success or with an error.
     * On error the dialog stays open and shows the formatted error so the user can retry.
     */
    public interface PinInputAction {
        void onPerformAction(@NonNull String pin, @NonNull UUErrorDelegate callback);
    }

    /**
     * runWhenDone runs when the user cancels, when the user taps the background, or after the
     * action succeeds. It does not run when the action fails, because the dialog then stays open.
     */
    private static void showPinEntryDialog(@NonNull Activity host, @NonNull PinInputAction action, @NonNull String initialMessage, @NonNull String workingMessage, @NonNull String completeMessage, @NonNull Runnable runWhenDone) {
        // Wrapping everything in runOnMainThread lets callers invoke this from any thread, since
        // the view building and dialog.show() below need the main thread.
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_cbs_input, null);
            Dialog dialog = new Dialog(host, R.style.DialogStyle);
            dialog.setContentView(contentView);

            EditText editText = dialog.findViewById(R.id.cbs_input);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The layout is shared with the CBS dialog, so the hint and number-only input type are
            // set here to turn it into a pin prompt.
            editText.setHint("Enter your pin");

            AppCompatButton confirmButton = dialog.findViewById(R.id.confirm_button);
            Button cancelButton = dialog.findViewById(R.id.cancel_button);
            TextView messageView = dialog.findViewById(R.id.message_text);
            messageView.setText(initialMessage);

            View bg = dialog.findViewById(R.id.bg);
            // One listener serves both the dimmed background and the cancel button, so both ways
            // of leaving close the dialog and then run runWhenDone.
            View.OnClickListener clickListener = (view) -> {
                dialog.cancel();
                UUThread.runOnMainThread(runWhenDone);
            };

            bg.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);

            confirmButton.setOnClickListener((viewConfirm) -> {
                // An empty field does nothing. Otherwise the working message is shown before the
                // action starts.
                if (UUString.isNotEmpty(editText.getText().toString())) {
                    messageView.setText(workingMessage);

                    // The success and failure paths differ in one way: only success dismisses the
                    // dialog. A failure rewrites the message and leaves the pin in place for
                    // another attempt.
                    action.onPerformAction(editText.getText().toString(), (error) -> {
                        if (error == null) {
                            messageView.setText(completeMessage);
                            dialog.dismiss();
                            UUThread.runOnMainThread(runWhenDone);
                        } else {
                            messageView.setText(EKStrings.formatUpgradeError(error));
                        }
                    });
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Enabled only at exactly four characters: "123" and "12345" leave confirm
                    // disabled, while "1234" enables it. Until the first edit, the enabled state
                    // is whatever the layout sets.
                    confirmButton.setEnabled(s.length() == 4);
                }
            });

            Window window = dialog.getWindow();
            if (window != null) {
                // Keeps the keyboard up when the dialog opens, so the user can type without
                // tapping the field first.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            dialog.show();
        });
    }

    public static void debugServiceLevelDowngrade(@NonNull Activity host, @NonNull Runnable runWhenDone) {
        // The framework's method is passed as the PinInputAction, with the shared instance
        // resolved at call time. The three debug helpers differ only in this method and their
        // messages.
        showPinEntryDialog(host, EKFramework.sharedInstance()::downgradeToBasic, "Enter your pin code to downgrade", "Downgrading", "Downgrade complete", runWhenDone);
    }

    public static void debugServiceLevelPromo(@NonNull Activity host, @NonNull Runnable runWhenDone) {
        showPinEntryDialog(host, EKFramework.sharedInstance()::upgradeToProfessionalWithPromo, "Enter your pin code to start promo", "Starting promo", "Start promo complete", runWhenDone);
    }

    public static void debugServiceLevelUpgrade(@NonNull Activity host, @NonNull Runnable runWhenDone) {
        showPinEntryDialog(host, EKFramework.sharedInstance()::upgradeToProfessional, "Enter your pin code to upgrade", "Upgrading", "Upgrade complete", runWhenDone);
    }

    public static void showCbsInputDialog(@NonNull Activity host, @NonNull EKDeviceSessionSummary deviceSessionSummary)
    {
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_cbs_input, null);
            final Dialog dialog = new Dialog(host, R.style.DialogStyle);
            dialog.setContentView(contentView);
            final EditText editText = dialog.findViewById(R.id.cbs_input);
            AppCompatButton confirmButton = dialog.findViewById(R.id.confirm_button);
            Button cancelButton = dialog.findViewById(R.id.cancel_button);
            // The prompt embeds the device serial number, turned into a string with
            // String.valueOf.
            String messageText = host.getResources().getString(R.string.cbs_dialog_prompt, String.valueOf(deviceSessionSummary.getDeviceSerialNumber()));
            TextView messageView = dialog.findViewById(R.id.message_text);
            messageView.setText(messageText);

            View bg = dialog.findViewById(R.id.bg);
            // The background here is only dimmed and gets no click listener. The dialog is left
            // through the cancel or confirm buttons.
            bg.setBackgroundColor(host.getResources().getColor(R.color.dimmed_bg));

            cancelButton.setOnClickListener((view) ->
            {
                // Cancelling reports an Interrupted exit code back to the activity so the pending
                // device operation completes. That report is made only when the host is an
                // EKObtainKeyActivity; any other host just sees the dialog close.
                if (host instanceof EKObtainKeyActivity) {
                    EKObtainKeyActivity activity = (EKObtainKeyActivity) host;
                    deviceSessionSummary.setExitCode(EKErrorCode.Interrupted);
                    activity.onDeviceOperationCompleted(deviceSessionSummary);
                }

                dialog.cancel();
            });

            confirmButton.setOnClickListener((v) ->
            {
                // Confirm hands the text to the activity, when the host is an EKObtainKeyActivity,
                // and then dismisses. Any other host only sees the dialog close.
                if (UUString.isNotEmpty(editText.getText().toString())) {
                    if (host instanceof EKObtainKeyActivity) {
                        EKObtainKeyActivity activity = (EKObtainKeyActivity) host;
                        activity.handleCbsInput(editText.getText().toString());
                    }

                    dialog.dismiss();
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Exactly seven characters enable confirm: six or eight keep it disabled.
                    confirmButton.setEnabled(s.length() == 7);
                }
            });

            Window window = dialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        });
    }

    /**
     * Opens prefilled with the current API host. Confirm saves whatever is typed, while tapping
     * the background or cancel discards it.
     */
    public static void showEditApiHostDialog(@NonNull Activity host, @NonNull EKFramework framework) {
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_edit_api_host, null);
            Dialog dialog = new Dialog(host, R.style.DialogStyle);
            dialog.setContentView(contentView);

            EditText editText = dialog.findViewById(R.id.edit_api_host);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(framework.getApiHost());

            dialog.findViewById(R.id.bg).setOnClickListener((view) ->
                    dialog.cancel());

            TextView confirmButton = dialog.findViewById(R.id.confirm_button);
            TextView cancelButton = dialog.findViewById(R.id.cancel_button);
            confirmButton.setOnClickListener((viewConfirm) ->
            {
                framework.setApiHost(editText.getText().toString());
                // After the new host is saved, the launch arguments are cleared from the
                // clipboard.
                EKClipboard.clearLaunchArgs(dialog.getContext());
                dialog.dismiss();
            });
            cancelButton.setOnClickListener((viewConfirm) ->
                    dialog.dismiss());

            View defaultButton = dialog.findViewById(R.id.reset_to_default_button);
            defaultButton.setOnClickListener((viewConfirm) ->
            {
                // Reset only refills the field with the default host. Nothing is saved until
                // confirm is pressed.
                editText.setText(framework.defaultApiHost());
            });

            Window window = dialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        });
    }

    public static void showEditBillPayUrlDialog(@NonNull Activity host, @NonNull EKFramework framework) {
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_edit_api_host, null);
            ((TextView) contentView.findViewById(R.id.message_text)).setText(R.string.debug_item_edit_bill_pay_url);
            Dialog dialog = new Dialog(host, R.style.DialogStyle);
            dialog.setContentView(contentView);

            EditText editText = dialog.findViewById(R.id.edit_api_host);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // The field is read from EKStrings, but confirm writes through the framework. Reset
            // fills in the EKStrings default without saving it.
            editText.setText(EKStrings.getBillPayUrl());

            dialog.findViewById(R.id.bg).setOnClickListener((view) ->
                    dialog.cancel());

            TextView confirmButton = dialog.findViewById(R.id.confirm_button);
            TextView cancelButton = dialog.findViewById(R.id.cancel_button);
            confirmButton.setOnClickListener((viewConfirm) ->
            {
                framework.setBillPayUrl(editText.getText().toString());
                dialog.dismiss();
            });
            cancelButton.setOnClickListener((viewConfirm) ->
                    dialog.dismiss());

            View defaultButton = dialog.findViewById(R.id.reset_to_default_button);
            defaultButton.setOnClickListener((viewConfirm) ->
            {
                editText.setText(EKStrings.getDefaultBillPayUrl());
            });

            Window window = dialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        });
    }

    public static void showEditSuprawebUrlDialog(@NonNull Activity host, @NonNull EKFramework framework) {
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_edit_api_host, null);
            ((TextView) contentView.findViewById(R.id.message_text)).setText(R.string.debug_item_edit_supraweb_url);
            Dialog dialog = new Dialog(host, R.style.DialogStyle);
            dialog.setContentView(contentView);

            EditText editText = dialog.findViewById(R.id.edit_api_host);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(EKStrings.getSuprawebUrl());

            dialog.findViewById(R.id.bg).setOnClickListener((view) ->
                    dialog.cancel());

            TextView confirmButton = dialog.findViewById(R.id.confirm_button);
            TextView cancelButton = dialog.findViewById(R.id.cancel_button);
            confirmButton.setOnClickListener((viewConfirm) ->
            {
                // Saves the typed URL through the framework. As in the other edit dialogs, reset
                // below only changes the field.
                framework.setSupraWebUrl(editText.getText().toString());
                dialog.dismiss();
            });
            cancelButton.setOnClickListener((viewConfirm) ->
                    dialog.dismiss());

            View defaultButton = dialog.findViewById(R.id.reset_to_default_button);
            defaultButton.setOnClickListener((viewConfirm) ->
            {
                editText.setText(EKStrings.getDefaultSuprawebUrl());
            });

            Window window = dialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        });
    }

    /**
     * The callback always gets a null error. It receives the typed name on confirm and a null name
     * on cancel, so callers must treat a null name as "no name chosen".
     */
    public static void showEnterSaveSearchNoBuyerNameDialog(@NonNull Activity host, @NonNull UUErrorObjectDelegate<String> nameCallable)
    {
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_save_search_name, null);
            final Dialog dialog = new Dialog(host, R.style.DialogStyle);
            dialog.setContentView(contentView);
            final EditText editText = dialog.findViewById(R.id.cbs_input);
            AppCompatButton confirmButton = dialog.findViewById(R.id.confirm_button);
            Button cancelButton = dialog.findViewById(R.id.cancel_button);
            String messageText = host.getResources().getString(R.string.enter_name);
            TextView messageView = dialog.findViewById(R.id.message_text);
            messageView.setText(messageText);

            View bg = dialog.findViewById(R.id.bg);
            bg.setBackgroundColor(host.getResources().getColor(R.color.dimmed_bg));

            cancelButton.setOnClickListener((view) ->
            {
                // The callback runs before the dialog closes, so the caller learns of the cancel
                // even though the dialog is cancelled right after.
                nameCallable.onCompleted(null, null);
                dialog.cancel();
            });

            // Starts disabled because the watcher below only runs once the text changes. Any
            // non-empty text then enables confirm.
            confirmButton.setEnabled(false);
            confirmButton.setOnClickListener((v) ->
            {
                if (UUString.isNotEmpty(editText.getText().toString())) {
                    nameCallable.onCompleted(null, editText.getText().toString());
                    dialog.dismiss();
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    confirmButton.setEnabled(s.length() > 0);
                }
            });

            Window window = dialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        });
    }

    /**
     * Collects an authorization code, a sync name and a user pin, and passes them to
     * dkAuthorizeFramework. onComplete runs after a background tap, after cancel, and after a
     * successful authorization. A failed authorization leaves the dialog open for another try.
     */
    public static void showManualTRAuthDialog(@NonNull Activity host, @NonNull EKFramework framework, @NonNull Runnable onComplete) {
        UUThread.runOnMainThread(() -> {
            View contentView = host.getLayoutInflater().inflate(R.layout.alert_trframework_manual_auth, null);
            Dialog dialog = new Dialog(host, R.style.DialogStyle);

            dialog.setContentView(contentView);
            String value = framework.dkGetSerialNumber();
            // A missing serial number is shown as "None" instead of a null in the formatted
            // string.
            if (value == null) {
                value = "None";
            }

            TextView serialTextView = contentView.findViewById(R.id.serial_text);
            serialTextView.setText(host.getString(R.string.debug_trframework_alert_serial, value));

            ProgressBar spinner = dialog.findViewById(R.id.progressSpinner);

            final EditText authCodeEditText = dialog.findViewById(R.id.auth_code);
            authCodeEditText.setHint(R.string.enter_authorization_code);
            authCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            final EditText syncEditText = dialog.findViewById(R.id.sync_dns);
            syncEditText.setHint(R.string.sync);
            syncEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            final EditText userPinEditText = dialog.findViewById(R.id.user_pin);
            userPinEditText.setHint(R.string.pin_input_hint);
            userPinEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            authCodeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count - before above 1 means more than one character arrived at once, as
                    // with a paste; a single typed key gives 1. For example, pasting a
                    // 40-character link into an empty field gives count 40 and before 0.
                    if (count - before > 1) {
                        String text = authCodeEditText.getText().toString();
                        if (text.startsWith("https://")) {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                            // No parameters are registered on the sanitizer, so unregistered ones
                            // must be allowed or getValue would find nothing.
                            sanitizer.setAllowUnregisteredParamaters(true);
                            sanitizer.parseUrl(text);
                            String hostUrl = sanitizer.getValue("host");
                            String authCodeUrl = sanitizer.getValue("authcode");
                            authCodeEditText.setText(authCodeUrl);
                            syncEditText.setText(hostUrl);
                            userPinEditText.requestFocus();
                        }
                    }
                }
            });

            View bg = dialog.findViewById(R.id.bg);
            // Tapping the dimmed background counts as leaving the dialog and also runs onComplete.
            View.OnClickListener clickListener = (view) -> {
                dialog.cancel();
                UUThread.runOnMainThread(onComplete);
            };

            bg.setOnClickListener(clickListener);

            TextView confirmButton = dialog.findViewById(R.id.confirm_button);
            TextView cancelButton = dialog.findViewById(R.id.cancel_button);
            View.OnClickListener confirmListener = (viewConfirm) -> {
                // The spinner stays visible until the framework callback hides it, on both success
                // and failure.
                spinner.setVisibility(View.VISIBLE);
                spinner.animate();

                String authCode = authCodeEditText.getText().toString();
                String syncName = syncEditText.getText().toString();
                String userPin = userPinEditText.getText().toString();

                // The callback may arrive off the main thread, so its work is posted back to the
                // main thread before touching the spinner, showing a toast or dismissing.
                framework.dkAuthorizeFramework(authCode, syncName, userPin, new UUErrorDelegate() {
                    @Override
                    public void onCompleted(@Nullable UUError error2) {
                        UUThread.runOnMainThread(() -> {
                            spinner.setVisibility(View.GONE);
                            // The application context is used for the toast so it does not depend
                            // on the dialog's activity.
                            Context context = host.getApplicationContext();
                            if (error2 == null) {
                                Toast.makeText(context, "Success Authorization", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                UUThread.runOnMainThread(onComplete);
                            } else {
                                Toast.makeText(context, "Authorization Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            };

            confirmButton.setOnClickListener(confirmListener);
            // Cancel dismisses and runs onComplete, the same as a background tap, so every way of
            // leaving except a failed attempt ends in onComplete.
            cancelButton.setOnClickListener((viewCancel) -> {
                dialog.dismiss();
                UUThread.runOnMainThread(onComplete);
            });

            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            dialog.show();
        });
    }
}
