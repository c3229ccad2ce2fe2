package com.belvevel.gotv.mobile.epg;

import com.belvevel.gotv.mobile.epg.domain.EPGChannel;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;

/**
 * Taps on the guide: a channel's cell, an event's box, or the reset button.
 */
public interface EPGClickListener {

    void onChannelClicked(int position, EPGChannel epgChannel);

    /**
     * Positions are indexes into the guide's EPGData; eventPosition counts in start order.
     */
    void onEventClicked(int channelPosition, int eventPosition, EPGEvent epgEvent, EPGChannel epgChannel);

    void onResetButtonClicked();
}
