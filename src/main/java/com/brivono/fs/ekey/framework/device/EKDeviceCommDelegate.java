package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;

/**
 * Receives coordinator progress for one device operation. onDeviceOperationCompleted carries the
 * outcome both for errors before any connection and for finished sessions, so callers should wait
 * for it rather than for the connection callbacks.
 */
public interface EKDeviceCommDelegate {
  /**
   * Called when a communication channel to an eKEY device is found.
   * @param channel is the comm channel
   */
  default void onCommChannelFound(@NonNull EKDeviceCommChannel channel) { }

  /**
   * Called after an RP link is established with the device.
   * @param channel is the comm channel
   */
  default void onRPLinkEstablished(@NonNull EKDeviceCommChannel channel) { }

  /**
   * Called after a link with the device is established.
   * @param channel is the comm channel
   */
  default void onDeviceLinkEstablished(@NonNull EKDeviceCommChannel channel) { }

  /**
   * Called when a device operation has completed.
   * @param summary is the session summary
   */
  void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary);

  /**
   * Called to notify an app that EKDeviceCommCoordinator has connected to the device through bluetooth.
   * @param commChannel is the bluetooth interface to the device
   */
  default void onCommChannelConnected(@NonNull EKDeviceCommChannel commChannel) { }

  /**
   * Called when a direct key device operation has started.
   */
  default void onDirectKeyDeviceOperationStarted() { }
}
