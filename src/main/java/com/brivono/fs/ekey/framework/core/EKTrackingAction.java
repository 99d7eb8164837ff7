package com.brivono.fs.ekey.framework.core;

/**
 * Codes are neither contiguous nor ordered by declaration; for example, 28 and 29 follow 33. Each
 * code must stay unique because fromInt returns the first match.
 */
public enum EKTrackingAction {

    None(-1),
    /**
     * Obtain Key
     */
    ObtainKey(0),

    /**
     * Release Shackle
     */
    ReleaseShackle(1),

    /**
     * Read Keybox
     */
    ReadKeybox(2),

    /**
     * Program Keybox
     */
    ProgramKeybox(3),

    /**
     * Enter Update Code
     */
    EnterUpdateCode(4),

    /**
     * Enter CBS Code
     */
    EnterCbsCode(5),

    /**
     * Keybox Time Changed
     */
    KeyboxTimeChanged(6),

    /**
     * Obtain Key (Close Keybox)
     */
    ObtainKeyCloseKeybox(9),

    /**
     * Obtain Key (Close)
     */
    ObtainKeyClose(11),

    /**
     * Remote Program
     */
    RemoteProgram(13),

    /**
     * Leave Site
     */
    LeaveSite(14),

    CryptoRollSuccess(32),

    CryptoRollWorkaroundFailed(33),

    EndOfShowingManual(28),

    EndOfShowingByGeofence(29);

    private int code;

    EKTrackingAction(int code) {
        this.code = code;
    }

    public static EKTrackingAction fromInt(int code) {
        for (EKTrackingAction action : EKTrackingAction.values()) {
            if (action.integerValue() == code) {
                return action;
            }
        }
        // Unknown codes give null, not None; None is returned only for -1.
        return null;
    }

    public int integerValue() {
        return code;
    }

    public String stringValue() {
        return String.valueOf(code);
    }

}
