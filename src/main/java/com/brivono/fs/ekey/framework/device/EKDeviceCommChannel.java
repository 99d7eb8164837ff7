package com.brivono.fs.ekey.framework.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.core.EKSession;

import java.util.ArrayList;

import supra.framework.SPMetric;

import uu.toolbox.logging.UULog;

/**
 * The EKDeviceCommChannel represents a Bluetooth interface to an eKey device.
 *
 * Concrete implementations of the EKDeviceCommChannel class provide the actual interface for communicating
 * with the device.
 */
public abstract class EKDeviceCommChannel implements EKSession {
  protected final Context context;
  private final EKDeviceCommChannelType commChannelType;
  /**
   * Set only by interrupt() and never cleared in this class, so an interrupted channel stays
   * interrupted. It is read and written under this object's lock.
   */
  private boolean interruptRequested;

  protected final BluetoothDevice device;

  protected EKDeviceCommChannel(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull EKDeviceCommChannelType type) {
    this.context = context;
    this.device = device;
    this.commChannelType = type;
  }

  public interface CommChannelDelegate {
    /**
     * Called after the bluetooth comm channel establishes a connection with the device.
     * @param channel the channel
     */
    void onConnected(@NonNull EKDeviceCommChannel channel);

    /**
     * Called if the bluetooth comm channel fails to connect to the device, or disconnects.
     * @param channel is the channel
     * @param error is the error which caused the disconnection
     */
    void onDisconnected(@NonNull EKDeviceCommChannel channel, @Nullable EKError error);
  }

  public interface RxPeekDelegate {

    /**
     * Allows a command to customize when enough data is read.
     * @param buffer is the buffer of data read thus far
     * @return true if more data should be read, and false otherwise
     */
    boolean shouldKeepReading(@NonNull byte[] buffer);
  }

  public interface CommChannelDataDelegate {
    /**
     * Called after a request to send a packet has completed.
     * @param channel is the channel
     * @param packet is the response packet
     * @param error is an error object
     */
    void onComplete(@NonNull EKDeviceCommChannel channel, @Nullable byte[] packet, @Nullable EKError error);
  }

  public enum State {
    Connecting, Connected, Disconnecting, Disconnected
  }

  // Abstract methods concrete subclasses must implement ------------------------------------------

  /**
   * Initiates a connection to the device.
   * @param timeoutInMillis is the connect timeout
   * @param delegate for receiving connection state events
   */
  public abstract void connect(long timeoutInMillis, @NonNull CommChannelDelegate delegate);

  /**
   * Disconnects from the device.
   */
  public abstract void disconnect();

  /**
   * Queues a command to the device.
   * @param data is the command data
   */
  public abstract void queueCommand(@NonNull byte[] data);

  /**
   * Sends a command to the device.
   * @param data              the packet of data being transmitted.
   * @param rxTimeoutInMillis is the response timeout.
   * @param rxPeekDelegate is notified as data trickles in from the reception buffer.
   */
  public abstract void sendCommand(@NonNull byte[] data, int payloadSize, @Nullable RxPeekDelegate rxPeekDelegate, long rxTimeoutInMillis, long interCharTimeoutInMillis, @NonNull CommChannelDataDelegate dispatcher);

  /**
   * Subclasses must never return null.
   */
  @NonNull
  public abstract State getConnectionState();

  /**
   * Gets the number of times a connection has been attempted.
   * @return the number of attempts
   */
  protected abstract int getConnectAttempts();

  // Other methods --------------------------------------------------------------------------------

  @NonNull
  public EKDeviceCommChannelType getCommChannelType() {
    return commChannelType;
  }

  /**
   * The base class returns a new empty list on each call and resetMetrics does nothing. Subclasses
   * override both to report their own metrics.
   */
  @NonNull
  protected ArrayList<SPMetric> getMetrics() {
    return new ArrayList<>();
  }

  protected void resetMetrics() {
    // do nothing
  }

  @NonNull
  @Override
  public String getSessionId() {
    // The id is the Bluetooth device address, so two channels to the same device share one id. The
    // coordinator relies on this to spot a device that already has an active session.
    return device.getAddress();
  }

  /**
   * The flag is set before disconnect(), so code that reacts to the disconnect already sees
   * isInterrupted() as true. disconnect() runs while this object's lock is held.
   */
  public synchronized void interrupt() {
    UULog.debug(getClass(), "interrupt", " ********* INTERRUPTING COMM CHANNEL ********* ");
    this.interruptRequested = true;
    disconnect();
  }

  protected synchronized boolean isInterrupted() {
    return interruptRequested;
  }

  /**
   * delegate may be null; it is passed on unchanged.
   */
  protected void notifyConnected(@Nullable CommChannelDelegate delegate) {
    CommChannelNotifier.notifyConnected(delegate, this);
  }

  protected void notifyDisconnected(@Nullable CommChannelDelegate delegate, @Nullable EKError disconnectError) {
    CommChannelNotifier.notifyDisconnected(delegate, this, disconnectError);
  }

  /**
   * onComplete is called only when delegate is non-null. Any exception it throws is logged and
   * dropped, so a failing listener cannot break the channel's own flow.
   */
  protected void safeNotify(@Nullable CommChannelDataDelegate delegate, @Nullable byte[] packet, @Nullable EKError error) {
    try {
      if (delegate != null) { delegate.onComplete(this, packet, error); }
    } catch (Exception ex) {
      UULog.error(getClass(), "safeNotify", ex);
    }
  }
}
