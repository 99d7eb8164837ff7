/*
 * A section header row showing a buyer summary's name in last-first order, built with no click
 * handler.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;

public class EKBuyerSectionHeaderItem extends EKListLabelValueIconItem {

    //region Constructors

    public EKBuyerSectionHeaderItem(@NonNull EKBuyerSummary summary) {
        super(R.layout.buyer_section_header_item, EKStrings.formatLastFirst(summary), null);
    }

    //endregion
}
