package com.brivono.fs.ekey.framework.core;

import androidx.annotation.NonNull;

/**
 * A session is a structure that is managed a single instance of EKSessionManager.  Subclasses should
 * implement the contract defined by this interface
 */
public interface EKSession {

    /**
     * Subclasses must return a unique identifier for the session
     *
     * @return A unique identifier.
     */
    @NonNull
    String getSessionId();
}
