package com.google.android.gms.common.images;

import android.net.Uri;

/** Stand-in for Play services' WebImage: an image known by its Uri, which nothing reads here. */
public class WebImage {

    public WebImage(Uri url) {
    }
}
