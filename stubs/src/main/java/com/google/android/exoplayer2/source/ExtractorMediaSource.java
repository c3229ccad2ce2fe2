package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Stand-in for ExoPlayer's ExtractorMediaSource: progressive (e.g. MP4) media known by its Uri. */
public final class ExtractorMediaSource extends MediaSource {

    private ExtractorMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {

        /**
         * Ignored here; ExoPlayer reads the media through it.
         */
        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
