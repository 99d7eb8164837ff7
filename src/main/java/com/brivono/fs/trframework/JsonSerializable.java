/*
 * Default JSON conversion hooks for model classes. Implementers override toJsonObject and
 * fillFromJson. The parcel helpers then carry the object through a Parcel as one JSON string built
 * from those two methods.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

interface JsonSerializable
{
    @NonNull default JSONObject toJsonObject()
    {
        return new JSONObject();
    }

    default void fillFromJson(@NonNull JSONObject json) {
    }

    default void fillFromJsonReader(@NonNull JsonReader reader)
    {
        try {
            // Consuming the value keeps a caller that reads a larger stream positioned at the next
            // token.
            reader.skipValue();
        } catch (IOException e) {
            // Nothing to fill from an unreadable value
        }
    }

    default void fillJsonFromParcel(Parcel src)
    {
        try {
            String json = src.readString();
            // The read must line up with the single writeString in writeJsonToParcel; a null
            // string leaves the object unchanged.
            if (json != null) { fillFromJson(new JSONObject(json)); }
        } catch (JSONException e) {
            // Nothing to fill from malformed JSON
        }
    }

    default void writeJsonToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJsonObject().toString());
    }
}
