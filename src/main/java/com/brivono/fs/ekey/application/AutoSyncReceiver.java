/*
 * Handles broadcast intents for boot completion, auto sync and heartbeat, and can run whether or
 * not the app's factory exists. With no factory, onReceive sets up the static tools and opens its
 * own database, then tears the tools down in finally. With a factory, it borrows the factory's
 * database client. Boot schedules auto sync. An auto sync intent launches HomeViewActivity or, if
 * that is already a task's base activity, posts AUTO_SYNC to the factory's listener. A heartbeat
 * posts STATUS_UPDATE only when the app is running.
 */
package com.brivono.fs.ekey.application;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.AndroidAppLog;
import com.brivono.fs.ekey.tools.AndroidCryptoTools;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;
import com.brivono.fs.ekey.tools.AndroidFileTools;
import com.brivono.fs.ekey.tools.AndroidLogManager;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.CryptoTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.LoggingConfig;
import com.brivono.fs.ekey.ui.HomeViewActivity;

import java.util.List;
import java.util.ListIterator;

public class AutoSyncReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive call: either a database opened here or the factory's client. The
	 * handlers use it to schedule auto sync.
	 */
	private LocalDatabase localDatabase;
	/**
	 * Kept so the handlers can show toasts, start the activity and query ActivityManager. It is
	 * only meaningful during the onReceive call that set it.
	 */
	private Context receiveContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Records that this call set up the tools itself, so finally tears them down. When a
		// factory already existed, its tools are left untouched.
		boolean doReInitFactory = false;
		try {
			String action = intent.getAction();
			Log.d("eKEY", this.getClass() + " handled a notification: " + action);

			receiveContext = context; 

			IFactory factory = AndroidFactory.getFactory();
			// With no factory the static tools are not set up yet, so they are built here before
			// the database is touched.
			if (factory == null) {
				// try to init tools with real implementation
				doReInitFactory = true;
				
				AppLog.init(new AndroidAppLog(AppLog.APP_LOG_DB_NAME));
				FileTools.init(new AndroidFileTools());
				// The second init supplies the app data directory. It follows the first, which
				// installs the Android implementation.
				FileTools.init(AndroidDeviceTools.getApplicationDataDirectory(context.getApplicationInfo()
						.packageName));
				localDatabase = new AndroidLocalDatabase(null, context);
				// The database must be initialised before it is read. The logging config is read
				// from it so LogManager starts with the stored settings.
				localDatabase.init();
				LoggingConfig loggingConfig = new LoggingConfig();
				localDatabase.getLoggingConfig(loggingConfig);
				LogManager.init(new AndroidLogManager(), loggingConfig);
				CryptoTools.init(new AndroidCryptoTools());
				DeviceTools.init(new AndroidDeviceTools(context));
			} else {
				localDatabase = factory.getDatabaseClient();
			}
			
			// handle the event
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				handleBootCompleted();
			} else if ("com.brivono.fs.ekey.AUTO_SYNC".equals(action)) {
				handleAutoSyncNotification();
			} else if ("com.brivono.fs.ekey.HEARTBEAT".equals(action)) {
				handleHeartbeatNotification();
			}

		} catch (Exception ex) {
			Log.e("eKEY", this.getClass() + ", onReceive, ", ex);
		} finally {
			// Teardown runs only for tools this call created, even if handling the intent threw.
			if (doReInitFactory) {
				try {
					AppLog.destroy();
					FileTools.destroy();
					LogManager.destroy();
					CryptoTools.destroy();
					DeviceTools.destroy();
					AndroidFactory.destroyFactory();
				} catch (Exception ex) {
					Log.e("eKEY", this.getClass() + ", deInit Factory", ex);
				}
			}
		}
	}

	private void handleBootCompleted() {
		// Called on boot. The local database is passed to CoreTools to set the schedule, and a
		// long toast reports it.
		CoreTools.scheduleAutoSync(localDatabase);
		String message = "eKEY Auto Sync Scheduled";
		Toast.makeText(receiveContext, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Either launches the app or hands the sync to it as an event, so the sync starts from within
	 * the running app in both cases.
	 */
	private void handleAutoSyncNotification() {
		// first see if the app is running
		if(!isAppRunning()) {
			String toast = "Auto Sync Launching eKEY";
			Toast.makeText(receiveContext, toast, Toast.LENGTH_LONG).show();
			
			// if not, launch the app
			Intent autoSyncIntent = new Intent(receiveContext, HomeViewActivity.class);
			// Required when an activity is started from a receiver's context, which is not an
			// activity.
			autoSyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			receiveContext.startActivity(autoSyncIntent);
		} else {
			// if running post an event to the app
			IFactory factory = AndroidFactory.getFactory();
			if(factory == null) {
				Log.e("eKEY", "handleAutoSyncNotification, app is running, but factory is NULL!");
			} else {
				IEventListener eventListener = factory.getEventListener();
				if(eventListener == null) {
					Log.e("eKEY", "handleAutoSyncNotification, eventListener is null!");
				} else {
					String toast = "Auto Sync Posting Sync Event";
					Toast.makeText(receiveContext, toast, Toast.LENGTH_LONG).show();
					
					eventListener.postEvent(new Event(EventCode.AUTO_SYNC));
				}
			}
		}
	}

	private void handleHeartbeatNotification() {
		// first make sure that the application is running
		if(isAppRunning()) {
			// if running post an event to the app
			IFactory factory = AndroidFactory.getFactory();
			if(factory == null) {
				Log.e("eKEY", "handleHeartbeatNotification, app is running, but factory is NULL!");
			} else {
				IEventListener eventListener = factory.getEventListener();
				if(eventListener == null) {
					Log.e("eKEY", "handleHeartbeatNotification, eventListener is null!");
				} else {
					eventListener.postEvent(new Event(EventCode.STATUS_UPDATE));
				}
			}
		}
	}
	
	private boolean isAppRunning() {
		boolean running = false;
		
		ActivityManager activityManager = (ActivityManager) receiveContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running task without a cap.
		List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
		ListIterator<ActivityManager.RunningTaskInfo> nerfer = taskInfo.listIterator();
	    // The loop does not stop at the first match; the result is the same, true if any task
	    // matches.
	    while( nerfer.hasNext() ) {
	        ActivityManager.RunningTaskInfo info = nerfer.next();
	        // Compares fully qualified class names, so only a task whose base activity is
	        // HomeViewActivity counts as the app running.
	        if( info.baseActivity.getClassName().equals( HomeViewActivity.class.getName() ) ) {
	        	running = true;
	        }
	    }
	    
	    return running;
	}
}
