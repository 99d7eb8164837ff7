package com.brivono.fs.ekey.ui.core;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerRatingSummary;

/**
 * Buyer row with the overall rating, a comment icon, a not-rated label, and styling for viewed and
 * rejected states.
 */
public class EKBuyerRatingSummaryItem extends EKListLabelValueItem {

    //region Member Variables

    private EKBuyerRatingSummary summary;

    //endregion

    //region Constructors

    public EKBuyerRatingSummaryItem(@NonNull EKBuyerRatingSummary summary, Runnable clickHandler) {
        super(
                R.layout.buyer_rating_summary_item,
                EKStrings.formatLastFirst(summary.getBuyerSummary()),
                EKStrings.formatOverallRating(summary.getOverallRating()),
                clickHandler);

        this.summary = summary;
    }

    //endregion

    //region EKListLabelValueItem Overrides

    @Override
    protected void setupView(View view) {
        // Call base implementation first...
        super.setupView(view);

        // Look up the icon, value and not-rated views
        final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        final TextView valueView = (AppCompatTextView) view.findViewById(R.id.value);
        final TextView notRatedLabelView = (AppCompatTextView) view.findViewById(R.id.notRatedLabel);

        // Determine if we have any rating comments for this buyer...
        final boolean hasRatingComments = this.summary.hasRatingComments();
        // INVISIBLE keeps the icon's space, so labels line up whether or not comments exist.
        iconView.setVisibility(hasRatingComments ? View.VISIBLE : View.INVISIBLE);

        // Determine what to display in the value area...
        if (this.summary.hasRatings()) {
            // The value text is set by the base class; only visibility is switched here. The two
            // views swap places in the same space.
            valueView.setVisibility(View.VISIBLE);
            notRatedLabelView.setVisibility(View.INVISIBLE);
        } else {
            valueView.setVisibility(View.INVISIBLE);
            notRatedLabelView.setVisibility(View.VISIBLE);
        }

        // Show the buyer name in bold until the summary has been viewed
        final AppCompatTextView labelView = (AppCompatTextView) view.findViewById(R.id.label);
        final int style = this.summary.hasBeenViewed() ? Typeface.NORMAL : Typeface.BOLD;
        labelView.setTypeface(Typeface.create(labelView.getTypeface(), style), style);

        // Determine if we should gray this item out because it was rejected...
        if (this.summary.isRejected()) {
            // Both branches set alpha because a recycled view carries its previous value.
            view.setAlpha(0.3f);
        } else {
            view.setAlpha(1.0f);
        }
    }

    //endregion
}
