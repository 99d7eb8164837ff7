package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;

/**
 * Single-label row whose text comes either from a string or from a string resource.
 */
public class EKChangePinInputHintItem extends EKListItem {

    //region Member Variables

    protected String value;
    protected int valueResourceId;
    protected TextView labelView;

    //endregion

    //region Constructors

    public EKChangePinInputHintItem(String value) {
        this(R.layout.list_change_pin_input_hint_item, value);
    }

    public EKChangePinInputHintItem(int resourceLabelId) {
        this(R.layout.list_change_pin_input_hint_item, resourceLabelId);
    }

    public EKChangePinInputHintItem(int layoutResId, String value) {
        super (layoutResId, -1, null);
        this.value = value;
        // -1 marks no resource, so only one source is active at a time.
        this.valueResourceId  = -1;
    }

    @SuppressWarnings("SameParameterValue")
    public EKChangePinInputHintItem(int layoutResId, int resourceValueId) {
        // The resource id is passed to the base class as well as stored here.
        super(layoutResId, resourceValueId, null);
        this.value = null;
        this.valueResourceId = resourceValueId;
    }

    //endregion

    //region Member Accessors

    public void setValue(@Nullable String value) {
        // Each setter clears the other source, so the label shows exactly one.
        this.value = value;
        this.valueResourceId = -1;

        updateValue();
    }

    @SuppressWarnings("SameParameterValue")
    public void setValue(int resourceId) {
        this.value = null;
        this.valueResourceId = resourceId;

        updateValue();
    }

    //endregion

    //region Protected Methods

    protected void updateValue() {
        // Before setupView there is no label view. The value is only stored and gets applied on
        // the next bind.
        if (labelView != null) {
            // A non-null string wins over the resource. A resource id is used only when positive;
            // otherwise the label is cleared.
            if (value != null) {
                labelView.setText(value);
            } else if (valueResourceId > 0) {
                labelView.setText(valueResourceId);
            } else {
                labelView.setText("");
            }
        }
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        // Call base implementation first...
        super.setupView(view);

        // Cache a handle to the label view on the row...
        this.labelView = (TextView) view.findViewById(R.id.label);

        // Update the label again with our new handle...
        updateValue();

        // If there is no click handler registered make sure to remove any click listeners...
        if (clickHandler == null) {
            view.setOnClickListener(null);
        }
    }

    //endregion
}
