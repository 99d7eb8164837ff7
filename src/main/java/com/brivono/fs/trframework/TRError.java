/*
 * Describes a framework failure as a fixed kind plus an optional message, cause and key-value map,
 * and can travel between Android components as a Parcelable. The static factories build the common
 * kinds with a "name: message" text and translate a finished device session. They also check the
 * Bluetooth, Android version and location prerequisites for scanning, returning null when nothing
 * is wrong. Server failures put their numeric code into the map under TRServerErrorCode, which
 * isSessionExpired then inspects.
 */
package com.brivono.fs.trframework;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;

/**
 * An error of the framework: its kind (TRFrameworkError), a message, the exception behind it if
 * any, and additional values such as the underlying device or server code.
 */
public class TRError implements Parcelable {

    /**
     * Map key for a numeric code from beneath the framework, such as a device session's exit code.
     */
    static final String UNDERLYING_ERROR_KEY = "TRFrameworkUnderlyingError";
    /**
     * Map key for the server's numeric error code, read back by isSessionExpired.
     */
    static final String SERVER_ERROR_KEY = "TRServerErrorCode";

    @NonNull private final TRFrameworkError errorCode;
    @Nullable private String message;
    @Nullable private Exception exception;
    /**
     * Everything put here must be a type Parcel.writeMap accepts, since writeToParcel writes the
     * whole map; the code shown stores only Long values or null.
     */
    @NonNull private final HashMap<String, Object> additionalInfo = new HashMap<>();

    public TRError(@NonNull TRFrameworkError errorCode) {
        this(errorCode, (Exception) null);
    }

    public TRError(@NonNull TRFrameworkError errorCode, @Nullable Exception exception) {
        this.errorCode = errorCode;
        this.exception = exception;
        if (exception != null) {
            // The message is taken from the cause and may still be null; getErrorMessage then
            // falls back to the kind's name.
            this.message = exception.getMessage();
        }
    }

    /**
     * Leaves exception null; the factories use it with the text they build themselves.
     */
    private TRError(@NonNull TRFrameworkError errorCode, @Nullable String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    //region Factories

    static TRError create(@NonNull String name, @NonNull String message) {
        // Gives kind InvalidApiCall with the text "name: message"; for example, create("pin",
        // "empty") yields "pin: empty".
        return new TRError(TRFrameworkError.TRFrameworkErrorInvalidApiCall, name + ": " + message);
    }

    static TRError invalidArgument(@NonNull String name, @NonNull String message) {
        return new TRError(TRFrameworkError.TRFrameworkErrorInvalidParam, name + ": " + message);
    }

    static TRError createInvalidInputError(@NonNull String name, @NonNull String message) {
        // Same result as invalidArgument: kind InvalidParam with the same text.
        return invalidArgument(name, message);
    }

    static TRError invalidState(@NonNull String function, @NonNull String message) {
        // Same kind and text shape as create; only the meaning of the first argument differs.
        return new TRError(TRFrameworkError.TRFrameworkErrorInvalidApiCall, function + ": " + message);
    }

    static TRError unsupported(@NonNull String function) {
        return new TRError(TRFrameworkError.TRFrameworkErrorHostCommandNotSupported, function + " is not supported");
    }

    static TRError installerModeDisabled(@NonNull String function) {
        return new TRError(TRFrameworkError.TRFrameworkErrorInvalidApiCall, function + " requires installer mode, which is disabled");
    }

    static TRError internalError(@NonNull String message) {
        return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, message);
    }

    /**
     * An error with the given kind and message; the underlying code, if not null, is kept under
     * TRFrameworkUnderlyingError.
     */
    static TRError withUnderlying(@NonNull TRFrameworkError errorCode, @Nullable String message, @Nullable Long underlying) {
        TRError error = new TRError(errorCode, message);
        if (underlying != null) {
            error.additionalInfo.put(UNDERLYING_ERROR_KEY, underlying);
        }
        return error;
    }

    /**
     * Null when the session ended well. Otherwise the error that stopped its start, or a device
     * communication error that carries the session's exit code as the underlying code.
     */
    @Nullable
    static TRError fromSessionData(@Nullable SessionData data) {
        if (data == null) {
            return null;
        }
        // A failed start takes precedence over any exit code; exit code 0 otherwise means the
        // session ended well.
        if (data.startSessionError != null) {
            return data.startSessionError;
        }
        if (data.exitCode == 0) {
            return null;
        }
        // Maps the exit code onto a framework kind when fromInt knows it, otherwise uses
        // DeviceCommunicationFailure; either way the raw code is kept as the underlying code.
        TRFrameworkError kind = TRFrameworkError.fromInt(data.exitCode);
        if (kind == null) {
            kind = TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure;
        }
        // Example: exit code 300 gives the text "Device session failed with code 300 (0x012C)" and
        // the underlying code 300L.
        return withUnderlying(kind, String.format(Locale.US, "Device session failed with code %d (0x%04X)", data.exitCode, data.exitCode),
                (long) data.exitCode);
    }

