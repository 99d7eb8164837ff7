/*
 * Decides once, at construction, whether fingerprint authentication is usable, and runs scans for
 * a caller-supplied delegate. checkHardware keeps the compat fingerprint manager only when
 * hardware is detected and the lock screen is secured, and otherwise sets it to null, which every
 * later check reads as unsupported. Each performAuthentication call builds a new
 * EKFingerprintScanner whose listener forwards events to the delegate, skipping a null delegate
 * and catching any exception the delegate throws. forceStopAuthentication cancels the most recent
 * scanner.
 */
package com.brivono.fs.ekey.framework.device;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import javax.crypto.Cipher;

public class EKFingerPrintManager {
    private FingerprintManagerCompat fingerprintManager;
    private final Context context;
    private EKFingerprintScanner scanner;
    private Cipher cipher;
    public EKFingerPrintManager (Context context) {
        this.context = context;
        this.initialize();
    }


    /**
     * Reflects only the check made at construction; the manager is null when hardware was missing
     * or the device had no secure lock screen.
     */
    public boolean haveFingerprintHardware() {
        return (this.fingerprintManager != null);
    }

    public boolean haveFingerprintsRegistered() {
        return (this.fingerprintManager != null && this.fingerprintManager.hasEnrolledFingerprints());
    }

    /**
     * Reaches only the scanner from the latest performAuthentication call; the cancel error this
     * causes is dropped by the scanner.
     */
    public void forceStopAuthentication() {
        if (this.scanner != null) {
            this.scanner.stopListening();
        }
    }

    public void performAuthentication(UUFingerprintManagerDelegate delegate) {
        this.startAuthentication(delegate);
    }

    private void initialize() {
        this.checkHardware();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isDeviceSecure() {
        // isKeyguardSecure is true when the lock screen needs a PIN, pattern or password.
        KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Delegate exceptions are caught and printed so they do not escape into the scanner's
     * callback.
     */
    private void notifyAuthError(UUFingerprintManagerDelegate delegate, String error, boolean isPermanent) {
        try {
            if (delegate != null) {
                delegate.onAuthenticationError(error, isPermanent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startAuthentication(UUFingerprintManagerDelegate delegate) {
        // With no usable manager, the delegate gets a non-permanent error instead of a scan
        // starting.
        if (this.fingerprintManager != null) {
            this.startScanner(delegate);
        } else {
            notifyAuthError(delegate, "Scanner failed to start", false);
        }
    }


    private void startScanner(UUFingerprintManagerDelegate delegate) {
        FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(this.cipher);
        // Replaces this.scanner on every call, so later stop requests act on this new scanner
        // only.
        this.scanner = new EKFingerprintScanner(this.fingerprintManager, new EKFingerprintScanner.FingerprintScanListener() {
            @Override
            public void onError(String message, boolean isPermanent) {
                notifyAuthError(delegate, message, isPermanent);
            }

            @Override
            public void onFailed() {
                try {
                    if (delegate != null) {
                        delegate.onAuthenticationFailed();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSucceeded() {
                try {
                    if (delegate != null) {
                        delegate.onSuccessfulAuthentication();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onHelp(String helpMessage) {
                try {
                    if (delegate != null) {
                        delegate.onHelpMessageSent(helpMessage);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        this.scanner.startListening(cryptoObject);
    }

    /**
     * Sets fingerprintManager to null in both failing cases, so the null check is the single test
     * of support elsewhere in the class.
     */
    private boolean checkHardware() {

        this.fingerprintManager = FingerprintManagerCompat.from(this.context);
        if (this.fingerprintManager.isHardwareDetected()) {
            // check if it's secured with at least a pin
            if (!isDeviceSecure()) {

                this.fingerprintManager = null;
                return false;
            }

            return true;
        } else {
            this.fingerprintManager = null;
            return false;
        }
    }

    /**
     * Callbacks a caller implements to receive scan results, errors and help text.
     */
    public interface UUFingerprintManagerDelegate {
        void onSuccessfulAuthentication();

        void onAuthenticationFailed();

        void onAuthenticationError(String message, boolean isPermanent);

        void onHelpMessageSent(String helpMessage);
    }
}
