/*
 * Carries commands to a key box over Bluetooth LE GATT and collects its responses as a concrete
 * comm channel. connect drives a callback chain: link up, an optional sleep and priority request,
 * service discovery, a choice between the WWOR and the plain service, a lookup of four
 * characteristics and enabling notifications, while a watchdog turns any stall into a disconnect.
 * sendCommand then writes the command either as indexed 18-byte packets with bitmap-driven resends
 * or as legacy 20-byte chunks bracketed by status writes, and rebuilds the reply from
 * notifications into receiveBuffer. Packet bitmaps, the one pending response delegate and
 * lastError are shared across these callbacks, and failures while connecting or in acknowledged
 * writes end in disconnectChannel.
 */
package com.brivono.fs.ekey.framework.device.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannel;
import com.brivono.fs.trframework.BitConverter;
import com.brivono.fs.trframework.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import supra.framework.SPMetric;

import uu.toolbox.bluetooth.UUBluetooth;
import uu.toolbox.bluetooth.UUBluetoothError;
import uu.toolbox.bluetooth.UUCharacteristicDelegate;
import uu.toolbox.bluetooth.UUConnectionDelegate;
import uu.toolbox.bluetooth.UUPeripheral;
import uu.toolbox.bluetooth.UUPeripheralErrorDelegate;
import uu.toolbox.core.UUData;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

/**
 * Implementation of comm channel based on BTLE.
 */
public class EKBtleCommChannel extends EKDeviceCommChannel {

    /**
     * Static and shared by every channel; logDebug and logError print nothing unless this is true,
     * and it defaults to false.
     */
    private static boolean logEnabled;

    /**
     * Wrapper around the GATT connection; all reads, writes, notify subscriptions and its own
     * timers go through it.
     */
    private final EKDevicePeripheral peripheral;
    /**
     * Delegate from the latest connect call, kept so that later callbacks (setup completion,
     * disconnects started by watchdogs) can report to it.
     */
    private EKDeviceCommChannel.CommChannelDelegate commDelegate;
    /**
     * Set only when disconnectChannel starts an orderly teardown of a live link, and cleared in
     * onDisconnected; while true, further disconnectChannel calls return at once.
     */
    private boolean disconnecting;
    /**
     * Both timeouts come from the latest sendCommand; queueCommand reuses whatever values the
     * previous sendCommand left.
     */
    private long writeTimeout;
    private long receiveTimeout;
    /**
     * One-shot receiver of the next complete response; deliverBrokerResponse clears it before
     * calling it, so each command gets at most one answer.
     */
    private BrokerResponseDelegate brokerDelegate;
    /**
     * Error recorded by disconnectChannel; onDisconnected reports it in preference to the
     * Bluetooth stack's own error, so a timeout is not hidden by a generic link error.
     */
    private EKError lastError;

    /**
     * Chosen by selectService on every discovery and read by the send, receive and status paths;
     * it stays true until a discovery finds no WWOR service.
     */
    private boolean usesWwor = true;
    /**
     * Response bytes with one spare leading byte at index 0, which stripHeader drops before
     * delivery.
     */
    private byte[] receiveBuffer;
    /**
     * Private copy of the command being sent, kept so that missed packets can be rebuilt from it
     * on a resend.
     */
    private byte[] commandBytes;
    /**
     * Last 16-bit status: the value read from the TX status characteristic, or the value this side
     * last wrote with writeStatus.
     */
    private int statusValue;
    /**
     * Reset to 0 before each send; receivePacket reads 0 as "first packet of a new response" and
     * allocates a fresh buffer.
     */
    private int receivedByteCount;
    /**
     * Bit n is set once packet n of the current response has arrived; the value is written back to
     * the box when asking for missing packets.
     */
    private int receivedPacketBitmap;

    /**
     * These timeouts, unlike the watchdog timeout passed to connect, go straight to
     * UUBluetooth.connectPeripheral and also bound service discovery, notify setup and disconnect.
     */
    private long connectTimeout = 10 * 1000;
    private long disconnectTimeout = 10 * 1000;
    /**
     * Blocking pause between link-up and service discovery; 0 or less skips it.
     */
    private long postConnectSleepMs = 500;
    /**
     * When true, a high-priority connection request is made before service discovery; discovery
     * goes ahead whether or not that request succeeds.
     */
    private boolean requestHighPriority = true;

    /**
     * Filled by selectService and findCharacteristics on each discovery. RX characteristics are
     * written by this side and TX characteristics are notified by the box.
     */
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic txStatusCharacteristic;
    private BluetoothGattCharacteristic txBufferCharacteristic;
    private BluetoothGattCharacteristic rxStatusCharacteristic;
    private BluetoothGattCharacteristic rxBufferCharacteristic;

    /**
     * Connection-phase timings, attempt counts and packet counters, all reported by getMetrics and
     * cleared together by resetMetrics at the start of every connect.
     */
    private final SPMetric bleConnectTimeMetric              = new SPMetric("bleConnectTime");
    private final SPMetric serviceDiscoveryTimeMetric        = new SPMetric("serviceDiscoveryTime");
    private final SPMetric characteristicSetupTimeMetric     = new SPMetric("characteristicSetupTime");
    private final SPMetric disconnectTimeMetric              = new SPMetric("disconnectTime");
    private final SPMetric bleConnectAttemptsMetric          = new SPMetric("bleConnectAttempts");
    private final SPMetric serviceDiscoveryAttemptsMetric    = new SPMetric("serviceDiscoveryAttempts");
    private final SPMetric characteristicSetupAttemptsMetric = new SPMetric("characteristicSetupAttempts");
    private final SPMetric txTotalPacketsMetric              = new SPMetric("txTotalPackets");
    private final SPMetric rxTotalPacketsMetric              = new SPMetric("rxTotalPackets");
    private final SPMetric txRetryPacketsMetric              = new SPMetric("txRetryPackets");
    private final SPMetric txMissedPacketRequestMetric       = new SPMetric("txMissedPacketRequestCount");
    private final SPMetric rxMissedPacketRequestMetric       = new SPMetric("rxMissedPacketRequestCount");

    // ********************************************* PUBLIC **************************************************************** //

