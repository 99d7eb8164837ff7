/*
 * Shows a label/value row on the listing detail layout. Constructors build it from a listing field
 * header and value, both formatted by EKStrings, or from a buyer's name. Others take a label
 * resource with a string value and an optional layout and handler.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;

import supra.framework.db.SPListingFieldHeader;

/*
===============================================
EKListingDetailItem
===============================================
*/

public class EKListingDetailItem extends EKListLabelValueItem {

    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListingDetailItem(@NonNull SPListingFieldHeader fieldHeader, @NonNull Object fieldValue) {
        // Both label and value are formatted text, so the string-label constructor of the base is
        // used.
        super(R.layout.listing_detail_item, EKStrings.formatListingFieldHeaderName(fieldHeader), EKStrings.formatListingFieldValue(fieldHeader, fieldValue), null);
    }
    // constructor


    public EKListingDetailItem(@NonNull EKBuyerSummary buyerSummary) {
        // The buyer name becomes the label and the value is null, so updateValue clears the value
        // text.
        super(R.layout.listing_detail_item, EKStrings.formatLastFirst(buyerSummary), null, null);
    }
    // constructor--buyer


    public EKListingDetailItem(int labelResourceId, String value) {
        super(R.layout.listing_detail_item, labelResourceId, value, null);
    }
    // constructor


    public EKListingDetailItem(int layoutResourceId, int labelResourceId, String value) {
        // With no handler, the base setupView removes any row click listener.
        super(layoutResourceId, labelResourceId, value, null);
    }
    // constructor


    public EKListingDetailItem(int layoutResourceId, int labelResourceId, String value, @Nullable Runnable clickHandler) {
        super(layoutResourceId, labelResourceId, value, clickHandler);
    }
    // constructor


}
// EKListingDetailItem
