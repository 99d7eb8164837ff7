// Simulation, not part of uu.toolbox: the remote end of a simulated Bluetooth LE device. The uu.toolbox stand-in
// (UUBluetoothScanner, UUPeripheral) talks to it instead of the radio once a run or test installs it in SimulatedRadio.
package uu.toolbox.bluetooth.sim;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.UUID;

public interface SimulatedRemoteDevice
{
    /**
     * How the device sends a notification or indication on one of its characteristics.
     */
    interface Link
    {
        void notifyCharacteristic(@NonNull UUID characteristicUuid, @NonNull byte[] value);
    }

    @NonNull
    BluetoothDevice getBluetoothDevice();

    int getRssi();

    /**
     * The raw advertisement, as a scan result would carry it.
     */
    @NonNull
    byte[] getScanRecord();

    /**
     * The GATT table that service discovery finds.
     */
    @NonNull
    List<BluetoothGattService> getServices();

    void onConnected(@NonNull Link link);

    void onDisconnected();

    /**
     * A write from the central. Returns the GATT status (0 = success).
     */
    int onWrite(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value);
}
