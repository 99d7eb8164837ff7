/*
 * Builds a section header row with a label and a free-text value placed in the same header.
 * setupView lets the base bind the label, then applies separate gravities to the label and value
 * views. It writes the value only when it is non-empty.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUString;

/*
===============================================
EKListSectionHeaderValueItem
===============================================
*/

public class EKListSectionHeaderValueItem  extends EKListItem {

    /**
     * Set once by the constructor, with no setter, so the value cannot change after construction.
     */
    private String        valueText;

    /**
     * Both gravities are public and take effect at the next setupView; by default the label hugs
     * start/bottom and the value end/bottom.
     */
    public int            labelGravity = Gravity.START | Gravity.BOTTOM;
    public int            valueGravity = Gravity.END | Gravity.BOTTOM;



    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListSectionHeaderValueItem(int labelResourceId, String value) {
        super(R.layout.list_section_value_header, labelResourceId, null);
        this.valueText = value;
    }
    // constructor


    @Override
    protected void        setupView(View view) {
        super.setupView(view);

        TextView labelView = (TextView)view.findViewById(R.id.label);
        labelView.setGravity(this.labelGravity);

        TextView valueView = (TextView)view.findViewById(R.id.value);
        valueView.setGravity(this.valueGravity);
        // A null or empty value leaves whatever text the layout's value view already has.
        if (UUString.isNotEmpty(this.valueText)){
            valueView.setText(this.valueText);
        }
    }
    // setupView

}
// EKListSectionHeaderValueItem
