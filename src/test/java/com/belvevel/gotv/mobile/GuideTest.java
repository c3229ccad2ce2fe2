package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belvevel.gotv.mobile.activities.ProgramGuideActivity;
import com.belvevel.gotv.mobile.activities.ShowActivity;
import com.belvevel.gotv.mobile.epg.EPG;
import com.belvevel.gotv.mobile.epg.EPGData;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;
import com.belvevel.gotv.mobile.player.PlayerActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Checks the program guide's data: channel order, back-to-back events, and exactly one current
 * event per channel. It then lays the guide out at a fixed size and taps it at dp coordinates. A
 * channel cell starts live playback, the current show's box opens its page, and the reset button
 * scrolls back to now.
 */
public class GuideTest extends AppTestBase {
    /**
     * Expected channel names in guide row order.
     */
    private static final String[] CHANNELS = {"City News", "Sports Arena", "Family Movies", "Kids Club", "Music Hits"};

    /**
     * Reads the guide's private epgData by reflection; it stays null until the guide's data
     * arrives.
     */
    private static EPGData data(EPG pGuide) {
        try {
            Field oField = EPG.class.getDeclaredField("epgData");
            oField.setAccessible(true);
            return (EPGData) oField.get(pGuide);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap at the point, in dp from the guide's top-left corner. */
    private static void tap(View pView, float pX, float pY) {
        float d = pView.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Down and up share one downTime, 10 ms apart at the same point, so the view receives a
        // tap rather than a move.
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pX * d, pY * d, 0));
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, pX * d, pY * d, 0));
    }

    @Test
    public void guideShowsChannelsAndShowsAndPlaysTapped() {
        signIn("ana", "ana123");
        ProgramGuideActivity oGuide = open(ProgramGuideActivity.class);
        EPG oEpg = oGuide.findViewById(R.id.epg);
        waitUntil(() -> data(oEpg) != null);
        EPGData oData = data(oEpg);
        assertEquals(CHANNELS.length, oData.getChannelCount());
        EPGEvent oNow = null;
        long lngStart = Long.MAX_VALUE;
        for (int i = 0; i < CHANNELS.length; i++) {
            assertEquals(CHANNELS[i], oData.getChannel(i).getName());
            List<EPGEvent> oEvents = oData.getEvents(i);
            int intCurrent = 0;
            for (int k = 0; k < oEvents.size(); k++) {
                // Each event starts where the one before ends, leaving no gaps.
                if (k > 0) assertEquals(oEvents.get(k - 1).getEnd(), oEvents.get(k).getStart());
                if (oEvents.get(k).isCurrent()) intCurrent++;
                // lngStart becomes the earliest start across all channels, the zero of the x
                // formula below.
                lngStart = Math.min(lngStart, oEvents.get(k).getStart());
            }
            assertEquals(1, intCurrent);
        }
        for (EPGEvent e : oData.getEvents(0)) if (e.isCurrent()) oNow = e;

        // A fixed 1080 × 1920 px size gives the dp tap points a known layout; before this the view
        // has no size.
        oEpg.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        oEpg.layout(0, 0, 1080, 1920);
        float fD = oEpg.getResources().getDisplayMetrics().density;

        // The last channel's cell: it plays live.
        tap(oEpg, 45, 30 + 4 * 64 + 32);
        Intent oPlay = nextStarted(oGuide);
        assertOpens(PlayerActivity.class, oPlay);
        assertEquals("http://localhost:18642/streams/5/index.m3u8", oPlay.getDataString());
        assertEquals("Music Hits", oPlay.getStringExtra("Title"));
        assertEquals("live", oPlay.getStringExtra("Mode"));

        // City News' show on now, tapped in the middle of its box, opens its page.
        float fX = 90 + ((oNow.getStart() + oNow.getEnd()) / 2 - lngStart) / 60000f * 5 - oEpg.getScrollX() / fD;
        tap(oEpg, fX, 30 + 32);
        Intent oShow = nextStarted(oGuide);
        assertOpens(ShowActivity.class, oShow);
        assertEquals(oNow.getEpgId(), oShow.getIntExtra("EpgId", 0));

        // Scrolled away, the reset button brings the timeline back to now.
        int intNowX = oEpg.getScrollX();
        oEpg.scrollTo(0, 0);
        // A tap 40 dp in from the bottom-right corner, where the reset button sits.
        tap(oEpg, 1080 / fD - 16 - 24, 1920 / fD - 16 - 24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling a second lets the scroll animation finish, and computeScroll then applies its
        // last position. One pixel of rounding is allowed.
        oEpg.computeScroll();
        assertTrue(Math.abs(oEpg.getScrollX() - intNowX) <= 1);
    }
}
