package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

/**
 * Reads the state of the phone's Bluetooth adapter.
 */
final class BluetoothUtils {

    private BluetoothUtils() {
    }

    @Nullable
    static BluetoothAdapter getAdapter(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * True when the phone has Bluetooth Low Energy and an adapter.
     */
    static boolean isSupported(@Nullable Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(context) != null;
    }

    /**
     * The adapter state (BluetoothAdapter.STATE_*), or null when there is no adapter.
     */
    @Nullable
    static Integer getState(@Nullable Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null ? adapter.getState() : null;
    }
}
