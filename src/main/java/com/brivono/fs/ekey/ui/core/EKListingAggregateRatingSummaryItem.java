/*
 * Shows a compact listing summary row for aggregate ratings using the personal summary layout.
 * After the generic setup, it overwrites the subtitle with the formatted hotsheet type and the
 * title with the multi-line address. It then hides the comment icon and shows either the formatted
 * overall rating or a not-rated label.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingAggregateRatingSummary;

/*
===============================================
EKListingAggregateRatingSummaryItem
===============================================
*/

public class EKListingAggregateRatingSummaryItem extends EKListingSummaryItemCompact<EKListingAggregateRatingSummary> {

    /*
    ===============================================
    Protected methods
    ===============================================
    */

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // The compact base may leave the subtitle and title views null, hence the checks.
        if (this.subTitleView!=null) {
            this.subTitleView.setText(EKStrings.formatHotsheetType(this.summary.getHotsheetType()));
        }

        if (this.titleView!=null) {
            this.titleView.setText(EKStrings.formatMultilineAddress(this.summary));
        }

        // These lookups are used without null checks, so the layout must define the rating,
        // comment and not-rated views.
        TextView          ratingLabel     = (AppCompatTextView)view.findViewById(R.id.ratingLabel);
        ImageView         commentIcon     = (AppCompatImageView)view.findViewById(R.id.commentIcon);
        TextView          notRatedLabel   = (AppCompatTextView)view.findViewById(R.id.notRatedLabel);


        // hide comment icon
        commentIcon.setVisibility(View.INVISIBLE);

        // set rating...
        if (this.summary.hasRating()) {
            // The rating label and the not-rated label share a spot; exactly one is made visible
            // in each branch.
            ratingLabel.setText(EKStrings.formatOverallRating(this.summary.getOverallRating()));
            ratingLabel.setVisibility(View.VISIBLE);
            notRatedLabel.setVisibility(View.INVISIBLE);

        }
        else {
            // INVISIBLE rather than GONE keeps the row height the same whether or not a rating
            // exists.
            ratingLabel.setVisibility(View.INVISIBLE);
            notRatedLabel.setVisibility(View.VISIBLE);
        }
    }
    // setupView


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListingAggregateRatingSummaryItem(@NonNull EKListingAggregateRatingSummary summary, @NonNull Runnable clickHandler) {
        // Reuses the personal summary layout, which must contain the three rating views looked up
        // in setupView.
        super(R.layout.listing_personal_summary_item, summary, clickHandler);
    }

    // constructor
}
// EKListingAggregateRatingSummaryItem
