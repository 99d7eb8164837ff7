/*
 * Drives a session through the connect and disconnect events of a peripheral. On connect it checks
 * the session's interrupted flag, optionally sleeps postConnectSleepMillis and checks the flag
 * again. It then hands off to setupConnection with a PostConnectCallback, which checks a third
 * time before reporting the connection. On disconnect it records the error and exit code in the
 * session summary, then either ends the session or reports a failed sequence.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import uu.toolbox.bluetooth.UUPeripheral;

class ConnectionListener implements PeripheralConnectionDelegate
{
    final TRBrokerSession session;
    final long postConnectSleepMillis;
    /**
     * Passed through unchanged to the session's onConnected once setup finishes, by way of
     * PostConnectCallback.
     */
    final long connectTimestamp;

    ConnectionListener(TRBrokerSession session, long postConnectSleepMillis, long connectTimestamp)
    {
        this.session = session;
        this.postConnectSleepMillis = postConnectSleepMillis;
        this.connectTimestamp = connectTimestamp;
    }

    @Override
    public void onConnected(@NonNull UUPeripheral peripheral)
    {
        // Abort if the session was interrupted in the meantime.
        if (session.interrupted)
        {
            TRBrokerSession.staticLogInfo("onConnected", "Session has been interrupted, aborting connection");
            session.endSession();
            return;
        }

        if (postConnectSleepMillis > 0)
        {
            TRBrokerSession.staticLogInfo("onConnected", "Sleeping for " + postConnectSleepMillis + " after a successful connect.");
            MainThreadDispatcher.sleep("onServicesDiscovered", postConnectSleepMillis);

            // An interrupt can arrive during the sleep, so the flag is checked again before any
            // setup work starts.
            if (session.interrupted)
            {
                TRBrokerSession.staticLogInfo("onConnected", "Session has been interrupted after post connect sleep, aborting connection");
                session.endSession();
                return;
            }
        }

        session.setupConnection(true, new PostConnectCallback(this));
    }

    @Override
    public void onDisconnected(@NonNull UUPeripheral peripheral, @Nullable ConnectionError error)
    {
        TRBrokerSession.staticLogInfo("doStartSession.onDisconnected", "Peripheral %s was disconnected, error: %s, currentState: %s", peripheral.getName(), String.valueOf(error), session.state);
        // The error is stored before computeExitCode runs, because that call receives the same
        // summary.
        session.summary.disconnectError = error;
        session.summary.exitCode = session.computeExitCode(session.summary);
        session.summary.metrics.stop();

        // A sequence still in progress is ended as a session; otherwise the disconnect is reported
        // as a failed command sequence.
        if (session.isSequenceInProgress("doStartSession.onDisconnected"))
            session.endSession("doStartSession.onDisconnected");
        else
            session.onCommandSequenceFailed("doStartSession.onDisconnected");
    }
}
