/*
 * Runs a screen for changing a four-digit PIN, with fields for the old PIN, the new PIN and the
 * new PIN again. Every edit of a field re-runs the form check, which switches the change button on
 * or off and shows a hint when the two new PINs differ. The first two fields move focus onward
 * once they hold four characters. Submitting disables the inputs and passes the old and new PIN to
 * the shared framework. Its callback either reports success and closes the screen, or shows the
 * error and enables the inputs again.
 */
package com.brivono.fs.ekey.ui;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKChangePinInputHintItem;
import com.brivono.fs.ekey.ui.core.EKEditableStringItem;
import com.brivono.fs.ekey.ui.core.EKListTextInputItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUString;

/**
 * The four item fields and the button are created in setupContent, so the handlers and helpers
 * below expect it to have run.
 */
public class EKChangePinActivity extends EKListViewActivity
{
    private EKListTextInputItem             oldPinItem;
    private EKListTextInputItem             newPinItem;
    private EKListTextInputItem             verifyPinItem;
    private Button                          changeButton;

    /**
     * Sits at the top of the list and shows the mismatch message, or an empty string when there is
     * nothing to report.
     */
    private EKChangePinInputHintItem        hintItem;

    /**
     * Returns true only when all three PINs pass isValidPin and the two new PINs are equal. The
     * hint appears only when all three are well formed but differ. For example, old "1234", new
     * "5678" and verify "5679" shows the mismatch text and returns false. Fields that are still
     * incomplete clear the hint, so no error shows while the user is typing.
     */
    private boolean validateForm()
    {
        if (arePinsValid()){
            if (doPinsMatch()) {
                hintItem.setValue("");
                return true;
            }else{
                hintItem.setValue(R.string.error_message_new_pin_mismatch);
                return false;
            }
        }else{
            hintItem.setValue("");
            return false;
        }
    }

    private void submitPinChange()
    {
        updateStatusMessage(R.string.changing_pin, EKStatusBar.StatusMessageType.Progress);

        String oldPin = oldPinItem.getEditText();
        String newPin = newPinItem.getEditText();

        // Locks the fields and the button while the request is in flight, so the form cannot be
        // sent twice. onPinChangeResult unlocks them only on failure.
        setInputsEnabled(false);
        EKFramework.sharedInstance().changePin(oldPin, newPin, this::onPinChangeResult);
    }

    /**
     * Returns null while the item does not exist yet, and isValidPin treats null as invalid. The
     * two getters below work the same way.
     */
    private String getNewPin()
    {
        EKEditableStringItem item = newPinItem;
        if (item != null)
            return item.getEditText();

        return null;
    }

    private String getVerifyPin()
    {
        EKEditableStringItem item = verifyPinItem;
        if (item != null)
            return item.getEditText();

        return null;
    }

    private String getOldPin()
    {
        EKEditableStringItem item = oldPinItem;
        if (item != null)
            return item.getEditText();

        return null;
    }

    private void refreshButtonState()
    {
        changeButton.setEnabled(validateForm());
    }

    /**
     * Checks every field, even after one has failed, and returns false if any of them is not
     * exactly four digits.
     */
    private boolean arePinsValid() {
        boolean matches = true;
        String newPin = getNewPin();
        String verifyPin = getVerifyPin();
        String oldPin = getOldPin();

        if (!isValidPin(oldPin))
            matches = false;

        if (!isValidPin(newPin))
            matches = false;

        if (!isValidPin(verifyPin))
            matches = false;

        return matches;
    }

    /**
     * Compares the new PIN and its repeat through UUString.areEqual rather than calling equals, so
     * a null value does not throw.
     */
    private boolean doPinsMatch() {
        boolean matches = true;
        String newPin = getNewPin();
        String verifyPin = getVerifyPin();

        if (!UUString.areEqual(newPin, verifyPin))
            matches = false;

        return matches;
    }

