/*
 * Shows a listing's average overall rating as a row: it hides the note and subtitle views, then
 * fills the rating text and icon from the same average.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateFeedback;

/*
===============================================
EKListingFeedbackOverallRatingItem
===============================================
*/

public class EKListingFeedbackOverallRatingItem extends EKListItem {

    /**
     * Set once in the constructor; setupView reads its average each time the row is bound.
     */
    private EKListingAggregateFeedback feedback;


    /*
    ===============================================
    Protected methods
    ===============================================
    */

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        TextView        note = (AppCompatTextView)view.findViewById(R.id.note);
        TextView        title = (AppCompatTextView)view.findViewById(R.id.subTitleLabel);

        // Both views stay INVISIBLE, so they still take up space in the overall rating layout.
        note.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);

        TextView          ratingValue = (AppCompatTextView)view.findViewById(R.id.ratingValue);
        AppCompatImageView         ratingIcon = (AppCompatImageView)view.findViewById(R.id.ratingIcon);

        // Unlike the category row, this one formats the rating through formatOverallRating instead
        // of printing the raw number.
        ratingValue.setText(EKStrings.formatOverallRating(this.feedback.getAverageOverallRating()));
        // Icon and text come from the same average, so they cannot disagree.
        ratingIcon.setImageResource(EKStrings.getRatingIcon(this.feedback.getAverageOverallRating(), true));
    }
    // setupView


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListingFeedbackOverallRatingItem(@NonNull  EKListingAggregateFeedback feedback) {
        // No label resource is passed, as -1; all text is set in setupView.
        super(R.layout.overall_rating_item, -1, null);
        this.feedback = feedback;

    }
    // constructor

}
// EKListingFeedbackOverallRatingItem
