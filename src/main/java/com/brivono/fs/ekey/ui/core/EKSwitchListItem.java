/*
 * Editable row with a labelled switch. It tracks the switch value against a saved baseline so that
 * hasValueChanged reports unsaved toggles. setupView pushes the stored value, enabled state and
 * alpha into the switch and then attaches the toggle handler. User toggles update value and pass
 * the new state, with the listener, to l.b. Setters for disabled state and alpha take effect at
 * the next setupView.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKSwitchListItem extends EKListLabelValueItem implements EKListEditableItem {
    private boolean value;
    private boolean savedValue;
    /**
     * This field is assigned only in setupView, so changeValueSwitch needs setupView to have run
     * first.
     */
    private Switch switchView;
    private boolean disabled;
    private float switchAlpha = 1.0f;
    private UUObjectDelegate<Boolean> listener;

    public EKSwitchListItem(@StringRes int labelRsId, boolean initialValue, UUObjectDelegate<Boolean> listener) {
        this(R.layout.list_switch_item, labelRsId, -1, initialValue, listener);
    }

    public EKSwitchListItem(int layoutRsId, @StringRes int labelRsId, int subLabelRsId, boolean initialValue, UUObjectDelegate<Boolean> listener) {
        super(layoutRsId, labelRsId, subLabelRsId, null);
        this.configure(initialValue, listener);
    }

    private void configure(boolean initialValue, UUObjectDelegate<Boolean> listener) {
        this.savedValue = initialValue;
        this.value = initialValue;
        this.listener = listener;
        this.disabled = false;
    }

    private void onSwitchToggled(CompoundButton button, boolean checked) {
        this.value = checked;
        l.b(listener, checked);
    }

    /**
     * Changes only the model value; the switch keeps its display until the next setupView, and the
     * listener is not called.
     */
    public void changeValue(boolean value) {
        this.value = value;
    }

    /**
     * The toggle handler is attached, so setChecked calls onSwitchToggled when the checked state
     * actually changes, and the listener then sees the new value.
     */
    public void changeValueSwitch(boolean value) {
        this.value = value;
        switchView.setChecked(value);
    }

    @Override
    public void dataSaved() {
        this.savedValue = this.value;
    }

    public boolean getValue() {
        return this.value;
    }

    @Override
    public boolean hasValueChanged() {
        return this.value != this.savedValue;
    }

    public void setDisabledUi(boolean disabled) {
        this.disabled = disabled;
    }

    public void setListener(@Nullable UUObjectDelegate<Boolean> listener) {
        this.listener = listener;
    }

    public void setSwitchAlpha(float alpha) {
        this.switchAlpha = alpha;
    }

    @Override
    protected void setupView(View item) {
        super.setupView(item);
        this.switchView = item.findViewById(R.id.switcher);
        // The handler is detached before the stored value is restored, so that restoring the value
        // does not reach onSwitchToggled or the listener.
        this.switchView.setOnCheckedChangeListener(null);
        this.switchView.setChecked(this.value);
        this.switchView.setOnCheckedChangeListener((compoundButton, checked) -> this.onSwitchToggled(compoundButton, checked));
        this.switchView.setEnabled(!this.disabled);
        this.switchView.setAlpha(this.switchAlpha);
    }

}
