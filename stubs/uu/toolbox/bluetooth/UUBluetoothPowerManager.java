// Stand-in for the uu.toolbox library: turns the Bluetooth adapter on or off and waits for ACTION_STATE_CHANGED.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class UUBluetoothPowerManager
{
    public interface PowerCycleDelegate
    {
        void onComplete(boolean success);
    }

    private static final long STATE_CHANGE_TIMEOUT_MS = 10000;
    private static final String TIMER_ID = "UUBluetoothPowerManager_StateChangeTimer";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver stateReceiver;
    private PowerCycleDelegate pendingDelegate;

    public UUBluetoothPowerManager(@NonNull Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void turnBluetoothOn(@NonNull PowerCycleDelegate delegate)
    {
        changeState(true, delegate);
    }

    public void turnBluetoothOff(@NonNull PowerCycleDelegate delegate)
    {
        changeState(false, delegate);
    }

    /**
     * Off, then on again; fails if either step does.
     */
    public void powerCycleBluetooth(@NonNull PowerCycleDelegate delegate)
    {
        turnBluetoothOff(offSuccess ->
        {
            if (offSuccess)
            {
                turnBluetoothOn(delegate);
            }
            else
            {
                delegate.onComplete(false);
            }
        });
    }

    /**
     * The delegate hears true once the adapter reports the wanted state, false if the request is
     * refused or the state does not come within the timeout.
     */
    private void changeState(boolean on, @NonNull PowerCycleDelegate delegate)
    {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null)
        {
            mainHandler.post(() -> delegate.onComplete(false));
            return;
        }

        if (adapter.isEnabled() == on)
        {
            mainHandler.post(() -> delegate.onComplete(true));
            return;
        }

        finish(false);
        pendingDelegate = delegate;
        final int wantedState = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        stateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == wantedState)
                {
                    finish(true);
                }
            }
        };
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        UUTimer.startTimer(TIMER_ID, STATE_CHANGE_TIMEOUT_MS, null, (timer, userInfo) -> mainHandler.post(() -> finish(adapter.isEnabled() == on)));

        boolean requested;
        try
        {
            requested = on ? adapter.enable() : adapter.disable();
        }
        catch (SecurityException ex)
        {
            UULog.error(getClass(), "changeState", ex);
            requested = false;
        }

        if (!requested)
        {
            mainHandler.post(() -> finish(false));
        }
        else if (adapter.isEnabled() == on)
        {
            mainHandler.post(() -> finish(true));
        }
    }

    private void finish(boolean success)
    {
        UUTimer.cancelActiveTimer(TIMER_ID);
        if (stateReceiver != null)
        {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        PowerCycleDelegate delegate = pendingDelegate;
        pendingDelegate = null;
        if (delegate != null)
        {
            delegate.onComplete(success);
        }
    }

    @Nullable
    private BluetoothAdapter getAdapter()
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }
}
