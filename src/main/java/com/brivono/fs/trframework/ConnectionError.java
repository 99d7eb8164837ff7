/*
 * Describes why a Bluetooth connection operation failed. Each error holds a type, an optional
 * exception and a string map of details, and is built through static factories. Two factories
 * record the failing method's name, and createGattFailure also records the GATT status. That
 * factory returns null when the status is GATT_SUCCESS, so callers can pass any status and test
 * the result for null.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;

class ConnectionError {
    @NonNull
    private ConnectionErrorType code;

    @Nullable
    private Exception exception = null;

    /**
     * Filled only by the factories, with the keys "methodName" and "gattStatus".
     */
    @NonNull
    private final HashMap<String, String> details = new HashMap<>();

    public ConnectionError(@NonNull ConnectionErrorType code) {
        this.code = code;
    }

    public @NonNull ConnectionErrorType getCode() {
        return code;
    }

    @Override
    public String toString() {
        // String.valueOf prints null parts as "null". Any formatting failure falls back to the
        // default Object text.
        try {
            return String.format(Locale.US, "code: %s, details: %s, ex: %s",
                    String.valueOf(code),
                    String.valueOf(details),
                    String.valueOf(exception));
        }
        catch (Exception ex) {
            return super.toString();
        }
    }

    @NonNull
    public static ConnectionError createDisconnected() {
        return new ConnectionError(ConnectionErrorType.Disconnected);
    }

    @NonNull
    public static ConnectionError createNotConnected() {
        return new ConnectionError(ConnectionErrorType.NotConnected);
    }

    @NonNull
    public static ConnectionError createTimeout() {
        return new ConnectionError(ConnectionErrorType.Timeout);
    }

    @NonNull
    public static ConnectionError createOperationFailed(@NonNull String methodName) {
        ConnectionError se = new ConnectionError(ConnectionErrorType.OperationFailed);
        se.details.put("methodName", methodName);
        return se;
    }

    @Nullable
    public static ConnectionError createGattFailure(@NonNull String methodName, int gattStatus) {
        // For example, status 8 from "read" gives OperationFailed with details {methodName=read,
        // gattStatus=8}.
        if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
            ConnectionError se = new ConnectionError(ConnectionErrorType.OperationFailed);
            se.details.put("methodName", methodName);
            se.details.put("gattStatus", String.valueOf(gattStatus));
            return se;
        }
        return null;
    }
}