    /**
     * @param context Android Application context.
     * @param peripheral Peripheral device to use.
     */
    public EKBtleCommChannel(@NonNull Context context, @NonNull EKDevicePeripheral peripheral) {
        // The base class gets the raw Bluetooth device and channel type from the peripheral, so
        // both always describe the same device.
        super(context, peripheral.getBluetoothDevice(), peripheral.getCommChannelType());
        this.peripheral = peripheral;
    }

    /**
     * @return true if device used what WWOR protocol to talk, false if not.
     */
    public boolean didUseWwor() {
        // Reflects the service chosen by the latest discovery; before any discovery it returns
        // true.
        return usesWwor;
    }

    /**
     * Sends the command split into packets. When resending, only the packets whose bit is not set
     * in the given bitmap of packets received by the box are sent again.
     */
    private void sendPackets(boolean determineMissedPackets, int missedPackets) {
        // totalPackets is the index of the last packet, not a count. For 45 bytes: 45 / 18 = 2
        // with remainder 9, so indices 0 to 2. For 36 bytes: 36 / 18 = 2 with no remainder, so the
        // index drops to 1. An empty command gives -1, and no packet is built.
        int totalPackets = commandBytes.length / 18;
        if (commandBytes.length % 18 == 0) {
            totalPackets--;
        }

        byte[] buffer;
        int dataLength;

        if (determineMissedPackets) {
            logDebug("sendNextBytes", "Re-sending over packets due to packets lost. Packets received by box: %d (%s)", missedPackets
                     , StringTools.toBinary(missedPackets));
        }

        // Every packet is built up front, and transmitPackets then writes them one by one through
        // the write callbacks.
        ArrayList<byte[]> packets = new ArrayList<>();
        for (int i = 0; i <= totalPackets; i++) {
            // On a resend, missedPackets is the box's bitmap of packets it already has, so only
            // indices whose bit is clear are rebuilt. With bitmap 5 (binary 101) and three
            // packets, only packet 1 goes out.
            if ( (determineMissedPackets == false) || (((missedPackets & (1 << i)) == 0)) ) {
                byte[] data;
                dataLength = commandBytes.length;
                // Two-byte header on every packet: byte 0 holds the low 8 bits of the whole
                // command length, and byte 1 holds length bits 8 to 11 in its low nibble and the
                // packet index in its high nibble. For 300 bytes, packet 2: byte 0 is 0x2C and
                // byte 1 is 0x21.
                int byte1 = dataLength & 0xFF;
                int byte2 = (dataLength >> 8) & 0xF | ((i) << 4);
                int offset = i * 18;
                // Each packet except the last is a full 20 bytes (2 header plus 18 payload). The
                // last carries only the remainder: for 45 bytes, packet 2 starts at offset 36 and
                // is 9 + 2 = 11 bytes.
                if (commandBytes.length > (i + 1) * 18) {
                    data = new byte[20];
                    buffer = new byte[18];
                } else {
                    data = new byte[commandBytes.length - offset + 2];
                    buffer = new byte[commandBytes.length - i * 18];
                }

                BitConverter.putUInt8(data, 0, byte1);
                BitConverter.putUInt8(data, 1, byte2);

                BitConverter.copyBytes(commandBytes, offset, data, 2, buffer.length);
                logDebug("sendNextBytes", "Sending next bytes: %s", UUString.byteToHex(data));

                packets.add(data);
                // Resent packets are counted apart from first sends, so retries can be seen in the
                // metrics.
                if (determineMissedPackets) {
                    txRetryPacketsMetric.increment();
                } else {
                    txTotalPacketsMetric.increment();
                }
            }
        }

        // The response tracking is cleared before writing, because a reply can start arriving as
        // soon as the box has the last packet.
        receivedByteCount = 0;
        receivedPacketBitmap = 0;
        // The 10 s timer is restarted by each arriving response packet; if it expires,
        // requestMissedPackets asks the box to resend.
        startMissingPacketTimer(); // timer if broker does not get all packets or reply that it has.
        transmitPackets(packets);
    }

    // ********************************************* DELEGATES ************************************************************* //

    private interface BrokerResponseDelegate {
        void onResponse(@Nullable EKError error, @Nullable byte[] data);
    }

    private interface VoidDelegate {
        void onComplete();
    }

    /**
     * Writes the given status value to the RX status characteristic, then runs onComplete.
     */
    private void writeStatus(int status, @NonNull Runnable onComplete) {
        // The legacy path relies on statusValue holding what was written: 1 marks the start of a
        // command and 2 marks the end.
        statusValue = status;
        byte[] statusBytes = new byte[2];
        BitConverter.putUInt16(0, statusBytes, 0, status);
        // An acknowledged write. runIfWritten disconnects with SendIoError on failure, so
        // onComplete runs only after a successful write.
        peripheral.writeCharacteristic(rxStatusCharacteristic, statusBytes, writeTimeout
                , (peripheral1, characteristic, error) -> runIfWritten(onComplete, peripheral1, characteristic, error));
    }

    private void startConnectWatchdog(long connectTimeout) {
        // Covers the whole connect sequence; only notifyConnected or disconnectChannel (through
        // cancelAllTimers) stops it, and on expiry the channel disconnects with
        // BluetoothConnectTimeout.
        UUTimer.startTimer(connectWatchdogName(), connectTimeout, null, (uuTimer, o) -> onConnectWatchdog(uuTimer, o));
    }

    // ******************************************** OVERRIDES ********************************************************** //

