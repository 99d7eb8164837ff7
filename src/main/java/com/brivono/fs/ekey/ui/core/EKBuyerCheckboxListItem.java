/*
 * A buyer row with a checkbox whose checked state is mirrored into the EKBuyerCheckedSummary it
 * wraps. Only a tap on the row toggles it, because the checkbox itself is disabled and not
 * clickable. A row whose original value is checked is locked and dimmed. Each toggle updates the
 * checkbox, then the summary, then hands the listener and new value to l.b.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKBuyerCheckboxListItem extends EKListCheckboxItem {

    //region Member Variables

    @NonNull
    private final EKBuyerCheckedSummary summary;

    //endregion

    //region Constructors

    public EKBuyerCheckboxListItem(@NonNull EKBuyerCheckedSummary summary, UUObjectDelegate<Boolean> listener) {
        super (R.layout.buyer_checkbox_list_item, EKStrings.formatLastFirst(summary), summary.isChecked(), listener);

        this.summary = summary;
    }

    //endregion

    //region Member Accessors

    @NonNull
    public EKBuyer getBuyer(){
        // Builds a new EKBuyer on each call from four fields of the summary, so changes to it
        // don't reach the summary.
        final EKBuyer buyer = new EKBuyer();
        buyer.setRowId(summary.getBuyerRowId());
        buyer.setId(summary.getBuyerId());
        buyer.setFirstName(summary.getFirstName());
        buyer.setLastName(summary.getLastName());
        return buyer;
    }

    //endregion

    //region EKListCheckboxItem Overrides

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setEnabled(false);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        checkBox.setChecked(currentValue);

        final ViewGroup containerView = (ConstraintLayout) view.findViewById(R.id.backgroundContainer);
        // Rows that started checked can't be changed: they lose the click listener and get a white
        // background at 60% opacity. Other rows get the button-state background at full opacity.
        if (!originalValue) {
            containerView.setBackground(view.getContext().getDrawable(R.drawable.home_toolbar_button_states));
            view.setAlpha(1.0f);
            view.setOnClickListener(v -> toggle(checkBox, v));
        } else {
            view.setOnClickListener(null);
            containerView.setBackgroundColor(view.getContext().getResources().getColor(R.color.white));
            view.setAlpha(0.6f);
        }
    }

    private void toggle(CheckBox checkBox, View view) {
        currentValue = !currentValue;
        checkBox.setChecked(currentValue);
        // The summary is updated before the listener is involved, so the stored state already
        // matches the row when l.b runs.
        summary.setChecked(currentValue);
        l.b(listener, currentValue);
    }

    //endregion
}
