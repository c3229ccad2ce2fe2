/*
 * The constructor flattens the map once into two parallel lists indexed by channel position, so
 * events.get(i) belongs to channels.get(i); every getter indexes those lists. The lists are copied
 * before sorting, so the caller's event lists keep their order.
 */
package com.belvevel.gotv.mobile.epg.misc;

import com.belvevel.gotv.mobile.epg.EPGData;
import com.belvevel.gotv.mobile.epg.domain.EPGChannel;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Channels keep the map's iteration order (the guide's order when the map is a LinkedHashMap);
 * each channel's events are copied and sorted by start.
 */
public class EPGDataImpl implements EPGData {

    private final List<EPGChannel> channels = new ArrayList<>();
    private final List<List<EPGEvent>> events = new ArrayList<>();

    public EPGDataImpl(Map<EPGChannel, List<EPGEvent>> data) {
        for (Map.Entry<EPGChannel, List<EPGEvent>> xEntry : data.entrySet()) {
            List<EPGEvent> xEvents = new ArrayList<>(xEntry.getValue());
            Collections.sort(xEvents, new Comparator<EPGEvent>() {
                @Override
                public int compare(EPGEvent a, EPGEvent b) {
                    // Long.compare avoids the overflow of subtracting two epoch times, and
                    // Collections.sort is stable, so events with the same start keep their input
                    // order.
                    return Long.compare(a.getStart(), b.getStart());
                }
            });
            channels.add(xEntry.getKey());
            events.add(xEvents);
        }
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public EPGChannel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public List<EPGEvent> getEvents(int channelPosition) {
        return events.get(channelPosition);
    }

    @Override
    public EPGEvent getEvent(int channelPosition, int eventPosition) {
        return events.get(channelPosition).get(eventPosition);
    }

    @Override
    public boolean hasData() {
        // This returns true when there is at least one channel, even if no channel has events.
        return !channels.isEmpty();
    }
}