    /**
     * See description in {@link EKDeviceCommChannel#connect(long, EKDeviceCommChannel.CommChannelDelegate)}
     */
    @Override
    public void connect(long timeoutMs, @NonNull EKDeviceCommChannel.CommChannelDelegate delegate) {
        // ensure no metrics left over.
        resetMetrics();

        // save out for later use
        commDelegate = delegate;

        // get rid of all timers out there.
        peripheral.cancelAllTimers();

        // The watchdog uses the caller's timeoutMs, while the connect call below uses the
        // connectTimeout field; either can end the attempt.
        startConnectWatchdog(timeoutMs); // timer to "give up"

        // reset last error.
        lastError = null;

        // start connect time metric
        bleConnectTimeMetric.startBlock();
        // With resetMetrics called just above, the attempt count for a fresh connect is 1.
        bleConnectAttemptsMetric.increment();

        // The last step of this chain is onCharacteristicsSetup, which calls notifyConnected;
        // onDisconnected below handles both failed attempts and later drops of a live link.
        UUBluetooth.connectPeripheral(context, peripheral, false
                , connectTimeout, disconnectTimeout, new UUConnectionDelegate() {

                    private void discoverServicesAfterPriority() {
                        // An interrupted session returns without tearing anything down, so the
                        // connect watchdog is still running and will end the attempt if nothing
                        // else does.
                        if (isInterrupted()) {
                            logDebug("onConnected", "Session has been interrupted after setting up connection, aborting connection");
                            return;
                        }

                        discoverServices(connectTimeout);
                    }

                    @Override
                    public void onConnected(@NonNull UUPeripheral p) {
                        // end BLE connect metric
                        bleConnectTimeMetric.end();

                        // if we are interrupted, be silent.
                        if (isInterrupted()) {
                            logDebug("onConnected", "Session has been interrupted, aborting connection");
                            return;
                        }

                        // if we have a post connect sleep, do this now.
                        if (postConnectSleepMs > 0) {
                            logDebug("onConnected", "Sleeping for " + postConnectSleepMs + " after a successful connect.");

                            // Sleeps on the callback thread, so no other connection callback in
                            // this chain runs during the pause.
                            UUThread.safeSleep("onServicesDiscovered", postConnectSleepMs);
                            if (isInterrupted()) {
                                logDebug("onConnected", "Session has been interrupted after post connect sleep, aborting connection");
                                return;
                            }
                        }

                        // The method reference keeps the interrupt check in front of discovery,
                        // after the priority request finishes.
                        requestPriorityThen(requestHighPriority, this::discoverServicesAfterPriority);
                    }

                    @Override
                    public void onDisconnected(@NonNull UUPeripheral p, @Nullable UUBluetoothError error) {
                        // flag that we are no longer disconnecting
                        disconnecting = false;

                        logDebug("connect.onDisconnected", "Peripheral %s was disconnected, error: %s", p.getName(), UUString.safeToString(error));

                        // Order of precedence: an error stored by disconnectChannel, then the
                        // stack's error code wrapped in EKError, and otherwise null for a clean
                        // disconnect.
                        EKError ekError;

                        // first check if we have a prior error set
                        if (lastError != null) {
                            ekError = lastError;
                            logDebug("connect.onDisconnected", "Error already set to: %s", UUString.safeToString(ekError));
                        } else {
                            ekError = null;
                            // we had no prior error, check if this is a uu err, if so, translate it
                            if (error != null) {
                                // The numeric raw value of the Bluetooth error code is reused
                                // directly as the EKError code.
                                ekError = new EKError(error.getErrorCode().getRawValue());
                                logDebug("connect.onDisconnected", "Translated error: %s", UUString.safeToString(ekError));
                            }
                        }

                        // end disconnect metric
                        disconnectTimeMetric.end();

                        // notify our delegate
                        notifyDisconnected(delegate, ekError);
                    }
                });
    }

    @Override
    protected int getConnectAttempts() {
        // The metric count is cast to int; it holds the connect calls made since the last
        // resetMetrics.
        return (int) bleConnectAttemptsMetric.getCount();
    }

    /**
     * See description in {@link EKDeviceCommChannel#disconnect()}
     */
    @Override
    public void disconnect() {
        // Passing no error lets onDisconnected report a clean disconnect, unless the stack
        // supplies an error.
        disconnectChannel(null);
    }

    @Override
    @NonNull
    public State getConnectionState() {
        try {
            // Maps the peripheral's state one to one; an exception, or a value with no matching
            // case, gives Disconnected.
            UUPeripheral.ConnectionState s = peripheral.getConnectionState(context);
            switch (s) {
                case Connected:
                    return State.Connected;

                case Connecting:
                    return State.Connecting;

                case Disconnected:
                    return State.Disconnected;

                case Disconnecting:
                    return State.Disconnecting;
            }
        } catch (Exception ex) {
            logError("getConnectionState", ex);
        }

        return State.Disconnected;
    }

    @Override
    @NonNull
    protected ArrayList<SPMetric> getMetrics() {
        // A fresh list on each call, filled with the same metric objects, so callers see live
        // values.
        ArrayList<SPMetric> metricsList = new ArrayList<SPMetric>();

        // time metrics
        metricsList.add(bleConnectTimeMetric);
        metricsList.add(serviceDiscoveryTimeMetric);
        metricsList.add(characteristicSetupTimeMetric);
        metricsList.add(disconnectTimeMetric);

        // number of attempts metrics
        metricsList.add(bleConnectAttemptsMetric);
        metricsList.add(serviceDiscoveryAttemptsMetric);
        metricsList.add(characteristicSetupAttemptsMetric);

        // tx/rx metrics
        metricsList.add(txTotalPacketsMetric);
        metricsList.add(rxTotalPacketsMetric);
        metricsList.add(txRetryPacketsMetric);
        metricsList.add(txMissedPacketRequestMetric);
        metricsList.add(rxMissedPacketRequestMetric);

        return metricsList;
    }

    @Override
    protected void notifyConnected(@Nullable EKDeviceCommChannel.CommChannelDelegate delegate) {
        logDebug("notifyConnected", "Session Started for %s", peripheral.getName());
        // The connect watchdog is cancelled here, so a completed setup is never torn down by a
        // late timeout.
        cancelAllTimers();
        super.notifyConnected(delegate);
    }

    @Override
    protected void notifyDisconnected(@Nullable EKDeviceCommChannel.CommChannelDelegate delegate, @Nullable EKError error) {
        // Stops missing-packet and connect timers so they cannot fire against a channel that is
        // already closed.
        cancelAllTimers();

        super.notifyDisconnected(delegate, error);
    }

    @Override
    public void queueCommand(@NonNull byte[] command) {
        // Clearing the delegate means any response to this command is rebuilt but handed to no
        // one, and no receive watchdog is started.
        brokerDelegate = null;
        startSend(command);
    }

    @Override
    public void resetMetrics() {
        // time metrics
        bleConnectTimeMetric.reset();
        serviceDiscoveryTimeMetric.reset();
        characteristicSetupTimeMetric.reset();
        disconnectTimeMetric.reset();

        // number of attempts metrics
        bleConnectAttemptsMetric.reset();
        serviceDiscoveryAttemptsMetric.reset();
        characteristicSetupAttemptsMetric.reset();

        // tx/rx metrics
        txTotalPacketsMetric.reset();
        rxTotalPacketsMetric.reset();
        txRetryPacketsMetric.reset();
        txMissedPacketRequestMetric.reset();
        rxMissedPacketRequestMetric.reset();
    }

