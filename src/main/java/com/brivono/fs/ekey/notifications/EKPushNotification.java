package com.brivono.fs.ekey.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.brivono.fs.ekey.core.EKStrings;

import java.util.Map;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;

/**
 * An object that represents a received push notification.
 */
public class EKPushNotification implements UUJsonConvertible, Parcelable
{
    /**
     * Keys for this object.
     */
    private enum JsonKey
    {
        /**
         * These constants key both fillFromJson and toJsonObject, and the parcel form is that
         * JSON, so the two sides must keep the same set.
         */
        action,
        display_message,
        silent,
        message_resource_id,
    }

    private EKPushAction action;
    private boolean displayMessage;
    private boolean silent;
    private int messageToShow;

    /**
     * Creates an instance of this object from a Firebase Cloud Messaging message.
     * @param remoteMessage The FCM message object.
     * @return The EKPushNotification parsed from the notification.
     */
    @Nullable
    public static EKPushNotification create(@Nullable RemoteMessage remoteMessage)
    {
        // Returns null if the message, its data map or the JSON conversion is missing.
        if(null == remoteMessage) return null;

        Map<String, String> payload = remoteMessage.getData();
        if(null == payload) return null;

        JSONObject jsonData = UUJson.toJsonFromStringMap(payload);
        if(null == jsonData) return null;

        EKPushNotification pushNotification = new EKPushNotification();
        pushNotification.fillFromJson(jsonData);
        // This overwrites the message_resource_id read from the payload with the value looked up
        // for the action. A fresh push therefore never takes its message id from the payload. An
        // unknown action stays null, for the caller to drop.
        if(null != pushNotification.action) pushNotification.messageToShow = EKStrings.getPushMessage(pushNotification.action);
        return pushNotification;
    }

    /**
     * Fill this object from a JSONObject.
     * @param json The JSONObject to fill from.
     */
    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        action = EKPushAction.fromString(UUJson.safeGetString(json, JsonKey.action));
        // FCM data values are strings, so the flag arrives as text. Only "true" in any case
        // counts, and a missing key defaults to false.
        String shouldDisplay = UUJson.safeGetString(json, JsonKey.display_message, "false");
        displayMessage = shouldDisplay.equalsIgnoreCase("true");
        silent = UUJson.safeGetBool(json, JsonKey.silent);
        // -1 when the key is absent, meaning no message to show.
        messageToShow = UUJson.safeGetInt(json, JsonKey.message_resource_id, -1);
    }

    /**
     * The action associated with this push notification.
     * @return Action that is a valid member of {@link EKPushAction}
     */
    public EKPushAction getAction()
    {
        return action;
    }

    /**
     * Default message to show to the user.
     * @return Default message to show to the user.
     */
    public int getMessageToShow()
    {
        return messageToShow;
    }

    /**
     * Whether this push notification should be shown to user or not.
     * @return true if this push notification should be shown, false otherwise
     */
    public boolean shouldDisplayMessage()
    {
        return displayMessage;
    }

    /**
     * Converts this object to JSON.
     * @return JSON representation of this object.
     */
    @Override
    @NonNull
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        // Requires a non-null action; getRawValue is called on it directly.
        UUJson.safePut(json, JsonKey.action, action.getRawValue());
        // Written as the text "true" or "false" so that fillFromJson reads it back the same way.
        UUJson.safePut(json, JsonKey.display_message, (displayMessage ? "true" : "false"));
        UUJson.safePut(json, JsonKey.silent, silent);
        UUJson.safePut(json, JsonKey.message_resource_id, messageToShow);
        return json;
    }

    /**
     * Unused.
     */
    @Override
    public int describeContents ()
    {
        return 0;
    }

    /**
     * Writes the {@link EKPushNotification} to specified Parcel.
     * @param out  - The Parcel description to write to
     * @param flags - additional flags related to the contents of the Parcel object
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parcel carries the JSON form. Reading it back goes through fillFromJson, which
        // restores messageToShow from message_resource_id without a new lookup.
        writeJsonToParcel(out, flags);
    }

    /**
     * CREATOR
     */
    public static final Parcelable.Creator<EKPushNotification> CREATOR = new Parcelable.Creator<EKPushNotification>()
    {
        @Override
        public EKPushNotification createFromParcel(Parcel in) { return new EKPushNotification(in); }
        @Override
        public EKPushNotification[] newArray(int size) { return new EKPushNotification[size]; }
    };

    /**
     * Private constructor.
     */
    private EKPushNotification() { }

    /**
     * Private constructor.
     * @param in the parcel to read from.
     */
    private EKPushNotification(Parcel in) { fillJsonFromParcel(in); }

}
