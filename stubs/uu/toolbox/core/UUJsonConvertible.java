// Stand-in for the uu.toolbox library: an object that converts to and from JSON (and carries its JSON form in a Parcel).
package uu.toolbox.core;

import android.os.Parcel;
import android.util.JsonReader;

import org.json.JSONObject;

public interface UUJsonConvertible
{
    // Implementors that are only written, or only read, override one of the pair.
    default JSONObject toJsonObject()
    {
        return new JSONObject();
    }

    default void fillFromJson(JSONObject json)
    {
    }

    // Streamed form of fillFromJson, for models read straight off a JsonReader.
    default void fillFromJsonReader(JsonReader reader)
    {
    }

    default void writeJsonToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJsonObject().toString());
    }

    default void fillJsonFromParcel(Parcel src)
    {
        JSONObject json = UUJson.toJsonObject(src.readString());
        if (json != null)
        {
            fillFromJson(json);
        }
    }
}
