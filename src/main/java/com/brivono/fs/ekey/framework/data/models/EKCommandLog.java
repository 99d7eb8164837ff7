/*
 * Records one sent or received command payload with its creation time and an optional group id,
 * stored as a SQL row and convertible to and from JSON. The JSON form also carries the object
 * across a Parcel: writeToParcel and the private Parcel constructor go through the JSON helpers,
 * so fillFromJson and toJsonObject must read and write the same keys.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable
public class EKCommandLog implements UUDataModel, UUJsonConvertible, Parcelable {

    /**
     * Wall-clock milliseconds when the log was built by the two-argument constructor, or whatever
     * value was read from JSON.
     */
    @UUSqlColumn private long timestamp;
    @UUSqlColumn private Type type;
    @UUSqlColumn private byte[] data;
    @UUSqlColumn private String groupId;

    @Override
    public void fillFromJson(@NonNull JSONObject iJson) {
        this.timestamp = UUJson.safeGetLong(iJson, CommandLogJsonKey.timestamp);
        this.type = UUJson.safeGetEnum(Type.class, iJson, CommandLogJsonKey.type);
        // Payload bytes travel as a Base64 string in JSON, decoded here and encoded again in
        // toJsonObject.
        this.data = UUJson.safeGetDataFromBase64String(iJson, CommandLogJsonKey.data);
        this.groupId = UUJson.safeGetString(iJson, CommandLogJsonKey.groupId);
    }

    public byte[] getData() {
        return this.data;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Type getType() {
        return this.type;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        final JSONObject o = new JSONObject();

        UUJson.safePut(o, CommandLogJsonKey.timestamp, this.timestamp);
        UUJson.safePut(o, CommandLogJsonKey.type, this.type);
        UUJson.safePut(o, CommandLogJsonKey.data, UUString.byteToBase64String(this.data));
        UUJson.safePut(o, CommandLogJsonKey.groupId, this.groupId);

        return o;
    }

    // Parcelable Methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the fields that toJsonObject writes survive the parcel trip.
        writeJsonToParcel(dest, flags);
    }

    public EKCommandLog() {
    }

    public EKCommandLog(@NonNull Type type, @NonNull byte[] data) {
        // The time comes from the system clock in milliseconds, and groupId stays unset until
        // setGroupId is called.
        this.timestamp = System.currentTimeMillis();
        this.type = type;
        this.data = data;
    }

    private EKCommandLog(Parcel in) {
        fillJsonFromParcel(in);
    }

    public static final Parcelable.Creator<EKCommandLog> CREATOR = new Parcelable.Creator<EKCommandLog>() {

        @Override
        public EKCommandLog createFromParcel(Parcel source) {
            return new EKCommandLog(source);
        }

        @Override
        public EKCommandLog[] newArray(int size) {
            return new EKCommandLog[size];
        }

    };

    /**
     * Shared by fillFromJson and toJsonObject, so a new persisted field needs one entry used on
     * both sides.
     */
    private enum CommandLogJsonKey {
        timestamp,
        type,
        data,
        groupId
    }

    /**
     * Direction of the logged command, kept in both the SQL column and the JSON.
     */
    public enum Type {
        Tx,
        Rx
    }

}
