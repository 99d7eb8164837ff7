/*
 * Links a paged listing list to its host activity. On attach, the activity is kept as the listener
 * if it implements Listener. Each loadFirstPage first sends a results-cleared notice and then runs
 * the base reload. notifyPageLoaded lets subclasses report each loaded page. Both notifiers log
 * and swallow any exception the listener throws.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

public abstract class EKPagedListingSummaryFragment<T extends EKListingSummary> extends EKPagedListViewFragment<T>
{
	protected Listener pagedResultsListener;

	public interface Listener
	{
		void onListingResultsCleared();

		void onListingsPageLoaded(@NonNull ArrayList<EKListingSummary> summaries);
	}

	protected void notifyPageLoaded(@NonNull ArrayList<EKListingSummary> summaries)
	{
		try
		{
			Listener listener = pagedResultsListener;
			if (listener != null)
			{
				listener.onListingsPageLoaded(summaries);
			}
		}
		catch (Exception ex)
		{
			UULog.debug(getClass(), "notifyResultsLoaded", ex);
		}
	}

	protected void notifyReultsCleared()
	{
		try
		{
			Listener listener = pagedResultsListener;
			if (listener != null)
			{
				listener.onListingResultsCleared();
			}
		}
		catch (Exception ex)
		{
			UULog.debug(getClass(), "notifyReultsCleared", ex);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Listener)
		{
			pagedResultsListener = (Listener) context;
		}
	}

	@Override
	protected void loadFirstPage()
	{
		// The notice is sent before the base class clears listData and requests offset 0.
		notifyReultsCleared();
		super.loadFirstPage();
	}
}