    @Override
    public void sendCommand(@NonNull byte[] command, int expectedResponseLengthBytes, @Nullable EKDeviceCommChannel.RxPeekDelegate rxPeekDelegate
            , long writeTimeout, long receiveTimeout, @NonNull EKDeviceCommChannel.CommChannelDataDelegate delegate) {

        // Kept in fields because the write callbacks, resends and the receive watchdog all read
        // them later.
        this.writeTimeout = writeTimeout;
        this.receiveTimeout = receiveTimeout;

        // Adapts the internal (error, data) callback to the public delegate, which also gets this
        // channel; data has already had its leading byte stripped.
        beginCommand(command, (err, data) -> delegate.onComplete(EKBtleCommChannel.this, data, err));
    }

    // ********************************************* PRIVATE *************************************************************** //

    private boolean isConnected() {
        // Only the exact Connected state counts; Connecting and Disconnecting are treated as not
        // connected.
        return peripheral.getConnectionState(context) == UUPeripheral.ConnectionState.Connected;
    }

    @NonNull
    private String connectWatchdogName() {
        // Timer names include the device address, so several channels can run their own timers
        // side by side.
        return String.format(Locale.US, "NoCancel_%s_CommSetupWatchdog", peripheral.getAddress());
    }

    private void onConnectWatchdog(UUTimer timer, Object o) {
        // Fires only if the connect chain has not reached notifyConnected or a disconnect before
        // the watchdog timeout.
        disconnectChannel(errorFromCode(EKErrorCode.BluetoothConnectTimeout));
    }

