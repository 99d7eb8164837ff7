/*
 * Handles entry of an emergency update code. setupContent adds a toolbar with a disabled Update
 * button and one numeric input item capped at EKUpdateCode.MAX_LENGTH digits. Every edit calls
 * onCodeChanged, which asks the framework whether the text is valid, sets the button to match, and
 * hides the keyboard once the code is valid. A click processes the code. On success it shows a
 * status, disables the button, refreshes and closes after a delay. On failure it shows an error
 * and leaves the screen open for another try.
 */
package com.brivono.fs.ekey.ui;

import android.text.InputType;
import android.view.View;
import android.widget.Button;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKUpdateCode;
import com.brivono.fs.ekey.ui.core.EKListTextInputItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

/**
 * Screen for entering an emergency update code. It works offline: the Update button is enabled
 * only while the framework accepts the typed code, and an accepted code updates the key for today.
 */
public class EKUpdateCodeActivity extends EKListViewActivity
{
    private EKListTextInputItem codeItem;
    private Button              updateButton;

    /**
     * Runs on every text change, so the button always follows the current text: an edit that makes
     * a valid code invalid again disables it.
     */
    private void onCodeChanged(String codeText)
    {
        boolean valid = EKFramework.sharedInstance().isValidUpdateCode(codeText);
        updateButton.setEnabled(valid);

        if (valid) {
            hideKeyboard();
        }
    }

    private void onUpdateClicked(View view)
    {
        // The text is read again from the input item when Update is clicked. Processing can still
        // fail after the validity check passed, which is why there is an error branch.
        if (EKFramework.sharedInstance().processUpdateCode(codeItem.getEditText())) {
            updateStatusMessage(R.string.update_success, EKStatusBar.StatusMessageType.Success);
            // Disabling the button stops the accepted code from being processed again while the
            // screen waits to close.
            updateButton.setEnabled(false);
            refreshUi();
            finishAfterDelay();
        } else {
            updateStatusMessage(R.string.ek_update_code_invalid, EKStatusBar.StatusMessageType.Error);
        }
    }

    //--------------------------------------------------------------------------
    //  Base Class Overrides
    //--------------------------------------------------------------------------

    @Override
    protected int getTitleResourceId()
    {
        return R.string.about_item_emergency_update_code;
    }

    @Override
    public void setupContent()
    {
        EKButtonToolbar toolbar = new EKButtonToolbar(this);
        // The toolbar goes into the list footer, so the button sits below the input row.
        listViewFooter.addView(toolbar);

        updateButton = toolbar.addButton(R.string.ek_update_code_button);
        updateButton.setOnClickListener(this::onUpdateClicked);
        // Stays disabled until the typed code is valid.
        updateButton.setEnabled(false);

        listData.clear();
        codeItem = new EKListTextInputItem(R.string.ek_update_code_label, -1, null,
                InputType.TYPE_CLASS_NUMBER, EKUpdateCode.MAX_LENGTH, "0123456789", this::onCodeChanged);
        listData.add(codeItem);
        listAdapter.notifyDataSetChanged();
    }
}
