package com.google.android.gms.cast;

/** Stand-in for the Google Cast SDK's MediaQueueItem: a queue entry holding its MediaInfo. */
public class MediaQueueItem {

    private final MediaInfo media;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {

        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
