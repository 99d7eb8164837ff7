package com.brivono.fs.trframework;

/**
 * Receives the outcome of an operation that succeeds or fails.
 */
public interface DKBoolDelegate {
    void onComplete(boolean result);
}
