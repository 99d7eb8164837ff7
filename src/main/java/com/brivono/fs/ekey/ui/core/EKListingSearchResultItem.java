/*
 * Shows a listing search result row with a multi-line address, beds and baths, a hotsheet
 * indicator and a recommend button. A tap on the row goes to the click handler given to the base
 * class, while the button hands the summary to l.c with the delegate. The indicator follows
 * isHotsheet and the button follows canRecommend, and both use INVISIBLE so the layout keeps their
 * space.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

/**
 *  Version of <code>EKListingSummaryItemCompact</code> that includes displays a button.
 */
public class EKListingSearchResultItem extends EKListingSummaryItemCompact<EKListingSummary> {
    private UUObjectDelegate<EKListingSummary> valueDelegate;

    public EKListingSearchResultItem(@NonNull EKListingSummary summary, @NonNull Runnable clickHandler, @NonNull UUObjectDelegate<EKListingSummary> valueDelegate) {
        super(R.layout.listing_search_result, summary, clickHandler);
        this.valueDelegate = valueDelegate;
    }

    private void onItemClicked(View view) {
        l.c(valueDelegate, summary);
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // Adds the address and beds and baths
        titleView.setText(EKStrings.formatMultilineAddress(summary));
        footerView.setText(EKStrings.formatBedsAndBaths(summary));

        // Button
        final AppCompatButton button = (AppCompatButton) view.findViewById(R.id.recommendButton);
        // The button has its own listener, separate from the row's click handler.
        button.setOnClickListener(this::onItemClicked);

        final AppCompatImageView hotsheetsIndicator = (AppCompatImageView) view.findViewById(R.id.hotsheetsIndicator);
        hotsheetsIndicator.setVisibility(summary.isHotsheet() ? View.VISIBLE : View.INVISIBLE);

        button.setVisibility(summary.canRecommend() ? View.VISIBLE : View.INVISIBLE);
    }
}
