package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer's SimpleExoPlayer: decodes nothing; keeps the prepared source, play-when-
 * ready and position, and tells its listeners each playback state change. A prepared source is
 * ready at once (through buffering); stop() and release() make it idle.
 */
public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long position;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        position = 0;
        if (mediaSource != null) {
            setPlaybackState(STATE_BUFFERING);
            setPlaybackState(STATE_READY);
        }
    }

    /** The source last prepared, or null after stop(true) or release(). */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    /** Stops without telling the listeners, which the released player no longer has. */
    public void release() {
        listeners.clear();
        stop(true);
    }

    @Override
    public void stop(boolean reset) {
        if (reset) {
            mediaSource = null;
            position = 0;
        }
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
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

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }
}
