/*
 * Base for authentication values that carry a single code string, with factory methods for the
 * module and user-PIN subclasses. The code round-trips through JSON under the key code, and
 * getCode returns whatever was last passed in or filled from JSON.
 */
package com.brivono.fs.trframework;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

abstract class PinAuthenticationBase implements Parcelable, JsonSerializable {
    protected String code;

    public static @NonNull DKModuleAuthentication module(@NonNull String code) {
        return new DKModuleAuthentication(code);
    }

    public static @NonNull DKUserPinAuthentication userPin(@NonNull String pin) {
        return new DKUserPinAuthentication(pin);
    }

    /**
     * Leaves code unset so that fillFromJson can supply it later.
     */
    protected PinAuthenticationBase() {
    }

    protected PinAuthenticationBase(@NonNull String code) {
        this.code = code;
    }

    @Override
    public @NonNull JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        JsonFieldReader.put(json, "code", code);
        return json;
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        // Replaces code with whatever JsonFieldReader returns for that key.
        code = JsonFieldReader.getString(json, "code");
    }

    public @NonNull String getCode() { return code; }
}
