/*
 * Fills a compact listing row for a rated listing. The base class binds the shared views, then
 * this class sets the title, subtitle and beds-and-baths text from the summary and switches the
 * rating label, the not-rated label and the comment icon on or off. Unviewed listings get bold
 * text in the four text views, and rejected listings are dimmed by lowering the whole row's alpha.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingRatingSummary;

/**
 *  Version of <code>EKListingSummaryItemCompact</code> that includes displays rating state.
 */
public class EKListingRatingSummaryItem extends EKListingSummaryItemCompact<EKListingRatingSummary> {

    public EKListingRatingSummaryItem(@NonNull EKListingRatingSummary summary, @NonNull Runnable clickHandler) {
        super(R.layout.listing_rating_summary_item, summary, clickHandler);
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // Adds the title, subtitle and beds and baths
        titleView.setText(EKStrings.formatTitleString(summary));
        subTitleView.setText(EKStrings.formatSubtitleString(summary));
        footerView.setText(EKStrings.formatBedsAndBaths(summary));

        // Rating UI elements
        AppCompatTextView ratingLabel = view.findViewById(R.id.ratingLabel);
        AppCompatImageView commentIcon = view.findViewById(R.id.commentIcon);
        AppCompatTextView notRatedLabel = view.findViewById(R.id.notRatedLabel);

        // Hide, show based on set state
        if (summary.hasRatings()) {
            // Exactly one of the rating label and the not-rated label is visible. INVISIBLE rather
            // than GONE keeps each label's space in the layout.
            ratingLabel.setText(EKStrings.formatOverallRating(summary.getOverallRating()));
            ratingLabel.setVisibility(View.VISIBLE);
            notRatedLabel.setVisibility(View.INVISIBLE);
        } else {
            ratingLabel.setVisibility(View.INVISIBLE);
            notRatedLabel.setVisibility(View.VISIBLE);
        }
        commentIcon.setVisibility(summary.hasRatingComments() ? View.VISIBLE : View.INVISIBLE);

        // Unviewed listings are shown in bold
        final int typefaceStyle = summary.hasBeenViewed() ? Typeface.NORMAL : Typeface.BOLD;
        // Typeface.create builds the new style from each view's current typeface, so the font
        // family is kept and only normal versus bold changes.
        titleView.setTypeface(Typeface.create(titleView.getTypeface(), typefaceStyle), typefaceStyle);
        subTitleView.setTypeface(Typeface.create(subTitleView.getTypeface(), typefaceStyle), typefaceStyle);
        footerView.setTypeface(Typeface.create(footerView.getTypeface(), typefaceStyle), typefaceStyle);
        priceView.setTypeface(Typeface.create(priceView.getTypeface(), typefaceStyle), typefaceStyle);

        // Rejected highlighting
        if (summary.isRejected()) {
            // Both branches set alpha, so a view first set up for a rejected summary does not stay
            // at 0.3 when it is set up again for one that isn't.
            view.setAlpha(0.3f);
        } else {
            view.setAlpha(1.0f);
        }
    }
}
