/*
 * Feeds one device session summary into the support-log row base class. The base class asks for
 * the action text, error code, info text and timestamp, and each answer is read from the stored
 * summary when it is requested.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;

public class EKKeyboxSupportLogSummaryItem extends EKSupportLogSummaryItem
{
	/**
	 * Set once in the constructor; every getter below reads from it.
	 */
	private final EKDeviceSessionSummary summary;

	public EKKeyboxSupportLogSummaryItem(@NonNull EKDeviceSessionSummary summary, @Nullable Runnable viewClickListener)
	{
		// Call inherited
		super(viewClickListener);

		// Set fields
		this.summary = summary;
	}

	@Override
	@NonNull
	String getActionText()
	{
		// Return title for the action
		return EKStrings.titleForAction(summary.getAction());
	}

	@Override
	int getErrorCode()
	{
		// The session's exit code serves as the row's error code.
		return summary.getExitCode();
	}

	@Override
	@NonNull
	String getInfoText()
	{
		// Return the formatted info label
		return EKStrings.formatKeyboxSummaryInfoLabel(summary);
	}

	@Override
	long getTimestamp()
	{
		// The row's timestamp is the session's start time.
		return summary.getStartTime();
	}
}
