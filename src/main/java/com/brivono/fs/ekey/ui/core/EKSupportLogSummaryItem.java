/*
 * Base row for one support log entry. Subclasses supply a timestamp, info text, action text and
 * error code, and setupView writes them into the support log layout. An error code of 0 is shown
 * as success: the code label is hidden and the result uses the success color.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;

public abstract class EKSupportLogSummaryItem extends EKListItem {

    /**
     * The constructor is package-private, so only classes in this package can subclass.
     */
    EKSupportLogSummaryItem(@Nullable Runnable listener) {
        super(R.layout.support_log_summary, -1, listener);
    }

    abstract long getTimestamp();

    @NonNull
    abstract String getInfoText();

    @NonNull
    abstract String getActionText();

    abstract int getErrorCode();

    @Override
    protected void setupView(View item) {
        super.setupView(item);
        AppCompatTextView timeLabel = item.findViewById(R.id.timeLabel);
        AppCompatTextView infoLabel = item.findViewById(R.id.infoLabel);
        AppCompatTextView actionLabel = item.findViewById(R.id.actionLabel);
        AppCompatTextView resultLabel = item.findViewById(R.id.resultLabel);
        AppCompatTextView errorCodeLabel = item.findViewById(R.id.errorCodeLabel);

        timeLabel.setText(EKStrings.formatSupportLogTimestamp(getTimestamp()));
        infoLabel.setText(getInfoText());
        actionLabel.setText(getActionText());

        int errorCode = getErrorCode();
        errorCodeLabel.setText(EKStrings.formatErrorCode(errorCode));
        // GONE removes the code label from the layout when there is no error, so it takes no
        // space.
        errorCodeLabel.setVisibility((errorCode == 0) ? View.GONE : View.VISIBLE);
        resultLabel.setText(EKStrings.titleForError(errorCode));

        // The error color is the default, and only code 0 switches the result text to the success
        // color.
        int resultColor = R.color.cherry;
        if (errorCode == 0) {
            resultColor = R.color.cornflower_blue;
        }
        resultLabel.setTextColor(resources.getColor(resultColor));
    }
}
