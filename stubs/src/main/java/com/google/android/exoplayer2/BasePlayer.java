/*
 * Holds listeners, playback state, play-when-ready and position in plain fields;
 * getCurrentWindowIndex always gives 0.
 */
package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for what ExoPlayer's two players share: their listeners, playback state, play-when-ready
 * and position. Each playback state change is told to the listeners.
 */
public abstract class BasePlayer implements Player {

    protected final List<EventListener> listeners = new ArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    protected long position;

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Unlike ExoPlayer, changing play-when-ready here tells no listener.
        this.playWhenReady = playWhenReady;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    /** C.TIME_UNSET means the start. */
    @Override
    public void seekTo(long positionMs) {
        position = positionMs == C.TIME_UNSET ? 0 : positionMs;
    }

    protected void setPlaybackState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }
}
