package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Stand-in for ExoPlayer's DefaultTrackSelector: the stand-in player selects no tracks. */
public class DefaultTrackSelector {

    public DefaultTrackSelector(DefaultBandwidthMeter bandwidthMeter) {
    }
}
