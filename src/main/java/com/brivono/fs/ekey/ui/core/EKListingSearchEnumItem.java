/*
 * Shows a multi-choice search field as a label with a formatted summary of its selected choices.
 * Tapping the row opens EKMultiSelectActivity modally with the search input. An OK result copies
 * the returned selections into this item's input, refreshes the summary text and passes the input
 * to l.b with the delegate. savedSelections is a snapshot of the committed selections, taken at
 * construction and again in dataSaved, and selections holds the latest result for comparison.
 */
package com.brivono.fs.ekey.ui.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.ui.EKMultiSelectActivity;

import java.util.ArrayList;

import uu.toolbox.core.UUBoolean;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListingSearchEnumItem extends EKListLabelValueItem implements EKListEditableItem {

    private EKListingSearchInput searchInput;
    private EKBaseActivity activity;
    private UUObjectDelegate<EKListingSearchInput> valueDelegate;

    private ArrayList<Boolean> savedSelections;
    private ArrayList<Boolean> selections;

    public EKListingSearchEnumItem(@NonNull  EKBaseActivity activity, @NonNull EKListingSearchInput searchInput, @NonNull UUObjectDelegate<EKListingSearchInput> valueDelegate) {
        super(R.layout.listing_detail_item, searchInput.getFieldName(), EKStrings.formatEnumChoices(searchInput), null);
        this.searchInput = searchInput;
        this.activity = activity;
        this.valueDelegate = valueDelegate;

        savedSelections = new ArrayList<>();
        savedSelections.addAll(searchInput.getEnumChoiceSelections());

        setClickHandler(this::openMultiSelect);
    }

    private void openMultiSelect() {
        Bundle extras = new Bundle();
        extras.putParcelable(EKExtra.SEARCH_INPUT, searchInput);
        // The search input travels as a parcelable extra, and the result comes back through
        // onMultiSelectResult rather than an activity override.
        activity.launchActivityModalForResult(EKMultiSelectActivity.class, extras, 1234, this::onMultiSelectResult);
    }

    private void onMultiSelectResult(int resultCode, Intent data) {
        // A cancelled result or missing data leaves the input, the summary and selections
        // untouched.
        if (resultCode == Activity.RESULT_OK && data != null) {
            EKListingSearchInput searchInput = data.getParcelableExtra(EKExtra.SEARCH_INPUT);
            selections = searchInput.getEnumChoiceSelections();
            this.searchInput.updateEnumChoiceSelections(selections);
            setValue(EKStrings.formatEnumChoices(this.searchInput));

            l.b(valueDelegate, this.searchInput);
        }
    }

    @Override
    public void dataSaved() {
        // After this, savedSelections holds a copy of the input's current selections, so it is set
        // even when no result has arrived yet.
        savedSelections = new ArrayList<>(searchInput.getEnumChoiceSelections());
    }

    @Override
    public boolean hasValueChanged() {
        // Before any result arrives, selections is null, so this returns false. Otherwise it
        // reports a change only when both lists have the same length and some position differs,
        // for example saved [true, false] against [true, true].
        boolean hasChanges = false;
        if (savedSelections != null && selections != null) {
            if (savedSelections.size() == selections.size()) {
                for (int i = 0; i < savedSelections.size(); ++i) {
                    if (!UUBoolean.areEqual(savedSelections.get(i), selections.get(i))) {
                        hasChanges = true;
                        break;
                    }
                }
            }
        }
        return hasChanges;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        view.setBackgroundColor(view.getContext().getResources().getColor(R.color.pale_grey_two));

    }
}
