/*
 * Classifies a comm channel by its transport. fromChannel sorts BTLE channels into Btle or
 * BtleWwwor, SPP channels into Spp, and null or any other channel into Unknown. isBtle treats the
 * two BTLE kinds as one group.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.device.btle.EKBtleCommChannel;
import com.brivono.fs.ekey.framework.device.classic.EKSppCommChannel;

public enum EKDeviceCommChannelTransportType {
    Unknown,
    Btle,
    BtleWwwor,
    Spp;

    @NonNull
    static EKDeviceCommChannelTransportType fromChannel(@Nullable EKDeviceCommChannel channel) {
        if (channel == null) {
            return Unknown;
        }
        if (channel instanceof EKBtleCommChannel) {
            EKBtleCommChannel btleChannel = (EKBtleCommChannel) channel;
            // A BTLE channel whose didUseWwor() returns true maps to BtleWwwor, which isBtle still
            // counts as BTLE.
            if (btleChannel.didUseWwor()) {
                return BtleWwwor;
            }
            return Btle;
        }
        if (channel instanceof EKSppCommChannel) {
            return Spp;
        }
        return Unknown;
    }

    public boolean isBtle() {
        switch (this) {
            case Btle:
            case BtleWwwor:
                return true;
            default:
                return false;
        }
    }
}