    private static void notifyBrokerResponse(@Nullable BrokerResponseDelegate delegate
            , @Nullable EKError error, @Nullable byte[] data) {
        // Exceptions thrown by the delegate are caught and logged, so they never reach the
        // Bluetooth callback that called this.
        try {
            if (delegate != null) {
                delegate.onResponse(error, data);
            } else {
                logDebug("safeNotify.brokerResponseDelegate", " **** WARNING **** Broker response and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logError("safeNotify.brokerResponseDelegate", ex);
        }
    }

    private static void notifyVoidDelegate(@Nullable VoidDelegate delegate) {
        try {
            if (delegate != null) {
                delegate.onComplete();
            }
        } catch (Exception ex) {
            logError("safeNotify.voidDelegate", ex);
        }
    }

    /**
     * Optionally requests high connection priority, then notifies the delegate.
     */
    private void requestPriorityThen(boolean highPriority, @Nullable VoidDelegate delegate) {
        if (highPriority) {
            // The success flag is ignored; discovery follows whether or not the higher priority
            // was granted.
            peripheral.requestHighPriority((p, success) -> notifyVoidDelegate(delegate));
        } else {
            notifyVoidDelegate(delegate);
        }
    }

    private static void logDebug(@NonNull String tag, @NonNull String msg, Object... args) {
        if (logEnabled) {
            // The message is formatted with Locale.US only when an argument array is present.
            if (args != null) {
                msg = String.format(Locale.US, msg, args);
                UULog.debug(EKBtleCommChannel.class, tag, msg);
            } else {
                UULog.debug(EKBtleCommChannel.class, tag, msg);
            }
        }
    }

    private static void logError(@NonNull String tag, @NonNull Exception ex) {
        if (logEnabled) {
            UULog.error(EKBtleCommChannel.class, tag, ex);
        }
    }

    private static EKError errorFromCode(int code) {
        return new EKError(code);
    }

    /**
     * Only the TX status notifications are turned off here; the delegate runs once that finishes,
     * with any error, and disconnectChannel then drops the link regardless.
     */
    private void disableNotifications(@NonNull UUPeripheral peripheral, long timeout, @NonNull UUPeripheralErrorDelegate delegate) {
        // unsubscribe from TX Status Notify
        setNotifyState(peripheral, txStatusCharacteristic, timeout, false, (p, c, e) -> {},
            (p1, e1) -> delegate.onComplete(peripheral, e1));
    }

    @NonNull
    private String missingPacketTimerName() {
        // Name shared by start and cancel, so restarting replaces the earlier missing-packet timer
        // for this device.
        return String.format(Locale.US, "%s_MissingPacketTimer", peripheral.getAddress());
    }

    private void startMissingPacketTimer() {
        logDebug("kickMissingPacketTimer", "Kicking missing packet timer");
        // 10 000 ms of silence while a send or receive is in progress triggers a request for
        // missing packets.
        UUTimer.startTimer(missingPacketTimerName(), 10000, null, (uuTimer, o) -> onMissingPacketTimer(uuTimer, o));
    }

    private void cancelMissingPacketTimer() {
        logDebug("cancelMissingPacketTimer", "Cancelling missing packet timer");
        UUTimer.cancelActiveTimer(missingPacketTimerName());
    }

    private void onMissingPacketTimer(UUTimer timer, Object o) {
        // Covers both directions: packets this side sent but were never acknowledged, and response
        // packets that never arrived.
        requestMissedPackets();
    }

    private void onTxBufferChanged(@NonNull UUPeripheral peripheral, @NonNull BluetoothGattCharacteristic characteristic, @Nullable UUBluetoothError error) {
        // A failed notification read discards the whole partial response and asks the box to
        // resend everything.
        if (error != null) {
            logDebug("handleTxBufferCharChanged", "Errors for read/update value for characteristic %s = %s", UUString.safeToString(characteristic.getUuid()), UUString.safeToString(error));
            rejectReceivedPacket();
            return;
        }

        byte[] value = characteristic.getValue();
        logDebug("handleTxBufferCharDataChanged", "Characteristic %s contains data %s", UUString.safeToString(characteristic.getUuid()), UUString.byteToHex(value));

        // Notifications from any other characteristic are logged but not used.
        if (EKBtleConstants.KEYBOX_TX_BUFFER_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            receivePacket(value);
        }
    }

    @NonNull
    private String resendThrottleName() {
        return String.format(Locale.US, "%s_ResendMissingPacketsThrottle", peripheral.getAddress());
    }

    private void onResendTimer(UUTimer timer, Object o) {
        logDebug("handleTxStatusCharChanged", "Resending missing packets after delay");
        // statusValue holds the bitmap last reported by the box, so only packets it lacks are
        // rebuilt from commandBytes.
        sendPackets(true, statusValue);
    }

    private void rejectReceivedPacket() {
        logDebug("rejectReceivedPacket", "\n\n\n\n ************ ERROR ERROR ****** Rejecting received packet ************ \n\n\n\n");
        // With the bitmap reset to 0, the request written below asks the box to resend every
        // packet of the response.
        receivedByteCount = 0;
        receivedPacketBitmap = 0;
        cancelMissingPacketTimer();
        requestMissedPackets();
    }

    @NonNull
    private String receiveWatchdogName() {
        return String.format(Locale.US, "%s_ReceiveWatchdog", peripheral.getAddress());
    }

    /**
     * WWOR responses use the same two-byte header as sendPackets, so packet order does not matter;
     * legacy responses are appended in arrival order and ended by status 2.
     */
    private void receivePacket(@NonNull byte[] data) {
        if (usesWwor) {
            boolean isDuplicatePacket = false;
            int bytesReceived = data.length;
            // The 12-bit length is byte 0 plus the low nibble of byte 1 times 256: bytes 0x2C,
            // 0x21 give 44 + 256 = 300, and packet number 2 from the high nibble.
            int commandLength = (data[0] & 0xFF) + ((data[1] & 0x0F) << 8);
            int packetNumber = (data[1] & 0xF0) >> 4;

            // 320 caps the frame length. The 4-bit packet index allows at most 16 packets, whose
            // completion bitmap 0xFFFF fits the 16-bit status written back to the box.
            if (commandLength > 320) {
                logDebug("receiveNextBytes", "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the command length over the defined max frame length. Got %d, max is %d \n\n\n\n", commandLength, 320);
                rxTotalPacketsMetric.increment();
                rejectReceivedPacket();
                return;
            }

            // Rounds up: each packet carries 18 payload bytes, so a 45-byte response needs
            // 45 / 18 = 2 plus 1 = 3 packets, so targetSum = 2^3 - 1 = 7 (binary 111).
            int packetsToReceive = commandLength / 18;
            if (commandLength % 18 != 0) {
                packetsToReceive++;
            }

            // Bitmap with one bit per expected packet; the response is complete when
            // receivedPacketBitmap equals it.
            int targetSum = (int) Math.pow(2, packetsToReceive) - 1;

            // check if we received that packet yet
            int bitCheck = ((targetSum & receivedPacketBitmap) >> packetNumber) & 1;

            // A duplicate is still copied into the buffer (same bytes at the same offset); it is
            // only left out of the packet count.
            if (bitCheck == 1) {
                isDuplicatePacket = true;
            }

            // Bits for packet numbers beyond the expected count are also set here, and such a
            // bitmap no longer equals targetSum.
            receivedPacketBitmap = receivedPacketBitmap | (1 << packetNumber);

            if (isDuplicatePacket == false) {
                rxTotalPacketsMetric.increment();
            }

            if (receivedByteCount == 0) {
                // Allocated from the length in the first packet that arrives, whichever index it
                // has; the extra leading byte is dropped again by stripHeader.
                receiveBuffer = new byte[commandLength + 1]; // add length for first byte
            }

            // Check that we have that range in the destination buffer
            int rangeStart = packetNumber * 18 + 1;
            // Payload bytes go one past packetNumber * 18. For 45 bytes, packet 2 with 11 bytes
            // writes 9 bytes at index 37, ending exactly at buffer length 46.
            int rangeLength = bytesReceived - 2;
            // Checked before copying, since a packet whose index or size does not match the first
            // packet's length would write past the buffer.
            if ( !(rangeStart + rangeLength <= receiveBuffer.length) ) {
                logDebug("receiveNextBytes", "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the range is out of bounds of the destination buffer. Range: %d to %d, rxBufferLength: %d\n\n\n\n", rangeStart, rangeLength, receiveBuffer.length);
                rejectReceivedPacket();
                return;
            }

            byte[] newBytes = UUData.subData(data, 2, rangeLength);
            BitConverter.copyBytes(newBytes, 0, receiveBuffer, rangeStart, rangeLength);
            // Counts copied payload bytes, duplicates included; the completion check below uses
            // only the bitmap.
            receivedByteCount += rangeLength;

            // Each accepted packet restarts the 10 s window, so a slow but steady response never
            // triggers a resend request.
            cancelMissingPacketTimer();
            if (receivedPacketBitmap == targetSum) {
                // we received all packets!
                deliverBrokerResponse(null, receiveBuffer);
            } else {
                // either retry re-sending what wasn't received or broker will send a missing packets response
                startMissingPacketTimer();
            }
        } else {
            // Legacy packet
            rxTotalPacketsMetric.increment();
            appendReceived(data);
        }
    }

    private void requestMissedPackets() {
        logDebug("requestMissedPackets", "Request missed packets. Packets received so far: %d (%s)", receivedPacketBitmap, StringTools.toBinary(receivedPacketBitmap));
        rxMissedPacketRequestMetric.increment();

        byte[] statusBytes = new byte[2];
        // The bitmap of packets received so far is written as a 16-bit status; a box that follows
        // the protocol resends the packets whose bits are clear.
        BitConverter.putUInt16(0, statusBytes, 0, receivedPacketBitmap);

        logDebug("requestMissedPackets", "Set status byte to %d (%s)", receivedPacketBitmap, UUString.byteToHex(statusBytes));
        // An unacknowledged write; only a success restarts the 10 s timer below, so a failed
        // request is not repeated from here.
        peripheral.writeCharacteristicWithoutResponse(rxStatusCharacteristic, statusBytes, writeTimeout
                , ((peripheral1, characteristic, error) -> onMissedRequestWritten(peripheral1, characteristic, error)));
    }

    private void onMissedRequestWritten(UUPeripheral peripheral, BluetoothGattCharacteristic characteristic, UUBluetoothError error) {
        logDebug("requestMissedPackets", "Write value without response finished, error: %s", UUString.safeToString(error));

        if (error == null) {
            startMissingPacketTimer();
        }
    }

    private void onTxStatusChanged(@NonNull UUPeripheral peripheral, @NonNull BluetoothGattCharacteristic characteristic, @Nullable UUBluetoothError error) {
        // In WWOR mode the value is the box's bitmap of packets it received. In legacy mode, 1
        // resets receiveBuffer to a single zero byte for a new response, and 2 delivers the
        // response gathered since.
        statusValue = BitConverter.getUInt16(0, characteristic.getValue(), 0);

        // Every status notification is counted, in legacy mode too, even where it does not ask for
        // packets.
        txMissedPacketRequestMetric.increment();

        if (usesWwor) {
            // have a small delay before re-sending
            String name = resendThrottleName();
            // Throttle: the first notification starts a 500 ms timer, and later ones within that
            // window are dropped, so a burst of notifications causes one resend that uses the
            // latest statusValue.
            UUTimer resendTimer = UUTimer.findActiveTimer(name);
            if (resendTimer == null) {
                logDebug("handleTxStatusCharChanged", "Kicking packet resend timer");

                // setup new timer
                UUTimer.startTimer(name, 500, null, (uuTimer, o) -> onResendTimer(uuTimer, o));
            } else {
                logDebug("handleTxStatusCharChanged", "Waiting for broker re-send, ignoring indication from broker for more packets.");
            }
        } else {
            // legacy processing
            if (statusValue == 1) {
                // reset buffer
                receiveBuffer = new byte[1];
                receiveBuffer[0] = 0;
            } else if (statusValue == 2) {
                deliverBrokerResponse(null, receiveBuffer);
            }
        }
    }

    private byte[] stripHeader(@Nullable byte[] value) {
        byte[] payload = null;
        // Drops byte 0, the reserved slot in both the WWOR and legacy buffers; null stays null.
        if (value != null) {
            payload = UUData.subData(value, 1, value.length - 1);
        }
        return payload;
    }

    private void deliverBrokerResponse(@Nullable EKError error, @Nullable byte[] data) {
        // The receive watchdog is stopped even when no delegate is waiting.
        cancelReceiveWatchdog();
        data = stripHeader(data);
        // The field is cleared before the callback runs, so a command started from inside the
        // callback can set a new delegate that is kept.
        BrokerResponseDelegate delegate = brokerDelegate;
        if (delegate != null) {
            brokerDelegate = null;
            notifyBrokerResponse(delegate, error, data);
        }
    }

    private void onReceiveWatchdog(UUTimer timer, Object o) {
        // A response that does not finish within receiveTimeout closes the channel, and the
        // disconnect callback reports ReceiveTimeout.
        disconnectChannel(errorFromCode(EKErrorCode.ReceiveTimeout));
    }

    private void cancelReceiveWatchdog() {
        UUTimer.cancelActiveTimer(receiveWatchdogName());
    }

    /**
     * Started by beginCommand after the send begins, and cancelled only by deliverBrokerResponse.
     */
    private void startReceiveWatchdog() {
        // time in ms for us to time out waiting for response from broker
        UUTimer.startTimer(receiveWatchdogName(), receiveTimeout, null, ((uuTimer, o) -> onReceiveWatchdog(uuTimer, o)));
    }

    private void onCharacteristicsSetup(UUPeripheral peripheral, UUBluetoothError error) {
        // complete time metric
        characteristicSetupTimeMetric.end();

        // if we got an error, treat this as failure to connect
        if (error != null) {
            // A failed notification setup is reported as a connect failure through
            // disconnectChannel and onDisconnected.
            disconnectChannel(errorFromCode(EKErrorCode.BtleCharacteristicsNotifyStateSetupFailed));
            return;
        }

        // we are done with session open
        notifyConnected(commDelegate);
    }

    private void setupCharacteristics(long timeout) {
        characteristicSetupTimeMetric.start();
        // Counts setup attempts; together with the connect and discovery counts this shows how far
        // each connect got.
        characteristicSetupAttemptsMetric.increment();

        // subscribe to tx buffer
        subscribeTxBuffer(peripheral, timeout, true, (p, e) -> {
            onCharacteristicsSetup(p, e);
        });
    }

    private void onServicesDiscovered(long timeout, UUPeripheral peripheral, UUBluetoothError error) {
        // Each failure uses its own error code, so the disconnect report tells which setup step
        // failed.
        if (error != null) {
            disconnectChannel(errorFromCode(EKErrorCode.BtleServiceDiscoveryFailed));
            return;
        }

        // Also chooses the protocol: selectService sets usesWwor, which the send and receive paths
        // read from here on.
        if (!selectService(this.peripheral.discoveredServices())) {
            disconnectChannel(errorFromCode(EKErrorCode.BtleServiceNotFound));
            return;
        }

        // All four characteristics are needed; a missing one ends the connection instead of
        // failing later during a send.
        if (findCharacteristics() == false) {
            disconnectChannel(errorFromCode(EKErrorCode.BtleCharacteristicsNotFound));
            return;
        }

        // On an interrupted session the discovery metric is left open and notifications are not
        // set up.
        if (isInterrupted()) {
            logDebug("onConnected", "Session has been interrupted, aborting connection before char setup");
            return;
        }

        // we got our services and characteristics, stop metric timer.
        serviceDiscoveryTimeMetric.end();

        // characteristics are in place, time to set them up.
        setupCharacteristics(timeout);
    }

    private void discoverServices(long timeout) {
        serviceDiscoveryTimeMetric.start();
        serviceDiscoveryAttemptsMetric.increment();

        // The timeout is passed on through the callback, so notification setup uses the same
        // connectTimeout value.
        peripheral.discoverServices(timeout, (peripheral, error) -> onServicesDiscovered(timeout, peripheral, error));
    }

    private void onDisconnectRequested(UUPeripheral peripheral, UUBluetoothError error) {
        // Uses the field rather than the callback's peripheral, so the stored peripheral is always
        // the one disconnected.
        UUBluetooth.disconnectPeripheral(this.peripheral);
    }

    /**
     * Sets notify state and calls completion handler as soon as setNotifyStatus is done.
     */
    private void setNotifyState(@NonNull UUPeripheral peripheral, @Nullable BluetoothGattCharacteristic characteristic
            , long timeoutMs, boolean onOff, @Nullable UUCharacteristicDelegate writeComplete, @NonNull UUPeripheralErrorDelegate onComplete) {

        // A null characteristic is treated as done with no error, so teardown continues even if
        // discovery never filled the field.
        if (characteristic == null) {
            onComplete.onComplete(peripheral, null);
        } else {
            // The fourth argument is the per-characteristic delegate that subscribers use to
            // receive notifications; onComplete gets only the peripheral and the error.
            peripheral.setNotifyState(characteristic, onOff, timeoutMs, writeComplete
                    , ((peripheral1, characteristic1, error) -> onComplete.onComplete(peripheral, error)));
        }
    }

    /**
     * @return true if discovered services include services we want.
     */
    private boolean selectService(@NonNull List<BluetoothGattService> discoveredServices) {
        // Cleared first, so a failed discovery does not keep the service from an earlier
        // connection.
        gattService = null;
        logServices(discoveredServices);
        BluetoothGattService wworService = null;
        BluetoothGattService ekService = null;
        // If both services are present the WWOR one wins; if a UUID repeats, the last match is
        // used.
        for (BluetoothGattService s : discoveredServices) {
            if (EKBtleConstants.KEYBOX_SERVICE_WWOR_UUID.equals(s.getUuid())) {
                wworService = s;
            } else if (EKBtleConstants.KEYBOX_SERVICE_UUID.equals(s.getUuid())) {
                ekService = s;
            }
        }

        // use the WWOR protocol only if its service was discovered
        usesWwor = (wworService != null);

        // use WWOR if that was discovered
        gattService = wworService;

        // if WWOR service not detected, default to regular service
        if (gattService == null) {
            gattService = ekService;
        }

        return (gattService != null);
    }

    /**
     * @return true if specific characteristics were discovered.
     */
    private boolean findCharacteristics() {
        boolean result;
        if (gattService != null) {
            rxBufferCharacteristic = gattService.getCharacteristic(EKBtleConstants.KEYBOX_RX_BUFFER_CHARACTERISTIC_UUID);
            rxStatusCharacteristic = gattService.getCharacteristic(EKBtleConstants.KEYBOX_RX_STATUS_CHARACTERISTIC_UUID);
            txBufferCharacteristic = gattService.getCharacteristic(EKBtleConstants.KEYBOX_TX_BUFFER_CHARACTERISTIC_UUID);
            txStatusCharacteristic = gattService.getCharacteristic(EKBtleConstants.KEYBOX_TX_STATUS_CHARACTERISTIC_UUID);
        }
        // Each of the four must be non-null; the result does not depend on gattService being set.
        result = (txStatusCharacteristic != null) && (txBufferCharacteristic != null) && (rxStatusCharacteristic != null) && (rxBufferCharacteristic != null);

        return result;
    }

    private void startSend(@NonNull byte[] command) {
        // Stops any leftover missing-packet timer from a previous command before a new send
        // starts.
        cancelMissingPacketTimer();
        // Copied so that resends of missed packets use the bytes as they were at send time, not as
        // the caller's array may change.
        commandBytes = UUData.copy(command);
        if (usesWwor) {
            sendPackets(false, 0);
        } else {
            sendLegacyHandshake();
        }
    }

    private void beginCommand(@NonNull byte[] command, @NonNull BrokerResponseDelegate delegate) {
        // The delegate is set before sending, so a response that arrives quickly still has
        // somewhere to go.
        brokerDelegate = delegate;
        startSend(command);
        // Unlike queueCommand, this path times out if no full response arrives within
        // receiveTimeout.
        startReceiveWatchdog();
    }

    /**
     * Subscribes to the TX status characteristic once the TX buffer subscription is done,
     * and calls delegate when done.
     *
     * @param p Peripheral to work with.
     * @param error Optional error from the TX buffer subscription.
     */
    private void subscribeRxStatus(UUPeripheralErrorDelegate delegate, UUPeripheral p, long timeout, boolean onOff, UUPeripheral peripheral, UUBluetoothError error) {
        // An error from the earlier subscription skips this one and goes straight to the delegate,
        // so setup reports the first failure.
        if (error != null) {
            delegate.onComplete(p, error);
        } else {
            // onTxStatusChanged becomes the handler for status notifications; the delegate gets p,
            // not the callback's own peripheral.
            setNotifyState(p, txStatusCharacteristic, timeout, onOff, (p1, c, e2) -> onTxStatusChanged(p1, c, e2)
                    , (p2, e3) -> delegate.onComplete(p, e3));
        }
    }

    /**
     * Subscribes to the TX buffer characteristic, then to TX status, and calls delegate when done.
     *
     * @param delegate Callback to execute when done.
     */
    private void subscribeTxBuffer(@NonNull UUPeripheral p, long timeout, boolean onOff, @NonNull UUPeripheralErrorDelegate delegate) {
        // Enables TX buffer notifications with onTxBufferChanged as handler, then chains to
        // subscribeRxStatus for the status characteristic.
        UUCharacteristicDelegate txBufferDataChanged = (p1, c, error) -> onTxBufferChanged(p1, c, error);

        setNotifyState(p, txBufferCharacteristic, timeout, onOff, txBufferDataChanged, (p1, error) -> subscribeRxStatus(delegate, p, timeout, onOff, p1, error));
    }

    /**
     * Called when all legacy packets are written; marks the command as sent.
     */
    private void onLegacyPacketsSent() {
        // all commands are written, mark this command as "send complete"
        writeStatus(2, () -> {
            logDebug("legacySendPackets", "Send complete");
        });
    }

    /**
     * Writes the packets one at a time, then runs whenComplete.
     */
    private void transmitLegacyPackets(@NonNull ArrayList<byte[]> toSend, @NonNull Runnable whenComplete) {
        // An interrupted session stops the chain without running whenComplete, so end status 2 is
        // never written.
        if (isInterrupted()) {
            logDebug("transmitLegacyPackets", "Session has been interrupted, aborting send.");
            return;
        }

        if (toSend.size() > 0) {
            // increment total packet sent
            txTotalPacketsMetric.increment();

            // next packet to send
            byte[] next = toSend.get(0);

            // Each write waits for its acknowledgement, and onLegacyPacketWritten removes the
            // packet and sends the next, so packets go out strictly in order.
            peripheral.writeCharacteristic(rxBufferCharacteristic, next, writeTimeout,
                    (p, c, error) -> onLegacyPacketWritten(toSend, whenComplete, p, c, error));
        } else {
            // Reached with an empty list, including a command that produced no chunks.
            whenComplete.run();
        }
    }

    private void transmitPackets(@NonNull ArrayList<byte[]> toSend) {
        if (isInterrupted()) {
            logDebug("transmitPackets", "Session has been interrupted, aborting send.");
            return;
        }

        // Writes go out one at a time; each callback removes the written packet and writes the
        // next. An empty list only ends the chain.
        if (toSend.size() > 0) {
            // next packet to send
            byte[] next = toSend.get(0);

            // Without response, so ordering comes from the callback chain and delivery is
            // confirmed only by the box's status bitmap.
            peripheral.writeCharacteristicWithoutResponse(rxBufferCharacteristic, next, writeTimeout, (p, c, error) -> onPacketWritten(toSend,p, c, error));
        }
    }

    /**
     * Writes the legacy start status, then sends the packets.
     */
    private void sendLegacyHandshake() {
        // The legacy order is status 1, then the data chunks, then status 2; a failed status write
        // disconnects through runIfWritten.
        writeStatus(1, () -> sendLegacyPackets());
    }

    /**
     * Sends single command.
     */
    private void sendLegacyPackets() {
        ArrayList<byte[]> list = new ArrayList<>();

        byte[] command = commandBytes;
        byte[] copy = UUData.copy(command);
        if (copy != null) {
            byte[] temp;

            // Chunks of 20 bytes with no header; the last takes the remainder. A 45-byte command
            // becomes 20, 20 and 5 bytes.
            int packetSize = 20;
            // Works on a copy and shortens it each pass, so commandBytes itself is left whole.
            while (copy != null && copy.length > 0) {
                if (copy.length < packetSize) {
                    packetSize = copy.length;
                }

                // extract current packet
                temp = UUData.subData(copy, 0, packetSize);

                // remove whatever we moved on beyond
                copy = UUData.subData(copy, packetSize, copy.length - packetSize);

                // add to list
                list.add(temp);
            }

            // call recursive routine to send commands
            transmitLegacyPackets(list, () -> onLegacyPacketsSent());
        }
    }

    /**
     * Called when legacy packet is actually written to BTLE, this recursively calls itself until all packets are written.
     */
    private void onLegacyPacketWritten(ArrayList<byte[]> list, Runnable whenComplete, UUPeripheral p, BluetoothGattCharacteristic c, UUBluetoothError e) {
        // if we failed to write, disconnect
        if (e != null) {
            disconnectChannel(errorFromCode(EKErrorCode.SendIoError));
            return;
        }

        // The packet just written is removed before recursing, so the list shrinks by one on each
        // acknowledged write.
        list.remove(0);
        transmitLegacyPackets(list, whenComplete);
    }

    private void onPacketWritten(ArrayList<byte[]> list, UUPeripheral p, BluetoothGattCharacteristic c, UUBluetoothError e) {
        // On a write error the chain just stops; recovery comes from the 10 s missing-packet timer
        // or a status notification from the box.
        if (e == null) {
            list.remove(0);
            transmitPackets(list);
        }
    }

    private void appendReceived(@NonNull byte[] newReceived) {
        // A legacy packet arriving before any status 1 starts from an empty buffer instead of
        // failing.
        if (receiveBuffer == null) {
            receiveBuffer = new byte[0];
        }

        // Copies the whole buffer on each packet, so receiving costs grow with the square of the
        // response size.
        byte[] copy = new byte[receiveBuffer.length + newReceived.length];

        BitConverter.copyBytes(receiveBuffer, 0, copy, 0, receiveBuffer.length);
        BitConverter.copyBytes(newReceived, 0, copy, receiveBuffer.length, newReceived.length);

        receiveBuffer = copy;
    }

    private void logServices(@NonNull List<BluetoothGattService> discoveredServices) {
        // The device field from the base class supplies the address.
        logDebug("logServices", "There are " + discoveredServices.size() + " BTLE Services for device: " + device.getAddress());
        for (BluetoothGattService service : discoveredServices) {
            logDebug("logServices", "Service: " + service.getUuid().toString());
        }
    }

    private void cancelAllTimers() {
        cancelMissingPacketTimer();
        cancelConnectWatchdog();
        // The peripheral's own timers are cancelled too, which can end pending operations that
        // were started through it.
        peripheral.cancelAllTimers();
    }

    private void cancelConnectWatchdog() {
        UUTimer.cancelActiveTimer(connectWatchdogName());
    }

    /**
     * Shared completion for the acknowledged status writes: failure closes the channel with
     * SendIoError, and success runs the next step.
     */
    private void runIfWritten(@NonNull Runnable onSuccess, UUPeripheral p, BluetoothGattCharacteristic c, UUBluetoothError e) {
        // if we have an error, kill connection
        if (e != null) {
            disconnectChannel(errorFromCode(EKErrorCode.SendIoError));
        } else {
            // notify our successful packet callback
            onSuccess.run();
        }
    }

    /**
     * If any problems are encountered reading response, interrupts state machine, disconnects from peripheral and reports to registered listeners (if any)
     */
    private void disconnectChannel(@Nullable EKError error) {
        // Read before the guard and the timer cancel; the value decides between the orderly and
        // the immediate path below.
        boolean connected = isConnected();
        logDebug("disconnectChannel", "Connected: " + connected + ", error: %s" , UUString.safeToString(error));

        // Prevents a second watchdog or error during teardown from replacing lastError or starting
        // another disconnect.
        if (disconnecting) {
            logDebug("disconnectChannel", "We are already disconnecting, skip it!");
            return;
        }

        // cancel all timers
        cancelAllTimers();

        // store last error
        lastError = error;

        // start disconnect metric
        disconnectTimeMetric.start();

        // On a live link, the delegate is told later, from onDisconnected once the link drops,
        // which then reports lastError. Otherwise disconnectPeripheral is still called, and the
        // delegate is told right away with this error.
        if (connected) {
            disconnecting = true;
            // Notifications are turned off before the link is dropped, with disconnectTimeout
            // bounding that step.
            disableNotifications(peripheral, disconnectTimeout,
                    (p1, e) -> onDisconnectRequested(p1, e));
        } else {
            // just send disconnect just in case.
            UUBluetooth.disconnectPeripheral(peripheral);

            // notify calling delegate
            notifyDisconnected(commDelegate, error);
        }
    }
}
