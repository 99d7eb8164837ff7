package com.brivono.fs.trframework;

// Logging entry points; all methods are no-ops.
final class TRLog {

    static {
        // Runs once, when TRLog is first loaded, so the "AppLog" thread is constructed even though
        // no method below does anything.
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
}
