package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * This class implements a receiver that can get messages about when the bluetooth state is changing.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
class BluetoothStateReceiver extends BroadcastReceiver {

    // Holds the application context, so the receiver never keeps an Activity alive.
    private Context context;

    interface BluetoothStateListener {
        void onBluetoothStateChanged(@Nullable Integer newState);
    }
    // Reached only through synchronized methods, so every access holds this instance's lock.
    private ArrayList<BluetoothStateListener> listeners = new ArrayList<BluetoothStateListener>();

    synchronized void addListener(@Nullable final BluetoothStateListener listener) {
        this.listeners.add(listener);
    }

    synchronized void removeListener(@Nullable final BluetoothStateListener listener) {
        this.listeners.remove(listener);
    }

    BluetoothStateReceiver(@NonNull final Context context) {
        super();
        this.context = context.getApplicationContext();
        // Each new instance registers itself in its constructor.
        registerForEvent(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * This method is called when the bluetooth adapter changes state
     * @param context the context for the app that was sent in
     * @param intent the intent that contains information about the current and previous adapter states
     */
    @Override
    public void onReceive(@Nullable final Context context, @NonNull final Intent intent) {
        final String intentAction = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intentAction)) {
            final Integer oldState, newState;
            // A missing extra becomes -1, which describeState shows as Unknown.
            if (intent.hasExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE))
                oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            else
                oldState = -1;
            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE))
                newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            else
                newState = -1;
            final String oldStateNl = describeState(oldState);
            final String newStateNl = describeState(newState);

            TRFramework.logFrameworkDebug(BluetoothStateReceiver.class, "onReceive", "Bluetooth state changed from " + oldStateNl + " to " + newStateNl);
            // -1 means no new state was delivered, and it reaches listeners as null.
            notifyListeners(newState != -1 ? newState : null);
        }
    }

    /**
     * This method makes arrangements to listen for bluetooth state changes
     * @param action the name of the action we want to know about
     */
    private void registerForEvent(@NonNull final String action) {
        try {
            // Failures are logged and not thrown, so construction completes even if registration
            // fails.
            this.context.registerReceiver(this, new IntentFilter(action));
        } catch (Exception e) {
            TRLog.logError(BluetoothStateReceiver.class, "registerForEvent", e);
        }
    }

    /**
     * This method calls all the listeners to let them know that the bluetooth state has changed
     */
    private synchronized void notifyListeners(@Nullable final Integer newState) {
        // Listeners run while holding the lock, so adding or removing a listener waits until they
        // finish. The try wraps the whole loop, so an exception from one listener skips those
        // after it.
        try {
            for (BluetoothStateListener listener : new ArrayList<BluetoothStateListener>(this.listeners)) {
                listener.onBluetoothStateChanged(newState);
            }
        } catch (Exception e) {
            TRLog.logError(BluetoothStateReceiver.class, "notifyListener", e);
        }
    }

    /**
     * This method describes the bluetooth adapter state as a string
     */
    @NonNull
    static String describeState(@Nullable final Integer stateAsInt) {
        if (stateAsInt != null) {
            StringBuilder result = new StringBuilder();
            result.append(stateAsInt);
            result.append(" (");
            // These are the BluetoothAdapter values STATE_OFF (10), STATE_TURNING_ON (11),
            // STATE_ON (12) and STATE_TURNING_OFF (13). For example, 12 gives "12 (On)".
            switch(stateAsInt) {
                case 10: result.append("Off"); break;
                case 11: result.append("TurningOn"); break;
                case 12: result.append("On"); break;
                case 13: result.append("TurningOff"); break;
                default: result.append("Unknown");
            }
            result.append(")");
            return result.toString();
        } else {
            return "null";
        }
    }

}
