package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Stand-in for ExoPlayer's CastPlayer: plays through the Cast stand-in's current session. It keeps
 * play-when-ready and position, tells its listeners each playback state change,
 * and tells its SessionAvailabilityListener when a session starts or ends.
 */
public class CastPlayer extends BasePlayer {

    public interface SessionAvailabilityListener {

        void onCastSessionAvailable();

        void onCastSessionUnavailable();
    }

    private final SessionManager sessionManager;
    private SessionAvailabilityListener sessionAvailabilityListener;

    public CastPlayer(CastContext castContext) {
        sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                if (sessionAvailabilityListener != null) {
                    sessionAvailabilityListener.onCastSessionAvailable();
                }
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                if (sessionAvailabilityListener != null) {
                    sessionAvailabilityListener.onCastSessionUnavailable();
                }
            }

            @Override public void onSessionStarting(CastSession session) {}
            @Override public void onSessionStartFailed(CastSession session, int error) {}
            @Override public void onSessionEnding(CastSession session) {}
            // A resumed session reports nothing here; ExoPlayer's CastPlayer reports it available.
            @Override public void onSessionResuming(CastSession session, String sessionId) {}
            @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {}
            @Override public void onSessionResumeFailed(CastSession session, int error) {}
            @Override public void onSessionSuspended(CastSession session, int reason) {}
        }, CastSession.class);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public boolean isCastSessionAvailable() {
        return sessionManager.getCurrentCastSession() != null;
    }

    /**
     * Loads the item's media into the current session's RemoteMediaClient, to play from positionMs
     * (C.TIME_UNSET: the start). A queue item plays when loaded. Does nothing without a session.
     */
    public void loadItem(MediaQueueItem item, long positionMs) {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session == null) {
            return;
        }
        position = positionMs == C.TIME_UNSET ? 0 : positionMs;
        session.getRemoteMediaClient().load(item.getMedia(), true, position);
        // READY at once; ExoPlayer's CastPlayer follows the receiver's reported status.
        setPlaybackState(STATE_BUFFERING);
        setPlaybackState(STATE_READY);
    }

    /** Also stops the current session's media. */
    @Override
    public void stop(boolean reset) {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null) {
            session.getRemoteMediaClient().stop();
        }
        if (reset) {
            position = 0;
        }
        setPlaybackState(STATE_IDLE);
    }
}
