package com.belvevel.gotv.mobile.epg.domain;

/**
 * A guide row. Equal by channel id, so putting a channel again into the guide map replaces the
 * earlier entry's events.
 */
public class EPGChannel {

    private final String imageURL;
    private final String name;
    private final int channelID;

    public EPGChannel(String imageURL, String name, int channelID) {
        this.imageURL = imageURL;
        this.name = name;
        this.channelID = channelID;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    public int getChannelID() {
        return channelID;
    }

    /**
     * Only the id counts, so channels with different names or logos but the same id are equal and
     * hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof EPGChannel && ((EPGChannel) o).channelID == channelID;
    }

    @Override
    public int hashCode() {
        return channelID;
    }
}
