package com.brivono.fs.trframework;

/**
 * Describes the possible errors for peripherals.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
enum ConnectionErrorType {

    /**
     * The operation did not complete in time.
     */
    Timeout(1),

    /**
     * The peripheral is not connected to the app (and it should be, for whatever's being attempted).
     */
    NotConnected(2),

    /**
     * The operation against the peripheral has failed.
     */
    OperationFailed(3),

    /**
     * The attempt to connect to the peripheral didn't succeed.
     */
    ConnectionFailed(4),

    /**
     * The connection to the peripheral was terminated.
     */
    Disconnected(5),

    /**
     * A parameter in the request was invalid.
     */
    InvalidParam(6);

    // Each constant carries a distinct code, numbered 1 to 6 in declaration order.
    ConnectionErrorType(int code) {}
}
