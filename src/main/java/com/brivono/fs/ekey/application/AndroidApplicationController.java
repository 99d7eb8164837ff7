/*
 * Runs the heartbeat through the Android alarm service. Scheduling sets a wake-up alarm that
 * broadcasts the heartbeat action after a delay. Cancelling rebuilds a broadcast with the same
 * action and request code so that it matches the one already registered.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AndroidApplicationController extends ApplicationController {

    public AndroidApplicationController(IFactory factory) {
        super(factory);
    }

    //=========================================
    //          Protected Methods
    //=========================================

    @Override
    protected void scheduleHeartbeatAtDelay(long delay) {
        final Activity activity = AndroidFactory.getAppActivity();
        final AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent("com.brivono.fs.ekey.HEARTBEAT");
        // RTC_WAKEUP takes wall-clock time, so the delay is added to the current time; a delay of
        // 60000 fires one minute from now.
        long when = System.currentTimeMillis() + delay;
        // FLAG_CANCEL_CURRENT drops any earlier pending broadcast for this action, so only the
        // latest schedule stays armed.
        PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.set(AlarmManager.RTC_WAKEUP, when, pending);
    }

    @Override
    protected void cancelPendingHeartbeat() {
        final Intent intent = new Intent("com.brivono.fs.ekey.HEARTBEAT");
        PendingIntent pending =
            PendingIntent.getBroadcast(AndroidFactory.getAppActivity(), 0, intent, 0);
        pending.cancel();
    }
}
