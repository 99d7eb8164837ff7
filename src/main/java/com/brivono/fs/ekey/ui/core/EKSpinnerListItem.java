/*
 * Editable list row that shows a label and a spinner over its own copy of the choices. It tracks
 * the current selection against a saved baseline so that hasValueChanged can report unsaved edits.
 * The constructors route through configure. setupView binds an adapter and restores the selection.
 * Each position the spinner reports goes through notifySelected, which updates currentItem and
 * calls the listener. dataSaved moves the baseline to the current choice.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;

import java.util.ArrayList;
import java.util.Objects;

import uu.toolbox.logging.UULog;

/**
 * Custom class and list entry item for a spinner view element.
 */

public class EKSpinnerListItem<T> extends EKListItem implements EKListEditableItem {
    /**
     * Receives the chosen element, not its index, each time the spinner reports a selection.
     */
    public interface Listener<T> {
        void onItemSelected(T selectedItem);
    }

    /**
     * Baseline that hasValueChanged compares against; it is updated only by dataSaved.
     */
    private T savedItem;
    private T currentItem;
    private String label;
    private int labelResId;
    private Listener<T> listener;
    /**
     * The list is final, so configure clears and refills it; later changes to the caller's list do
     * not alter the choices.
     */
    private final ArrayList<T> items = new ArrayList<>();

    public EKSpinnerListItem(int labelRsId, @NonNull ArrayList<T> items,
                             @Nullable T initialItem, @NonNull Listener<T> listener) {

        super(R.layout.spinner_list_item, -1, null);

        // An empty label is passed because a positive labelResId takes priority in setupView.
        this.configure(labelRsId, "", items, initialItem, listener);
    }

    public EKSpinnerListItem(@NonNull String label, @NonNull ArrayList<T> items,
                             @Nullable T initialItem, @NonNull Listener<T> listener) {

        super(R.layout.spinner_list_item, -1, null);
        // A res id of -1 makes setupView fall back to the label string.
        this.configure(-1, label, items, initialItem, listener);
    }

    private void configure(int labelRsId, @NonNull String label, @NonNull ArrayList<T> items, @Nullable T initialItem, @NonNull Listener<T> listener) {
        this.label = label;
        this.labelResId = labelRsId;
        this.items.clear();
        this.items.addAll(items);
        this.listener = listener;

        this.currentItem = initialItem;
        this.savedItem = initialItem;

        // When initialItem is null, the first choice is shown, but savedItem stays null.
        // hasValueChanged therefore reports true until dataSaved runs. With an empty list, both
        // items stay null.
        if (initialItem == null && items.size() > 0) {
            currentItem = items.get(0);
        }
    }

    /**
     * currentItem is updated only when a listener is set. Any exception, such as an index outside
     * items, is logged rather than thrown.
     */
    private void notifySelected(int index) {
        try {
            if (listener != null) {
                currentItem = items.get(index);
                listener.onItemSelected(currentItem);
            }
        } catch (Exception e) {
            UULog.error(getClass(), "notifyItemChanged", e);
        }
    }

    @Override
    public void dataSaved() {
        this.savedItem = this.currentItem;
    }

    public T getCurrentItem() {
        return currentItem;
    }

    /**
     * indexOf compares with equals. It gives -1 when currentItem is not in the list, and with
     * duplicate choices it gives the first match.
     */
    public int getCurrentItemIndex() {
        return items.indexOf(currentItem);
    }

    @Override
    public boolean hasValueChanged() {
        // Objects.equals treats two nulls as equal, so a null current item and a null saved item
        // count as unchanged.
        return !Objects.equals(this.currentItem, this.savedItem);
    }

    @Override
    protected void setupView(View item) {
        super.setupView(item);
        Context context = item.getContext();

        AppCompatTextView fieldName = item.findViewById(R.id.fieldName);

        if (this.labelResId > 0) {
            fieldName.setText(this.labelResId);
        } else {
            if (this.label != null) {
                fieldName.setText(this.label);
            }
        }

        AppCompatSpinner spinner = item.findViewById(R.id.spinner);

        EKSpinnerObjectArrayAdapter adapter = new EKSpinnerObjectArrayAdapter(context, items);

        spinner.setAdapter(adapter);
        // The selection is restored only when currentItem is found. The false argument turns off
        // the selection animation.
        int currentIndex = getCurrentItemIndex();
        if (currentIndex >= 0) {
            spinner.setSelection(currentIndex, false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                notifySelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // currentItem keeps its previous value when nothing is selected.
                UULog.debug(getClass(), "onItemSelected", "Selected Nothing");
            }
        });
    }

}
