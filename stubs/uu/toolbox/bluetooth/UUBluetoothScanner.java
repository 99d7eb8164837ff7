// Stand-in for the uu.toolbox library: BLE scanner over android.bluetooth.le that turns scan results into
// UUPeripherals through a factory and passes them through filters. While uu.toolbox.bluetooth.sim.SimulatedRadio
// holds simulated devices, it hears their advertisements instead of the radio.
package uu.toolbox.bluetooth;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import uu.toolbox.bluetooth.sim.SimulatedRadio;
import uu.toolbox.bluetooth.sim.SimulatedRemoteDevice;
import uu.toolbox.logging.UULog;

public class UUBluetoothScanner
{
    public interface Listener
    {
        void onPeripheralFound(@NonNull UUBluetoothScanner scanner, @NonNull UUPeripheral peripheral);
    }

    /**
     * How often a simulated device advertises while a scan runs.
     */
    private static final long SIMULATED_ADVERTISING_INTERVAL_MS = 1000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashSet<String> ignoredForever = new HashSet<>();
    private UUPeripheralFactory<?> peripheralFactory;
    private ArrayList<UUPeripheralFilter> peripheralFilters;
    private Listener listener;
    private ScanCallback scanCallback;
    private PendingIntent scanPendingIntent;
    private boolean scanning;
    private boolean passiveScanning;
    private final Runnable simulatedAdvertising = this::advertiseSimulatedDevices;

    public UUBluetoothScanner(@NonNull Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Active scan with low-latency settings.
     */
    public void startScanning(@NonNull UUPeripheralFactory<?> factory, @Nullable UUID[] serviceUuids, @Nullable ArrayList<UUPeripheralFilter> filters, @NonNull Listener listener)
    {
        startScanning(factory, serviceUuids, null, filters, listener);
    }

    public void startScanning(@NonNull UUPeripheralFactory<?> factory, @Nullable UUID[] serviceUuids, @Nullable ScanSettings settings, @Nullable ArrayList<UUPeripheralFilter> filters, @NonNull Listener listener)
    {
        prepareScan(factory, filters, listener, false);
        if (startSimulatedScan())
        {
            return;
        }

        BluetoothLeScanner scanner = getLeScanner();
        if (scanner == null)
        {
            UULog.debug(getClass(), "startScanning", "No BLE scanner available");
            return;
        }

        scanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                handleScanResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                for (ScanResult result : results)
                {
                    handleScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                UULog.debug(UUBluetoothScanner.class, "onScanFailed", "Scan failed, error: " + errorCode);
            }
        };

        scanner.startScan(buildScanFilters(serviceUuids), settings != null ? settings : defaultScanSettings(), scanCallback);
    }

    /**
     * Passive scan: results are delivered by a PendingIntent to receiverClass, which hands them to
     * handleScanResults.
     */
    public void startScanning(@NonNull Class<? extends BroadcastReceiver> receiverClass, @NonNull Context context, @NonNull UUPeripheralFactory<?> factory, @Nullable UUID[] serviceUuids, @Nullable ScanSettings settings, @Nullable ArrayList<UUPeripheralFilter> filters, @NonNull Listener listener)
    {
        prepareScan(factory, filters, listener, true);
        if (startSimulatedScan())
        {
            return;
        }

        BluetoothLeScanner scanner = getLeScanner();
        if (scanner == null)
        {
            UULog.debug(getClass(), "startScanning", "No BLE scanner available for a passive scan");
            return;
        }

        scanPendingIntent = createScanPendingIntent(context, receiverClass);
        scanner.startScan(buildScanFilters(serviceUuids), settings != null ? settings : defaultScanSettings(), scanPendingIntent);
    }

