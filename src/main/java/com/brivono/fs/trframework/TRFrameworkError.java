package com.brivono.fs.trframework;

/**
 * Framework error kinds. Each carries a fixed int code, and fromInt and intVal work with that
 * code, not ordinal().
 */
public enum TRFrameworkError {
	/** Underlying implementation is not initialized. */
	TRFrameworkErrorApiNotInitialized               (1),
	/** @deprecated The App Code (AuthCode) supplied to initialize is invalid. */
	@Deprecated
	TRFrameworkErrorInvalidAuthCode                 (2),
	/** The framework is already authorized. */
	TRFrameworkErrorAlreadyAuthorized               (3),	
	/** Framework synchronizer is already running. */
	TRFrameworkErrorSyncActive                      (4),
	/** @deprecated Device discovery is active. */
	@Deprecated
	TRFrameworkErrorDiscoveryActive                 (5),
	/** Device is active or otherwise busy. */
	TRFrameworkErrorDeviceActive                    (6),
	/** Device card data could not be accepted by the device at this time. */
	TRFrameworkErrorOpenDeviceCardDataNotAccepted   (7),
	/** Device communication failed. */
	TRFrameworkErrorDeviceCommunicationFailure      (8),
	/** Framework synchronization has failed. */
	TRFrameworkErrorSyncFailure                     (9),
	/** Attached device did not support the requested operation. */
	TRFrameworkErrorHostCommandNotSupported         (10),
	/** The user cancelled. */
	TRFrameworkErrorUserCancelled                   (11),
	/** The device is busy processing another command. */
	TRFrameworkErrorDeviceCommandPending            (12),
	/** The device failed to initialize or discover after firmware flash. */
	TRFrameworkErrorPostFlashDiscoveryFailed        (14),
	/** The device failed a version check after firmware flash. */
	TRFrameworkErrorPostFlashVersionCheckFailed     (15),
	/** @deprecated Credential sync failure. */
	@Deprecated
	TRFrameworkErrorCredentialSyncFailure           (16),
	/** The device connection failed. */
	TRFrameworkErrorDeviceConnectionFailure         (17),
	/** The framework does not have credentials for the device. */
	TRFrameworkErrorDeviceCredentialsNotFound       (18),
	/** Device discovery was cancelled. */
	TRFrameworkErrorDiscoveryCancelled              (19),
	/** Bluetooth Low Energy is not supported on this platform */
	TRFrameworkErrorBTLENotSupported                (20),
	/** Bluetooth is not on */
	TRFrameworkErrorBTLEOff                         (21),
	/** Bluetooth disconnected unexpectedly */
	TRFrameworkErrorBTLEDisconnected                (22),
	/** Time verification failure. */
	TRFrameworkErrorTimeValidationFailed            (23),
    /** Invalid parameter argument. */
	TRFrameworkErrorInvalidParam                    (24),
    /** The authorization for this TR Client policy has been invalidated. */
    TRFrameworkErrorAuthorizationInvalidated        (25),
     /** Scanning was requested too frequently. */
    TRFrameworkErrorScanningTooFrequently             (26),
    /** Bad pin. */
    TRFrameworkErrorBadPin                          (27),
    /** This application cannot function without location services enabled. */
    TRFrameworkErrorLocationServicesDisabled        (28),
    /** This application cannot function without access to location data. */
    TRFrameworkErrorInsufficientLocationPermissions (29),
    /**
     * Deprecated constants stay in the enum so their codes still map back through fromInt.
     */
    @Deprecated
    TRFrameworkErrorCredentialsInvalidated          (32),
    TRFrameworkErrorSerialNumberDisabled            (33),
    TRFrameworkErrorInitFailureIncorrectPassword    (34),
    TRFrameworkErrorIncorrectPinCode                (35),
    TRFrameworkErrorPrivacyModeEnabled              (36),
    TRFrameworkErrorBrokerLockout                   (37),
    TRFrameworkErrorBrokerMaintenanceRequired       (38),
	TRFrameworkErrorServerTimeout                   (39),
	TRFrameworkErrorRemoteRtcUpdateDownloadFailed   (40),
	TRFrameworkErrorUndefinedDeviceFailure          (41),
	/** An api call was made that is not valid in the current session state */
    TRFrameworkErrorInvalidApiCall                  (48),
    /** License or policy issue prevented device transfer settings.*/
    TRFrameworkErrorTransferNotAllowed              (49),
    /** License or policy not found for the reader.*/
    TRFrameworkErrorLicenseNotFound                 (50),
	/** Undefined Error */
	TRFrameworkErrorUndefined                   (65535);

    /**
     * Set once by the constructor. Codes must stay unique, because fromInt returns the first
     * match.
     */
    private int code;

    TRFrameworkError(int value) { this.code = value; }

    /**
     * Linear scan over values(), which builds a new array on each call. Codes are not contiguous:
     * 13, 30, 31 and 42 to 47 have no constant. Any unknown code, including those gaps, returns
     * null rather than TRFrameworkErrorUndefined, so callers must check for null.
     */
    protected static TRFrameworkError fromInt(int value) {
        for(TRFrameworkError result : values()) {
            if(result.intVal() == value) {
                return result;
            }
        }
        return null;
    }

    /**
     * Use this rather than ordinal(), since the gaps make them differ. For example,
     * TRFrameworkErrorPostFlashDiscoveryFailed has ordinal 12 but code 14.
     */
    public final int intVal() {
        return this.code;
    }
}
