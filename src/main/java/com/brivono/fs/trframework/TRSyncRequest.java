package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One sync with the server: its type, why it runs, when it began and ended, and whom to tell.
 */
public final class TRSyncRequest {

    @NonNull private final TRSyncType syncType;
    @Nullable private final String reason;
    private final boolean automatic;
    @Nullable private TRFramework.TRErrorDelegate syncCompletedCallback;
    @Nullable private TRSyncGeoLocationProvider geoLocationProvider;
    private long syncBeginTime;
    private long syncEndTime;

    private TRSyncRequest(@NonNull TRSyncType syncType, @Nullable String reason, boolean automatic) {
        this.syncType = syncType;
        this.reason = reason;
        this.automatic = automatic;
    }

    @NonNull
    public static TRSyncRequest requestWithSyncType(@NonNull TRSyncType syncType) {
        return new TRSyncRequest(syncType, null, false);
    }

    /** A full sync the framework starts by itself, for the given reason. */
    @NonNull
    static TRSyncRequest createAutomatic(@NonNull String reason) {
        return new TRSyncRequest(TRSyncType.TRSyncTypeFull, reason, true);
    }

    @NonNull
    public TRSyncType getSyncType() {
        return syncType;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    /** True when the sync downloads credentials (a full or a credential sync). */
    public boolean includesCredentials() {
        return syncType != TRSyncType.TRSyncTypeActivity;
    }

    /** True when the sync uploads activity (a full or an activity sync). */
    public boolean includesActivity() {
        return syncType != TRSyncType.TRSyncTypeCredentials;
    }

    @Nullable
    public TRFramework.TRErrorDelegate getSyncCompletedCallback() {
        return syncCompletedCallback;
    }

    public void setSyncCompletedCallback(@Nullable TRFramework.TRErrorDelegate syncCompletedCallback) {
        this.syncCompletedCallback = syncCompletedCallback;
    }

    @Nullable
    TRSyncGeoLocationProvider getGeoLocationProvider() {
        return geoLocationProvider;
    }

    void setGeoLocationProvider(@Nullable TRSyncGeoLocationProvider geoLocationProvider) {
        this.geoLocationProvider = geoLocationProvider;
    }

    public long getSyncBeginTime() {
        return syncBeginTime;
    }

    void setSyncBeginTime(long syncBeginTime) {
        this.syncBeginTime = syncBeginTime;
    }

    public long getSyncEndTime() {
        return syncEndTime;
    }

    void setSyncEndTime(long syncEndTime) {
        this.syncEndTime = syncEndTime;
    }

    /** Milliseconds from begin to end; 0 until the sync has ended. */
    public long getSyncDuration() {
        return syncEndTime >= syncBeginTime ? syncEndTime - syncBeginTime : 0L;
    }
}
