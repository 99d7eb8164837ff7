package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Tuple used for holding a user's authentication and associated device.
 *
 * This is a lightweight class that is used to represent an Authentication and its associated TRDevice.
 */
class DeviceAuthentication implements Parcelable, JsonSerializable {

    /**
     * The authentication.
     */
    PinAuthenticationBase authentication;

    /**
     * The device.
     */
    TRDevice device;

    /**
     * Create an empty DeviceAuthentication object.
     *
     */
    DeviceAuthentication() {

    }

    /**
     * Create a DeviceAuthentication object with the given TRDevice and Authentication.
     *
     * @param device The TRDevice for the lock.
     * @param authentication The Authentication.
     */
    DeviceAuthentication(@NonNull TRDevice device, @NonNull PinAuthenticationBase authentication) {
        this.device = device;
        this.authentication = authentication;
    }

    /**
     * Create a DeviceAuthentication object from a Parcel.
     *
     * @param in Parcel object to read the DeviceAuthentication object from.
     */
    private DeviceAuthentication(Parcel in) {
        // The parcel holds the whole object as one JSON string written by writeToParcel; an
        // unparsable string leaves both fields null.
        JSONObject jsonObject = JsonFieldReader.parseJsonObject(in.readString());
        if (jsonObject != null) {
            fillFromJson(jsonObject);
        }
    }

    public static final Creator<DeviceAuthentication> CREATOR = new Creator<DeviceAuthentication>() {
        @Override
        public DeviceAuthentication createFromParcel(Parcel in) {
            return new DeviceAuthentication(in);
        }

        @Override
        public DeviceAuthentication[] newArray(int size) {
            return new DeviceAuthentication[size];
        }
    };

    /**
     * @see Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads back exactly one string.
        dest.writeString(toJsonObject().toString());
    }

    /**
     * Create a DeviceAuthentication instance from an existing JSON object.
     *
     * @param json The json object which implements the DeviceAuthentication.
     * @return DeviceAuthentication object created from the JSON object.
     */
    @Nullable
    static DeviceAuthentication fromJson(JSONObject json) {
        // A null JSON object yields null rather than an empty instance.
        if(json != null) {
            DeviceAuthentication result = new DeviceAuthentication();
            result.fillFromJson(json);
            return result;
        }

        return null;
    }

    /**
     * @see JsonSerializable#fillFromJson(JSONObject)
     */
    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject) {
        // Pin authentication takes precedence; module authentication is read only while no
        // authentication is held. An authentication already held is kept when neither key is
        // present.
        device = TRDevice.fromJson(JsonFieldReader.getJsonObject(jsonObject, "device"));
        JSONObject pinAuthJson = JsonFieldReader.getJsonObject(jsonObject, "pin_authentication");
        if(pinAuthJson != null) {
            authentication = DKUserPinAuthentication.fromJsonObject(pinAuthJson);
        }
        if(authentication == null) {
            pinAuthJson = JsonFieldReader.getJsonObject(jsonObject, "module_authentication");
            if(pinAuthJson != null) {
                authentication = DKModuleAuthentication.fromJson(pinAuthJson);
            }
        }
    }

    /**
     * Get authentication.
     *
     * @return the authentication
     */
    @Nullable
    public PinAuthenticationBase getAuthentication() {
        return authentication;
    }

    /*
     * Describe the device serial number and the authentication code.
     */
    String toDisplayString() {
        // Requires a non-null device. A null or unrecognised authentication type is shown as "Auth
        // Unknown".
        String deviceString = null;
        String authType = "Auth Unknown";
        if(authentication instanceof DKUserPinAuthentication) {
            authType = String.format("PinCode:%s", authentication.getCode());
        } else if(authentication instanceof DKModuleAuthentication) {
            authType = String.format("ModuleCode:%s", authentication.getCode());
        }

        deviceString = String.format("Device: %s\nAuthentication: %s", device.getSerialNumber(), authType);

        return deviceString;
    }

    /**
     *  Get the device.
     *
     * @return the device
     */
    @Nullable
    public TRDevice getDevice() {
        return device;
    }

    /**
     * Set the TRDevice.
     *
     * @param device the device
     */
    public void setDevice(TRDevice device) {
        this.device = device;
    }

    /*
     * @see com.brivono.fs.trframework.JsonSerializable#toJsonObject()
     */
    @NonNull
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        if (this.device != null) {
            JsonFieldReader.putValue(jsonObject, "device", this.device.toJsonObject());
        }

        // Only the two known subclasses are written, under the same keys fillFromJson reads. Any
        // other Authentication type is left out and does not survive a parcel round trip.
        if (this.authentication instanceof DKUserPinAuthentication) {
            JsonFieldReader.putValue(jsonObject, "pin_authentication", this.authentication);
        } else if (this.authentication instanceof DKModuleAuthentication) {
            JsonFieldReader.putValue(jsonObject, "module_authentication", this.authentication);
        }
        return jsonObject;
    }

    /**
     * Validate the authentication used to create this DeviceAuthenticaiton object.
     *
     * This will ensure that the authentication code is not empty and not longer than 12 characters,
     * and that there is permission for the device.
     *
     * @return Error Object if the validation failed.
     */
    @Nullable
    public TRError validateInputs() {

        // Requires non-null authentication and device. The code length must be 1 to 12 inclusive:
        // a 12-character code passes and a 13-character code fails.
        if (this.authentication.getCode().length() <= 0) {
            return TRError.createInvalidInputError("authenticationCode", "Authentication code must not be null.");
        } else if (this.authentication.getCode().length() > 12) {
            return TRError.createInvalidInputError("authenticationCode", "Authentication code must less than twelve digits.");
        }

        // Checked only after the code passes, so a bad code is reported before a missing
        // permission.
        if (!this.device.hasPermission()) {
            return TRError.createInvalidInputError("device", "No permission for this device.");
        }

        return null;
    }
}
