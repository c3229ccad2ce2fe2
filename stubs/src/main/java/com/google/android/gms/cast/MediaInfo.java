package com.google.android.gms.cast;

/**
 * Stand-in for the Google Cast SDK's MediaInfo: media known by its content id; the stand-in device
 * reads nothing else, so the Builder keeps nothing else.
 */
public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {

        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public Builder setStreamDuration(long duration) {
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
