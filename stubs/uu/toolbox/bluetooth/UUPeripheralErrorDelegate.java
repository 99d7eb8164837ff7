// Stand-in for the uu.toolbox library: callback for a peripheral operation that ends with an optional error.
package uu.toolbox.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface UUPeripheralErrorDelegate
{
    void onComplete(@NonNull UUPeripheral peripheral, @Nullable UUBluetoothError error);
}
