package com.brivono.fs.trframework;

/**
 * What a sync with the server covers: everything, the credentials only, or the activity
 * (tracking and logs) only.
 */
public enum TRSyncType {
    TRSyncTypeFull,
    TRSyncTypeCredentials,
    TRSyncTypeActivity
}
