/*
 * Holds a circular area as latitude, longitude and radius, filled from JSON and written back to
 * JSON.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class GeoFence implements JsonSerializable {

    private Double latitude;

    private Double longitude;

    private Integer radius;


    void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public final void fillFromJson(@NonNull JSONObject json) {
        setLatitude(JsonFieldReader.getDouble(json, "GpsLatitude"));
        setLongitude(JsonFieldReader.getDouble(json, "GpsLongitude"));
        setRadius(JsonFieldReader.getInt(json, "Radius"));
    }

    @Override
    public @NonNull final JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        // These keys match the ones fillFromJson reads, so writing the fence out and reading it
        // back keeps all three values.
        JsonFieldReader.put(json, "GpsLatitude", latitude);
        JsonFieldReader.put(json, "GpsLongitude", longitude);
        JsonFieldReader.put(json, "Radius", radius);

        return json;
    }

    void setRadius(Integer radius) {
        this.radius = radius;
    }

}
