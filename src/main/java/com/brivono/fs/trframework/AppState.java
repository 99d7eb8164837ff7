package com.brivono.fs.trframework;

/**
 * Whether the app is in the foreground, in the background or not yet known.
 */
public enum AppState {
    Unknown,
    Foreground,
    Background
}
