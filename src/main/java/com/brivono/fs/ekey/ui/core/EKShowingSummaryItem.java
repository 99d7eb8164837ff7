/*
 * Fills one showing summary row from an EKShowingSummary. The title shows the address, or the
 * keybox serial when the address is empty; the price slot shows the relative start date; two more
 * views show the start and end times. An end icon shows whether the showing timed out, and a
 * comment icon appears when feedback exists. Every text view turns bold while the showing is
 * unviewed. super.setupView runs first, and the text set after it is what the row finally shows in
 * the title and price views.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKShowingSummary;

import supra.framework.core.SPDate;

public class EKShowingSummaryItem extends EKListingSummaryItemCompact<EKShowingSummary> {

    public EKShowingSummaryItem(@NonNull EKShowingSummary summary, @NonNull Runnable listener) {
        super(R.layout.showing_summary_item, summary, listener);
    }

    @Override
    protected void setupView(View item) {
        super.setupView(item);

        titleView.setText(EKStrings.formatMultilineAddress(summary));
        // A zero-length address string means no address is known, so the keybox serial number is
        // shown instead.
        if (titleView.getText().length() <= 0) {
            titleView.setText(EKStrings.formatShowingKeybox(summary.getKeyboxSerialNumber()));
        }

        // The inherited price view is used here for the showing's start date, formatted relative
        // to now.
        priceView.setText(EKStrings.formatDateRelative(summary.getShowingStart()));

        AppCompatTextView startOfShowingTimeView = item.findViewById(R.id.startOfShowingTime);
        AppCompatTextView endOfShowingTimeView = item.findViewById(R.id.endOfShowingTime);

        AppCompatTextView commentIcon = item.findViewById(R.id.commentIcon);

        long showingStartTime = summary.getShowingStart();
        long showingEndTime = summary.getShowingEnd();

        // INVISIBLE rather than GONE keeps the end-time slot's layout space, so rows line up
        // whether or not the showing has ended.
        if (summary.hasShowingEnded()) {
            endOfShowingTimeView.setVisibility(View.VISIBLE);
            if (summary.isShowingTimedOut()) {
                endOfShowingTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.showing_timeout_icon, 0, 0, 0);
            } else {
                endOfShowingTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.end_of_showing_dark, 0, 0, 0);
            }
        } else {
            endOfShowingTimeView.setVisibility(View.INVISIBLE);
        }

        startOfShowingTimeView.setText(SPDate.formatTimeOnlyFromCompactDate(showingStartTime));
        // The end time is written even while the view is hidden, so it is already correct when the
        // view is shown.
        endOfShowingTimeView.setText(SPDate.formatTimeOnlyFromCompactDate(showingEndTime));

        if (summary.hasFeedback()) {
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentIcon.setVisibility(View.INVISIBLE);
        }

        // NORMAL is applied explicitly rather than skipped, so a view that was bold earlier loses
        // the bold style.
        int typeface = Typeface.NORMAL;

        if (!summary.hasBeenViewed()) {
            typeface = Typeface.BOLD;
        }

        // Passing each view's current typeface keeps its font family and changes only the style.
        titleView.setTypeface(titleView.getTypeface(), typeface);
        subTitleView.setTypeface(subTitleView.getTypeface(), typeface);
        footerView.setTypeface(footerView.getTypeface(), typeface);
        priceView.setTypeface(priceView.getTypeface(), typeface);

        startOfShowingTimeView.setTypeface(startOfShowingTimeView.getTypeface(), typeface);
        endOfShowingTimeView.setTypeface(endOfShowingTimeView.getTypeface(), typeface);
        commentIcon.setTypeface(commentIcon.getTypeface(), typeface);
    }
}
