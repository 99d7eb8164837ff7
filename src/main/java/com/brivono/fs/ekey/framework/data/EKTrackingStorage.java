/*
 * Declares how tracked events are recorded and cleared: three addTracking overloads and
 * addBackreadTracking take events from different sources. listTrackingsPendingUpload takes a count
 * limit and returns a non-null list, whose entries can be passed to deleteTrackings.
 */
package com.brivono.fs.ekey.framework.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.core.EKTrackingAction;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.trframework.DKTracking;

import java.util.ArrayList;

/**
 * Storage methods used to record and maintain a log of tracked events.
 */
public interface EKTrackingStorage
{
    void addTracking(@NonNull EKTrackingAction trackingRequest);
    void addBackreadTracking(@NonNull EKDeviceActivity activity);

    /**
     * Only this overload hands back the created record, and it may return null.
     */
    @Nullable
    EKTracking addTracking(@NonNull DKTracking key);
    @NonNull
    ArrayList<EKTracking> listTrackingsPendingUpload(int limit);
    void deleteTrackings(@NonNull ArrayList<EKTracking> results);
    void updateDataAtTheDoorListingId(long trackingId, @NonNull String listingId);
    void addTracking(@NonNull EKDeviceSessionSummary summary);
}
