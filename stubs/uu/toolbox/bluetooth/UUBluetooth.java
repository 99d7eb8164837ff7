// Stand-in for the uu.toolbox library: static entry points for connecting BLE peripherals.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

public final class UUBluetooth
{
    private UUBluetooth()
    {
    }

    /**
     * Connects over the LE transport. The delegate hears onConnected, or onDisconnected with a
     * Timeout error when connectTimeoutMs passes first. disconnectTimeoutMs bounds a later
     * disconnectPeripheral.
     */
    public static void connectPeripheral(@NonNull Context context, @NonNull UUPeripheral peripheral, boolean autoConnect, long connectTimeoutMs, long disconnectTimeoutMs, @NonNull UUConnectionDelegate delegate)
    {
        peripheral.connect(context, autoConnect, connectTimeoutMs, disconnectTimeoutMs, delegate);
    }

    /**
     * The connection delegate given to connectPeripheral hears onDisconnected with no error.
     */
    public static void disconnectPeripheral(@NonNull UUPeripheral peripheral)
    {
        peripheral.disconnect(null);
    }

    @NonNull
    public static String deviceTypeToString(int deviceType)
    {
        switch (deviceType)
        {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "Classic";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "Dual";
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "Unknown";
            default:
                return "Unknown-" + deviceType;
        }
    }
}
