/*
 * Shows one category's aggregate rating as a row: it writes the category name and the numeric
 * rating, hides the note, and picks a rating icon for that rating.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateCategoryRating;

/*
===============================================
EKListingFeedbackCategoryRatingItem
===============================================
*/

public class EKListingFeedbackCategoryRatingItem extends EKListItem {

    /**
     * Set once in the constructor and read at each setupView.
     */
    private EKListingAggregateCategoryRating categoryRating;


    /*
    ===============================================
    Protected methods
    ===============================================
    */

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // Every lookup here is used without a null check, so the category rating layout must
        // define all four views.
        TextView      categoryLabel = (AppCompatTextView)view.findViewById(R.id.categoryLabel);
        TextView      note = (AppCompatTextView)view.findViewById(R.id.note);
        TextView      ratingValue = (AppCompatTextView)view.findViewById(R.id.ratingValue);
        AppCompatImageView     ratingIcon = (AppCompatImageView)view.findViewById(R.id.ratingIcon);

        categoryLabel.setText(this.categoryRating.getCategoryName());
        // The note is hidden but keeps its space, because INVISIBLE is used.
        note.setVisibility(View.INVISIBLE);
        // The rating is shown in its default string form, with no formatting.
        ratingValue.setText(String.valueOf(this.categoryRating.getRating()));

        // The icon resource comes from the same rating value, so number and icon stay in step.
        ratingIcon.setImageResource(EKStrings.getRatingIcon(this.categoryRating.getRating(), true));
    }
    // setupView


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListingFeedbackCategoryRatingItem(@NonNull  EKListingAggregateCategoryRating categoryRating) {
        // Passes -1 as the label id, as items here do when they carry no label resource; the row's
        // text comes from setupView.
        super(R.layout.category_rating_item, -1, null);
        this.categoryRating = categoryRating;

    }
    // constructor


}
// EKListingFeedbackCategoryRatingItem
