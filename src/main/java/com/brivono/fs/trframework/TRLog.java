/*
 * The level methods have empty bodies, so a call costs only the evaluation of its arguments. The
 * Intent overloads still build text with describeIntent before they hand it on. Loading the class
 * constructs a LooperThread with "AppLog".
 */
package com.brivono.fs.trframework;

import android.content.Intent;
import android.os.Bundle;

// Logging entry points; all methods are no-ops.
final class TRLog {

    static {
        // Runs once, when the class is first initialized.
        new LooperThread("AppLog");
    }

    static void logDebug(Class cls, String method, String text) {
    }

    static void logDebugError(Class cls, String method, Throwable throwable) {
    }

    static void logDebugWithError(Class cls, String method, String text, Throwable throwable) {
    }

    static void logError(Class cls, String method, Throwable throwable) {
    }

    static void logErrorWithMessage(Class cls, String method, String text, Throwable throwable) {
    }

    static void logInfo(Class cls, String method, String text) {
    }

    static void logLong(Class cls, long originTimestamp, String message) {
    }

    static void logDebug(Class cls, String method, String text, Intent intent) {
        // The intent text is appended directly after the message, with no separator.
        logDebug(cls, method, text + describeIntent(intent));
    }

    static void debugIntent(Class cls, String method, String text, Intent intent) {
        logDebug(cls, method, text, intent);
    }

    /** Gives the action and the extras of an intent as text, for log lines. */
    static String describeIntent(Intent intent) {
        // A null intent gives the text "null" instead of throwing.
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("action: ").append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra is written as key=value using Bundle.get, in the bundle's key order.
                sb.append(", ").append(key).append("=").append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
