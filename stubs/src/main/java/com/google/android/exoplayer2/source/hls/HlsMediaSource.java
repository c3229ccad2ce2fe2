package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Stand-in for ExoPlayer's HlsMediaSource: HLS media known by its Uri; loads nothing. */
public final class HlsMediaSource extends MediaSource {

    private HlsMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {

        /**
         * Ignores the factory ExoPlayer uses to fetch playlists and segments.
         */
        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri);
        }
    }
}
