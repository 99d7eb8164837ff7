/*
 * Adds nothing to TimePicker; each of its three constructors only passes its arguments to the
 * matching TimePicker constructor.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * Thin subclass of TimePicker used for time access selection.
 */
public class EKTimeAccessTimePicker extends TimePicker {


    // Constructors
    public EKTimeAccessTimePicker(Context context) {
        super(context);
    }

    public EKTimeAccessTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EKTimeAccessTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
