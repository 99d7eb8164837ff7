// Simulation, not part of uu.toolbox: the set of simulated devices a run or test has installed. While it holds
// any, UUBluetoothScanner discovers them (and not the radio) and UUPeripheral links to them by address.
package uu.toolbox.bluetooth.sim;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class SimulatedRadio
{
    private static final ArrayList<SimulatedRemoteDevice> devices = new ArrayList<>();

    private SimulatedRadio()
    {
    }

    public static synchronized void install(@NonNull SimulatedRemoteDevice device)
    {
        devices.remove(device);
        devices.add(device);
    }

    public static synchronized void uninstallAll()
    {
        devices.clear();
    }

    public static synchronized boolean isInstalled()
    {
        return !devices.isEmpty();
    }

    @NonNull
    public static synchronized ArrayList<SimulatedRemoteDevice> listDevices()
    {
        return new ArrayList<>(devices);
    }

    @Nullable
    public static synchronized SimulatedRemoteDevice find(@Nullable String address)
    {
        for (SimulatedRemoteDevice device : devices)
        {
            if (device.getBluetoothDevice().getAddress().equalsIgnoreCase(String.valueOf(address)))
            {
                return device;
            }
        }

        return null;
    }
}
