/*
 * Edits a three-state boolean search field through a three-button choice bar, where index 0 means
 * no value (null), 1 means true and 2 means false. Each selection writes the new value into the
 * search input and passes the input to l.b with the delegate. savedValue keeps the last committed
 * value for hasValueChanged.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.ui.widgets.EKChoiceButtonBar;

import uu.toolbox.core.UUBoolean;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListingSearchBoolItem extends EKListItem implements EKListEditableItem {

    private Boolean savedValue;
    private Boolean currentValue;
    private UUObjectDelegate<EKListingSearchInput> valueDelegate;
    private EKListingSearchInput searchInput;

    public EKListingSearchBoolItem(@NonNull  EKListingSearchInput searchInput, @NonNull UUObjectDelegate<EKListingSearchInput> valueDelegate) {
        super(R.layout.listing_search_bool_item, searchInput.getFieldName(), null);
        initValue(searchInput.getBoolInput(), valueDelegate);
        this.searchInput = searchInput;
    }

    private void initValue(Boolean value, UUObjectDelegate<EKListingSearchInput> valueDelegate) {
        savedValue = value;
        currentValue = value;
        this.valueDelegate = valueDelegate;
    }

    /**
     * An index outside 0 to 2 leaves currentValue unchanged, but the input is still rewritten and
     * passed on.
     */
    private void onChoiceSelected(int selection) {
        switch(selection) {
            case 0:
                currentValue = null;
                break;
            case 1:
                currentValue = true;
                break;
            case 2:
                currentValue = false;
                break;
        }
        searchInput.setBoolInput(currentValue);
        l.b(valueDelegate, searchInput);
    }

    @Override
    public void dataSaved() {
        savedValue = currentValue;
    }

    @Override
    public boolean hasValueChanged() {
        // Either value may be null, so they are compared through UUBoolean.areEqual rather than by
        // unboxing.
        return !UUBoolean.areEqual(currentValue, savedValue);
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final EKChoiceButtonBar choiceButtons = (EKChoiceButtonBar) view.findViewById(R.id.buttons);
        // The listener is cleared while the buttons and selection are restored and is attached
        // only afterwards, so setting the index here does not reach onChoiceSelected.
        choiceButtons.setListener(null);
        choiceButtons.setButtons(R.array.listing_search_bool_choice_items);

        // Null is checked first so that the unboxing in the next branch never sees null.
        if (currentValue == null) {
            choiceButtons.setSelectionIndex(0);
        } else if (currentValue) {
            choiceButtons.setSelectionIndex(1);
        } else {
            choiceButtons.setSelectionIndex(2);
        }

        choiceButtons.setListener(this::onChoiceSelected);
    }
}
