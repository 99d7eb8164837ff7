// Stand-in for the uu.toolbox library: an error from a Bluetooth operation, carrying a UUBluetoothErrorCode.
package uu.toolbox.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class UUBluetoothError
{
    @NonNull private final UUBluetoothErrorCode errorCode;
    private final int gattStatus;
    @Nullable private final Exception exception;

    UUBluetoothError(@NonNull UUBluetoothErrorCode errorCode, int gattStatus, @Nullable Exception exception)
    {
        this.errorCode = errorCode;
        this.gattStatus = gattStatus;
        this.exception = exception;
    }

    static UUBluetoothError error(@NonNull UUBluetoothErrorCode code)
    {
        return new UUBluetoothError(code, 0, null);
    }

    /**
     * Null for GATT_SUCCESS, otherwise an OperationFailed error holding the status.
     */
    @Nullable
    static UUBluetoothError gattError(int gattStatus)
    {
        return gattStatus == 0 ? null : new UUBluetoothError(UUBluetoothErrorCode.OperationFailed, gattStatus, null);
    }

    static UUBluetoothError exceptionError(@NonNull Exception exception)
    {
        return new UUBluetoothError(UUBluetoothErrorCode.OperationFailed, 0, exception);
    }

    @NonNull
    public UUBluetoothErrorCode getErrorCode()
    {
        return errorCode;
    }

    @NonNull
    @Override
    public String toString()
    {
        return String.format(Locale.US, "%s (%d), gattStatus: %d, exception: %s", errorCode, errorCode.getRawValue(), gattStatus, exception);
    }
}
