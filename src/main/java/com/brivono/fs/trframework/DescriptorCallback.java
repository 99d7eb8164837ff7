/*
 * Receives the peripheral and GATT descriptor of a descriptor event, together with a
 * ConnectionError that may be null.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import uu.toolbox.bluetooth.UUPeripheral;

interface DescriptorCallback
{
	void onDescriptorEvent(@NonNull UUPeripheral device, @NonNull BluetoothGattDescriptor descriptor, @Nullable ConnectionError error);
}
