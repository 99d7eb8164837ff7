/*
 * Dialog for entering a four-character shackle code twice. Every edit in either field rechecks
 * both, and OK is enabled only when both are four characters long and match ignoring case. Typing
 * the fourth character in the first field moves focus to the second. On a valid submit, the code
 * from the first field and the callback are passed to l.b and the dialog is dismissed. The
 * callback is held only in a field, so it must be supplied through newInstance or setCallback.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;
import uu.toolbox.logging.UULog;

public class EKEditShackleDialog extends DialogFragment
{
    private AppCompatEditText codeInput;
    private AppCompatEditText verifyInput;

    /**
     * Set by newInstance or setCallback and handed to l.b together with the code on a valid
     * submit.
     */
    private UUObjectDelegate<String> callback;
    private AppCompatButton okButton;

    /**
     * Both text watchers call this after each change, so the button follows the latest contents of
     * both fields.
     */
    private void updateOkButton()
    {
        okButton.setEnabled(isCodeValid());
    }

    /**
     * The comparison ignores case, so ab12 and AB12 count as matching. A field with 3 or 5
     * characters fails the length check.
     */
    private boolean isCodeValid()
    {
        String s1 = codeInput.getText().toString();
        String s2 = verifyInput.getText().toString();

        return s1.length() == 4 &&
            s2.length() == 4 &&
            s1.equalsIgnoreCase(s2);
    }

    private void onCancelClicked(View view)
    {
        closeDialog();
    }

    private void onOkClicked(View view)
    {
        submitCode();
    }

    private void closeDialog()
    {
        dismiss();
    }

    private void submitCode()
    {
        // Checks validity again at submit time; for an invalid code nothing happens and the dialog
        // stays open.
        if (isCodeValid())
        {
            l.b(callback, codeInput.getText().toString());
            dismiss();
        }
    }

    private void showSoftKeyboard()
    {
        // Asks the dialog window to show the soft keyboard. Any exception is caught and only
        // logged at debug level, so onCreateView still returns its view.
        try
        {
            Dialog dialog = getDialog();
            if (dialog != null)
            {
                Window window = dialog.getWindow();
                if (window != null)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
        catch (Exception e)
        {
            UULog.debug(getClass(), "showSoftKeyboard", e);
        }
    }

    ////
    //// OVERRIDES
    ////
    public static EKEditShackleDialog newInstance(@NonNull UUObjectDelegate<String> callback)
    {
        EKEditShackleDialog dialog = new EKEditShackleDialog();

        // The callback is kept in a field, not in the arguments bundle, so a dialog the system
        // rebuilds gets it back through setCallback.
        dialog.callback = callback;

        return dialog;
    }

    public void setCallback(@NonNull UUObjectDelegate<String> callback)
    {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_edit_shackle_code, container, false);

        codeInput = view.findViewById(R.id.shackleCodeInput);
        verifyInput = view.findViewById(R.id.shackleCodeVerifyInput);

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> onOkClicked(v));

        codeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The OK state is refreshed from both fields, not only from this one.
                updateOkButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The user typed four characters into this EditText, so now let's
                // go to the second EditText.
                if (s.length() == 4)
                    verifyInput.requestFocus();
            }
        });
        verifyInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Same refresh as in the first field, so editing the verification field alone can
                // also enable or disable OK.
                updateOkButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        showSoftKeyboard();

        return view;
    }
}
