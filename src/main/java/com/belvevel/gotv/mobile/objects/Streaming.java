/*
 * Mutable data holder for one playable item, with three constructors for three uses. The first is
 * a stream with metadata and a resume position, the second an entry with ids and images but no
 * uri, and the third a bare uri with mime type and resize mode. Fields a constructor does not set
 * keep Java defaults: null, or 0 for resizeMode.
 */
package com.belvevel.gotv.mobile.objects;

public class Streaming {
    public String uri;
    public String mimeType;
    public String title;
    public String subtitle;
    public String smallImage;
    public String bigImage;
    public int resizeMode;
    public Integer id;
    public Integer epgid;
    public String mode;
    public Long currentPosition;

    public Streaming(String uri, String title, String subtitle, String mimeType, String smallImage, String bigImage, String mode, Long currentPosition) {
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
        this.mimeType = mimeType;
        this.smallImage = smallImage;
        this.bigImage = bigImage;
        this.mode = mode;
        this.currentPosition = currentPosition;
    }

    public Streaming(Integer id, String title, String subtitle, String smallImage, String bigImage, Integer epgid){
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.smallImage = smallImage;
        this.bigImage = bigImage;
        this.epgid = epgid;
    }

    public Streaming(String uri, String mimeType, int resizeMode) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.resizeMode = resizeMode;
    }

}
