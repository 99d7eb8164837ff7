/*
 * Wraps one fingerprint scan: startListening checks again that hardware exists and a fingerprint
 * is enrolled, then starts authentication with a fresh cancellation signal. The framework's result
 * callbacks are turned into plain calls on a FingerprintScanListener, and a cancel error is
 * dropped so that stopListening stays silent. Only a lockout error is reported as permanent.
 */
package com.brivono.fs.ekey.framework.device;

import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import uu.toolbox.logging.UULog;

public class EKFingerprintScanner extends FingerprintManagerCompat.AuthenticationCallback {

    private final FingerprintManagerCompat fingerprintManager;
    private final FingerprintScanListener callback;

    private CancellationSignal cancellationSignal;

    /**
     * Checked on each startListening call, so a fingerprint enrolled or removed after construction
     * is taken into account.
     */
    private boolean hasFingerprintSupport() {
        return this.fingerprintManager.isHardwareDetected() &&
               this.fingerprintManager.hasEnrolledFingerprints();
    }

    EKFingerprintScanner(FingerprintManagerCompat fingerprintManager, FingerprintScanListener scanCallback) {

        this.fingerprintManager = fingerprintManager;
        this.callback = scanCallback;

    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errorString) {
        UULog.debug(getClass(), "onAuthenticationError", "error: " + errMsgId + ", message: " + errorString);
        // Ignore errors caused by cancelling the scan
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            UULog.debug(getClass(), "onAuthenticationError", "Eating fingerprint cancelled error");
            return;
        }

        // Only a lockout counts as permanent; every other error code is reported as one that may
        // pass.
        boolean isPermanent = (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
        this.callback.onError(errorString.toString(), isPermanent);
    }

    @Override
    public void onAuthenticationFailed() {
        UULog.debug(getClass(), "onAuthenticationError", "auth failed: ");
        this.callback.onFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
        UULog.debug(getClass(), "onAuthenticationError", "auth help: " + helpString);
        this.callback.onHelp(helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(final FingerprintManagerCompat.AuthenticationResult result) {
        UULog.debug(getClass(), "onAuthenticationError", "auth success");
        this.callback.onSucceeded();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Reports a non-permanent error when the hardware is missing or no fingerprint is
        // enrolled, as EKFingerPrintManager does when it has no usable manager.
        if (!hasFingerprintSupport()) {
            this.callback.onError("Scanner failed to start", false);
            return;
        }
        // A new signal is made for each scan and kept so that stopListening can cancel this scan.
        cancellationSignal = new CancellationSignal();
        this.fingerprintManager
            .authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
    }

    /**
     * Clearing the field makes a second call, or a call before any scan, do nothing.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }


    interface FingerprintScanListener {
        void onError(String message, boolean isPermanent);
        void onFailed();
        void onSucceeded();
        void onHelp(String message);
    }
}
