// Stand-in for the uu.toolbox library: a scanner of classic Bluetooth devices (implemented by UUClassicBluetoothScanner).
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public interface UUBluetoothDeviceScanner
{
    interface Listener
    {
        void onDeviceFound(@NonNull UUBluetoothDeviceScanner scanner, @NonNull BluetoothDevice device);
    }

    void startScanning(@Nullable ArrayList<UUBluetoothDeviceFilter> filters, @NonNull Listener listener);

    void stopScanning();
}
