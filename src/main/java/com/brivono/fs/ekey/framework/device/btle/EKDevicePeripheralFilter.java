/*
 * Scanner filter that keeps only EKDevicePeripheral instances whose advertised services gave a
 * known channel type; every other peripheral is ignored for good, so it is not offered again.
 */
package com.brivono.fs.ekey.framework.device.btle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.device.EKDeviceCommChannelType;

import uu.toolbox.bluetooth.UUPeripheral;
import uu.toolbox.bluetooth.UUPeripheralFilter;

public class EKDevicePeripheralFilter implements UUPeripheralFilter
{
    @Override
    public Result shouldDiscoverPeripheral(@NonNull UUPeripheral peripheral)
    {
        if (peripheral instanceof EKDevicePeripheral)
        {
            EKDevicePeripheral ekPeripheral = (EKDevicePeripheral) peripheral;
            if (ekPeripheral.getCommChannelType() == EKDeviceCommChannelType.Unknown)
            {
                return Result.IgnoreForever;
            }
        }
        else
        {
            // Any other UUPeripheral subtype cannot be classified here, so it is dropped as well.
            return Result.IgnoreForever;
        }

        // Reached for an EKDevicePeripheral classed as Direct or Fob, and also for one with a null
        // type, since null is not equal to Unknown.
        return Result.Discover;
    }
}
