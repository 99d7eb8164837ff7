/*
 * Runs after setupConnection completes. If an interrupt arrived during setup it ends the session;
 * otherwise it passes the listener's connect timestamp to the session's onConnected.
 */
package com.brivono.fs.trframework;

class PostConnectCallback implements TRBrokerSession.VoidDelegate
{
    final ConnectionListener listener;

    PostConnectCallback(ConnectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onContinue()
    {
        if (listener.session.interrupted)
        {
            TRBrokerSession.staticLogInfo("onConnected", "Session has been interrupted after setting up connection, aborting connection");
            listener.session.endSession();
            return;
        }

        listener.session.onConnected(listener.connectTimestamp);
    }
}
