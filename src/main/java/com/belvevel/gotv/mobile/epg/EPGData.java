package com.belvevel.gotv.mobile.epg;

import com.belvevel.gotv.mobile.epg.domain.EPGChannel;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;

import java.util.List;

/**
 * What the guide view reads: channels by position and, for each, its events in time order.
 */
public interface EPGData {

    int getChannelCount();

    EPGChannel getChannel(int position);

    /**
     * Must not be null and must be sorted by start. Taps rely on that order.
     */
    List<EPGEvent> getEvents(int channelPosition);

    EPGEvent getEvent(int channelPosition, int eventPosition);

    boolean hasData();
}
