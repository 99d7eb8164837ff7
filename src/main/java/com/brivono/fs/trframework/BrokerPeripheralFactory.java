/*
 * Builds a BrokerPeripheral from each device, signal strength and raw scan record given to it.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class BrokerPeripheralFactory implements PeripheralFactory<BrokerPeripheral>
{
	@NonNull
	@Override
	public BrokerPeripheral createPeripheral(@NonNull BluetoothDevice device, int rssi, @Nullable byte[] scanRecord)
	{
		return new BrokerPeripheral(device, rssi, scanRecord);
	}
}
