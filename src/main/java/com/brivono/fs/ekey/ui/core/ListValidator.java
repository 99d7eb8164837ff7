package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Checks over a list of rows, as used by the buyer chooser screens.
 */
public final class ListValidator {

    /**
     * True when any editable row's value differs from its original; the same rule as
     * EKListItems.hasAnyValueChanged.
     */
    public static boolean hasAnyValueChanged(@NonNull ArrayList<EKListItem> data) {
        return EKListItems.hasAnyValueChanged(data);
    }
}
