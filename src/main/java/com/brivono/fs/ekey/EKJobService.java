/*
 * Runs scheduled jobs by ID and ends showings for the app. onStartJob sends job 10000 to an
 * end-of-showing reminder and job 10001 to an automatic key update, then finishes the job at once.
 * The reminder and endShowing both read the framework's active end-of-showing record and do
 * nothing if there is none. They choose how to reach the user from EKApplication.appState: a local
 * broadcast when it is Foreground, so a visible screen can show a dialog, and a local notification
 * otherwise.
 */
package com.brivono.fs.ekey;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.framework.EKAppState;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.notifications.EKLocalNotificationManager;
import com.brivono.fs.ekey.ui.core.EKExtra;

import supra.framework.core.SPDate;

import uu.toolbox.logging.UULog;

public class EKJobService extends JobService
{

	/**
	 * Requests the same Update sync as an app resume, tagged "AutoSync".
	 */
	private void performAutoSync()
	{
		EKFramework.sharedInstance().updateKey(EKSyncType.Update, "AutoSync", null);
	}

	private void handleEosReminder()
	{
		// Active showing exists?
		EKEndShowingTracking eosRecord = EKFramework.sharedInstance().getActiveEndOfShowing();
		if( eosRecord == null )
		{
			UULog.debug(getClass(), "handleEosReminder", "There is no active showing, nothing to do.");
			return;
		}
		
		// Remind
		if( EKAppState.Foreground == EKApplication.appState ) {
			// App in foreground, send a local broadcast in order to show a dialog.
			final Intent intent = new Intent( "EKEosReminder" );
			// The broadcast carries no extras; receivers act on the action name alone.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( getApplicationContext() );
			broadcastManager.sendBroadcast( intent );
		}
		else {
			// App in background.  Notify user with local notification.
			final Context context = getApplicationContext();
			// This branch covers both Background and an unset (null) appState, because only
			// Foreground takes the broadcast path.
			EKLocalNotificationManager.sendNotificationAskShowingEnded( context );
		}
	}

	/**
	 * Static so that the geofence service can call it without a job. The record is read before the
	 * framework saves it, and that reference is still used afterwards to build feedback;
	 * fromWindowMonitoring is only passed through to the framework.
	 */
	public static void endShowing(@NonNull Context context, boolean fromWindowMonitoring)
	{
		EKEndShowingTracking eosRecord = EKFramework.sharedInstance().getActiveEndOfShowing();

		if( eosRecord == null )
		{
			UULog.debug(EKJobService.class, "endShowing", "There is no active end of showing record, nothing to do.");
			return;
		}

		UULog.debug(EKJobService.class, "endShowing", "This is an exit transition, end the showing!");

		EKFramework.sharedInstance().saveEndOfShowingTrackingRecord(fromWindowMonitoring);

		// When no feedback is required, the showing is still saved; only the prompt to the user is
		// skipped.
		if( eosRecord.isFeedbackRequired() )
		{
			// Feedback required, either send a local notification or a local broadcast.
			final EKShowingFeedback feedback = new EKShowingFeedback();

			// Fill-in more info.
			feedback.setKeyboxSerialNumber( eosRecord.getTracking().getDeviceSerialNumber() );

			// The showing starts at the record's keybox time and ends now, in SPDate compact form.
			feedback.setShowingStart( eosRecord.getKeyboxTime() );
			feedback.setShowingEnd( SPDate.compactNow() );
			feedback.setListingAddress( eosRecord.getListingAddress() );

			if( EKAppState.Foreground == EKApplication.appState ) {
				// App in foreground, send a local broadcast in order to show a dialog.
				final Intent intent = new Intent( "EKFinishEosHandling" );
				// The feedback object travels in the intent under EOS_SHOWING_FEEDBACK, so it must
				// be a type that an intent extra can hold.
				intent.putExtra( EKExtra.EOS_SHOWING_FEEDBACK, feedback );
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( context );
				broadcastManager.sendBroadcast( intent );

			}
			else {
				// App in background.  Notify user with local notification.
				EKLocalNotificationManager.sendNotificationAskForFeedback( context, feedback );
			}
		}
		else
		{
			UULog.debug(EKJobService.class, "endShowing", "Feedback not required for this showing");
		}
	}

	@Override
	public boolean onStartJob( JobParameters params )
	{
		UULog.debug(getClass(), "onStartJob", "Starting a job, ID: " + params.getJobId());

		int id = params.getJobId();

		// Unknown IDs do no work but are still finished below.
		switch( id )
		{
			case 10000:

				//
				// End-of-showing reminder.
				//
				handleEosReminder();
				break;

			case 10001:

				//
				// Auto sync.
				//
				performAutoSync();
				break;
		}

		// All work runs synchronously inside this call, so the job is marked finished without a
		// reschedule, and returning false says nothing is still pending.
		jobFinished( params, false );

		return false;
	}

	@Override
	public boolean onStopJob( JobParameters params )
	{
		UULog.debug(getClass(), "onStopJob", "Stopping a job, ID: " + params.getJobId());

		// Returning false asks the system not to retry a job that was stopped.
		return false;
	}
}
