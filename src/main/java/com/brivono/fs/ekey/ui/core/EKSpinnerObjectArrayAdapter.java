package com.brivono.fs.ekey.ui.core;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Spinner adapter over any objects; each entry shows the object's toString().
 */
public class EKSpinnerObjectArrayAdapter<T> extends ArrayAdapter<T> {

    public EKSpinnerObjectArrayAdapter(@NonNull Context context, @NonNull List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
