package com.google.android.exoplayer2.source;

import android.net.Uri;

/** Stand-in for ExoPlayer's MediaSource: media known by its Uri; the class tells its kind. */
public abstract class MediaSource {

    private final Uri uri;

    /**
     * ExoPlayer's MediaSource is an interface, without getUri.
     */
    protected MediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
