// Stand-in for the uu.toolbox library: classic Bluetooth serial port (RFCOMM, SPP UUID) to one device: bonding,
// SDP service discovery, socket connect, and timed writes and reads on a background thread.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class UUBluetoothSpp
{
    public interface ReadPeekDelegate
    {
        /**
         * @return true to keep reading after the bytes received so far.
         */
        boolean shouldKeepReading(@NonNull byte[] dataSoFar);
    }

    public interface ReadDelegate
    {
        void onComplete(@NonNull UUBluetoothSpp spp, @Nullable byte[] data, @Nullable UUBluetoothError error);
    }

    public static final UUID SPP_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    private final ArrayList<String> activeTimers = new ArrayList<>();
    private final HashSet<String> openSteps = new HashSet<>();
    private BluetoothSocket socket;

    public UUBluetoothSpp(@NonNull Context context, @NonNull BluetoothDevice device)
    {
        this.context = context.getApplicationContext();
        this.device = device;
    }

    public boolean isSppConnected()
    {
        return socket != null && socket.isConnected();
    }

    public boolean hasSppService()
    {
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null)
        {
            for (ParcelUuid uuid : uuids)
            {
                if (SPP_SERVICE_UUID.equals(uuid.getUuid()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Bonding and service discovery
    // ------------------------------------------------------------------------------------------

    public void pair(long timeout, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            post(delegate, null);
            return;
        }

        waitForBondState(BluetoothDevice.BOND_BONDED, "pair", timeout, delegate);
        if (!device.createBond())
        {
            completeStep("pair", delegate, UUBluetoothError.error(UUBluetoothErrorCode.OperationFailed));
        }
    }

    /**
     * removeBond is hidden in the SDK, so it is called by reflection.
     */
    public void unpair(long timeout, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        if (device.getBondState() == BluetoothDevice.BOND_NONE)
        {
            post(delegate, null);
            return;
        }

        waitForBondState(BluetoothDevice.BOND_NONE, "unpair", timeout, delegate);
        try
        {
            Object removed = device.getClass().getMethod("removeBond").invoke(device);
            if (!Boolean.TRUE.equals(removed))
            {
                completeStep("unpair", delegate, UUBluetoothError.error(UUBluetoothErrorCode.OperationFailed));
            }
        }
        catch (Exception ex)
        {
            completeStep("unpair", delegate, UUBluetoothError.exceptionError(ex));
        }
    }

    private void waitForBondState(int wantedState, @NonNull String step, long timeout, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        registerReceiver(new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), intent ->
        {
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (changed != null && device.getAddress().equals(changed.getAddress()) && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == wantedState)
            {
                completeStep(step, delegate, null);
            }
        });
        startTimer(step, timeout, () -> completeStep(step, delegate, UUBluetoothError.error(UUBluetoothErrorCode.Timeout)));
    }

    /**
     * SDP query; hasSppService tells afterwards whether the SPP service was found.
     */
    public void discoverServices(long timeout, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        registerReceiver(new IntentFilter(BluetoothDevice.ACTION_UUID), intent ->
        {
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (changed != null && device.getAddress().equals(changed.getAddress()))
            {
                completeStep("discover", delegate, null);
            }
        });
        startTimer("discover", timeout, () -> completeStep("discover", delegate, UUBluetoothError.error(UUBluetoothErrorCode.Timeout)));
        if (!device.fetchUuidsWithSdp())
        {
            completeStep("discover", delegate, UUBluetoothError.error(UUBluetoothErrorCode.OperationFailed));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Socket
    // ------------------------------------------------------------------------------------------

    /**
     * @param secure true for an authenticated RFCOMM socket, false for an insecure one.
     */
    public void connectSpp(long timeout, boolean secure, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        startTimer("connect", timeout, () ->
        {
            closeSocket();
            completeStep("connect", delegate, UUBluetoothError.error(UUBluetoothErrorCode.Timeout));
        });

        UUThread.runOnBackgroundThread(() ->
        {
            UUBluetoothError error = null;
            try
            {
                BluetoothSocket s = secure ? device.createRfcommSocketToServiceRecord(SPP_SERVICE_UUID) : device.createInsecureRfcommSocketToServiceRecord(SPP_SERVICE_UUID);
                socket = s;
                s.connect();
            }
            catch (Exception ex)
            {
                UULog.error(UUBluetoothSpp.class, "connectSpp", ex);
                closeSocket();
                error = UUBluetoothError.error(UUBluetoothErrorCode.ConnectionFailed);
            }

            UUBluetoothError result = error;
            mainHandler.post(() -> completeStep("connect", delegate, result));
        });
    }

    public void disconnectSpp(long timeout, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        cancelAllTimers();
        closeSocket();
        post(delegate, null);
    }

    /**
     * @param timeout -1 (or any value of 0 or less) for no timeout.
     */
    public void writeSppData(@NonNull byte[] data, long timeout, @NonNull UUBluetoothSppErrorDelegate delegate)
    {
        BluetoothSocket s = socket;
        if (s == null)
        {
            post(delegate, UUBluetoothError.error(UUBluetoothErrorCode.NotConnected));
            return;
        }

        startTimer("write", timeout, () -> completeStep("write", delegate, UUBluetoothError.error(UUBluetoothErrorCode.Timeout)));
        UUThread.runOnBackgroundThread(() ->
        {
            UUBluetoothError error = null;
            try
            {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            }
            catch (Exception ex)
            {
                error = UUBluetoothError.exceptionError(ex);
            }

            UUBluetoothError result = error;
            mainHandler.post(() -> completeStep("write", delegate, result));
        });
    }

    /**
     * Reads until expectedLength bytes have arrived (when it is above 0) or the peek delegate says
     * stop. A timeout ends the read with a Timeout error and the bytes so far.
     */
    public void readSppData(int expectedLength, long timeout, @NonNull ReadPeekDelegate peekDelegate, @NonNull ReadDelegate delegate)
    {
        BluetoothSocket s = socket;
        if (s == null)
        {
            mainHandler.post(() -> delegate.onComplete(this, null, UUBluetoothError.error(UUBluetoothErrorCode.NotConnected)));
            return;
        }

        final long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        UUThread.runOnBackgroundThread(() ->
        {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            UUBluetoothError error = null;
            try
            {
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[1024];
                while (true)
                {
                    if (in.available() > 0)
                    {
                        int count = in.read(buffer, 0, Math.min(buffer.length, in.available()));
                        received.write(buffer, 0, count);
                        byte[] soFar = received.toByteArray();
                        if ((expectedLength > 0 && soFar.length >= expectedLength) || !peekDelegate.shouldKeepReading(soFar))
                        {
                            break;
                        }
                    }
                    else if (System.currentTimeMillis() > deadline)
                    {
                        error = UUBluetoothError.error(UUBluetoothErrorCode.Timeout);
                        break;
                    }
                    else
                    {
                        Thread.sleep(10);
                    }
                }
            }
            catch (Exception ex)
            {
                error = UUBluetoothError.exceptionError(ex);
            }

            UUBluetoothError result = error;
            byte[] data = received.toByteArray();
            mainHandler.post(() -> delegate.onComplete(this, data, result));
        });
    }

    private void closeSocket()
    {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (Exception ex)
            {
                UULog.error(getClass(), "closeSocket", ex);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Receivers and timers
    // ------------------------------------------------------------------------------------------

    private interface IntentHandler
    {
        void onIntent(@NonNull Intent intent);
    }

    private void registerReceiver(@NonNull IntentFilter filter, @NonNull IntentHandler handler)
    {
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handler.onIntent(intent);
            }
        };
        receivers.add(receiver);
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceivers()
    {
        for (BroadcastReceiver receiver : receivers)
        {
            try
            {
                context.unregisterReceiver(receiver);
            }
            catch (Exception ex)
            {
                UULog.error(getClass(), "unregisterReceivers", ex);
            }
        }

        receivers.clear();
    }

    /**
     * Only the first completion of a started step reaches its delegate; later ones (a timeout
     * after the result, or a second broadcast) are dropped.
     */
    private void completeStep(@NonNull String step, @NonNull UUBluetoothSppErrorDelegate delegate, @Nullable UUBluetoothError error)
    {
        String id = timerId(step);
        activeTimers.remove(id);
        UUTimer.cancelActiveTimer(id);
        if (openSteps.remove(step))
        {
            delegate.onComplete(this, error);
        }
    }

    private void post(@NonNull UUBluetoothSppErrorDelegate delegate, @Nullable UUBluetoothError error)
    {
        mainHandler.post(() -> delegate.onComplete(this, error));
    }

    private String timerId(@NonNull String step)
    {
        return "UUBluetoothSpp_" + device.getAddress() + "_" + step;
    }

    /**
     * Opens the step; a timeout of 0 or less means none.
     */
    private void startTimer(@NonNull String step, long timeout, @NonNull Runnable onTimeout)
    {
        openSteps.add(step);
        if (timeout <= 0)
        {
            return;
        }

        String id = timerId(step);
        activeTimers.add(id);
        UUTimer.startTimer(id, timeout, null, (timer, userInfo) -> mainHandler.post(onTimeout));
    }

    public void cancelAllTimers()
    {
        for (String id : new ArrayList<>(activeTimers))
        {
            UUTimer.cancelActiveTimer(id);
        }

        activeTimers.clear();
    }
}
