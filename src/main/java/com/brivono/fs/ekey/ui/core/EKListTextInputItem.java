/*
 * Builds an editable text row from the text-input layout. It passes the value, input type, maximum
 * length, optional mask and update callback to the editable-string base, then sets a hint
 * resource.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUObjectDelegate;

/*
===============================================
EKListTextInputItem
===============================================
*/

public class EKListTextInputItem extends EKEditableStringItem {


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListTextInputItem(int labelId, int inputHintResourceId, String value, int inputType, int maxValueLength, @Nullable String mask, UUObjectDelegate<String> updateHandler) {
        super(R.layout.list_text_input_item, labelId, value, inputType, maxValueLength, mask, updateHandler);
        // Called after super, because the base must be built before the hint can be stored on it.
        this.setInputHintResourceId(inputHintResourceId);
    }
    // constructor


}
// EKListTextInputItem
