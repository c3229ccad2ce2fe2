package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Stand-in for ExoPlayer's DefaultDashChunkSource: only its Factory is used, to build a DASH source. */
public final class DefaultDashChunkSource {

    private DefaultDashChunkSource() {
    }

    public static final class Factory {

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }
    }
}
