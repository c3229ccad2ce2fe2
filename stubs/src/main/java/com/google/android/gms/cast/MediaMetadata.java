package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

/** Stand-in for the Google Cast SDK's MediaMetadata: the stand-in device shows none of it. */
public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
