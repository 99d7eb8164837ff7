package com.brivono.fs.ekey.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.ui.EKBuyerListActivity;
import com.brivono.fs.ekey.ui.EKMessageListActivity;
import com.brivono.fs.ekey.ui.EKShowingNotificationListActivity;

import uu.toolbox.core.UUString;

/**
 * Available actions that can be received from a push notification.
 */
public enum EKPushAction {

    /**
     * rawValue is the string matched against the push "action" field. A null sync type means no
     * key update follows, and a null activity means no screen of its own.
     */
    RemoveAuthorization("RemoveAuths", null, null, -1),
    ForceSyncCookies("ForceSync_Credential", EKSyncType.Cookies, null, -1),
    /**
     * Request codes must stay distinct among actions that post notifications, because they key the
     * PendingIntent.
     */
    NewShowings("NewShowings", EKSyncType.Showings, EKShowingNotificationListActivity.class, 1001),
    NewMessages("NewMessages", EKSyncType.Messages, EKMessageListActivity.class, 1002),
    NewBuyersInfo("NewBuyerEdits", EKSyncType.MyBuyerFeedback, null, 1003),
    BuyerDeleted("BuyerDelete", EKSyncType.Buyers, EKBuyerListActivity.class, 1004);

    private String rawValue;
    private EKSyncType syncType;
    private Class activityToOpen;
    private int requestCode;

    EKPushAction(@NonNull String pRawValue, @Nullable EKSyncType pSyncType, @Nullable Class pActivityToOpen, int pRequestCode) {
        rawValue = pRawValue;
        syncType = pSyncType;
        activityToOpen = pActivityToOpen;
        requestCode = pRequestCode;
    }

    /**
     * Parses a string coming from a push into a typed enum value.
     * @param pString The string coming from the push.
     * @return A typed enum value.
     */
    public static EKPushAction fromString(@NonNull String pString)
    {
        // Linear search over the raw values; any string that matches none returns null.
        for (EKPushAction action : values())
        {
            if (UUString.areEqual(action.rawValue, pString))
            {
                return action;
            }
        }

        return null;
    }

    /**
     * Gets target activity to open for this action.
     *
     * @return Target activity to open.
     */
    @Nullable
    public Class getActivityToOpen() {
        return activityToOpen;
    }

    /**
     * Gets the raw string associated with this action.
     *
     * @return Type String.
     */
    @NonNull
    public String getRawValue()
    {
        return rawValue;
    }

    /**
     * Gets the request code for this notification action.
     *
     * @return Request code for this notification action.
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Gets the type to sync for this notification action.
     *
     * @return Type to sync for this notification action.
     */
    @Nullable
    public EKSyncType getSyncType()
    {
        return syncType;
    }
}
