package com.brivono.fs.ekey.ui.core;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKEditText;

import java.util.ArrayList;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.l;

/**
 * Item that lets user enter a CBS code. The CBS code is 7 digits.
 */
public class EKEditCbsCodeItem extends EKListItem implements EKListEditableItem {
    /**
     * The saved pair holds the state at the last dataSaved, and checked/currentString hold live
     * edits. hasValueChanged compares the two pairs.
     */
    private boolean savedChecked = false;
    private boolean checked = false;
    private String savedString = null;
    private String currentString = null;
    private boolean locked = false; // Locked means the fields cannot be edited.
    private UUObjectDelegate<Boolean> checkedDelegate;
    private UUObjectDelegate<String> stringDelegate;

    /**
     * Creates an item with the provided data with the value locked (user cannot edit string)
     * @param isChecked True if the "Require CBS" is checked
     * @param cbsCode The 7 digit CBS code to pre-fill. Can be null.
     */
    public EKEditCbsCodeItem(boolean isChecked, String cbsCode) {
        this(isChecked, cbsCode, null, null);
    }

    /**
     * Create an instance of this class with the provided data.
     * @param isChecked True if the "Require CBS" is checked
     * @param theString The 7 digit CBS code
     * @param onCheck Delegate to call when check changes
     * @param onTextChange Delegate to call when the text of the field changes
     */
    public EKEditCbsCodeItem(boolean isChecked, String theString, UUObjectDelegate<Boolean> onCheck, UUObjectDelegate<String> onTextChange) {
        super(R.layout.edit_cbs_input_item, R.string.require_cbs, null);
        checked = isChecked;
        savedChecked = isChecked;
        currentString = theString;
        savedString = theString;
        checkedDelegate = onCheck;
        stringDelegate = onTextChange;
        // With no delegates the item is read-only, and setupView then disables both the checkbox
        // and the text field.
        locked = checkedDelegate == null && stringDelegate == null;
    }

    /**
     * Indicates whether the "Require CBS" check has changed
     * @return True if the check has changed
     */
    private boolean hasCheckedChanged() {
        return (this.checked != this.savedChecked);
    }

    /**
     * Indicates whether the current string doesn't match the last saved string
     * @return True if the current and saved differ
     */
    private boolean hasStringChanged() {
        return !UUString.areEqual(this.savedString, this.currentString);
    }

    /**
     * The text field is enabled only while the box is checked.
     */
    private void onCheckedChanged(EKEditText editText, CompoundButton compoundButton, boolean isChecked) {
        checked = isChecked;
        editText.setEnabled(checked);
        l.b(checkedDelegate, checked);
    }

    /**
     * Returns the the value of the check box.
     * @return True if the CBS should be required.
     */
    public boolean getCheckedValue() {
        return this.checked;
    }

    /**
     * Returns the string entered in the text field, which may be null.
     * @return The entered string
     */
    public String getCurrentStringValue() {
        return this.currentString;
    }

    /** {@inheritDoc} */
    public boolean hasValidInput() {
        // Valid only at exactly 7 characters. Null, empty or shorter codes fail: "12345" fails,
        // while "1234567" passes.
        return UUString.isNotEmpty(this.currentString) && (this.currentString.length() == 7);
    }

    // EKListEditableItem

    /** {@inheritDoc} */
    public void dataSaved() {
        // After this call, hasValueChanged stays false until the next edit.
        this.savedString = this.currentString;
        this.savedChecked = this.checked;
    }

    /** {@inheritDoc} */
    public boolean hasValueChanged() {
        return hasCheckedChanged() || hasStringChanged();
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final CheckBox cb = view.findViewById(R.id.checkBox);
        cb.setChecked(checked);
        final EKEditText cbsInput = view.findViewById(R.id.value);
        cbsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The live edit is preferred over the saved value, so setting the view up again keeps
        // unsaved input.
        if (currentString != null)
            cbsInput.setText(currentString);
        else if (savedString != null)
            cbsInput.setText(savedString);
        cbsInput.setEnabled(checked);

        // A tap anywhere on the row toggles the box, which then goes through the checked-change
        // listener set below.
        view.setOnClickListener(view12 -> cb.setChecked(!cb.isChecked()) );

        cb.setOnCheckedChangeListener((compoundButton, isChecked) -> onCheckedChanged(cbsInput, compoundButton, isChecked));
        ArrayList<InputFilter> filters = new ArrayList<>();
        // The seven-character cap matches the length hasValidInput requires.
        filters.add(new InputFilter.LengthFilter(7));

        InputFilter onlyNumbers = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                // If any inserted character is not a digit, the whole inserted span is replaced
                // with nothing. Returning null accepts the input unchanged.
                if (!"0123456789".contains(String.valueOf(source.charAt(i)))) {
                    return "";
                }
            }
            return null;
        };

        filters.add(onlyNumbers);
        cbsInput.setFilters(filters.toArray(new InputFilter[filters.size()]));

        // Typed text reaches currentString only through this watcher.
        if (stringDelegate != null) { // User can edit the text through delegate
            cbsInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    currentString = s.toString();
                    l.b(stringDelegate, currentString);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        // These calls come last, so locking overrides the enabled state set from the checkbox
        // earlier in this method.
        cbsInput.setEnabled(!locked && checked);
        cb.setEnabled(!locked);
    }
}
