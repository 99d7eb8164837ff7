/*
 * Runs a PIN-authenticated host session with one device over a broker session. startSession
 * creates the broker session, registers this object in a static map keyed by the peripheral
 * address, and wires broker delegates so authentication, start and end events come back here. Once
 * the session is connected, sendOpen and sendCommand pass through to the broker session, and each
 * result is posted to the main thread for the caller's delegate. The active flag and the map entry
 * are cleared when the broker reports that the session ended.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class TRHostSession {
    @NonNull
    private static final HashMap<String, TRHostSession> sessions = new HashMap<>();
    /**
     * Null before startSession and after the session ends; callers copy it to a local first, so
     * the field can't turn null between the check and the call.
     */
    private TRBrokerSession brokerSession;
    private SessionDelegate delegate;
    private boolean active;
    private TRDevice device;

    private static void sendAuthentication(DeviceAuthentication authentication, TRBrokerSession session) {
        session.authenticate(authentication);
    }

    /**
     * Runs when the broker reports authentication; it starts the session summary before marking
     * the session active and notifying the delegate.
     */
    private void onBrokerConnected(TRBrokerSession session) {
        session.startSessionSummary();
        notifySessionStarted();
    }

    private void notifySessionStarted() {
        // Set even when no delegate is present, so isActive reflects the session regardless of
        // listeners.
        active = true;
        try {
            if(delegate != null) {
                MainThreadDispatcher.post(() -> dispatchSessionStarted());
            }
        } catch (Exception ex) {
            TRLog.logError(getClass(), "notifySessionStarted", ex);
        }
    }

    private void dispatchSessionStarted() {
        delegate.onSessionStarted(this);
    }

    /**
     * Installed as the broker's session-ended delegate; the session data is turned into the
     * TRError handed to onSessionEnded.
     */
    private void onBrokerError(TRBrokerSession session, SessionData data) {
        TRError error = TRError.fromSessionData(data);
        handleSessionEnded(error);
    }

    private void notifySessionEnded(TRError error) {
        delegate.onSessionEnded(this, error);
    }

    /**
     * removeSession reads brokerSession to build the map key, so it must run before the field is
     * nulled; in the other order the lookup would throw, get logged, and leave the entry in the
     * map.
     */
    private void handleSessionEnded(TRError error) {
        active = false;
        removeSession(this);
        brokerSession = null;
        try {
            if(delegate != null) {
                MainThreadDispatcher.post(() -> notifySessionEnded(error));
            }
        } catch (Exception ex) {
            TRLog.logError(getClass(), "notifySessionEnded", ex);
        }
    }

    public TRDevice getDevice() {
        return device;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A missing connection or null data is reported through the delegate on the main thread with
     * no result bytes, not thrown; the connection is checked first.
     */
    public void sendCommand(byte[] data, @NonNull CommandDelegate delegate) {
        TRBrokerSession session = brokerSession;
        if(session == null) {
            notifyCommandResponse(delegate, TRError.create("sendCommand", "Session is not connected. Call startSession first."), null);
            return;
        }
        if(data == null) {
            notifyCommandResponse(delegate, TRError.invalidArgument("data", "Data must not be null"), null);
            return;
        }
        session.sendBytes(data, (error, result) -> this.onCommandResponse(delegate, error, result));
    }

    private void onCommandResponse(CommandDelegate delegate, TRError error, byte[] bytes) {
        notifyCommandResponse(delegate, error, bytes);
    }

    private void notifyCommandResponse(CommandDelegate delegate, @Nullable TRError error, @Nullable byte[] data) {
        if(delegate != null) {
            try {
                MainThreadDispatcher.post(() -> dispatchCommandResult(delegate, error, data));
            } catch (Exception ex) {
                TRLog.logError(getClass(), "notifyHostCommandResponse", ex);
            }
        }
    }

    private static void dispatchCommandResult(CommandDelegate delegate, TRError error, byte[] data) {
        delegate.onComplete(error, data);
    }

    public void sendOpen(@NonNull ErrorDelegate delegate) {
        TRBrokerSession session = brokerSession;
        if(session == null) {
            notifyOpenResponse(delegate, TRError.create("sendOpen", "Session is not connected. Call startSession first."));
            return;
        }
        session.openLock((error, result) -> this.onOpenLockComplete(delegate, error, result));
    }

    /**
     * Reports the open result first, then sets sendingCommand on the broker session whether or not
     * the open returned an error.
     */
    private void onOpenLockComplete(ErrorDelegate delegate, TRError error, SessionData sessionData) {
        notifyOpenResponse(delegate, error);
        TRBrokerSession session = brokerSession;
        if(session != null) {
            session.sendingCommand = true;
        }
    }

    private void notifyOpenResponse(ErrorDelegate delegate, @Nullable TRError error) {
        if(delegate != null) {
            try {
                MainThreadDispatcher.post(() -> dispatchOpenResult(delegate, error));
            } catch (Exception ex) {
                TRLog.logError(getClass(), "notifyOpenLockResponse", ex);
            }
        }
    }

    private static void dispatchOpenResult(ErrorDelegate delegate, TRError error) {
        delegate.onComplete(error);
    }

    public void setSessionDelegate(@Nullable SessionDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Needs a device with a peripheral; without one it logs and returns, with no delegate call and
     * no session created.
     */
    public void startSession(@NonNull String pin) {
        if(device == null) {
            TRLog.logInfo(getClass(), "startSession", "This should never happen, but if it does, return null to prevent a crash");
            return;
        }
        BrokerPeripheral peripheral = device.getPeripheral();
        if(peripheral == null) {
            TRLog.logInfo(getClass(), "startSession", "This should never happen, but if it does, return null to prevent a crash");
            return;
        }
        TRBrokerSession session = TRBrokerSession.createSession(peripheral);
        // Must be set before addSession, which reads this broker session's peripheral address as
        // the map key.
        brokerSession = session;
        TRHostSession.addSession(this);
        DeviceAuthentication authentication = new DeviceAuthentication(device, new DKUserPinAuthentication(pin));
        // Delegates are installed before connect so events raised during connect reach this
        // object: the start event sends the PIN authentication, authentication starts the summary,
        // and the end event reports an error.
        session.sessionStartDelegate = session1 -> sendAuthentication(authentication, session1);
        session.sessionAuthenticatedDelegate = this::onBrokerConnected;
        session.sessionEndedDelegate = this::onBrokerError;
        session.connect();
        // The state after connect picks the path: Authenticated notifies start directly, Connected
        // runs the start delegate by hand to send authentication, and any other state opens a new
        // connection configured for host-session pairing.
        ConnectionState state = session.state;
        if(state == ConnectionState.Authenticated) {
            notifySessionStarted();
        } else if(state != ConnectionState.Connected) {
            ConnectionConfig config = TRFramework.sharedInstance().createBrokerSession();
            config.pairingMode = RemoteOperation.HostSession;
            config.maxMtu = session.state.code;
            config.device = device;
            config.deviceAuthentication = authentication;
            session.connectWith(config);
        } else {
            session.sessionStartDelegate.onSession(session);
        }
    }

    public void endSession() {
        TRBrokerSession session = brokerSession;
        if(session != null) {
            session.endSession();
        }
    }

    /**
     * The device is fixed for the object's life; the session stays inactive until the broker
     * authenticates.
     */
    public TRHostSession(@NonNull TRDevice key) {
        device = key;
        active = false;
    }

    @NonNull
    static ArrayList<TRHostSession> getSessions() {
        // Returns a copy, so callers can iterate while sessions are added or removed.
        synchronized (TRHostSession.sessions) {
            return new ArrayList<>(TRHostSession.sessions.values());
        }
    }

    private static void removeSession(@NonNull TRHostSession session) {
        try {
            synchronized (TRHostSession.sessions) {
                TRHostSession.sessions.remove(session.brokerSession.peripheral.getAddress());
            }
        } catch (Exception ex) {
            TRLog.logDebugError(TRBrokerSession.class, "removeSession", ex);
        }
    }

    private static void addSession(@NonNull TRHostSession session) {
        try {
            synchronized (TRHostSession.sessions) {
                // A second session for the same peripheral address replaces the earlier entry;
                // failures such as a null broker session are logged at debug level and swallowed.
                TRHostSession.sessions.put(session.brokerSession.peripheral.getAddress(), session);
            }
        } catch (Exception ex) {
            TRLog.logDebugError(TRBrokerSession.class, "addSession", ex);
    }}

    /**
     * Both callbacks are posted to the main thread, and only when a delegate is set.
     */
    public interface SessionDelegate {
        void onSessionStarted(TRHostSession session);
        void onSessionEnded(TRHostSession session, TRError error);
    }

    public interface ErrorDelegate {
        void onComplete(TRError error);
    }

    public interface CommandDelegate {
        void onComplete(TRError error, byte[] data);
    }
}
