package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Stand-in for ExoPlayer's DefaultSsChunkSource: only its Factory is used, to build a SmoothStreaming source. */
public final class DefaultSsChunkSource {

    private DefaultSsChunkSource() {
    }

    public static final class Factory {

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }
    }
}
