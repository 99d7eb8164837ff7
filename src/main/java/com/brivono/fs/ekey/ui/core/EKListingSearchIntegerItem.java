/*
 * Base row for integer range search fields. It holds a nullable min and max, writes each edit into
 * the search input, passes the input to l.b with the delegate and refreshes a summary line built
 * by a SummaryFormatter. Subclasses pass their own layout and formatter through the protected
 * constructor and override setupMinMaxUi to swap the two text fields for other controls, while
 * handleMinValueChanged and handleMaxValueChanged stay the paths that change the values.
 * originalMin and originalMax mark the committed range for hasValueChanged until dataSaved copies
 * the current values over them.
 */
package com.brivono.fs.ekey.ui.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.ui.widgets.EKEditText;

import java.util.Locale;

import uu.toolbox.core.UUInteger;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListingSearchIntegerItem extends EKListItem implements EKListEditableItem {
    private EKListingSearchInput searchInput;
    private UUObjectDelegate<EKListingSearchInput> valueDelegate;
    private AppCompatTextView valueView;
    private SummaryFormatter formatter;

    /**
     * Committed bounds, compared with the current ones in hasValueChanged. Either may be null.
     */
    protected Integer originalMin, originalMax;
    protected Integer currentMin, currentMax;

    public interface SummaryFormatter {
        String formatSummary(@Nullable Integer min, @Nullable Integer max);
    }

    /**
     * Pairs a bound value with its display label. Equality and hash use only the value, so a
     * lookup key built with an empty label matches the list entry that has the same value.
     */
    public static class IntegerItem {
        Integer value;
        String label;

        public IntegerItem(Integer value, @NonNull String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof IntegerItem) && UUInteger.areEqual(value, ((IntegerItem) o).value);
        }

        @Override
        public int hashCode() {
            // A null value hashes to 0. Equal values give equal hashes because the label is
            // ignored.
            return value != null ? value : 0;
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }
    }

    protected EKListingSearchIntegerItem(int itemResId, @NonNull EKListingSearchInput searchInput, @NonNull SummaryFormatter formatter, @NonNull UUObjectDelegate<EKListingSearchInput> valueDelegate) {
        super(itemResId, -1, null);
        this.searchInput = searchInput;
        this.valueDelegate = valueDelegate;
        this.formatter = formatter;
        this.originalMin = searchInput.getMinIntInput();
        this.originalMax = searchInput.getMaxIntInput();
        this.currentMin = originalMin;
        this.currentMax = originalMax;
    }

    public EKListingSearchIntegerItem(@NonNull EKListingSearchInput searchInput, @NonNull UUObjectDelegate<EKListingSearchInput> valueDelegate) {
        this(R.layout.listing_search_integer_item, searchInput, EKStrings::formatMinMaxInteger, valueDelegate);
    }

    /**
     * valueView is set only in setupView, so changes made before the row is bound update state
     * without touching any view.
     */
    private void updateSummary() {
        if (formatter != null && valueView != null) {
            valueView.setText(formatter.formatSummary(currentMin, currentMax));
        }
    }

    @Override
    public void dataSaved() {
        originalMin = currentMin;
        originalMax = currentMax;
    }

    protected void handleMinValueChanged(@Nullable Integer min) {
        currentMin = min;
        searchInput.setMinIntInput(currentMin);
        l.b(valueDelegate, searchInput);
        updateSummary();
    }

    protected void handleMaxValueChanged(@Nullable Integer max) {
        currentMax = max;
        searchInput.setMaxIntInput(currentMax);
        l.b(valueDelegate, searchInput);
        updateSummary();
    }

    @Override
    public boolean hasValueChanged() {
        // For example, an original min of 2 edited to 3 reports a change until dataSaved makes 3
        // the original.
        return !UUInteger.areEqual(originalMin, currentMin) || !UUInteger.areEqual(originalMax, currentMax);
    }

    protected void setupMinMaxUi(View view) {
        EditText minInput = (EKEditText) view.findViewById(R.id.minInput);
        if (currentMin != null) {
            minInput.setText(String.format(Locale.getDefault(), "%s", currentMin));
        }
        EditText maxInput = (EKEditText) view.findViewById(R.id.maxInput);
        if (currentMax != null) {
            maxInput.setText(String.format(Locale.getDefault(), "%s", currentMax));
        }
        // The watchers are added after the initial setText calls, so filling the fields from the
        // current values does not feed back into the handlers.
        minInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Parsing runs on every keystroke with null as the fallback, so the bound is
                // updated as the user types.
                handleMinValueChanged(UUInteger.safeParseAsInteger(charSequence.toString(), null));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        maxInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                handleMaxValueChanged(UUInteger.safeParseAsInteger(charSequence.toString(), null));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // Set the field name & value
        final AppCompatTextView fieldNameView = (AppCompatTextView) view.findViewById(R.id.fieldName);
        fieldNameView.setText(searchInput.getFieldName());
        // Kept so that later edits can refresh the summary. It must be assigned before
        // updateSummary for the first summary to show.
        valueView = (AppCompatTextView) view.findViewById(R.id.fieldValue);
        updateSummary();

        setupMinMaxUi(view);
    }
}
