package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Stand-in for ExoPlayer's SsMediaSource: SmoothStreaming media known by its Uri; loads nothing. */
public final class SsMediaSource extends MediaSource {

    private SsMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {

        /**
         * Ignores both factories, which ExoPlayer uses for manifest and chunks.
         */
        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DefaultHttpDataSourceFactory manifestDataSourceFactory) {
        }

        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource(uri);
        }
    }
}
