package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Stand-in for ExoPlayer's DashMediaSource: DASH media known by its Uri; loads nothing. */
public final class DashMediaSource extends MediaSource {

    private DashMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {

        /**
         * Ignores both factories, which ExoPlayer uses for manifest and segments.
         */
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DefaultHttpDataSourceFactory manifestDataSourceFactory) {
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource(uri);
        }
    }
}
