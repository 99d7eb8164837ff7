/*
 * Keeps device sessions keyed by the session id of their comm channel, built on the shared
 * EKSessionManager store. Callers get or create a session for a channel, remove it when the
 * channel goes away, or pick any active one.
 */
package com.brivono.fs.ekey.framework.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.core.EKSessionManager;

import java.util.ArrayList;

import uu.toolbox.core.UUString;

public class EKDeviceSessionManager extends EKSessionManager<EKDeviceSession> {

    public EKDeviceSessionManager(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public EKDeviceSession anyActiveSession() {
        ArrayList<EKDeviceSession> sessions = allSessions();
        if (sessions.size() > 0) {
            return sessions.get(0);
        }
        return null;
    }

    /**
     * Does nothing when no session matches the channel's session id.
     */
    public void removeSessionForCommChannel(@NonNull EKDeviceCommChannel commChannel){
        debugLog("sessionWithCommChannel", "Removing session for commChannel: %s", UUString.safeToString(commChannel));

        EKDeviceSession session = findActiveSession(commChannel.getSessionId());
        if (session != null) {
            removeSession(session);
        }
    }

    @NonNull
    public EKDeviceSession sessionWithCommChannel(@NonNull EKDeviceCommChannel commChannel) {
        debugLog("sessionWithCommChannel", "Getting session with commChannel: %s", UUString.safeToString(commChannel));
        EKDeviceSession session = findActiveSession(commChannel.getSessionId());
        if (session == null) {
            session = new EKDeviceSession(getContext(), commChannel);
            addSession(session);
        }
        return session;
    }
}
