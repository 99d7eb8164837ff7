/*
 * Holds a checkbox row's state for the list adapter: a saved baseline value and a live value that
 * the user toggles. setupView binds a recycled row by writing the live value into the box and then
 * wiring toggles back to this item. The EKListEditableItem methods let a screen ask whether the
 * value differs from the baseline and reset the baseline after saving.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListCheckboxItem extends EKListItem implements EKListEditableItem
{
    protected UUObjectDelegate<Boolean> listener;
    /**
     * Baseline for change detection; it moves only in dataSaved.
     */
    protected boolean originalValue;
    /**
     * Live value; it follows the box and is what getValue returns.
     */
    protected boolean currentValue;

    public EKListCheckboxItem(int labelResourcId, boolean value, UUObjectDelegate<Boolean> listener)
    {
        this(R.layout.list_checkbox_item, labelResourcId, value, listener);
    }

    public EKListCheckboxItem(String labelText, boolean value, UUObjectDelegate<Boolean> listener)
    {
        this(R.layout.list_checkbox_item, labelText, value, listener);
    }

    //region Constructor
    EKListCheckboxItem(int layoutId, String labelText, boolean value, UUObjectDelegate<Boolean> listener)
    {
        super(layoutId, labelText, null);
        initValues(value, listener);
    }

    public EKListCheckboxItem(int layoutId, int labelResourcId, boolean value, UUObjectDelegate<Boolean> listener)
    {
        super(layoutId, labelResourcId, null);
        initValues(value, listener);
    }

    /**
     * Both values start equal, so hasValueChanged is false until the first toggle.
     */
    private void initValues(boolean originalValue, UUObjectDelegate<Boolean> listener)
    {
        this.originalValue = originalValue;
        this.currentValue = originalValue;
        this.listener = listener;
    }
    //endregion

    //region Getters & Setters
    public boolean getValue()
    {
        return currentValue;
    }

    public boolean getOriginalValue()
    {
        return originalValue;
    }

    public void setListener(@Nullable UUObjectDelegate<Boolean> listener)
    {
        this.listener = listener;
    }
    //endregion

    //region Implementation
    @Override
    protected void setupView(View view)
    {
        super.setupView(view);

        CheckBox checkBox = view.findViewById(R.id.checkBox);
        // The change listener is cleared before setChecked. Otherwise binding a recycled row would
        // fire a listener left from an earlier binding and write this item's value into it.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(currentValue);

        // This replaces the row click listener set by super.setupView, so tapping anywhere on the
        // row toggles the box instead of running clickHandler. The toggle then reaches
        // onCheckedChanged through the listener attached below.
        view.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));

        checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        currentValue = isChecked;
        l.b(listener, isChecked);
    }
    //endregion

    //region Implements EKListEditableItem
    @Override
    public boolean hasValueChanged()
    {
        return currentValue != originalValue;
    }

    @Override
    public void dataSaved()
    {
        // Saving makes the live value the new baseline. For example, toggling true to false and
        // saving leaves both false, so hasValueChanged returns false.
        originalValue = currentValue;
    }
    //endregion
}
