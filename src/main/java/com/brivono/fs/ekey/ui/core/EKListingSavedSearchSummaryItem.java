/*
 * Shows a saved-search listing row with a checkbox whose state starts from the summary's
 * recommended flag. The checkbox itself takes no input. setupView attaches a click listener to the
 * whole row only while the value is unchecked, and each click flips currentValue, updates the
 * checkbox and passes the new value to l.b with the delegate. savedValue marks the last committed
 * state, so hasValueChanged reports whether the row differs from it until dataSaved or saveChanges
 * copies the current value across.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSavedSearchSummary;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListingSavedSearchSummaryItem extends EKListingSummaryItemCompact<EKListingSavedSearchSummary> implements EKListEditableItem {

    private boolean savedValue;
    private boolean currentValue;
    private boolean checkboxVisible = true;
    private UUObjectDelegate<Boolean> valueDelegate;

    public EKListingSavedSearchSummaryItem(@NonNull EKListingSavedSearchSummary summary, @NonNull UUObjectDelegate<Boolean> valueDelegate) {
        super(R.layout.listing_saved_search_summary_item, summary, null);

        currentValue = summary.isRecommended();
        savedValue = currentValue;
        this.valueDelegate = valueDelegate;
    }

    /**
     * Flips the in-memory value. The checkbox is updated by hand because it is disabled and never
     * toggles itself.
     */
    private void toggleChecked(CheckBox checkbox, View parentView) {
        currentValue = !currentValue;

        checkbox.setChecked(currentValue);
        l.b(valueDelegate, currentValue);
    }

    @Override
    public void dataSaved() {
        savedValue = currentValue;
    }

    public boolean getValue() {
        return currentValue;
    }

    @Override
    public boolean hasValueChanged() {
        boolean uiChanged = currentValue != savedValue;

        return uiChanged;
    }

    public void saveChanges() { savedValue = currentValue; }

    public void setCheckboxVisible(boolean checkboxVisible) {
        this.checkboxVisible = checkboxVisible;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // Adds the city, state, zip and beds and baths
        subTitleView.setText(EKStrings.formatCityStateZip(summary));
        footerView.setText(EKStrings.formatBedsAndBaths(summary));

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox);
        checkbox.setEnabled(false);
        checkbox.setFocusable(false);
        checkbox.setClickable(false);
        checkbox.setChecked(currentValue);
        checkbox.setVisibility(checkboxVisible ? View.VISIBLE : View.INVISIBLE);

        final ConstraintLayout backgroundContainer = (ConstraintLayout) view.findViewById(R.id.backgroundContainer);
        // Unchecked rows get the pressable background and full opacity. Checked rows drop their
        // click listener, so after setupView runs with a checked value the row can't be unchecked
        // from the list.
        if (!currentValue) {
            backgroundContainer.setBackground(view.getContext().getDrawable(R.drawable.home_toolbar_button_states));
            view.setAlpha(1.0f);
            view.setOnClickListener(view1 -> toggleChecked(checkbox, view1));
        } else {
            view.setOnClickListener(null);
            backgroundContainer.setBackgroundColor(view.getContext().getResources().getColor(R.color.white));
            view.setAlpha(0.6f);
        }
    }
}
