/*
 * Shows a compact hotsheet summary row. After the generic compact setup, it replaces the subtitle
 * with the formatted hotsheet type and the title with the multi-line address.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;

/*
===============================================
EKListingHotsheetSummaryItem
===============================================
*/

public class EKListingHotsheetSummaryItem extends EKListingSummaryItemCompact<EKListingSummary> {


    /*
    ===============================================
    Protected methods
    ===============================================
    */

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // The compact base may leave these views unset, so each is checked before use.
        if (this.subTitleView!=null) {
            this.subTitleView.setText(EKStrings.formatHotsheetType(this.summary.getHotsheetType()));
        }

        if (this.titleView!=null) {
            // Overwrites any title the base setup wrote, using the summary's multi-line address.
            this.titleView.setText(EKStrings.formatMultilineAddress(this.summary));
        }
    }
    // setupView


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListingHotsheetSummaryItem(@NonNull EKListingSummary summary, @NonNull Runnable clickHandler) {
        // Uses the hotsheet summary layout, unlike the aggregate rating row, which reuses the
        // personal summary layout.
        super(R.layout.listing_hotsheet_summary_item, summary, clickHandler);
    }
    // constructor
}
// EKListingHotsheetSummaryItem
