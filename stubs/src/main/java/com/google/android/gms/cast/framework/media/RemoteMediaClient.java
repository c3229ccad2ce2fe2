package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

/**
 * Stand-in for the Google Cast SDK's RemoteMediaClient: the stand-in device's player. It keeps the
 * media it was last told to load until stop().
 */
public class RemoteMediaClient {

    private MediaInfo mediaInfo;

    /**
     * Autoplay and position are ignored, unlike the Cast SDK.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
    }

    public void stop() {
        mediaInfo = null;
    }

    /** The loaded media, or null when nothing is loaded. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
