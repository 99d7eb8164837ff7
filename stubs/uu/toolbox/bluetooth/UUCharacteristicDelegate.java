// Stand-in for the uu.toolbox library: callback for a characteristic write, notify-state change or notification.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface UUCharacteristicDelegate
{
    void onComplete(@NonNull UUPeripheral peripheral, @NonNull BluetoothGattCharacteristic characteristic, @Nullable UUBluetoothError error);
}
