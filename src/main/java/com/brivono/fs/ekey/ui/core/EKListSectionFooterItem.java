/*
 * Builds a section footer row from the footer layout, with an optional label resource.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

/*
===============================================
EKListSectionFooterItem
===============================================
*/

public class EKListSectionFooterItem  extends EKListItem {

    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListSectionFooterItem() {
        // Passes -1 as the label id, the value that items in these files pass when they carry no
        // label resource.
        this(-1);
    }
    // constructor


    public EKListSectionFooterItem(@StringRes int labelResourceId) {
        super(R.layout.list_section_footer, labelResourceId, null);
    }
    // constructor

}
// EKListSectionFooterItem
