package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Cast SDK's SessionManager: holds the current CastSession (none at first)
 * and tells its listeners when one starts or ends. The Cast button (CastButtonFactory) starts and
 * ends sessions.
 */
public class SessionManager {

    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * Starts at once with no device to reach, so no listener ever gets onSessionStartFailed, which
     * the Cast SDK can send.
     */
    void startSession() {
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        String sessionId = Integer.toString(++sessionCount);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    void endCurrentSession() {
        CastSession session = currentSession;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            // The error code is always 0 here.
            listener.onSessionEnded(session, 0);
        }
    }
}
