package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's DefaultHttpDataSourceFactory: the stand-in player fetches nothing. */
public class DefaultHttpDataSourceFactory {

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }
}
