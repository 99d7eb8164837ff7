package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKEditText;

import uu.toolbox.core.UUObjectDelegate;

/**
 * Multi-line text row whose text box can be made read-only.
 */
public class EKEditableMultiLineItem extends EKEditableStringItem
{
    private boolean editable;

    public EKEditableMultiLineItem(String text, int actionListener, int imeOptions, @Nullable String maxWordLength, @Nullable UUObjectDelegate<String> textListener, boolean editable)
    {
        // Call to parent constructor
        super(R.layout.editable_multi_line_listing_detail_item, -1, text, actionListener, imeOptions, maxWordLength, textListener);
        this.editable = editable;
    }

    @Override
    protected void setupView(View view)
    {
        // Call to the default super to do work
        super.setupView(view);

        // Get the attached text view of the detail item, and set whether text editing is enabled.
        EKEditText layout = (EKEditText) super.valueView;
        // Applied on every bind after the parent setup, so a reused view takes this item's
        // editable state.
        layout.setEnabled(editable);
        layout.setDisallowImeEnter(true);

    }

}
