/*
 * Handles the broker's answer to a primary open request. When the request allows an RTC update and
 * the framework counts the error as retryable, it requests an RTC update through an
 * RtcUpdateHandler, which holds this handler's request, config and delegate so it can finish the
 * open later. Otherwise the result goes straight to the framework's onPrimaryOpenResult.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

class OpenResponseHandler implements TRBrokerSession.SessionResultDelegate {

    final TRFramework framework;
    final TRFramework.DKPrimaryOpenDelegate delegate;
    final DKPrimaryOpenRequest request;
    final ConnectionConfig connectionConfig;

    OpenResponseHandler(TRFramework framework, DKPrimaryOpenRequest request, ConnectionConfig connectionConfig, TRFramework.DKPrimaryOpenDelegate delegate) {
        this.framework = framework;
        this.request = request;
        this.connectionConfig = connectionConfig;
        this.delegate = delegate;
    }

    @Override
    public void onResult(@NonNull TRDevice device, @Nullable TRError error, @Nullable DKTracking tracking, @Nullable ArrayList<DKTracking> extraTrackings) {
        // The device is stored before either branch, so the discovery manager holds this
        // response's device state even when a retry follows.
        framework.discoveryManager.upsertDevice(device);

        boolean retry = request.updateRtc && framework.isRetryableSyncError(error);
        if(retry) {
            TRLog.logInfo(OpenResponseHandler.class, "requestOpen", "\n\n\n Attempting RTC Update after open \n\n\n");
            TRBrokerSession.requestRtcUpdate(device, connectionConfig, new RtcUpdateHandler(this, tracking, extraTrackings));
        } else {
            framework.onPrimaryOpenResult(request, connectionConfig, delegate, error, device, tracking, extraTrackings);
        }
    }
}
