package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

/**
 * Stand-in for the Google Cast SDK's RemoteMediaClient: the stand-in device's player. It keeps the
 * media it was last told to load, with the autoplay flag and start position, until stop().
 */
public class RemoteMediaClient {

    private MediaInfo mediaInfo;
    private boolean autoplay;
    private long position;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.position = playPosition;
    }

    public void stop() {
        mediaInfo = null;
        autoplay = false;
        position = 0;
    }

    /** The loaded media, or null when nothing is loaded. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** True while media loaded with autoplay is held. */
    public boolean isPlaying() {
        return mediaInfo != null && autoplay;
    }

    /** The position, in milliseconds, the loaded media was told to start at. */
    public long getApproximateStreamPosition() {
        return position;
    }
}