    @NonNull
    public static PendingIntent createScanPendingIntent(@NonNull Context context, @NonNull Class<?> receiverClass)
    {
        Intent intent = new Intent(context, receiverClass);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Results of a passive scan, as its receiver got them. A null list is ignored.
     */
    public void handleScanResults(@Nullable ArrayList<ScanResult> results)
    {
        if (results != null)
        {
            for (ScanResult result : results)
            {
                handleScanResult(result);
            }
        }
    }

    public void stopScanning()
    {
        scanning = false;
        passiveScanning = false;
        mainHandler.removeCallbacks(simulatedAdvertising);

        BluetoothLeScanner scanner = (scanCallback != null || scanPendingIntent != null) ? getLeScanner() : null;
        try
        {
            if (scanner != null && scanCallback != null)
            {
                scanner.stopScan(scanCallback);
            }

            if (scanner != null && scanPendingIntent != null)
            {
                scanner.stopScan(scanPendingIntent);
            }
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "stopScanning", ex);
        }

        scanCallback = null;
        scanPendingIntent = null;
    }

    public boolean isScanning()
    {
        return scanning;
    }

    public boolean isPassiveScanning()
    {
        return scanning && passiveScanning;
    }

    /**
     * Devices a filter ignored forever are heard again.
     */
    public void clearIgnoredPeripherals()
    {
        ignoredForever.clear();
    }

    public void clearIgnoredPeripheral(@Nullable String address)
    {
        ignoredForever.remove(address);
    }

    private void prepareScan(@NonNull UUPeripheralFactory<?> factory, @Nullable ArrayList<UUPeripheralFilter> filters, @NonNull Listener listener, boolean passive)
    {
        stopScanning();
        this.peripheralFactory = factory;
        this.peripheralFilters = filters;
        this.listener = listener;
        this.scanning = true;
        this.passiveScanning = passive;
    }

    private boolean startSimulatedScan()
    {
        if (!SimulatedRadio.isInstalled())
        {
            return false;
        }

        UULog.debug(getClass(), "startScanning", "Scanning simulated devices");
        mainHandler.post(simulatedAdvertising);
        return true;
    }

    private void advertiseSimulatedDevices()
    {
        for (SimulatedRemoteDevice device : SimulatedRadio.listDevices())
        {
            handleAdvertisement(device.getBluetoothDevice(), device.getRssi(), device.getScanRecord());
        }

        if (scanning)
        {
            mainHandler.postDelayed(simulatedAdvertising, SIMULATED_ADVERTISING_INTERVAL_MS);
        }
    }

    private void handleScanResult(@Nullable ScanResult result)
    {
        if (result != null)
        {
            byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            mainHandler.post(() -> handleAdvertisement(device, rssi, scanRecord));
        }
    }

    /**
     * Runs on the main thread. IgnoreForever remembers the address until clearIgnoredPeripherals;
     * IgnoreOnce skips only this advertisement.
     */
    private void handleAdvertisement(@NonNull BluetoothDevice device, int rssi, @Nullable byte[] scanRecord)
    {
        if (!scanning || peripheralFactory == null || ignoredForever.contains(device.getAddress()))
        {
            return;
        }

        UUPeripheral peripheral = peripheralFactory.fromScanResult(device, rssi, scanRecord);
        if (peripheralFilters != null)
        {
            for (UUPeripheralFilter filter : peripheralFilters)
            {
                UUPeripheralFilter.Result result = filter.shouldDiscoverPeripheral(peripheral);
                if (result == UUPeripheralFilter.Result.IgnoreForever)
                {
                    ignoredForever.add(device.getAddress());
                    return;
                }
                else if (result == UUPeripheralFilter.Result.IgnoreOnce)
                {
                    return;
                }
            }
        }

        Listener l = listener;
        if (l != null)
        {
            l.onPeripheralFound(this, peripheral);
        }
    }

    @Nullable
    private BluetoothLeScanner getLeScanner()
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    @NonNull
    private static ArrayList<ScanFilter> buildScanFilters(@Nullable UUID[] serviceUuids)
    {
        ArrayList<ScanFilter> filters = new ArrayList<>();
        if (serviceUuids != null)
        {
            for (UUID uuid : serviceUuids)
            {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }

        return filters;
    }

    @NonNull
    private static ScanSettings defaultScanSettings()
    {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }
}
