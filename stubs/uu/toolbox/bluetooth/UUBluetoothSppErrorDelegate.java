// Stand-in for the uu.toolbox library: callback for a UUBluetoothSpp step that ends with an optional error.
package uu.toolbox.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface UUBluetoothSppErrorDelegate
{
    void onComplete(@NonNull UUBluetoothSpp spp, @Nullable UUBluetoothError error);
}
