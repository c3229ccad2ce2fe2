package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's Player: the calls both players share, and their listener. */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** A listener whose methods do nothing, to override as needed. */
    abstract class DefaultEventListener implements EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    long getCurrentPosition();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    int getCurrentWindowIndex();

    void seekTo(long positionMs);

    void stop(boolean reset);
}
