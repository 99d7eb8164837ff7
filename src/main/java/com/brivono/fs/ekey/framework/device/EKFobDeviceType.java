/*
 * Maps a comm channel to one of the known fob models, returning Unknown for a null channel and for
 * every case that does not match.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.device.btle.EKBtleCommChannel;
import com.brivono.fs.ekey.framework.device.classic.EKSppCommChannel;
import com.brivono.fs.ekey.framework.device.classic.EKSppDevice;

/**
 * Fob device types.
 */
public enum EKFobDeviceType
{
    Unknown,
    RovingFob,
    SupraFob2,
    SupraFob3,
    SupraFob4;

    // package methods ---------------------------------------------------------

    /**
     * create a fob device type instance from comm channel
     */
    @NonNull
    static EKFobDeviceType fromChannel(@Nullable EKDeviceCommChannel channel)
    {
        if (channel == null)
        {
            return Unknown;
        }
        EKDeviceCommChannelType channelType = channel.getCommChannelType();
        // The concrete channel class chooses the path. A BLE channel whose type is Fob is always
        // reported as SupraFob4. A classic SPP channel needs its attached device's own type to
        // tell SupraFob2 from SupraFob3.
        if (channel instanceof EKBtleCommChannel)
        {
            if (channelType == EKDeviceCommChannelType.Fob)
            {
                return SupraFob4;
            }
        }
        else if (channel instanceof EKSppCommChannel)
        {
            if (channelType == EKDeviceCommChannelType.Fob)
            {
                EKSppDevice sppDevice = ((EKSppCommChannel)channel).getSppDevice();
                // A missing SPP device or device type falls through to Unknown instead of
                // throwing.
                if (sppDevice != null)
                {
                    EKSppDevice.SppDeviceType sppDeviceType = sppDevice.getDeviceType();
                    if (sppDeviceType != null)
                    {
                        switch (sppDeviceType)
                        {
                            case SupraFob2:
                                return SupraFob2;
                            case SupraFob3:
                                return SupraFob3;
                            // Other SPP device types end at the final Unknown, and RovingFob is
                            // never returned by this method.
                            default:
                                // fall out of case
                                break;
                        }
                    }
                }
            }
        }
        return Unknown;
    }
}
