package com.brivono.fs.trframework;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import uu.toolbox.bluetooth.UUBluetoothScanner;

/**
 * This class is used to receive BLE advertisements delivered from a pending intent scan.
 */
@SuppressWarnings("WeakerAccess")
@TargetApi(26)
abstract class AbstractPassiveScanReceiver extends BroadcastReceiver {

    /**
     * Retrieves the bluetooth scanner object from the custom classes.
     * @param context the context for the app.
     * @return the scanner to hand the results to, or null if there is none.
     */
    @Nullable
    protected abstract UUBluetoothScanner getScanner(@NonNull final Context context);

    /**
     * This method is called when we get a notification that a broadcast has been received
     * @param context the context for the app that was sent in
     * @param intent the intent that was specified
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every exception is logged here, so nothing thrown while handling a broadcast leaves the
        // receiver.
        try {
            TRLog.logDebug(getClass(), "onReceived", "Got a BLE advertisement from a receiver: " + this);
            TRLog.debugIntent(getClass(), "onReceived", "", intent);

            // Only intents carrying a scan callback type hold scan results
            int callbackType = intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1);
            // -1 is the fallback for a missing extra, so this branch runs only for scan
            // broadcasts.
            if (callbackType != -1) {
                TRLog.logDebug(getClass(), "onReceived", "Passive background scan callback type: " + callbackType);
                // The list can be null if the extra is absent; it is handed to the scanner
                // unchanged.
                ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
                UUBluetoothScanner scanner = getScanner(context);
                if (scanner != null) {
                    scanner.handleScanResults(scanResults);
                } else {
                    // With no scanner to take the results, the pending intent scan is stopped so
                    // deliveries to this receiver end.
                    cancelPendingScan(context);
                }
            }
        } catch (Exception e) {
            TRLog.logError(DKPassiveScanReceiver.class, "onReceive", e);
        }
    }

    /**
     * stopScan only finds a scan started with an equal PendingIntent. The intent is rebuilt from
     * this receiver's class, so it must match the one used to start the scan.
     */
    private void cancelPendingScan(@NonNull final Context context) {
        try {
            // The manager, adapter and scanner can each be null when Bluetooth is unavailable, so
            // each is checked before use.
            final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                final BluetoothAdapter adapter = manager.getAdapter();
                if (adapter != null) {
                    final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        TRLog.logDebug(getClass(), "cancelPendingIntentScan", "Cancelling pending intent scan");
                        scanner.stopScan(UUBluetoothScanner.createScanPendingIntent(context, getClass()));
                    }
                }
            }
        } catch (Exception e) {
            TRLog.logError(AbstractPassiveScanReceiver.class, "cancelPendingIntentScan", e);
        }
    }

}
