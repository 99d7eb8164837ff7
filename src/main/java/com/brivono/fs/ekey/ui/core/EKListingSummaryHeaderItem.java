/*
 * Reuses the compact listing-summary row as a static header. After the base class binds the shared
 * views, it strips the content area's background and touch handling and hides the rating and
 * comment widgets. It then rewrites the title and footer with a multi-line address and bed/bath
 * text, and hides the subtitle.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;

public class EKListingSummaryHeaderItem extends EKListingSummaryItemCompact<EKListingSummary>
{
    public EKListingSummaryHeaderItem(@NonNull EKListingSummary summary) {
        // Passes null for the actions argument, so the header gets no action runnable.
        super(R.layout.listing_rating_summary_header, summary, null);
    }

    @Override
    protected void setupView(View itemView) {
        super.setupView(itemView);

        // The content view is optional here. When present, clearing its background, clickability
        // and focusability keeps the header from looking or acting like a tappable row.
        ViewGroup contentLayout = (ConstraintLayout) itemView.findViewById(R.id.content);
        if (contentLayout != null) {
            contentLayout.setBackground(null);
            contentLayout.setClickable(false);
            contentLayout.setFocusable(false);
        }
        TextView ratingLabel = (AppCompatTextView) itemView.findViewById(R.id.ratingLabel);
        AppCompatImageView commentIcon = itemView.findViewById(R.id.commentIcon);

        // These two views are used without null checks, unlike the others, so the layout must
        // contain both ratingLabel and commentIcon.
        commentIcon.setVisibility(View.GONE);
        ratingLabel.setVisibility(View.GONE);

        if (titleView != null) {
            // Replaces the address and MLS-number texts that super.setupView wrote. This only
            // works because it runs after that call.
            titleView.setText(EKStrings.formatMultilineAddress(summary));
        }
        if (footerView != null) {
            footerView.setText(EKStrings.formatBedsAndBaths(summary));
        }

        if (subTitleView != null) {
            // INVISIBLE rather than GONE keeps the subtitle's space in the layout.
            subTitleView.setVisibility(View.INVISIBLE);
        }
    }
}
