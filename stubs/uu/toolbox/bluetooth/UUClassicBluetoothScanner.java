// Stand-in for the uu.toolbox library: classic Bluetooth discovery (BluetoothAdapter.startDiscovery and its
// ACTION_FOUND broadcasts), with UUBluetoothDeviceFilter filtering.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

import uu.toolbox.logging.UULog;

public class UUClassicBluetoothScanner implements UUBluetoothDeviceScanner
{
    private final Context context;
    private final HashSet<String> ignoredForever = new HashSet<>();
    private ArrayList<UUBluetoothDeviceFilter> filters;
    private Listener listener;
    private boolean scanning;
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null)
                {
                    handleDeviceFound(device);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && scanning)
            {
                // Discovery ends by itself after a while; keep it going until stopScanning.
                startDiscovery();
            }
        }
    };

    public UUClassicBluetoothScanner(@NonNull Context context)
    {
        this.context = context.getApplicationContext();
    }

    @Override
    public void startScanning(@Nullable ArrayList<UUBluetoothDeviceFilter> filters, @NonNull Listener listener)
    {
        stopScanning();
        this.filters = filters;
        this.listener = listener;
        this.scanning = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, intentFilter);
        receiverRegistered = true;
        startDiscovery();
    }

    @Override
    public void stopScanning()
    {
        scanning = false;
        if (receiverRegistered)
        {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;

            BluetoothAdapter adapter = getAdapter();
            if (adapter != null)
            {
                adapter.cancelDiscovery();
            }
        }
    }

    private void startDiscovery()
    {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.startDiscovery())
        {
            UULog.debug(getClass(), "startDiscovery", "Classic discovery did not start");
        }
    }

    private void handleDeviceFound(@NonNull BluetoothDevice device)
    {
        if (!scanning || ignoredForever.contains(device.getAddress()))
        {
            return;
        }

        if (filters != null)
        {
            for (UUBluetoothDeviceFilter filter : filters)
            {
                UUBluetoothDeviceFilter.Result result = filter.shouldDiscoverDevice(device);
                if (result == UUBluetoothDeviceFilter.Result.IgnoreForever)
                {
                    ignoredForever.add(device.getAddress());
                    return;
                }
                else if (result == UUBluetoothDeviceFilter.Result.IgnoreOnce)
                {
                    return;
                }
            }
        }

        Listener l = listener;
        if (l != null)
        {
            l.onDeviceFound(this, device);
        }
    }

    @Nullable
    private BluetoothAdapter getAdapter()
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }
}
