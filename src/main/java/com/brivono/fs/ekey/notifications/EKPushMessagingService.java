/*
 * Receives Firebase Cloud Messaging data pushes, parses each into an EKPushNotification and routes
 * it by its action. A RemoveAuthorization push disables the key immediately and raises a system
 * notification only when the app is not in the foreground. Other actions with a sync type ask the
 * framework to update that data; only on success is the push dispatched. The foreground app gets
 * it as an "EKFinishPushHandling" local broadcast; otherwise a system notification is posted.
 */
package com.brivono.fs.ekey.notifications;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivono.fs.ekey.EKApplication;
import com.brivono.fs.ekey.framework.EKAppState;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.ui.core.EKExtra;

import uu.toolbox.core.UUError;
import uu.toolbox.logging.UULog;

/**
 * An extension to the default Firebase Messaging Service to delegate to the framework when we receive a push.
 */
public class EKPushMessagingService extends FirebaseMessagingService
{

    /**
     * Runs only after a successful key update; a message id of -1 means there is no user-visible
     * text, so the sync happens but nothing is shown.
     */
    private void dispatchNotification(@NonNull EKPushNotification pEKPushNotification) {
        if (pEKPushNotification.getMessageToShow() == -1)
        {
            return;
        }

        // The app state is read when the sync callback fires, not when the push arrived, so a slow
        // update can switch between in-app and system display.
        if (EKAppState.Foreground == EKApplication.appState)
        {
            Intent intent = new Intent("EKFinishPushHandling");
            intent.putExtra(EKExtra.PUSH_NOTIFICATION, pEKPushNotification);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        else
        {
            EKLocalNotificationManager.sendNotificationPush(getApplicationContext(), pEKPushNotification);
        }
    }

    /**
     * A failed update is ignored entirely: no broadcast, no notification and no log from here.
     */
    private void onKeyUpdated(EKPushNotification pEKPushNotification, @Nullable UUError pError) {
        if (pError == null)
        {
            dispatchNotification(pEKPushNotification);
        }
    }

    /**
     * Dumps every data key and value for debugging; exceptions are caught here so that logging can
     * never stop the push from being handled.
     */
    private void logRemoteMessage(@Nullable RemoteMessage pRemoteMessage) {
        try {
            if (pRemoteMessage == null)
            {
                UULog.debug(getClass(), "onMessageReceived", "Remote message is null");
                return;
            }

            UULog.debug(getClass(), "onMessageReceived", "Got a push");
            if (pRemoteMessage.getData() != null)
            {
                for (String key: pRemoteMessage.getData().keySet())
                {
                    Object value = pRemoteMessage.getData().get(key);
                    UULog.debug(getClass(), "onMessageReceived", key + ": " + value);
                }
            }
            else
            {
                UULog.debug(getClass(), "onMessageReceived", "Remote message data is null");
            }
        } catch (Exception pException) {
            UULog.debug(getClass(), "onMessageReceived", pException);
        }
    }

    /**
     * Callback on remote notification received.
     *
     * @param pRemoteMessage Remote message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage pRemoteMessage)
    {
        logRemoteMessage(pRemoteMessage);

        // Null when the message or its data map is missing or cannot be turned into JSON.
        EKPushNotification pushNotification = EKPushNotification.create(pRemoteMessage);
        if (pushNotification == null)
        {
            UULog.debug(getClass(), "onMessageReceived", "Got a push notification that we don't know how to handle!");
            return;
        }

        EKPushAction action = pushNotification.getAction();
        // A null action means the payload's action string matched no EKPushAction value.
        if (action == null)
        {
            UULog.debug(getClass(), "handlePush", "Somehow an invalid push object has been posted throughout the code!");
            return;
        }

        // Handled before the sync-type lookup because this action has no sync type; the key is
        // disabled before any notification is posted.
        if (action == EKPushAction.RemoveAuthorization)
        {
            EKFramework.sharedInstance().disableKey();
            if (EKAppState.Foreground != EKApplication.appState)
            {
                EKLocalNotificationManager.sendNotificationPush(getApplicationContext(), pushNotification);
            }
            return;
        }

        EKSyncType type = action.getSyncType();
        if (type == null)
        {
            UULog.debug(getClass(), "handlePush", "No sync type associated with push action: " + action + ", nothing more to do.");
            return;
        }

        // The handler name, for example "HandlePush-NewShowings", labels this update request; the
        // lambda keeps the parsed push for dispatch once the update finishes.
        final String handlerName = "HandlePush-" + action.name();
        EKFramework.sharedInstance().updateKey(type, handlerName, pError -> onKeyUpdated(pushNotification, pError));
    }
}
