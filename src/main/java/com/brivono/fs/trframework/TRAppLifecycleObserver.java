package com.brivono.fs.trframework;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

//==============
/**
 *  A {@link LifecycleObserver} implementation that listens to app lifecycle
 *  events and communicates these to other classes.  Utilities include the
 *  ability to determine if the app is in the background and whether the
 *  device screen is locked.
 */
@SuppressWarnings({"WeakerAccess", "unused", "unused", "SameParameterValue", "MismatchedQueryAndUpdateOfCollection"})
class TRAppLifecycleObserver implements LifecycleObserver {

    //==============
    /**
     *  Interface listeners should implement to receive notifications for app state events.
     */
    public interface Listener {
        /**
         *  Called when the app state changes.
         */
        void onAppStateChanged(@NonNull AppState newAppState);

        //------------------------------------------------------------------------------
        /**
         *  Called when the phone goes into or comes out of idle mode.
         */
        void onIdleModeChanged(boolean isIdleMode);
    }

    //==============
    private static TRAppLifecycleObserver instance;

    // Listener list, only touched inside synchronized methods. Duplicates are kept and there is no
    // removal, so a listener added twice is notified twice.
    private final List<Listener> listeners = new ArrayList<>();
    // Stays Unknown until the first lifecycle callback changes it.
    private AppState appState = AppState.Unknown;
    private Context context;
    private BroadcastReceiver idleReceiver;

