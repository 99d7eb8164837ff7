/*
 * Static helpers that ask ActivityManager about this app's state, with one path for API 23 and up
 * and another for older versions. isAppInForeground checks the foreground importance, and
 * isAppRunning looks for a task whose base activity is the home or splash screen.
 */
package com.brivono.fs.ekey;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.brivono.fs.ekey.ui.EKHomeActivity;
import com.brivono.fs.ekey.ui.EKSplashActivity;

import java.util.List;
import java.util.ListIterator;

public class EKTools
{
	/**
	 * From API 23, this process's importance is checked. Older versions compare only the first
	 * task's top activity, case-insensitively, with this package name.
	 */
	public static final boolean isAppInForeground( Context context )
	{
		ActivityManager activityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
		// From API 23, the importance of this process is checked through getRunningAppProcesses.
		// Older versions use getRunningTasks instead.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// Only this process is checked.
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			// A null process list counts as not in the foreground.
			if( processes != null )
				for( ActivityManager.RunningAppProcessInfo process : processes )
					if( process.pid == android.os.Process.myPid() && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
						return true;
		} else
		{
			// getRunningTasks lists the most recent task first, so only the first entry is
			// checked.
			ListIterator<ActivityManager.RunningTaskInfo> it = activityManager.getRunningTasks( Integer.MAX_VALUE ).listIterator();
			if( it.hasNext() && it.next().topActivity.getPackageName().equalsIgnoreCase( context.getPackageName() ) )
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true when any task has EKHomeActivity or EKSplashActivity as its base activity,
	 * comparing full class names; tasks rooted in other activities do not count.
	 */
	public static final boolean isAppRunning( Context context )
	{
		ActivityManager activityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// getAppTasks returns only this app's tasks; the older path scans every task that
			// getRunningTasks returns.
			for( ListIterator<ActivityManager.AppTask> it = activityManager.getAppTasks().listIterator(); it.hasNext(); )
			{
				String baseActivityName = it.next().getTaskInfo().baseActivity.getClassName();
				if(baseActivityName.equals(EKHomeActivity.class.getName()) || baseActivityName.equals(EKSplashActivity.class.getName()))
					return true;
			}
		} else
		{
			for( ListIterator<ActivityManager.RunningTaskInfo> it = activityManager.getRunningTasks( Integer.MAX_VALUE ).listIterator(); it.hasNext(); )
			{
				String baseActivityName = it.next().baseActivity.getClassName();
				if(baseActivityName.equals(EKHomeActivity.class.getName()) || baseActivityName.equals(EKSplashActivity.class.getName()))
					return true;
			}
		}
		return false;
	}
}
