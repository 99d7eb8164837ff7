// Stand-in for the uu.toolbox library: the connect/disconnect callback of UUBluetooth.connectPeripheral.
package uu.toolbox.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told once when the link is up and once when it is gone (error null for a requested disconnect).
 */
public interface UUConnectionDelegate
{
    void onConnected(@NonNull UUPeripheral peripheral);

    void onDisconnected(@NonNull UUPeripheral peripheral, @Nullable UUBluetoothError error);
}
