package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.ui.core.EKEditableStringItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDoubleTextInputItem;
import com.brivono.fs.ekey.ui.core.EKListItems;
import com.brivono.fs.ekey.ui.core.EKListTextInputItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import uu.toolbox.core.UULong;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

/**
 * View displayed to allow a buyer name, email and phone number to be edited.
 */
public class EKEditBuyerActivity extends EKListViewActivity {
    /**
     * Only the presence of this extra is checked; its value is never read. Its presence puts the
     * screen into contact mode, which relabels save as invite and delete as cancel.
     */
    public static final String EXTRA_CONTACT = EKEditBuyerActivity.class.getName() + "_contact";

    // Layout references
    private EKListDoubleTextInputItem nameItem;
    private EKListTextInputItem emailItem;
    private EKListTextInputItem cellPhoneItem;
    private EKListTextInputItem workPhoneItem;
    private EKListTextInputItem notesItem;
    private Button saveButton;
    /**
     * True when started with EXTRA_CONTACT. In this mode delete closes without deleting, and every
     * field starts out counted as changed.
     */
    private boolean isContact;

    // The buyer passed in by the calling activity and updated if needed.
    private EKBuyer buyer;

    /**
     * Checks whether the buyer can be saved without clashing with another buyer that has the
     * same email address.
     * @param other The buyer found with the same email, or null.
     * @return True if the buyer may be saved.
     */
    private boolean isUniqueBuyer(@Nullable EKBuyer other) {
        if (other == null) {
            return true;
        }

        if (!UUString.areEqualIgnoreCase(buyer.getEmail(), other.getEmail())) {
            return true;
        }

        // Matching empty emails are never treated as the same buyer, so the save is refused even
        // for the same row.
        if (UUString.isEmpty(other.getEmail())) {
            return false;
        }

        // Reached only for a non-empty, case-insensitive email match.
        return UULong.areEqual(buyer.getRowId(), other.getRowId());
    }

    /**
     * Returns the cell phone from the text fields.
     * @return The cell phone number.
     */
    private String getCellPhoneValue() {
        // Falls back to the stored buyer value when the form item does not exist yet. The other
        // getters below follow the same rule.
        EKEditableStringItem item = cellPhoneItem;
        if (item != null) {
            return item.getEditText();
        }
        else {
            return buyer.getCellPhone();
        }
    }

    /**
     * Returns the user's email address from the text field.
     * @return The email value.
     */
    private String getEmailValue() {
        EKEditableStringItem item = emailItem;
        if (item != null) {
            return item.getEditText();
        }
        else {
            return buyer.getEmail();
        }
    }

    /**
     * Returns the first name entered into the form.
     * @return The first name.
     */
    private String getFirstNameValue() {
        if (nameItem != null) {
            return nameItem.getStartText();
        }
        else {
            return buyer.getFirstName();
        }
    }

    /**
     * Returns the last name entered into the form.
     * @return The last name.
     */
    private String getLastNameValue() {
        if (nameItem != null) {
            return nameItem.getEndText();
        }
        else {
            return buyer.getLastName();
        }
    }

    /**
     * Returns the notes entered into the form.
     * @return The notes.
     */
    private String getNotesValue() {
        EKEditableStringItem item = notesItem;
        if (item != null) {
            return item.getEditText();
        }
        else {
            return buyer.getNotes();
        }
    }

    /**
     * Returns the work phone from the text fields.
     * @return The work phone number.
     */
    private String getWorkPhoneValue() {
        EKEditableStringItem item = workPhoneItem;
        if (item != null) {
            return item.getEditText();
        }
        else {
            return buyer.getWorkPhone();
        }
    }

    /**
     * Handles a click on the delete button.
     * @param view The view which was clicked.
     */
    private void onDeleteClicked(View view) {
        // In contact mode this button reads "cancel". It closes with result 0 without asking or
        // deleting anything.
        if (isContact) {
            finishWithResult(0);
            return;
        }

        askYesNoQuestion(R.string.delete_buyer_confirm_message, this::onDeleteConfirmed);
    }

    /**
     * Returns the activity title resource identifier.
     * @return The string resource identifier used for the activity's title.
     */
    @Override
    protected int getTitleResourceId() {
        return R.string.edit_buyer_title;
    }

    /**
     * Handles a click on the save button.
     * @param view The view which was clicked.
     */
    private void onSaveClicked(View view) {
        // The form values are copied into the buyer before the lookup, so the duplicate check uses
        // the edited email.
        buyer.setFirstName(getFirstNameValue());
        buyer.setLastName(getLastNameValue());
        buyer.setEmail(getEmailValue());
        buyer.setCellPhone(getCellPhoneValue());
        buyer.setWorkPhone(getWorkPhoneValue());
        buyer.setNotes(getNotesValue());

        EKBuyer otherBuyer =
                EKFramework.sharedInstance().findBuyerByEmail(buyer.getEmail());
        // On a clash the buyer object still holds the edited values, but nothing is stored and the
        // screen stays open.
        if (isUniqueBuyer(otherBuyer)) {
            EKFramework.sharedInstance().saveBuyer(buyer);
            Bundle extras = new Bundle();
            extras.putParcelable(EKExtra.BUYER, buyer);
            Intent data = new Intent();
            data.putExtras(extras);
            // Result 3 tells the caller the buyer was saved. The updated buyer is returned under
            // EKExtra.BUYER.
            finishWithResultAndExtra(3, data);
        }
        else {
            showMessageDialog(R.string.error_message_user_exists, null);
        }
    }

