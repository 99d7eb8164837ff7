// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a plain Service base.
// A started intent with action MESSAGING_EVENT becomes onMessageReceived (its string extras are
// the message data); one with action NEW_TOKEN and a "token" extra becomes onNewToken, and the
// token is what FirebaseInstanceId.getToken() then returns.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service
{
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction()))
            {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            else if (ACTION_NEW_TOKEN.equals(intent.getAction()) && intent.getStringExtra(EXTRA_TOKEN) != null)
            {
                String token = intent.getStringExtra(EXTRA_TOKEN);
                FirebaseInstanceId.getInstance().setToken(token);
                onNewToken(token);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(@NonNull RemoteMessage message)
    {
    }

    public void onNewToken(@NonNull String token)
    {
    }
}
