package com.brivono.fs.ekey.framework.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import uu.toolbox.logging.UULog;

/**
 * A generic class that keeps track of EKSession instances, keyed by their session id.
 * <p>
 * Subclasses are responsible for creating the appropriate sessions and for adding and
 * removing them from this manager.
 */
public class EKSessionManager<T extends EKSession> {
    /**
     * A second session with the same id replaces the earlier one.
     */
    @NonNull
    private final HashMap<String, T> sessions;
    @NonNull
    private final Context context;
    private static boolean debugEnabled;

    public EKSessionManager(@NonNull Context context) {
        this.sessions = new HashMap<>();
        // The application context is kept so that an Activity passed in is not retained.
        this.context = context.getApplicationContext();
    }

    /**
     * This should be called by subclasses when they need to keep track of an active session
     *
     * @param session The newly added session
     */
    public void addSession(@NonNull T session) {
        try {
            synchronized (sessions) {
                sessions.put(session.getSessionId(), session);
            }
        } catch (Exception e) {
            debugLog("addSession", e);
        }
    }

    @NonNull
    public ArrayList<T> allSessions() {
        // Returns a copy; changing the list does not change the sessions held here.
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    protected void debugLog(@NonNull String message, @NonNull String format, Object... args) {
        if (debugEnabled) {
            // With null args, format is logged verbatim instead of being formatted.
            if (args != null) {
                UULog.debug(getClass(), message, String.format(Locale.US, format, args));
            } else {
                UULog.debug(getClass(), message, format);
            }
        }
    }

    /**
     * Generic can be used by subclasses to see if there is a known session with matching id.
     *
     * @param sessionId The id to look up
     * @return If found the specified session object.
     */
    @Nullable
    public T findActiveSession(@Nullable String sessionId) {
        T session = null;
        // Returns null both for a null id and for an unknown id.
        if (sessionId != null) {
            if (sessions.containsKey(sessionId)) {
                session = sessions.get(sessionId);
            }
        }
        return session;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public void removeSession(@NonNull T session) {
        try {
            synchronized (sessions) {
                sessions.remove(session.getSessionId());
            }
        } catch (Exception e) {
            debugLog("removeSession", e);
        }
    }

    protected void debugLog(@NonNull String name, @NonNull Exception e) {
        if (debugEnabled) {
            UULog.debug(getClass(), name, e);
        }
    }
}