    /**
     * Gets a null error on success and a non-null one on failure.
     */
    private void onPinChangeResult(UUError error)
    {
        if (error == null) {
            updateStatusMessage(R.string.pin_changed, EKStatusBar.StatusMessageType.Success);
            // Called on the shared framework after the change succeeds, before the screen closes
            // after a delay.
            EKFramework.sharedInstance().clearPin();
            finishAfterDelay();
        }else{
            updateStatusMessage(error, EKStatusBar.StatusMessageType.Error);
            // Enables the fields and the button again so the user can edit the form and retry.
            setInputsEnabled(true);
        }
    }

    private void onChangeClicked(View view)
    {
        // Checks the form again at click time rather than relying only on the button's enabled
        // state.
        if (validateForm())
            submitPinChange();
    }

    private void onOldPinChanged(String pinText)
    {
        refreshButtonState();

        // If a full PIN, then move to next input field.
        if ((pinText != null) && (pinText.length() == 4)) {
            newPinItem.requestFocus();
        }
    }

    private void onNewPinChanged(String pinText)
    {
        refreshButtonState();

        // If a full PIN, then move to next input field.
        if ((pinText != null) && (pinText.length() == 4)) {
            verifyPinItem.requestFocus();
        }
    }

    private void onVerifyPinChanged(String pinText)
    {
        // Runs first so that the button state is up to date before the keyboard is hidden.
        refreshButtonState();

        // If the form is valid, then we're done.
        if ((validateForm())) {
            hideKeyboard();
        }
    }

    private void setInputsEnabled(boolean enabled)
    {
        EditText view;

        // Each input view is checked for null before use, since an item may not have a view yet.
        view = oldPinItem.getInputView();
        if (view != null)
            view.setEnabled(enabled);

        view = newPinItem.getInputView();
        if (view != null)
            view.setEnabled(enabled);

        view = verifyPinItem.getInputView();
        if (view != null)
            view.setEnabled(enabled);

        changeButton.setEnabled(enabled);
    }


    public boolean isValidPin(String pin) {
        if(pin == null) return false;
        // Matches a whole string of exactly four digits: "0420" passes, while "420", "12345" and
        // "12a4" fail.
        return pin.matches("^\\d{4}$");
    }

    //--------------------------------------------------------------------------
    //  Base Class Overrides
    //--------------------------------------------------------------------------

    @Override
    protected int getTitleResourceId()
    {
        return R.string.about_item_change_pin;
    }

    @Override
    public void setupContent()
    {
        // Build a custom button toolbar in the footer of the screen.
        EKButtonToolbar toolbar = new EKButtonToolbar(this);
        listViewFooter.addView(toolbar);

        changeButton = toolbar.addButton(R.string.about_item_change_pin);
        changeButton.setOnClickListener(this::onChangeClicked);
        // Starts disabled because all three fields are empty, and the change callbacks enable it
        // once validateForm passes.
        changeButton.setEnabled(false);

        listData.clear();
        hintItem = new EKChangePinInputHintItem("");
        // Each field uses numeric password input with a limit of 4 characters and only the digits
        // 0 to 9 allowed. A field reports each edit to its own handler, which drives validation
        // and focus movement.
        oldPinItem = new EKListTextInputItem(R.string.change_pin_old_placeholder,        -1, null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, "0123456789", this::onOldPinChanged);
        newPinItem = new EKListTextInputItem(R.string.change_pin_new_placeholder,        -1, null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, "0123456789", this::onNewPinChanged);
        verifyPinItem = new EKListTextInputItem(R.string.verify_pin_new_placeholder,      -1, null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, "0123456789", this::onVerifyPinChanged);

        // The order added here is the order on screen: the hint first, then old, new and verify.
        listData.add(hintItem);
        listData.add(oldPinItem);
        listData.add(newPinItem);
        listData.add(verifyPinItem);
        listAdapter.notifyDataSetChanged();
    }
}
