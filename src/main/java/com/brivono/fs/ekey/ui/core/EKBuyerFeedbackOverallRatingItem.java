/*
 * Shows a buyer's overall feedback: the general note with its subtitle, and the overall rating
 * with its icon. An empty note hides the note and subtitle with INVISIBLE, keeping their space.
 * With no ratings, the value area shows the not-rated text and the icon is removed with GONE.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;

import uu.toolbox.core.UUString;

public class EKBuyerFeedbackOverallRatingItem extends EKListItem {

    //region Member Variables

    private EKBuyerFeedback feedback;

    //endregion

    //region Constructors

    public EKBuyerFeedbackOverallRatingItem(@NonNull EKBuyerFeedback feedback) {
        super(R.layout.overall_rating_item, -1, null);
        this.feedback = feedback;
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final TextView noteView = (AppCompatTextView) view.findViewById(R.id.note);
        final TextView ratingValueView  = (AppCompatTextView) view.findViewById(R.id.ratingValue);
        final AppCompatImageView ratingIconView = (AppCompatImageView) view.findViewById(R.id.ratingIcon);
        final TextView subTitleLabelView = (AppCompatTextView) view.findViewById(R.id.subTitleLabel);

        String generalNote = feedback.getGeneralNote();
        // When the note is empty, a reused row keeps its old note text, but the note is hidden.
        if (UUString.isNotEmpty(generalNote)){
            noteView.setText(generalNote);
            noteView.setVisibility(View.VISIBLE);
            subTitleLabelView.setVisibility(View.VISIBLE);
        }
        else{
            noteView.setVisibility(View.INVISIBLE);
            subTitleLabelView.setVisibility(View.INVISIBLE);
        }

        // getOverallRating is read only when hasRatings is true; it is formatted as text and used
        // to pick the icon. The icon is made visible again in case a reused row had hidden it.
        if(feedback.hasRatings()){
            ratingValueView.setText(EKStrings.formatOverallRating(feedback.getOverallRating()));
            ratingIconView.setImageResource(EKStrings.getRatingIcon(feedback.getOverallRating(), true));
            ratingIconView.setVisibility(View.VISIBLE);
        }
        else {
            ratingValueView.setText(R.string.not_rated);
            ratingIconView.setVisibility(View.GONE);
        }
    }

    //endregion
}
