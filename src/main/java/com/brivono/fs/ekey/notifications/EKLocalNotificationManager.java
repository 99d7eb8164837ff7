/*
 * Posts local Android notifications that open EKHomeActivity, optionally carrying one intent extra
 * under a caller-chosen key. The three public senders each pass a fixed extra, request code and
 * message string into postNotification; the push path takes the request code from the push's
 * action and the message string id from the push itself. postNotification first checks the
 * framework's notification setting, then builds the intent and PendingIntent, ensures the no-badge
 * channel on Android O and later, and posts. The notification id is always 0, so each new post
 * replaces the previous notification from this class. updateBadgeCount deliberately does nothing.
 */
package com.brivono.fs.ekey.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.ui.EKHomeActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;

import uu.toolbox.logging.UULog;

/**
 * A manager responsible for local notifications.
 */
public class EKLocalNotificationManager
{
    /**
     * Every failure path returns quietly: a disabled setting or a missing NotificationManager is
     * logged and skipped, and any thrown exception is caught and logged, so callers never learn
     * whether a notification was shown.
     */
    private static void postNotification(@NonNull Context context, @Nullable String extraKey, @Nullable Parcelable extraParcelable, @Nullable String extraString, int requestCode, @StringRes int messageResourceId)
    {
        try
        {
            // Checked first, so no intent, channel or notification is created when the user has
            // turned notifications off.
            if (!EKFramework.sharedInstance().isNotificationsEnabled())
            {
                UULog.error(EKLocalNotificationManager.class, "postNotification", "User has disabled app notifications, nothing to do!");
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
            {
                UULog.error(EKLocalNotificationManager.class, "postNotification", "Unable to get notification service!");
                return;
            }

            Resources resources = context.getResources();
            Intent myIntent = new Intent(context, EKHomeActivity.class);
            // Both extras go under the same key, so if both were given, the string put second
            // would replace the parcelable; each caller passes only one of them.
            if (extraKey != null)
            {
                if (extraParcelable != null)
                {
                    myIntent.putExtra(extraKey, extraParcelable);
                }
                if (extraString != null)
                {
                    myIntent.putExtra(extraKey, extraString);
                }
            }
            // CLEAR_TASK together with NEW_TASK clears any existing task, so tapping the
            // notification starts EKHomeActivity fresh as the root.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // With FLAG_UPDATE_CURRENT, a PendingIntent matching this request code and intent gets
            // its extras replaced by the new ones; distinct codes such as 1010, 1011 and the
            // per-action codes keep those PendingIntents apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification channels exist only from API 26; below that the channel id given to the
            // builder is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Delete old notification channel.
                notificationManager.deleteNotificationChannel("EKPushChannel");

                // Create a channel that won't show badges.
                String channelName = resources.getString(R.string.android_notification_channel_name);
                NotificationChannel noBadgeChannel = new NotificationChannel("EKPushChannel_NoBadges", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                noBadgeChannel.enableLights(true);
                noBadgeChannel.enableVibration(true);
                noBadgeChannel.setLightColor(resources.getColor(R.color.light_navy_blue));
                noBadgeChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(noBadgeChannel);
            }

            // The channel id must match the channel created above so that posts on O and later
            // land in the no-badge channel.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "EKPushChannel_NoBadges");
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(resources.getColor(R.color.light_navy_blue))
                    .setContentText(resources.getString(messageResourceId))
                    .setContentIntent(pendingIntent);

            notificationBuilder.setAutoCancel(true);
            // The fixed id 0 means a feedback request, a reminder and a push all replace one
            // another instead of stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
        catch (Exception e)
        {
            UULog.error(EKLocalNotificationManager.class, "postNotification", e);
        }
    }

    /**
     * Sends a generic notification that some feedback is needed from the user.
     * @param context App context.
     */
    public static void sendNotificationAskForFeedback(@NonNull Context context, @NonNull EKShowingFeedback eosFeedback)
    {
        // The feedback object rides as a parcelable extra under EOS_SHOWING_FEEDBACK with request
        // code 1010.
        postNotification(context, EKExtra.EOS_SHOWING_FEEDBACK, eosFeedback, null, 1010, R.string.feedback_requested);
    }

    /**
     * Sends a generic notification that for some reason the showing is not terminated.
     * @param context App context.
     */
    public static void sendNotificationAskShowingEnded(@NonNull Context context)
    {
        // The reminder carries only the literal string "reminder" under EOS_REMINDER, with its own
        // request code 1011.
        postNotification(context, EKExtra.EOS_REMINDER, null, "reminder", 1011, R.string.end_showing_reminder_body);
    }

    /**
     * Sends a notification received from Firebase Cloud Messaging.
     * @param context App context.
     * @param pushMessage Object received from FCM.
     */
    public static void sendNotificationPush(@NonNull Context context, @NonNull EKPushNotification pushMessage)
    {
        EKPushAction action = pushMessage.getAction();
        // Without an action there is no request code to use, so the push is logged and dropped.
        if (action == null)
        {
            UULog.debug(EKLocalNotificationManager.class, "sendNotificationPush", "Somehow an invalid push object has been posted throughout the code!");
            return;
        }
        // The request code comes from the action, for example 1002 for NewMessages, and the whole
        // push object is attached so the home activity can read it back.
        postNotification(context, EKExtra.PUSH_NOTIFICATION, pushMessage, null, action.getRequestCode(), pushMessage.getMessageToShow());
    }

    /**
     * Does nothing; badge counts are not updated by the app.
     * @param context App context.
     * @param value New badge value.
     */
    public static void updateBadgeCount(@NonNull Context context, int value)
    {
    }
}
