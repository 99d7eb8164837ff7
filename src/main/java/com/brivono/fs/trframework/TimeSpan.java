package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Start/end time span with elapsed-time helpers.
 */
class TimeSpan implements JsonSerializable, Parcelable {

    /** Field key for JSON serialization. */
    private enum TimeField {
        startTime,
        endTime
    }

    /** Wall-clock timestamp (millis since epoch) when the span started, or 0. */
    long startMillis;

    /** Wall-clock timestamp (millis since epoch) when the span ended, or 0. */
    long endMillis;

    /**
     * Creates an empty time span.
     */
    TimeSpan() {}

    // BEGIN: Parcelable

    /**
     * Reconstructs a {@code TimeSpan} from a Parcel.
     */
    private TimeSpan(Parcel in) {
        fillJsonFromParcel(in);
    }

    public static final Creator<TimeSpan> CREATOR = new Creator<TimeSpan>() {
        @Override
        public TimeSpan createFromParcel(Parcel in) {
            return new TimeSpan(in);
        }
        @Override
        public TimeSpan[] newArray(int size) {
            return new TimeSpan[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeJsonToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // BEGIN: JsonSerializable

    @NonNull
    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        JsonFieldReader.putValue(obj, TimeField.startTime, startMillis);
        JsonFieldReader.putValue(obj, TimeField.endTime, endMillis);

        return obj;
    }

    @Override
    public void fillFromJson(@NonNull JSONObject obj) {
        startMillis = JsonFieldReader.getLong(obj, TimeField.startTime.name());
        endMillis = JsonFieldReader.getLong(obj, TimeField.endTime.name());
    }

    // BEGIN: State helpers

    /**
     * Elapsed time in milliseconds. If the span is not finished ({@link #markEnd} not
     * called), elapsed = now - startMillis. If neither is set, returns 0.
     *
     * @return elapsed milliseconds
     */
    long getElapsedMillis() {
        if (startMillis != 0 && endMillis != 0) {
            return endMillis - startMillis;
        } else if (startMillis != 0) {
            return System.currentTimeMillis() - startMillis;
        }
        return 0;
    }

    /**
     * Sets the start of the span to the current time if it is unset or
     * {@code overwrite} is true.
     */
    void markStart(boolean overwrite) {
        if (startMillis == 0 || overwrite) {
            startMillis = System.currentTimeMillis();
        }
    }

    /**
     * Duration in milliseconds between start and end. Returns 0 if either timestamp
     * is missing.
     *
     * @return finished elapsed milliseconds
     */
    long getDurationMillis() {
        if (startMillis != 0 && endMillis != 0) {
            return endMillis - startMillis;
        }
        return 0;
    }

    void markStartNow() {
        markStart(true);
    }

    /**
     * Sets the end of the span to the current time if it is unset or
     * {@code overwrite} is true.
     */
    void markEnd(boolean overwrite) {
        if (endMillis == 0 || overwrite) {
            endMillis = System.currentTimeMillis();
        }
    }

    /**
     * Marks the end of the span with the current wall-clock time.
     */
    void markEndNow() {
        markEnd(true);
    }
}
