/*
 * Shows one category's name, note and optional numeric rating, with an icon chosen by
 * EKStrings.getRatingIcon. When the rating is null, the value and icon are hidden with INVISIBLE,
 * keeping their space so the row keeps its shape.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingCategoryRating;

public class EKBuyerFeedbackCategoryRatingItem extends EKListItem {

    //region Member Variables

    private EKListingCategoryRating rating;

    //endregion

    //region Constructors

    public EKBuyerFeedbackCategoryRatingItem(@NonNull EKListingCategoryRating rating) {
        super(R.layout.category_rating_item, -1, null);
        this.rating = rating;
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final TextView categoryLabelView = (AppCompatTextView) view.findViewById(R.id.categoryLabel);
        final TextView noteView = (AppCompatTextView) view.findViewById(R.id.note);
        final TextView ratingValueView = (AppCompatTextView) view.findViewById(R.id.ratingValue);
        final AppCompatImageView ratingIconView = (AppCompatImageView) view.findViewById(R.id.ratingIcon);

        categoryLabelView.setText(rating.getName());
        noteView.setText(rating.getNote());
        final Integer overallRating = rating.getRating();
        // Text and icon are set only for a non-null rating; on a reused row the old values remain
        // but are hidden by the visibility calls below.
        if (overallRating != null) {
            ratingValueView.setText(String.valueOf(overallRating));
            ratingIconView.setImageResource(EKStrings.getRatingIcon(overallRating, true));
        }
        ratingValueView.setVisibility(overallRating != null ? View.VISIBLE : View.INVISIBLE);
        ratingIconView.setVisibility(overallRating != null ? View.VISIBLE : View.INVISIBLE);
    }

    //endregion
}
