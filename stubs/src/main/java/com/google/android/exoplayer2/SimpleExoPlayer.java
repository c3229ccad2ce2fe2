package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Stand-in for ExoPlayer's SimpleExoPlayer: decodes nothing; keeps the prepared source, play-when-
 * ready and position, and tells its listeners each playback state change. A prepared source is
 * ready at once (through buffering); stop() and release() make it idle.
 */
public class SimpleExoPlayer extends BasePlayer {

    private MediaSource mediaSource;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        position = 0;
        if (mediaSource != null) {
            // READY within this call; ExoPlayer reaches it later, once media loads.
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
}
