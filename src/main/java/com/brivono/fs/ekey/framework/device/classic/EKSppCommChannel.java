/*
 * Runs one classic Bluetooth SPP session for an EKSppDevice through UUBluetoothSpp, as a chain of
 * asynchronous steps that each pass an int code to the next, with 0 meaning success. connect moves
 * to a background thread, unpairs if the device type needs it, pairs if needed, discovers services
 * and opens the SPP link; the final code chooses between notifyConnected and notifyDisconnected.
 * disconnect closes the link, unpairs if needed and unregisters receivers before notifying the
 * delegate saved by connect. A watchdog timer bounds setup, sessionState tracks the current step,
 * and SPMetric counters time and count each step.
 */
package com.brivono.fs.ekey.framework.device.classic;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannel;

import java.util.ArrayList;
import java.util.Locale;

import supra.framework.SPMetric;

import uu.toolbox.bluetooth.UUBluetoothError;
import uu.toolbox.bluetooth.UUBluetoothSpp;
import uu.toolbox.bluetooth.UUBluetoothSppErrorDelegate;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class EKSppCommChannel extends EKDeviceCommChannel
{
    /**
     * Shared by every channel; when it is false, logDebug and logError write nothing.
     */
    private static boolean debugLogging;

    @NonNull private final UUBluetoothSpp bluetoothSpp;
    @NonNull private final SPMetric connectTime = new SPMetric("sppConnectTime");
    @NonNull private final SPMetric serviceDiscoveryTime = new SPMetric("serviceDiscoveryTime");
    @NonNull private final SPMetric disconnectTime = new SPMetric("disconnectTime");
    @NonNull private final SPMetric connectAttempts = new SPMetric("sppConnectAttempts");
    @NonNull private final SPMetric serviceDiscoveryAttempts = new SPMetric("serviceDiscoveryAttempts");
    @NonNull private final SPMetric txPackets = new SPMetric("txTotalPackets");
    @NonNull private final SPMetric rxPackets = new SPMetric("rxTotalPackets");
    @NonNull private final SPMetric unpairingTime = new SPMetric("unpairingTime");
    @NonNull private final SPMetric pairingTime = new SPMetric("pairingTime");
    @NonNull private final SPMetric unpairingAttempts = new SPMetric("unpairingAttempts");
    @NonNull private final SPMetric pairingAttempts = new SPMetric("pairingAttempts");
    private EKSppDevice sppDevice;
    /**
     * Delegate saved by connect and handed to notifyDisconnected once disconnect finishes.
     */
    private CommChannelDelegate pendingDelegate;
    /**
     * Null until getConnectionState first reads it or setState assigns it.
     */
    @Nullable private SessionState sessionState;

    /**
     * Replaced by the timeout given to connect; the per-step timeouts below keep their 60000
     * default, since this class has no setter for them.
     */
    private long watchdogTimeout = 60000;
    private long pairTimeout = 60000;
    private long unpairTimeout = 60000;
    private long serviceDiscoveryTimeout = 60000;
    private long connectTimeout = 60000;
    private long disconnectTimeout = 60000;
    private boolean watchdogExpired;
    /**
     * Package-visible flag that decides whether interruptSession tears the link down or only
     * reports back.
     */
    boolean interruptible;

    public EKSppCommChannel(@NonNull Context context, @NonNull EKSppDevice sppDevice)
    {
        super(context, sppDevice.getBluetoothDevice(), sppDevice.getCommChannelType());
        this.sppDevice = sppDevice;
        // One UUBluetoothSpp per channel, bound to the device's BluetoothDevice; every step below
        // goes through it.
        bluetoothSpp = new UUBluetoothSpp(context, sppDevice.getBluetoothDevice());
    }

    private static void logDebug(@NonNull String methodName, @NonNull String msgFormat, Object... args)
    {
        if (debugLogging)
        {
            // A call with no extra arguments still passes a non-null empty varargs array, so
            // messages normally go through String.format.
            if (args != null)
                UULog.debug(EKSppCommChannel.class, methodName, String.format(Locale.US, msgFormat, args));
            else
                UULog.debug(EKSppCommChannel.class, methodName, msgFormat);
        }
    }

    private static void logError(@NonNull String methodName, @NonNull Exception e)
    {
        if (debugLogging)
        {
            UULog.error(EKSppCommChannel.class, methodName, e);
        }
    }

    @Override
    public void connect(final long timeout, @NonNull final CommChannelDelegate delegate)
    {
        // Metrics are reset on each connect, so they describe only the current session.
        resetMetrics();
        watchdogTimeout = timeout;
        // Kept for the later disconnect; the setup result itself is sent to the delegate captured
        // in the lambda below.
        pendingDelegate = delegate;

        // Setup runs on a background thread, so connect returns at once.
        UUThread.runOnBackgroundThread(() -> startConnect(delegate));
    }

    @Override
    public void disconnect()
    {
        disconnectTime.start();
        // Uses the same disconnect-then-unpair chain as interruptSession, ending in
        // onDisconnectComplete.
        disconnectDevice((error) -> onDisconnectComplete(error));
    }

    @Override
    protected int getConnectAttempts()
    {
        return (int) connectAttempts.getCount();
    }

    @Override
    @NonNull
    public State getConnectionState()
    {
        State state = State.Disconnected;

        try
        {
            // Seeds the step state from the live link the first time it is asked, and only then.
            if (sessionState == null)
            {
                if (bluetoothSpp != null)
                    sessionState = bluetoothSpp.isSppConnected() ? SessionState.Connected : SessionState.Disconnected;
                else
                    sessionState = SessionState.Disconnected;
            }

            switch (sessionState)
            {
                case Disconnected:
                    state = State.Disconnected;
                    break;

                case Pairing:
                case ServiceDiscovery:
                case Connecting:
                    state = State.Connecting;
                    break;

                // A Connected step is trusted only while the SPP link is still up; a dropped link
                // reads as Disconnected without changing sessionState.
                case Connected:
                    if (bluetoothSpp.isSppConnected())
                        state = State.Connected;
                    else
                        state = State.Disconnected;
                    break;

                case Disconnecting:
                case Unpairing:
                    state = State.Disconnecting;
                    break;

                default:
                    state = State.Disconnected;
                    break;
            }
        }
        catch(Exception e)
        {
            // Any exception while reading the link state reports Disconnected instead of
            // propagating.
            logError("getConnectionState", e);
            state = State.Disconnected;
        }
        return state;
    }

    @Override
    @NonNull
    protected ArrayList<SPMetric> getMetrics()
    {
        // Builds a fresh list on each call, holding the same metric objects, so callers see the
        // live values.
        final ArrayList<SPMetric> metrics = new ArrayList<>();

        metrics.add(connectTime);
        metrics.add(serviceDiscoveryTime);
        metrics.add(disconnectTime);
        metrics.add(connectAttempts);
        metrics.add(serviceDiscoveryAttempts);
        metrics.add(txPackets);
        metrics.add(rxPackets);
        metrics.add(unpairingTime);
        metrics.add(pairingTime);
        metrics.add(unpairingAttempts);
        metrics.add(pairingAttempts);

        return metrics;
    }

    public EKSppDevice getSppDevice()
    {
        return sppDevice;
    }

    /**
     * Interrupts the ongoing session, if any.
     *
     * @return true if the session can be interrupted and interrupt is initialized, otherwise false
     */
    boolean interruptSession(@Nullable final UUBluetoothSppErrorDelegate delegate)
    {
        logDebug("interrupt", " **** INTERRUPTING SESSION **** ");

        // When interruptible, the delegate is called only after disconnect and any unpair finish;
        // otherwise it is called at once with no error.
        if (interruptible)
        {
            disconnectDevice((error) -> notifyInterrupt(delegate, error));
        }
        else if (delegate != null)
        {
            delegate.onComplete(bluetoothSpp, null);
        }

        return interruptible;
    }

    @Override
    protected void notifyConnected(@Nullable final CommChannelDelegate delegate)
    {
        logDebug("notifyConnected", "SPP Session Started for %s", device.getAddress());
        // Cancels the watchdog and the UUBluetoothSpp timers before the base notification, so a
        // late watchdog cannot interrupt a connected session.
        stopTimers();
        super.notifyConnected(delegate);
    }

    @Override
    protected void notifyDisconnected(@Nullable final CommChannelDelegate delegate, @Nullable final EKError error)
    {
        stopTimers();
        // Forcing Disconnected here lets the next doStartSession begin without taking the restart
        // path.
        setState(SessionState.Disconnected);
        super.notifyDisconnected(delegate, error);
    }

    @Override
    public void queueCommand(@NonNull byte[] data)
    {
        // Counted before the write is attempted, so failed writes are counted too; the empty
        // callback drops any write error.
        txPackets.increment();

        // Send and forget...
        bluetoothSpp.writeSppData(data, -1, (spp, error) ->
        {

        });

    }

    @Override
    public void resetMetrics()
    {
        connectTime.reset();
        serviceDiscoveryTime.reset();
        disconnectTime.reset();
        connectAttempts.reset();
        serviceDiscoveryAttempts.reset();
        txPackets.reset();
        rxPackets.reset();
        unpairingTime.reset();
        pairingTime.reset();
        unpairingAttempts.reset();
        pairingAttempts.reset();
    }

    @Override
    public void sendCommand(@NonNull byte[] data, final int expectedResponseLen, @Nullable final RxPeekDelegate rxPeekDelegate, long writeTimeout, long readTimeout, @NonNull final CommChannelDataDelegate delegate)
    {
        txPackets.increment();

        // Writes first; onSppRead starts the read only after the write completes, so a write error
        // reaches the delegate without any read.
        bluetoothSpp.writeSppData(data, writeTimeout, (spp, writeError) -> onSppRead(delegate, expectedResponseLen, readTimeout, rxPeekDelegate, spp, writeError));
    }

    private void connectAfterDiscovery(final ResultCallback callback, int discoveryError)
    {
        // A nonzero discovery code skips the connect and is passed straight back up the chain.
        if (discoveryError != 0)
        {
            callback.onResult(discoveryError);
            return;
        }

        connectSpp(callback);
    }

    private void connectSpp(@NonNull final ResultCallback callback)
    {
        connectAttempts.increment();
        connectTime.start();
        setState(SessionState.Connecting);
        bluetoothSpp.connectSpp(connectTimeout, false, (spp, error) -> onConnectComplete(callback, spp, error));
    }

    private void discoverAfterPair(final ResultCallback callback, int pairError)
    {
        if (pairError != 0)
        {
            callback.onResult(pairError);
            return;
        }

        // Each step receives a callback that starts the next one, so these lambdas fix the order:
        // unpair, pair, discover, connect.
        discoverServices((error) -> connectAfterDiscovery(callback, error));
    }

    private void discoverServices(@NonNull final ResultCallback callback)
    {
        serviceDiscoveryAttempts.increment();
        serviceDiscoveryTime.start();
        setState(SessionState.ServiceDiscovery);
        bluetoothSpp.discoverServices(serviceDiscoveryTimeout, (spp, error) -> onDiscoveryComplete(callback, spp, error));
    }

    private void disconnectDevice(@NonNull final ResultCallback callback)
    {
        // The disconnect error is not passed on: unpairAfterDisconnect always goes on to unpair,
        // and the unpair result becomes the reported code.
        bluetoothSpp.disconnectSpp(disconnectTimeout, (spp, error) -> unpairAfterDisconnect(callback, spp, error));
    }

    private void doStartSession(boolean isRestart, @NonNull final ResultCallback callback)
    {
        // A restart resets the step state unconditionally and skips the watchdog start below.
        if (isRestart)
        {
            sessionState = SessionState.Disconnected;
            logDebug("doStartSession", "This is restart, forcing session state to disconnected.", sessionState);
        }
        // A stale step state with no live link is reset, so a session that ended without
        // notification does not block a new one.
        if (!bluetoothSpp.isSppConnected() && sessionState != SessionState.Disconnected)
        {
            // failcase
            sessionState = SessionState.Disconnected;
            logDebug("doStartSession", "Session State is not idle (%s), but actual device state is disconnected, forcing session state to Disconnected", sessionState);
        }
        // Still busy with a live link: no new session starts, and the callback gets 0, as the link
        // is up.
        if (sessionState != SessionState.Disconnected)
        {
            // Something isn't right, we must be busy...
            logDebug("doStartSession", "Session State is not idle, can't start now, state: %s", sessionState);
            callback.onResult(0);
            return;
        }

        // The watchdog starts only on a first start, so a restart keeps the timer started by the
        // original connect.
        if (!isRestart)
            startWatchdog();

        // For example, a SupraFob2 device needs no unpairing, so unpairDevice reports 0 at once
        // and pairing starts; for iBoxBT both steps run.
        unpairDevice((error) -> pairAfterUnpair(callback, error));
    }

    private void finishAfterUnpair(final ResultCallback callback, int unpairError)
    {
        // Receivers are unregistered at the end of the disconnect chain, after any unpair.
        bluetoothSpp.unregisterReceivers();

        callback.onResult(unpairError);
    }

    private boolean needsPairing()
    {
        return sppDevice.requiresPairing();
    }

    private boolean needsUnpairing()
    {
        return sppDevice.requiresUnpairing();
    }

    private void notifyInterrupt(final UUBluetoothSppErrorDelegate errorDelegate, int disconnectError)
    {
        if (errorDelegate != null)
        {
            errorDelegate.onComplete(bluetoothSpp, null);
        }
    }

    private void onConnectComplete(final ResultCallback callback, UUBluetoothSpp spp, UUBluetoothError error)
    {
        connectTime.end();
        if (error == null)
            setState(SessionState.Connected);
        // Maps any UUBluetoothError to EKErrorCode.ConnectFailed; the original error is not kept.
        callback.onResult(error != null ? EKErrorCode.ConnectFailed : 0);
    }

    private void onDataReceived(final CommChannelDataDelegate delegate, UUBluetoothSpp spp, byte[] data, UUBluetoothError error)
    {
        rxPackets.increment();
        // rxPackets counts every read completion, including failed ones.
        safeNotify(delegate, data, EKError.fromBluetoothError(error));
    }

    private void onDisconnectComplete(int error)
    {
        disconnectTime.end();

        // A code of 0 becomes a null EKError, so the delegate sees success as the absence of an
        // error.
        final EKError commError = (error != 0 ? new EKError(error) : null);
        final CommChannelDelegate delegate = pendingDelegate;
        // Cleared before notifying, so a second disconnect reaches a null delegate rather than
        // notifying the same one twice.
        pendingDelegate = null;

        notifyDisconnected(delegate, commError);
    }

    private void onDiscoveryComplete(final ResultCallback callback, UUBluetoothSpp spp, UUBluetoothError error)
    {
        serviceDiscoveryTime.end();
        // Discovery fails either on a Bluetooth error or, when it succeeds, on a missing SPP
        // service, and each case has its own code.
        if (error != null)
        {
            callback.onResult(EKErrorCode.BluetoothServiceDiscoveryFailed);
            return;
        }
        if (!spp.hasSppService())
        {
            callback.onResult(EKErrorCode.BtleServiceNotFound);
            return;
        }
        callback.onResult(0);
    }

    private void onPairComplete(final ResultCallback callback, UUBluetoothSpp spp, UUBluetoothError error)
    {
        pairingTime.end();
        callback.onResult(error != null ? EKErrorCode.BluetoothBondFailed : 0);
    }

    private void onSppRead(CommChannelDataDelegate delegate, int expectedResponseLen, long readTimeout, final RxPeekDelegate rxPeekDelegate, UUBluetoothSpp spp, UUBluetoothError error)
    {
        if (error != null)
        {
            safeNotify(delegate, null, EKError.fromBluetoothError(error));
            return;
        }

        // With no peek delegate the keep-reading predicate always returns true; otherwise the peek
        // delegate is asked with the received data.
        bluetoothSpp.readSppData(expectedResponseLen, readTimeout, data -> (rxPeekDelegate == null || rxPeekDelegate.shouldKeepReading(data)), (readSpp, data, readError) -> onDataReceived(delegate, readSpp, data, readError));
    }

    private void onUnpairComplete(final ResultCallback callback, UUBluetoothSpp spp, UUBluetoothError error)
    {
        unpairingTime.end();

        // Any unpair error becomes the code -6; success gives 0.
        if (error != null)
            callback.onResult(-6);
        else
            callback.onResult(0);
    }

    private void pairAfterUnpair(final ResultCallback callback, int unpairError)
    {
        if (unpairError != 0)
        {
            callback.onResult(unpairError);
            return;
        }

        pairDevice((error) -> discoverAfterPair(callback, error));
    }

    private void pairDevice(@NonNull final ResultCallback callback)
    {
        // Devices whose type needs no pairing, including devices of unknown type, skip straight on
        // with 0.
        if (needsPairing())
        {
            setState(SessionState.Pairing);
            pairingAttempts.increment();
            pairingTime.start();
            bluetoothSpp.pair(pairTimeout, (spp, error) -> onPairComplete(callback, spp, error));
        }
        else
        {
            callback.onResult(0);
        }
    }

    private void startConnect(final CommChannelDelegate delegate)
    {
        doStartSession(false, new ResultCallback()
        {
            @Override
            public void onResult(int errorCode)
            {
                if (errorCode != 0)
                {
                    EKError error = new EKError(errorCode);
                    notifyDisconnected(delegate, error);
                }
                else
                {
                    notifyConnected(delegate);
                }
            }
        });
    }

    private void startWatchdog()
    {
        // The timer name carries the device address, so each device has its own watchdog and
        // cancelWatchdog finds it by name. On expiry, interruptSession tears the link down only if
        // interruptible is set.
        UUTimer.startTimer(watchdogTimerName(), watchdogTimeout, null, new UUTimer.TimerDelegate()
        {
            @Override
            public void onTimer(@NonNull UUTimer timer, @Nullable Object userInfo)
            {
                watchdogExpired = true;
                interruptSession(new UUBluetoothSppErrorDelegate()
                {
                    @Override
                    public void onComplete(@NonNull UUBluetoothSpp spp, @Nullable UUBluetoothError error)
                    {
                        logDebug("commsetupWatchdogTimer.onTimer", "Interrupt has finished for a connect watchdog timeout.");
                    }
                });
            }
        });
    }

    private void stopTimers()
    {
        cancelWatchdog();
        bluetoothSpp.cancelAllTimers();
    }

    private void unpairAfterDisconnect(final ResultCallback callback, UUBluetoothSpp spp, UUBluetoothError error)
    {
        unpairDevice((result) -> finishAfterUnpair(callback, result));
    }

    private void unpairDevice(@NonNull final ResultCallback callback)
    {
        if (needsUnpairing())
        {
            setState(SessionState.Unpairing);
            unpairingAttempts.increment();
            unpairingTime.start();
            bluetoothSpp.unpair(unpairTimeout, (spp, error) -> onUnpairComplete(callback, spp, error));
        }
        else
        {
            callback.onResult(0);
        }

    }

    private void cancelWatchdog()
    {
        UUTimer.cancelActiveTimer(watchdogTimerName());
    }

    private void setState(@NonNull SessionState newState)
    {
        // Only real changes are stored and logged; repeating the current step does nothing.
        if (sessionState != newState)
        {
            SessionState oldState = sessionState;
            sessionState = newState;
            logDebug("changeState", "SPP session state changed from %s to %s", oldState, newState);
        }
    }

    @NonNull
    private String watchdogTimerName()
    {
        return String.format(Locale.US, "NoCancel_%s_CommSetupWatchdog", device.getAddress());
    }

    interface ResultCallback
    {
        /**
         * error is 0 on success; otherwise it is an EKErrorCode value or -6 from onUnpairComplete.
         */
        void onResult(int error);
    }

    /**
     * Steps of a session. getConnectionState folds Pairing, ServiceDiscovery and Connecting into
     * Connecting, and Disconnecting and Unpairing into Disconnecting.
     */
    enum SessionState
    {
        Disconnected,
        Pairing,
        ServiceDiscovery,
        Connecting,
        Connected,
        Disconnecting,
        Unpairing
    }
}
