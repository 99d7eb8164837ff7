package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Static helpers applied across a list of rows. Rows that are not editable are skipped.
 */
public final class EKListItems {

    /**
     * Iterates each {@link EKListItem} list of items and returns TRUE, if any item is derived from {@link EKListEditableItem} and returns TRUE for {@link EKListEditableItem#hasValueChanged()}.
     *
     * @param data The array list of items.
     * @return TRUE, if any item has value changed, otherwise FALSE.
     */
    public static boolean hasAnyValueChanged(@NonNull ArrayList<EKListItem> data) {
        // Stops at the first changed item.
        for (EKListItem object : data) {
            if (object instanceof EKListEditableItem) {
                if (((EKListEditableItem) object).hasValueChanged()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Iterates each {@link EKListEditableItem} object and returns TRUE, if each item
     * returns TRUE by the {@link EKListEditableItem#hasValidInput()} method. Otherwise,
     * FALSE is returned as soon as any invalid input is detected.
     *
     * @param data The array list of items.
     * @return TRUE, if each editable item has valid input, otherwise FALSE.
     */
    public static boolean allInputsValid(@NonNull ArrayList<EKListItem> data) {
        // Stops at the first invalid item. An empty list, or one with no editable items, counts as
        // valid.
        for (EKListItem object : data) {
            if (object instanceof EKListEditableItem) {
                if (!((EKListEditableItem) object).hasValidInput()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Iterates each {@link EKListItem} into list of items and calls {@link EKListEditableItem#dataSaved()} for
     * all items derived from {@link EKListEditableItem}.
     *
     * @param data The array list of items.
     * @return Always FALSE.
     */
    public static boolean saveAllItems(@NonNull ArrayList<EKListItem> data) {
        // For the switch and spinner rows, dataSaved copies the current value into the saved one,
        // so hasAnyValueChanged reports false right after this call.
        for (EKListItem object : data) {
            if (object instanceof EKListEditableItem) {
                ((EKListEditableItem) object).dataSaved();
            }
        }
        return false;
    }

    public static boolean hasValidInput(EKListEditableItem object) {
        return true;
    }

}
