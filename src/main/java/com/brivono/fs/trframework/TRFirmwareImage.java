/*
 * Holds one firmware component's version and its image id, and round-trips both through JSON.
 * toJson writes the version, when set, and the id; populateFromJson reads them back. Parcel
 * transport reuses that JSON as a single string. fromJson builds an instance only when the key
 * holds an object. The name and version getters all read through the component version.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Represents a Broker firmware image.
 */
public final class TRFirmwareImage implements Parcelable {

    public static final Creator<TRFirmwareImage> CREATOR = new Creator<TRFirmwareImage>() {
        @Override
        public TRFirmwareImage createFromParcel(Parcel in) {
            return new TRFirmwareImage(in);
        }

        @Override
        public TRFirmwareImage[] newArray(int size) {
            return new TRFirmwareImage[size];
        }
    };
    /**
     * The no-argument constructor leaves this null, and the name and version getters read through
     * it, so it must be set before they are called.
     */
    TRComponentVersion componentVersion;
    /**
     * Boxed so that an absent id can be held as null.
     */
    Long firmwareImageId;

    @NonNull
    String getComponentName() {
        return componentVersion.getSummary();
    }

    /** Saves the image to a JSON object. */
    @NonNull
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        if (componentVersion != null) {
            JsonFieldReader.put(jsonObject, FirmwareImageJsonKeys.componentVersion, componentVersion.toJson());
        }

        // Written even when null, so the key is present in the output.
        JsonFieldReader.put(jsonObject, FirmwareImageJsonKeys.firmwareImageId, firmwareImageId);

        return jsonObject;
    }

    /** @return the friendly name of the component. */
    @NonNull
    public String getFriendlyName() {
        return componentVersion.getFriendlyName();
    }
    /** @return the short display name representing a Broker firmware component. */
    @NonNull
    public String getShortName() { return componentVersion.getShortName();}

    /** @return the version string for this firmware image. */
    @NonNull
    public String getVersion() {
        return componentVersion.getFormattedVersion();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels carry the toJson text, so a field added to toJson and populateFromJson crosses
        // process boundaries with no further change here.
        dest.writeString(toJson().toString());
    }

    private enum FirmwareImageJsonKeys {
        componentVersion,
        firmwareImageId
    }

    TRFirmwareImage(@NonNull final TRComponentVersion componentVersion, @NonNull final long firmwareImageId) {
        this.componentVersion = componentVersion;
        this.firmwareImageId = firmwareImageId;
    }

    void populateFromJson(@NonNull final JSONObject object) {
        this.componentVersion = TRComponentVersion.fromJson(object, FirmwareImageJsonKeys.componentVersion);

        // A missing id reads back as -1 and is stored as null; {"firmwareImageId": 42} yields 42,
        // so a stored -1 cannot be told apart from absence.
        this.firmwareImageId = JsonFieldReader.getLong(object, FirmwareImageJsonKeys.firmwareImageId.name(), -1L);
        if (firmwareImageId == -1) {
            firmwareImageId = null;
        }
    }

    TRFirmwareImage() {
    }

    private TRFirmwareImage(Parcel in) {
        JSONObject json = JsonFieldReader.parseObject(in.readString());
        // Unparseable text leaves every field null.
        if (json != null)
        {
            populateFromJson(json);
        }
    }

    /**
     * Returns a firmware image.
     * @param object
     * @param key
     * @return a firmware image, or null if no image exists at the given location.
     */
    @Nullable
    static TRFirmwareImage fromJson(@Nullable final JSONObject object, @NonNull final Object key) {
        TRFirmwareImage result = null;

        // key.toString() lets enum constants act as keys; FirmwareSetJsonKeys.socBluetoothImage
        // reads the "socBluetoothImage" entry.
        JSONObject json = JsonFieldReader.getObject(JSONObject.class, object, key.toString());
        if (json != null)
        {
            result = new TRFirmwareImage();
            result.populateFromJson(json);
        }

        return result;
    }
}
