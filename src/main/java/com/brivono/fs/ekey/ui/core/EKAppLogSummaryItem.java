/*
 * Adapts a stored log entry to the support log summary row. The message is the action text, the
 * tag is the info text, and the timestamp is the entry's own. After the base view setup, the log
 * level description is written into the result label.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;

import supra.framework.db.SPLogEntry;

/**
 * List item for displaying app log entries.
 */
public class EKAppLogSummaryItem extends EKSupportLogSummaryItem
{
    // MARK: Private Properties
    private final SPLogEntry logEntry;

    // MARK: Construction
    public EKAppLogSummaryItem( @NonNull SPLogEntry logEntry, @Nullable Runnable action )
    {
        super( action );
        this.logEntry = logEntry;
    }

    // MARK: EKSupportLogSummaryItem Overrides
    @Override
    @NonNull
    String getActionText()
    {
        return logEntry.getMessage();
    }

    @Override
    @NonNull
    String getInfoText()
    {
        return logEntry.getTag();
    }

    @Override
    long getTimestamp()
    {
        return logEntry.getTimestamp();
    }

    @Override
    protected void setupView( View view )
    {
        // Base setup runs first, so the level text is set after anything the base setup writes.
        super.setupView( view );

        AppCompatTextView resultLabel = view.findViewById( R.id.resultLabel );
        resultLabel.setText( logEntry.logLevelDescription() );
    }

    @Override
    int getErrorCode()
    {
        // App log entries carry no error code, so every entry returns 0.
        return 0;
    }
}
