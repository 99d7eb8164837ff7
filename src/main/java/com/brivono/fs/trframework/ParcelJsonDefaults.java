package com.brivono.fs.trframework;

import android.os.Parcel;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class ParcelJsonDefaults
{
	public static void fillFromJson(@NonNull JsonSerializable destination, JSONObject json)
	{
	}

	@NonNull
	public static JSONObject toJsonObject(@NonNull JsonSerializable source)
	{
		return new JSONObject();
	}

	public static void fillFromJsonReader(@NonNull JsonSerializable destination, JsonReader reader)
	{
	}

	/**
	 * Reads exactly one string, the one writeJsonToParcel wrote, and applies it through the
	 * destination's own fillFromJson. Any failure, including a null or malformed string, is logged
	 * here and not thrown to the caller.
	 */
	public static void fillJsonFromParcel(@NonNull JsonSerializable destination, Parcel parcel)
	{
		// pull the json string from the parcel
		try
		{
			String jsonString = parcel.readString();

			// turn the json string into a json object and make this object conform to it
			JSONObject json = new JSONObject(jsonString);
			destination.fillFromJson(json);
		}
		catch (Exception e)
		{
			// log any error that may occur
			TRLog.logError(destination.getClass(), "fillFromParcel", e);
		}
	}

	/**
	 * The whole object goes into the parcel as one JSON string, so the reading side must use
	 * exactly one readString. The flags argument is not used.
	 */
	public static void writeJsonToParcel(@NonNull JsonSerializable source, Parcel destination, int flags)
	{
		// turn this object into a json object and write the stringified json to the parcel
		JSONObject json = source.toJsonObject();
		String jsonString = json.toString();
		destination.writeString(jsonString);
	}

}
