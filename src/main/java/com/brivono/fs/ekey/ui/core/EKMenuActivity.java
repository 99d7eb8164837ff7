/*
 * When a menu activity is created, it sends a local in-process broadcast with action
 * EKBroadcastFinishMenuActivity. The broadcast carries the activity's own GUID, so receivers in
 * the app can tell which menu activity just started.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class EKMenuActivity extends EKListViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("EKBroadcastFinishMenuActivity");
        intent.putExtra(EKExtra.ACTIVITY_GUID, this.activityGuid);
        LocalBroadcastManager.getInstance(this.applicationContext).sendBroadcast(intent);
    }

}
