package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.fragments.EKEditShackleDialog;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.l;

/**
 * Item for use on an edit list. Handles setting the shackle code through a dialog.
 */
public class EKEditShackleCodeListItem extends EKListLabelValueItem implements EKListEditableItem {
    private String savedValue;
    private String currentValue;

    public EKEditShackleCodeListItem(@NonNull FragmentActivity activity, String initialValue, @Nullable UUObjectDelegate<String> onShackleCodeClicked) {
        // The base click handler is null here and is replaced just below once the activity is
        // available.
        super(R.layout.listing_detail_item, R.string.shackle_code, initialValue, null);
        this.savedValue = initialValue;
        this.currentValue = initialValue;

        // A row tap opens the edit dialog, and the entered code flows back through
        // onShackleCodeEntered.
        super.clickHandler = () -> showEditDialog(onShackleCodeClicked, activity);

        // A dialog the system rebuilt with the screen (after a rotation, say) has lost its
        // callback; it hands its code to this row, as one opened by a tap does.
        Fragment restored = activity.getSupportFragmentManager().findFragmentByTag("EditShackleCode");
        if (restored instanceof EKEditShackleDialog) {
            ((EKEditShackleDialog) restored).setCallback(editedValue -> onShackleCodeEntered(onShackleCodeClicked, editedValue));
        }
    }

    private void showEditDialog(UUObjectDelegate onShackleCodeClicked, FragmentActivity activity) {
        EKEditShackleDialog dialog = EKEditShackleDialog.newInstance(editedValue -> {
            this.onShackleCodeEntered(onShackleCodeClicked, editedValue);
        });
        dialog.show(activity.getSupportFragmentManager(), "EditShackleCode");
    }

    private void onShackleCodeEntered(final UUObjectDelegate onShackleCodeClicked, final String editedValue) {
        // Only currentValue changes here. savedValue moves in dataSaved, so hasValueChanged
        // reports any difference until then.
        this.currentValue = editedValue;
        setValue(this.currentValue);
        updateValue();
        l.b(onShackleCodeClicked, this.currentValue);
    }

    // EKListEditableItem

    /** {@inheritDoc} */
    public void dataSaved() {
        this.savedValue = this.currentValue;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /** {@inheritDoc} */
    public boolean hasValueChanged() {
        return !UUString.areEqual(currentValue, savedValue);
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        // The value is applied again on every setup, so an edited code is shown after the view is
        // set up again.
        updateValue();
    }
}