    /**
     * Checks to see if the user made any changes.
     * @return True if the user made changes to one or more inputs.
     */
    private boolean isListDataValid() {
        // "Valid" here means at least one input differs from its original value.
        return EKListItems.hasAnyValueChanged(listData);
    }

    /**
     * Checks if an email address was provided in the text field.
     * @return True if the email is present.
     */
    private boolean isEmailPresent() {
        String emailText = getEmailValue();
        // Null and empty both count as missing, so save stays disabled until an email is entered,
        // even when the per-item checks pass.
        return emailText != null && emailText.length() > 0;
    }

    /**
     * Checks to see if all required inputs were filled out.
     * @return True if the required information for all inputs was provided.
     */
    private boolean isListDataComplete() {
        // Email is required on top of each item's own validity, which includes the pattern set on
        // the email item.
        return EKListItems.allInputsValid(listData) && isEmailPresent();
    }

    /**
     * Clears the table and places detail items in the list view.
     */
    private void buildTableContent() {
        listData.clear();
        if (buyer != null) {
            EKEditBuyerActivity me = this;
            nameItem = new EKListDoubleTextInputItem(
                    R.string.first_name,
                    buyer.getFirstName(),
                    InputType.TYPE_CLASS_TEXT,
                    20,
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ",
                    me::handleTextChanged,
                    R.string.last_name,
                    buyer.getLastName(),
                    InputType.TYPE_CLASS_TEXT,
                    20,
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ",
                    me::handleTextChanged);

            emailItem = new EKListTextInputItem(
                    R.string.email,
                    -1,
                    buyer.getEmail(),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                    40,
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ",
                    me::handleTextChanged);
            // Validates the email item against Android's built-in email address pattern.
            emailItem.setTextValidationRegexPattern(Patterns.EMAIL_ADDRESS);

            cellPhoneItem = new EKListTextInputItem(
                    R.string.cell_phone,
                    -1,
                    buyer.getCellPhone(),
                    InputType.TYPE_CLASS_PHONE,
                    20,
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789()-+ #*?.x",
                    me::handleTextChanged);

            workPhoneItem = new EKListTextInputItem(
                    R.string.work_phone,
                    -1,
                    buyer.getWorkPhone(),
                    InputType.TYPE_CLASS_PHONE,
                    20,
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789()-+ #*?.x",
                    me::handleTextChanged);

            notesItem = new EKListTextInputItem(
                    R.string.notes,
                    -1,
                    buyer.getNotes(),
                    InputType.TYPE_CLASS_TEXT,
                    250,
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n",
                    me::handleTextChanged);

            listData.add(nameItem);
            listData.add(emailItem);
            listData.add(cellPhoneItem);
            listData.add(workPhoneItem);
            listData.add(notesItem);

            // Clearing the originals makes every prefilled field differ from its original. In
            // contact mode this lets the invite button enable without any edit.
            if (isContact) {
                nameItem.setOriginalStartValue(null);
                nameItem.setOriginalEndValue(null);
                emailItem.setOriginalValue(null);
                cellPhoneItem.setOriginalValue(null);
                workPhoneItem.setOriginalValue(null);
                notesItem.setOriginalValue(null);
            }
        }
        listAdapter.notifyDataSetChanged();
        updateSaveButton();
    }

    /**
     * Handles a response from a user dialog and deletes the buyer if confirmed.
     */
    private void onDeleteConfirmed(boolean confirmed) {
        if (confirmed) {
            EKFramework.sharedInstance().deleteBuyer(buyer);
            // Result 2 tells the caller the buyer was deleted.
            finishWithResult(2);
        }
    }

    /**
     * Updates the state of the save button based on the user's input.
     */
    private void updateSaveButton() {
        // Save needs both a change and complete input. saveButton must already exist when
        // buildTableContent calls this.
        saveButton.setEnabled(isListDataValid() && isListDataComplete());
    }

    /**
     * Handles one of the fields changing and updates the save button.
     * @param value The new value.
     */
    private void handleTextChanged(String value) {
        updateSaveButton();
    }

    @Override
    public void setupContent() {
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        listViewFooter.addView(buttonToolbar);

        Button deleteButton = buttonToolbar.addButton(R.string.delete_buyer);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        saveButton = buttonToolbar.addButton(R.string.save);
        saveButton.setOnClickListener(this::onSaveClicked);

        // Get data from context
        buyer = null;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.BUYER)) {
                buyer = (EKBuyer) intent.getParcelableExtra(EKExtra.BUYER);
            }

            if (intent.hasExtra(EXTRA_CONTACT)) {
                isContact = true;
                saveButton.setText(R.string.invite);
                deleteButton.setText(R.string.cancel);
                navHeader.setTitle(R.string.edit_contact);
            }
        }
        // Without a buyer the screen closes and no form items are built.
        if (buyer == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
            finish();
        }
        else {
            // Runs after isContact is set, because building the table reads it to clear the
            // original values.
            buildTableContent();
        }
    }
}
