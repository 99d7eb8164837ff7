/*
 * Edits an integer range with two spinners, each backed by its own list of IntegerItems. If the
 * input has no min, the first min item's value becomes both the original and the current min. If
 * it has no max, the last max item's value is used, so the spinners start at the ends of their
 * lists. Selections go through the inherited handlers and are then checked against the other
 * bound, and an inverted range moves the changed spinner back to a fixed position.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;

import java.util.ArrayList;

import uu.toolbox.core.UUInteger;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.logging.UULog;

public class EKListingSearchIntegerMinMaxItem extends EKListingSearchIntegerItem {
    private final ArrayList<IntegerItem> minItems = new ArrayList<>();
    private final ArrayList<IntegerItem> maxItems = new ArrayList<>();

    public EKListingSearchIntegerMinMaxItem(@NonNull EKListingSearchInput searchInput, @NonNull SummaryFormatter formatter, @NonNull UUObjectDelegate<EKListingSearchInput> valueDelegate, @NonNull ArrayList<IntegerItem> minItems, @NonNull ArrayList<IntegerItem> maxItems) {
        super(R.layout.listing_search_min_max_list_item, searchInput, formatter, valueDelegate);
        this.minItems.addAll(minItems);
        this.maxItems.addAll(maxItems);

        // For example, min values [1, 2, 3] and max values [2, 3, 4] start the range at 1 to 4
        // when the input had neither bound.
        if (originalMin == null && currentMin == null && minItems.size() > 0) {
            originalMin = minItems.get(0).value;
            currentMin = minItems.get(0).value;
        }
        if (originalMax == null && currentMax == null && maxItems.size() > 0) {
            originalMax = maxItems.get(maxItems.size() - 1).value;
            currentMax = maxItems.get(maxItems.size() - 1).value;
        }
    }

    @Override
    protected void setupMinMaxUi(View view) {
        final AppCompatSpinner minSpinner = (AppCompatSpinner) view.findViewById(R.id.minSpinner);
        minSpinner.setAdapter(new EKSpinnerObjectArrayAdapter(context, minItems));
        final AppCompatSpinner maxSpinner = (AppCompatSpinner) view.findViewById(R.id.maxSpinner);
        maxSpinner.setAdapter(new EKSpinnerObjectArrayAdapter(context, maxItems));

        // Now set selection
        int minSelectionIndex = minItems.indexOf(new IntegerItem(currentMin, ""));
        // The lookup keys carry an empty label because IntegerItem equality looks only at the
        // value.
        minSpinner.setSelection(minSelectionIndex);
        int maxSelectionIndex = maxItems.indexOf(new IntegerItem(currentMax, ""));
        maxSpinner.setSelection(maxSelectionIndex);

        // Min has changed; if it is greater than max, reset the min selection
        minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes minItems directly, since its adapter was built from
                // that list.
                IntegerItem item = minItems.get(i);
                handleMinValueChanged(item.value);

                // The new min is stored before the check. For example, with a max of 2, choosing a
                // min of 3 gives 3 > 2, so the min spinner goes back to its first item.
                Integer compareMax = currentMax != null ? currentMax : Integer.MAX_VALUE;
                if (UUInteger.compare(currentMin, compareMax) > 0) {
                    UULog.error(getClass(), "onMinItem", "Min greater than max!");
                    minSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                UULog.debug(getClass(), "onItemSelected", "Selected Min Nothing");
            }
        });

        // Max has changed; if it is less than min, reset the max selection to the last item
        maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes maxItems directly, since its adapter was built from
                // that list.
                IntegerItem item = maxItems.get(i);
                handleMaxValueChanged(item.value);

                // A null min compares as 0 and a null max as Integer.MAX_VALUE, so "No Maximum"
                // always passes. An invalid max is stored first, then the spinner is moved to the
                // last item.
                Integer compareMin = currentMin != null ? currentMin : 0;
                Integer compareMax = currentMax != null ? currentMax : Integer.MAX_VALUE;
                // For example, with a min of 3, choosing a max of 2 gives 2 < 3, and the max
                // spinner moves to its last item.
                if (UUInteger.compare(compareMax, compareMin) < 0) {
                    UULog.error(getClass(), "onMaxItem", "Max less than min!");
                    maxSpinner.setSelection(maxItems.size() - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                UULog.debug(getClass(), "onItemSelected", "Selected Max Nothing");
            }
        });
    }
}
