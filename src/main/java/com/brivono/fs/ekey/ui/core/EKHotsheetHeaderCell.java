package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListing;

public class EKHotsheetHeaderCell extends EKListLabelValueIconItem
{
    /**
     * Create the header cell of the hotsheet item
     * @param listing is the listing that the hotsheet header will reflect
     */
    public EKHotsheetHeaderCell(@NonNull EKListing listing)
    {
        // The label and value texts come from the listing's hotsheet type and change date.
        super(R.layout.hotsheet_header_cell,
                EKStrings.formatHotsheetHeaderTitle(listing.getHotsheetType()),
                EKStrings.formatHotsheetDate(listing.getHotsheetChangeDate()),
                -1,null);
    }

}
