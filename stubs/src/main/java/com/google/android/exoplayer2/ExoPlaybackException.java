package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's ExoPlaybackException: a playback failure. */
public class ExoPlaybackException extends Exception {
}
