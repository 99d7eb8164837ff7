/*
 * Finishes the retry path that OpenResponseHandler starts. If the RTC update succeeds, it reissues
 * the primary open. If it fails, it reports the update error to the framework together with the
 * tracking data kept from the first open attempt.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

class RtcUpdateHandler implements TRBrokerSession.DeviceResultDelegate {

    final OpenResponseHandler handler;
    final DKTracking tracking;
    final ArrayList extraTrackings;

    RtcUpdateHandler(OpenResponseHandler handler, DKTracking tracking, ArrayList extraTrackings) {
        this.handler = handler;
        this.tracking = tracking;
        this.extraTrackings = extraTrackings;
    }

    @Override
    public void onResult(@NonNull TRDevice device, @Nullable TRError error) {
        if(error == null) {
            TRLog.logInfo(RtcUpdateHandler.class, "requestOpen", "\n\n\n Attempting Open after RTC Update \n\n\n");
            // Clearing updateRtc makes OpenResponseHandler's retry condition false for this
            // request object, which keeps the reissued open from requesting another RTC update.
            handler.request.updateRtc = false;
            handler.framework.primaryOpen(handler.request, handler.delegate);
        } else {
            handler.framework.onPrimaryOpenResult(handler.request, handler.connectionConfig, handler.delegate, error, device, tracking, extraTrackings);
        }
    }
}
