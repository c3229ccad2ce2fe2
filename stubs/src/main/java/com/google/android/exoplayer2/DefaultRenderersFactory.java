package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for ExoPlayer's DefaultRenderersFactory: the stand-in player renders nothing. */
public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
