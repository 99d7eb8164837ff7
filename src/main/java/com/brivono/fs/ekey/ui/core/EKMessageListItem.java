/*
 * Shows one message as a list row. The base label/value item renders the type and timestamp.
 * setupView adds a two-line content preview and bolds all three texts while the message is
 * unviewed.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Typeface;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKMessage;

public class EKMessageListItem extends EKListLabelValueItem {
    private final EKMessage message;

    public EKMessageListItem(@NonNull EKMessage message, Runnable clickedRunnable) {
        super(R.layout.message_list_item, message.getType(), EKStrings.formatMessageTimestamp(message.getTimestamp()), clickedRunnable);
        this.message = message;
    }

    @Override
    protected void setupView(View itemView) {
        super.setupView(itemView);

        // With no message, the row keeps only what the base item set up; no preview or styling is
        // applied.
        if (message == null) {
            return;
        }

        AppCompatTextView labelView = itemView.findViewById(R.id.label);
        AppCompatTextView valueView = itemView.findViewById(R.id.value);
        AppCompatTextView summaryView = itemView.findViewById(R.id.summary);
        String contents = message.getContent();
        // Content containing "href" is parsed as HTML so its markup renders. Anything else is set
        // as plain text.
        if (contents.contains("href")) {
            summaryView.setText(Html.fromHtml(contents));
        } else {
            summaryView.setText(contents);
        }
        summaryView.setMaxLines(2);

        // Unviewed messages get BOLD on label, timestamp and preview. Viewed ones are set to
        // NORMAL explicitly, so the style always follows the current message.
        int style = !message.hasBeenViewed() ? Typeface.BOLD : Typeface.NORMAL;
        labelView.setTypeface(null, style);
        valueView.setTypeface(null, style);
        summaryView.setTypeface(null, style);
    }
}
