package com.brivono.fs.ekey.notifications;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.brivono.fs.ekey.framework.EKFramework;

import uu.toolbox.logging.UULog;

/**
 * A service to intercept a new Firebase Cloud Messaging push token.
 */
public class EKPushTokenIdService extends FirebaseMessagingService
{
    /**
     * Called when a new push token is issued; hands a non-empty token to the framework.
     */
    @Override
    public void onNewToken(@NonNull String pToken)
    {
        super.onNewToken(pToken);

        // Only a non-empty token is handed to the framework; an empty one is logged and dropped.
        // The full token is written to the debug log.
        if (!pToken.isEmpty())
        {
            UULog.debug(getClass(), "onTokenRefresh", "Token: " + pToken);
            EKFramework.sharedInstance().handlePushTokenRegistered(pToken);
        }
        else
        {
            UULog.debug(getClass(), "onTokenRefresh", "Token is null");
        }

    }
}
