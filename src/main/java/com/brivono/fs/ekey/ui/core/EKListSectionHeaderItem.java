/*
 * Builds a section header row from the header layout, from either a literal label or a label
 * resource. After the base setup, it applies a configurable gravity to the label view.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

/*
===============================================
EKListSectionHeaderItem
===============================================
*/

public class EKListSectionHeaderItem  extends EKListItem {

    /**
     * Public and read only in setupView, so a change made after the view is bound has no effect
     * until setupView runs again.
     */
    public int  labelGravity = Gravity.START | Gravity.BOTTOM;


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListSectionHeaderItem(String label) {
        super(R.layout.list_section_header, label, null);
    }
    // constructor


    public EKListSectionHeaderItem(int labelResourceId, int stringAlertType) {
        super(R.layout.list_section_header, labelResourceId, null);
    }
    // constructor


    public EKListSectionHeaderItem(int labelResourceId) {
        super(R.layout.list_section_header, labelResourceId, null);
    }
    // constructor


    @Override
    protected void        setupView(View view) {
        super.setupView(view);

        // Assumes the header layout holds a label view, because the result is used without a null
        // check.
        TextView labelView = (TextView)view.findViewById(R.id.label);
        labelView.setGravity(this.labelGravity);
    }
    // setupView


}
// EKListSectionHeaderItem
