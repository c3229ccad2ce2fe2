/*
 * Checks the show details screen against a test schedule. In it, each 180-minute block holds four
 * shows of 60, 30, 30 and 60 minutes, numbered in order from 1000000. onNow computes the id airing
 * now, so the tests can pick a past show within catch-up, the live show, and far-future shows that
 * can be recorded. The show helper opens the screen with guide extras and waits for its title. The
 * tests cover the details shown, playing past and live shows, adding and removing a recording, the
 * plan's recording limit, and an account with no plan.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.ShowActivity;
import com.belvevel.gotv.mobile.activities.WithoutPlanActivity;
import com.belvevel.gotv.mobile.player.PlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowTest extends AppTestBase {
    /**
     * By onNow's numbering, 1900000 is block 225000, first show, starting 40,500,000 minutes after
     * the base; FUTURE + 1 is the 30-minute show after it.
     */
    static final int FUTURE = 1900000; // City News, slot 900000: decades ahead, so always recordable

    /** ShowActivity as the guide opens it, once the show is on screen. */
    private static ShowActivity show(int pEpgId) {
        ShowActivity a = open(ShowActivity.class, new Intent(app(), ShowActivity.class).putExtra("EpgId", pEpgId)
                .putExtra("Title", app().getString(R.string.guide)).putExtra("HeaderBg", R.color.module_guide));
        // Waiting for a non-empty title means the show's data is on screen before any field or
        // button is checked.
        waitUntil(() -> text(a, R.id.txtShowTitle).length() > 0);
        return a;
    }

    private static String text(Activity a, int pId) {
        return ((TextView) a.findViewById(pId)).getText().toString();
    }

    private static boolean shown(Activity a, int pId) {
        return a.findViewById(pId).getVisibility() == View.VISIBLE;
    }

    /** The EPG id of the show on City News now (schedule of 60, 30, 30 and 60 minutes from 2025-01-01 UTC). */
    private static int onNow() {
        // m counts whole minutes since the schedule base. For example, m = 275 gives 275 % 180 =
        // 95, which passes ends 60 and 90 but not 120, so i = 2 and the id is 1000000 + 1 * 4 + 2
        // = 1000006.
        long m = (System.currentTimeMillis() - 1735689600000L) / 60000;
        int[] ends = {60, 90, 120, 180};
        int i = 0;
        while (m % 180 >= ends[i]) i++;
        return 1000000 + (int) (m / 180) * 4 + i;
    }

    @Test
    public void showInfoIsShown() {
        signIn("ana", "ana123");
        // 1000002 is block 0, show 2, which starts 90 minutes after the base; that is the
        // 1735695000000 ms formatted below.
        ShowActivity a = show(1000002); // Business Today, 2025-01-01 01:30 UTC: past the catch-up days
        assertEquals("Business Today", text(a, R.id.txtShowTitle));
        assertEquals("Markets", text(a, R.id.txtShowSubtitle));
        // The expected text is formatted in the default time zone, so the check holds in whatever
        // zone the test runs in.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1735695000000L)) + " hs", text(a, R.id.txtStartTime));
        assertEquals("30 minutes", text(a, R.id.txtDuration));
        assertEquals("Rated ATP | Economy", text(a, R.id.txtRatingValueAndCategory));
        assertEquals("Markets and companies.", text(a, R.id.txtSynopsis));
        // The show is both over and too old to replay, so play, add and the remaining-time text
        // must all be hidden.
        assertTrue(!shown(a, R.id.btnPlay) && !shown(a, R.id.btnAdd) && !shown(a, R.id.txtRemainder));
    }

    @Test
    public void pastShowPlaysRecordedAndShowOnNowPlaysLive() {
        signIn("ana", "ana123");
        // With four ids per 180-minute block, subtracting 4 gives the same slot one block earlier.
        ShowActivity a = show(onNow() - 4); // the same show three hours ago, within catch-up
        a.findViewById(R.id.btnPlay).performClick();
        Intent play = nextStarted(a);
        assertOpens(PlayerActivity.class, play);
        // A past show plays as vod, from the channel's stream with a start query; the live show
        // below plays the bare stream as live.
        assertTrue(play.getDataString().startsWith("http://localhost:18642/streams/1/index.m3u8?start="));
        assertEquals("vod", play.getStringExtra("Mode"));

        a = show(onNow());
        assertTrue(text(a, R.id.txtRemainder).startsWith("Ends in "));
        a.findViewById(R.id.btnPlay).performClick();
        play = nextStarted(a);
        assertEquals("http://localhost:18642/streams/1/index.m3u8", play.getDataString());
        assertEquals("live", play.getStringExtra("Mode"));
        assertEquals("application/x-mpegURL", play.getStringExtra("MimeType"));
    }

    @Test
    public void addAndRemoveRecording() {
        signIn("ana", "ana123");
        ShowActivity a = show(FUTURE);
        a.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> app().getString(R.string.show_record_added).equals(ShadowToast.getTextOfLatestToast()));
        // The screen is reopened after each change, so the status, Remove and Add buttons show
        // what it loads and not only the click's own effect.
        a = show(FUTURE);
        assertTrue(shown(a, R.id.imgStatus) && shown(a, R.id.btnRemove) && !shown(a, R.id.btnAdd));
        a.findViewById(R.id.btnRemove).performClick();
        waitUntil(() -> app().getString(R.string.show_record_deleted).equals(ShadowToast.getTextOfLatestToast()));
        a = show(FUTURE);
        assertTrue(!shown(a, R.id.imgStatus) && !shown(a, R.id.btnRemove) && shown(a, R.id.btnAdd));
    }

    @Test
    public void planLimitsRecordings() {
        signIn("ben", "ben123"); // Basic plan: one recording
        // The first add fills the plan's one slot. Waiting for its toast makes sure it is answered
        // before the second add, which must get the max-count dialog.
        show(FUTURE).findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        show(FUTURE + 1).findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app().getString(R.string.max_count_records_text), message.getText().toString());
    }

    @Test
    public void accountWithoutPlanGoesToPlanScreen() {
        signIn("carl", "carl123");
        // Opened directly and not through show(), since no title wait is wanted; the screen must
        // start WithoutPlanActivity.
        ShowActivity a = open(ShowActivity.class, new Intent(app(), ShowActivity.class).putExtra("EpgId", FUTURE));
        assertOpens(WithoutPlanActivity.class, nextStarted(a));
    }
}
