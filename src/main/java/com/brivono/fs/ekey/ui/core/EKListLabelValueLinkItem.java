/*
 * Builds a label/value row from the link layout with a string value and a click handler; link
 * stays false, so updateValue adds no navy color or underline.
 */
package com.brivono.fs.ekey.ui.core;

import com.brivono.fs.ekey.R;

/*
===============================================
EKListLabelValueLinkItem
===============================================
*/

public class EKListLabelValueLinkItem  extends EKListLabelValueItem {

    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListLabelValueLinkItem(int labelResourceId, String value, Runnable clickHandler) {
        super(R.layout.list_label_value_link_item, labelResourceId, value, clickHandler);
    }
    // constructor


}
// EKListLabelValueLinkItem
