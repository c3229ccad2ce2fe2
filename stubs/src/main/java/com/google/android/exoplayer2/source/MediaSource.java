package com.google.android.exoplayer2.source;

import android.net.Uri;

/** Stand-in for ExoPlayer's MediaSource: media known by its Uri; the class tells its kind. */
public interface MediaSource {

    Uri getUri();
}
