package com.belvevel.gotv.mobile.epg.domain;

/**
 * A show in the guide, from the guide JSON's St, En (epoch milliseconds), Nm, Vr, Id, Ch and Rc.
 */
public class EPGEvent {

    private final long start;
    private final long end;
    private final String title;
    private final int Vr;
    private final int epgId;
    private final int channelId;
    private final int Rc;

    public EPGEvent(long start, long end, String title, int Vr, int epgId, int channelId, int Rc) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.Vr = Vr;
        this.epgId = epgId;
        this.channelId = channelId;
        this.Rc = Rc;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public int getEpgId() {
        return epgId;
    }

    /**
     * Inclusive at both ends, so at the exact boundary two adjacent shows are both current, while
     * taps use a half-open span.
     */
    public boolean isCurrent() {
        long now = System.currentTimeMillis();
        return now >= start && now <= end;
    }
}
