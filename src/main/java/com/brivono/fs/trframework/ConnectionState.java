/*
 * Connection states, each holding an int code equal to its declared position, 0 through 10.
 * fromCode scans all values and returns null for any other code.
 */
package com.brivono.fs.trframework;

enum ConnectionState {

    Disconnected(0),
    Connecting(1),
    ServiceDiscovery(2),
    CharNotificationSetup(3),
    Connected(4),
    Authenticating(5),
    Authenticated(6),
    ClosingConnection(7),
    CharNotificationTeardown(8),
    Disconnecting(9),
    WaitForRestart(10);

    int code;

    protected static ConnectionState fromCode(int code) {
        for (ConnectionState connectionState : ConnectionState.values()) {
            if (connectionState.code == code)
                return connectionState;
        }
        return null;
    }

    ConnectionState(int code) {
        this.code = code;
    }
}
