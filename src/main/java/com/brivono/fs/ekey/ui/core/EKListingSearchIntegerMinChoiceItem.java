/*
 * Edits only the minimum of an integer search field, using a choice bar whose buttons come from a
 * fixed list of IntegerItems. The maximum is forced to null at construction. Picking button i
 * sends items[i].value through handleMinValueChanged, so the input, the delegate and the summary
 * update just as they do for typed values.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.ui.widgets.EKChoiceButtonBar;

import java.util.ArrayList;

import uu.toolbox.core.UUObjectDelegate;

public class EKListingSearchIntegerMinChoiceItem extends EKListingSearchIntegerItem {
    private final ArrayList<IntegerItem> items = new ArrayList<>();

    public EKListingSearchIntegerMinChoiceItem(@NonNull EKListingSearchInput searchInput, @NonNull UUObjectDelegate<EKListingSearchInput> valueDelegate, @NonNull ArrayList<IntegerItem> items) {
        super(R.layout.listing_choice_buttons_list_item, searchInput, EKStrings::formatMinMaxInteger, valueDelegate);
        this.items.addAll(items);

        this.originalMax = null;
        this.currentMax = null;
    }

    private void onMinChoiceSelected(int selection) {
        IntegerItem selected = items.get(selection);
        handleMinValueChanged(selected.value);
    }

    @Override
    protected void setupMinMaxUi(View view) {
        final EKChoiceButtonBar choiceButtons = (EKChoiceButtonBar) view.findViewById(R.id.buttons);
        choiceButtons.setListener(null);

        // Populate button bar
        ArrayList<String> buttonLabels = new ArrayList<>();
        // Labels are added in list order, so button index i matches items.get(i) in
        // onMinChoiceSelected.
        for (IntegerItem item : items) {
            buttonLabels.add(item.toString());
        }
        choiceButtons.setButtons(buttonLabels);

        // Now set selection
        int selectionIndex = items.indexOf(new IntegerItem(currentMin, ""));
        // Matching is by value only, so the empty label in the key does not matter. A value that
        // is not in the list gives -1.
        choiceButtons.setSelectionIndex(selectionIndex);
        choiceButtons.setListener(this::onMinChoiceSelected);
    }
}