    /**
     * Null when Bluetooth LE is present and switched on.
     */
    @Nullable
    static TRError checkBluetooth(@NonNull Context context) {
        if (!BluetoothUtils.isSupported(context)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBTLENotSupported, "Bluetooth Low Energy is not supported");
        }
        Integer state = BluetoothUtils.getState(context);
        // An unknown state (null) is reported as off, the same as any state other than STATE_ON,
        // including a state of turning on.
        if (state == null || state != BluetoothAdapter.STATE_ON) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBTLEOff, "Bluetooth is off");
        }
        return null;
    }

    /**
     * Passive (pending intent) scanning needs Android 8; null when it is not wanted or available.
     */
    @Nullable
    static TRError checkPassiveScanning(@NonNull Context context, boolean shouldPassive) {
        // Below API 26 the request is refused with the text "passiveScanning is not supported";
        // the context argument is not consulted.
        if (shouldPassive && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return unsupported("passiveScanning");
        }
        return null;
    }

    /**
     * Null when the app may scan: the location permission is granted (and background location
     * too when asked for) and location services are on.
     */
    @Nullable
    static TRError forScanningLocation(@NonNull Context context, boolean requireBackground) {
        // Either fine or coarse location is enough for the base check.
        boolean granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Background location is a separate permission only from API 29, so older versions skip
        // this check even when it is asked for.
        if (granted && requireBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted = context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return new TRError(TRFrameworkError.TRFrameworkErrorInsufficientLocationPermissions, "Location permission is not granted");
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled; otherwise it is enough for either the GPS
        // or the network provider to be on.
        if (locationManager == null || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return new TRError(TRFrameworkError.TRFrameworkErrorLocationServicesDisabled, "Location services are disabled");
        }
        return null;
    }

    /** The server refused the client's authorization. */
    static boolean isServerRejected(@Nullable TRError error) {
        return error != null && error.errorCode == TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated;
    }

    /** The server no longer knows the client's session (authorization id mismatch). */
    static boolean isSessionExpired(@Nullable TRError error) {
        if (error == null) {
            return false;
        }
        Long serverCode = error.getAdditionalInfoLong(SERVER_ERROR_KEY);
        // Matches both that code when the server sends it as ErrorCode and the one
        // TRServer.checkResponse attaches when a reply names a different authorization id.
        return serverCode != null && serverCode == ServerErrorCode.TRServerErrorCodeAuthorizationIdMismatch.getCode();
    }

    //endregion

    //region Accessors

    @NonNull
    public TRFrameworkError getErrorCode() {
        return errorCode;
    }

    @NonNull
    public String getErrorMessage() {
        // Never null: falls back to the constant name of the kind.
        return message != null ? message : errorCode.name();
    }

    void setMessage(@Nullable String message) {
        this.message = message;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    void putAdditionalInfo(@NonNull String key, @Nullable Object value) {
        additionalInfo.put(key, value);
    }

    @Nullable
    public Long getAdditionalInfoLong(@NonNull String key) {
        Object value = additionalInfo.get(key);
        // Accepts any Number, so an Integer is widened; a missing key or a value that is not a
        // number gives null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public boolean isUserCancelled() {
        return errorCode == TRFrameworkError.TRFrameworkErrorUserCancelled;
    }

    @NonNull
    @Override
    public String toString() {
        // Produces "TRError <name> (<int>): <message>" followed by the map, such as
        // {TRServerErrorCode=...}; the map part is left off when empty.
        return String.format(Locale.US, "TRError %s (%d): %s%s", errorCode.name(), errorCode.intVal(), getErrorMessage(),
                additionalInfo.isEmpty() ? "" : " " + additionalInfo);
    }

    //endregion

    //region Parcelable

    protected TRError(Parcel in) {
        // Reads in the same order that writeToParcel writes: code, message, exception, map. An int
        // that matches no kind falls back to Undefined rather than leaving the non-null field
        // empty.
        TRFrameworkError code = TRFrameworkError.fromInt(in.readInt());
        errorCode = code != null ? code : TRFrameworkError.TRFrameworkErrorUndefined;
        message = in.readString();
        exception = (Exception) in.readSerializable();
        // Fills the final map in place; the class loader lets stored value types be restored.
        in.readMap(additionalInfo, TRError.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode.intVal());
        dest.writeString(message);
        // The exception goes through Java serialization, so it and everything it references must
        // be serializable.
        dest.writeSerializable(exception);
        dest.writeMap(additionalInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TRError> CREATOR = new Creator<TRError>() {
        @Override
        public TRError createFromParcel(Parcel in) {
            return new TRError(in);
        }

        @Override
        public TRError[] newArray(int size) {
            return new TRError[size];
        }
    };

    //endregion
}
