package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks the progress of flashing an image. */
public final class TRFlashImageProgress implements Parcelable  {

    public static final Creator<TRFlashImageProgress> CREATOR = new Creator<TRFlashImageProgress>() {
        @Override
        public TRFlashImageProgress createFromParcel(Parcel in) {
            return new TRFlashImageProgress(in);
        }

        @Override
        public TRFlashImageProgress[] newArray(int size) {
            return new TRFlashImageProgress[size];
        }
    };

    /**
     * State is stored in JSON by ordinal, so reordering or inserting constants changes how saved
     * progress reads back.
     */
    public enum State {
        /** The initial state that indicates we haven't even begun to flash yet. */
        Pending,
        /** The phase of flashing where we are currently transmitting the image. */
        Transmit,
        /** The phase of flashing where we are waiting for the system to reboot into the newly updated firmware. */
        WaitForReboot,
        /** The phase of flashing where we are verifying the image. */
        Verify,
        /** Completed with no issues. */
        Complete;

        @Nullable
        static State fromOrdinal(int ordinal) {
            for (State each : State.values()) {
                if (each.ordinal() == ordinal) {
                    return each;
                }
            }

            // An ordinal outside the range, such as one from a missing or corrupt value, gives
            // null rather than an exception.
            return null;
        }
    }

    /**
     * These are final so the instances are never replaced. populateFromJson copies start and end
     * times into them instead.
     */
    final TimeSpan transmitTimeMetric = new TimeSpan();            // time spent transmitting the firmware binary file
    final TimeSpan rebootTimeMetric = new TimeSpan();              // time spent waiting for reboot
    final TimeSpan verifyTimeMetric = new TimeSpan();              // time spent waiting for the device to verify the firmware
    final TimeSpan totalTimeMetric = new TimeSpan();               // total elapsed time for the upgrade

    TRFirmwareImage image;
    TRFlashImageProgress.State state;
    float transmitProgress;

    @NonNull
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        // Check members for validity before adding them.

        if (image != null) {
            JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.image, image.toJson());
        }
        if (state != null) {
            // Stored as the ordinal, for example Verify as 3. fromOrdinal reverses it.
            JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.state, state.ordinal());
        }

        JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.transmitTimeMetric, this.transmitTimeMetric);
        JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.rebootTimeMetric, this.rebootTimeMetric);
        JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.verifyTimeMetric, this.verifyTimeMetric);
        JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.totalTimeMetric, this.totalTimeMetric);
        JsonFieldReader.put(jsonObject, FlashImageProgressJsonKeys.transmitProgress, this.transmitProgress);

        return jsonObject;
    }

    /** The firmware image being flashed. */
    public TRFirmwareImage getImage() {
        return this.image;
    }

    /** Measures the elapsed time in the "WaitForReboot" state, in milliseconds. */
    public long getRebootTime() {
        return this.rebootTimeMetric.getElapsedMillis();
    }

    /** The current state of the flash update operation. */
    public State getState() {
        return this.state;
    }

    /** Measures the elapsed time of the entire operation, in milliseconds. */
    public long getTotalTime() {
        return this.totalTimeMetric.getElapsedMillis();
    }

    /** Progress through the "Transmit" state. */
    public float getTransmitProgress() {
        return this.transmitProgress;
    }

    /** Measures the elapsed time in the "Transmit" state, in milliseconds. */
    public long getTransmitTime() {
        return this.transmitTimeMetric.getElapsedMillis();
    }

    /** Measures the elapsed time in the "Verify" state, in milliseconds. */
    public long getVerifyTime() {
        return this.verifyTimeMetric.getElapsedMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    private enum FlashImageProgressJsonKeys {
        image,
        state,
        transmitTimeMetric,
        rebootTimeMetric,
        verifyTimeMetric,
        totalTimeMetric,
        transmitProgress
    }

    /**
     * Leaves image and state null until populateFromJson fills them.
     */
    TRFlashImageProgress() {
    }

    /**
     * A new flash starts Pending with no transmit progress, and every time metric is still a fresh
     * TimeSpan.
     */
    TRFlashImageProgress(@NonNull final TRFirmwareImage image) {
        this.image = image;
        this.state = State.Pending;
        this.transmitProgress = 0;
    }

    void populateFromJson(@NonNull final JSONObject object) {
        this.image = TRFirmwareImage.fromJson(object, FlashImageProgressJsonKeys.image);
        // An ordinal that matches no constant leaves state null.
        this.state = State.fromOrdinal(JsonFieldReader.getInt(object, FlashImageProgressJsonKeys.state.name()));
        TimeSpan loadedTimeMetric;

        loadedTimeMetric = JsonFieldReader.getObject(TimeSpan.class, object, FlashImageProgressJsonKeys.transmitTimeMetric.name());
        // Only the start and end times are copied. A metric missing from the JSON keeps its
        // current values.
        if (loadedTimeMetric != null) {
            this.transmitTimeMetric.startMillis = loadedTimeMetric.startMillis;
            this.transmitTimeMetric.endMillis = loadedTimeMetric.endMillis;
        }

        loadedTimeMetric = JsonFieldReader.getObject(TimeSpan.class, object, FlashImageProgressJsonKeys.rebootTimeMetric.name());
        if (loadedTimeMetric != null) {
            this.rebootTimeMetric.startMillis = loadedTimeMetric.startMillis;
            this.rebootTimeMetric.endMillis = loadedTimeMetric.endMillis;
        }

        loadedTimeMetric = JsonFieldReader.getObject(TimeSpan.class, object, FlashImageProgressJsonKeys.verifyTimeMetric.name());
        if (loadedTimeMetric != null) {
            this.verifyTimeMetric.startMillis = loadedTimeMetric.startMillis;
            this.verifyTimeMetric.endMillis = loadedTimeMetric.endMillis;
        }

        loadedTimeMetric = JsonFieldReader.getObject(TimeSpan.class, object, FlashImageProgressJsonKeys.totalTimeMetric.name());
        if (loadedTimeMetric != null) {
            this.totalTimeMetric.startMillis = loadedTimeMetric.startMillis;
            this.totalTimeMetric.endMillis = loadedTimeMetric.endMillis;
        }

        this.transmitProgress = JsonFieldReader.getFloat(object, FlashImageProgressJsonKeys.transmitProgress.name());
    }

    private TRFlashImageProgress(Parcel in) {
        // If the string does not parse to an object, image and state stay null and the metrics
        // stay fresh.
        JSONObject json = JsonFieldReader.parseObject(in.readString());
        if (json != null) {
            populateFromJson(json);
        }
    }

    /**
     * Never returns null: a missing key or an unreadable array gives an empty list. Entries keep
     * the order of the array.
     */
    @NonNull
    static ArrayList<TRFlashImageProgress> listFromJson(@Nullable JSONObject object, @NonNull Object key) {
        ArrayList<TRFlashImageProgress> result = new ArrayList<>();
        JSONArray jsonArray = JsonFieldReader.getArray(object, key.toString());
        if (jsonArray != null) {
            ArrayList<JSONObject> imageList = JsonFieldReader.toObjectList(jsonArray);
            if (imageList != null) {
                for (JSONObject jsonObject : imageList) {
                    TRFlashImageProgress image = new TRFlashImageProgress();
                    image.populateFromJson(jsonObject);

                    result.add(image);
                }
            }
        }
        return result;
    }
}