    //------------------------------------------------------------------------------
    /**
     *  Constructor that creates a new {@link TRAppLifecycleObserver} object.
     */
    public TRAppLifecycleObserver(@NonNull Context context) {
        // Must be assigned before registerIdleReceiver, which registers its receiver on this
        // context.
        this.context = context;
        // Adding an observer replays lifecycle events up to the current state, so started() and
        // resumed() can run here, before the idle receiver exists and before any listener is
        // registered. The lifecycle takes observers on the main thread only; a reset builds this
        // object on a worker thread.
        MainThreadDispatcher.runOnMainThread(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
        registerIdleReceiver();
    }

    //------------------------------------------------------------------------------
    @NonNull
    /**
     *  Returns the current App State as a String.
     */
    public static String getAppStateName() {
        return getAppState().name();
    }

    //------------------------------------------------------------------------------
    /**
     *  Initializes a singleton instance of this class.  If this method
     *  is called more than once, the instance is re-created so caution
     *  should be taken.
     */
    public static void initialize(@NonNull Context context) {
        TRAppLifecycleObserver previous = instance;
        if (previous != null)
            previous.detach();
        instance = new TRAppLifecycleObserver(context);
    }

    //------------------------------------------------------------------------------
    /**
     *  Detaches this object from the process lifecycle and unregisters its idle receiver.
     */
    private void detach() {
        MainThreadDispatcher.runOnMainThread(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
        if (idleReceiver != null) {
            // The receiver may already be gone with its context; that is logged, not thrown.
            try {
                context.unregisterReceiver(idleReceiver);
            }
            catch (Exception e) {
                TRLog.logError(TRAppLifecycleObserver.class, "detach", e);
            }
            idleReceiver = null;
        }
    }

    //------------------------------------------------------------------------------
    @Nullable
    /**
     * Returns whether or not the device is currently in idle mode, which is
     * Android's equivalent of "Doze" mode.  This is only supported on Android
     * v6.0 and beyond and will return null otherwise.
     */
    private Boolean isIdleMode(@Nullable Context context) {
        // isDeviceIdleMode exists only from API 23, so older devices fall through to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = getPowerManager(context);
            if (pm != null)
                return pm.isDeviceIdleMode();
        }
        // Null means the state could not be read, which is different from false.
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     *  Returns whether the app appState is Background.
     */
    public static boolean isInBackground() {
        // Unknown does not count as Background, so before initialize() or the first lifecycle
        // event this returns false.
        return (getAppState() == AppState.Background);
    }

    //------------------------------------------------------------------------------
    /**
     *  Return whether the device is locked, i.e. whether the keyguard is locked.
     */
    public static boolean isDeviceLocked() {
        try {
            // Read the static field once so the null check and the use see the same instance, even
            // if initialize() replaces it meanwhile.
            TRAppLifecycleObserver observer = instance;
            if (observer != null) {
                Context context = observer.context;
                if (context != null) {
                    KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (km != null)
                        return km.isKeyguardLocked();
                }
            }
        }
        catch (Exception e) {
            TRLog.logError(TRAppLifecycleObserver.class, "isDeviceLocked", e);
        }
        // False also covers "not initialized", "no keyguard service" and "lookup failed", so false
        // does not prove the device is unlocked.
        return false;
    }

    //------------------------------------------------------------------------------
    /**
     *  Broadcast an intent that the app appState has changed.
     */
    private void sendAppStateBroadcast() {
        // The action name and the extra key are what local receivers match on. The extra carries
        // the enum name, not the enum.
        Intent intent = new Intent("AppStateChanged");
        intent.putExtra("ExtraAppState", appState.name());
        // A LocalBroadcastManager broadcast is delivered only inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------
    /**
     *  Listens for Idle Mode and Power Save Mode changes.
     */
    private void registerIdleReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            // Each action is added only on API levels that define it. Below API 21 the filter is
            // empty and the receiver never fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(context, intent);
                }
            };
            // If registration throws, the error is logged and idle reporting stays off. Lifecycle
            // tracking was already attached in the constructor.
            context.registerReceiver(broadcastReceiver, intentFilter);
            idleReceiver = broadcastReceiver;
        }
        catch (Exception e) {
            TRLog.logError(TRAppLifecycleObserver.class, "setupBroadcastReceiver", e);
        }
    }

    //------------------------------------------------------------------------------
    /**
     *  Observes Lifecycle ON_CREATE Events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void created() {
        logEvent("ON_CREATE");
    }

    //------------------------------------------------------------------------------
    /**
     *  Observes Lifecycle ON_DESTROY Events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyed() {
        logEvent("ON_DESTROY");
        // ON_DESTROY is treated the same as ON_STOP.
        setAppState(AppState.Background);
    }

    //------------------------------------------------------------------------------
    /**
     *  Observes Lifecycle ON_RESUME Events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resumed() {
        logEvent("ON_RESUME");
        // ON_START already set Foreground, so this is normally a no-op because of the change check
        // in setAppState.
        setAppState(AppState.Foreground);
    }

    //------------------------------------------------------------------------------
    /**
     *  Observes Lifecycle ON_START Events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        logEvent("ON_START");
        setAppState(AppState.Foreground);
    }

    //------------------------------------------------------------------------------
    /**
     *  Observes Lifecycle ON_STOP Events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        logEvent("ON_STOP");
        setAppState(AppState.Background);
    }

    //------------------------------------------------------------------------------
    //  HELPERS
    //------------------------------------------------------------------------------
    @NonNull
    public static AppState getAppState() {
        try {
            // Before initialize() the instance is null. The resulting exception is caught and
            // logged, and Unknown is returned.
            return instance.getCurrentState();
        }
        catch (Exception e) {
            TRLog.logError(TRAppLifecycleObserver.class, "getAppState", e);
        }
        return AppState.Unknown;
    }

    //------------------------------------------------------------------------------
    /**
     *  Register for app state changes.
     */
    public static void registerListener(@NonNull Listener appStateListeners) {
        TRAppLifecycleObserver observer = instance;
        // A listener registered before initialize() is dropped without any error.
        if (observer != null)
            observer.addListener(appStateListeners);
    }

    //------------------------------------------------------------------------------
    /**
     *  Return whether the device is locked as a String value.
     *  See isDeviceLocked() for details.
     */
    @NonNull
    public static String isDeviceLockedAsString() {
        return isDeviceLocked() ? "true" : "false";
    }

    //------------------------------------------------------------------------------
    /**
     *  Returns whether or if the device is Power Save Mode, which is
     *  Android's equivalent of iOS "Low Power Mode".  This is only supported on Android
     *  v5.0 and beyond and will return null otherwise.
     */
    @Nullable
    private Boolean isPowerSaveMode(@Nullable Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = getPowerManager(context);
            if (pm != null)
                return pm.isPowerSaveMode();
        }
        return null;
    }

    //------------------------------------------------------------------------------
    @Nullable
    private PowerManager getPowerManager(@Nullable Context context) {
        // A null context returns null without attempting a service lookup.
        if (context == null) return null;
        try {
            return (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        }
        catch (Exception e) {
            TRLog.logError(TRAppLifecycleObserver.class, "getPowerManager", e);
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     *  Returns the current app state.
     */
    @NonNull
    public AppState getCurrentState() {
        return appState;
    }


    //------------------------------------------------------------------------------
    /**
     *  Broadcast receiver handler for power manager actions.
     */
    private void handleBroadcast(Context context, Intent intent) {
        try {
            TRLog.logDebug(getClass(), "handleBroadcastEvent", "", intent);
            logMessage("handleBroadcastEvent", TRLog.describeIntent(intent));

            if (intent != null) {
                String action = intent.getAction();
                // Calling equalsIgnoreCase on the constant makes a null action simply not match.
                if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equalsIgnoreCase(action)) {
                    Boolean idleMode = isIdleMode(context);
                    // Listeners hear only readable idle states. The log line below still runs and
                    // then prints "null".
                    if (idleMode != null) {
                        notifyIdleModeListeners(idleMode);
                    }
                    logMessage("handleBroadcastEvent", "Idle Mode Changed to: " + getIdleModeText(context));
                }
                else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equalsIgnoreCase(action)) {
                    // Power save changes are only logged. No listener callback exists for them.
                    logMessage("handleBroadcastEvent", "Power Save Mode Changed to: " + getPowerSaveText(context));
                }
            }
        }
        catch (Exception e) {
            TRLog.logError(TRAppLifecycleObserver.class, "handleBroadcastEvent", e);
        }
    }

    //------------------------------------------------------------------------------
    @NonNull
    /**
     *  Returns a String representation of whether or not the device is in Power Save Mode i.e. Low Power Mode.
     */
    private String getPowerSaveText(@Nullable Context context) {
        Boolean isPowerSaveMode = isPowerSaveMode(context);
        if (isPowerSaveMode == null)
            return "null";
        else
            return (isPowerSaveMode ? "true" : "false");
    }

    //------------------------------------------------------------------------------
    /**
     *  Loops through listeners and notifies them that the app appState has changed.
     */
    private synchronized void notifyAppStateListeners(@NonNull AppState newState) {
        try {
            // If one listener throws, the loop ends and later listeners miss this change.
            // Callbacks run on the caller's thread while holding this object's lock.
            for (Listener listener : listeners) {
                listener.onAppStateChanged(newState);
            }
        }
        catch (Exception e) {
            TRLog.logError(getClass(), "notifyListenersAppStateChanged", e);
        }
    }

    //------------------------------------------------------------------------------
    @NonNull
    /**
     *  Returns a String representation of whether or not the device is in Idle Mode i.e. Doze.
     */
    private String getIdleModeText(@Nullable Context context) {
        Boolean idleMode = isIdleMode(context);

        if (idleMode == null)
            return "null";
        else
            return (idleMode ? "true" : "false");
    }

    //------------------------------------------------------------------------------
    /**
     *  Handles setting of the app appState.  If the app appState is changing, it broadcasts the event
     *  and also loops through listeners for notifications.
     */
    private void setAppState(@NonNull AppState newState) {
        // Only real transitions are reported. ON_START followed by ON_RESUME yields a single
        // Foreground notification.
        if (newState != appState) {
            logMessage("changeAppState", "Phone state changed from " + appState + " to " + newState);
            // The state is assigned before broadcasting and notifying, so the broadcast extra and
            // any getAppState() call made from a listener both see the new value.
            appState = newState;
            sendAppStateBroadcast();
            notifyAppStateListeners(newState);
        }
    }

    //------------------------------------------------------------------------------
    /**
     *  Log a lifecycle event.
     */
    private void logEvent(@NonNull String eventName) {
        TRLog.logDebug(getClass(), "logLifecycleEvent", eventName);
    }

    //------------------------------------------------------------------------------
    /**
     *  Add an app lifecycle listener object.
     */
    public synchronized void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    //------------------------------------------------------------------------------
    /**
     *  Loops through listeners and notifies them that the device has started or stopped Idle Mode i.e. Doze.
     */
    private synchronized void notifyIdleModeListeners(boolean isIdleMode) {
        try {
            // As with app state, a throwing listener ends the loop for the rest.
            for (Listener listener : listeners) {
                listener .onIdleModeChanged(isIdleMode);
            }
        }
        catch (Exception e) {
            TRLog.logError(getClass(), "notifyListenersIdleModeChanged", e);
        }
    }

    //------------------------------------------------------------------------------
    /**
     *  Boiler-plate call to the framework for logging with the current class.
     */
    private static void logMessage(@NonNull String methodName, @NonNull String message) {
        TRFramework.logFrameworkDebug(TRAppLifecycleObserver.class, methodName, message);
    }
}
