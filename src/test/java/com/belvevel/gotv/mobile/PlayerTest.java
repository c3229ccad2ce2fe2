/*
 * Plays channels in PlayerActivity and checks what the player loads. This covers the media source
 * type chosen for each stream format, the swipe help panel, the rating overlay, swipes that step
 * through the channel list, and the rating report sent after a minute of viewing. The helpers
 * reach the SimpleExoPlayer through the PlayerView, wait on its source class and URI, fake a fling
 * with three touch events, and read the private current EPG id by reflection. The last test opens
 * the player with no session and expects the sign-in screen.
 */
package com.belvevel.gotv.mobile;

import static com.belvevel.gotv.mobile.LiveTvTest.channelList;
import static com.belvevel.gotv.mobile.LiveTvTest.tapChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.CredentialsLoginActivity;
import com.belvevel.gotv.mobile.objects.Child;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.player.PlayerActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

public class PlayerTest extends AppTestBase {
    private static SimpleExoPlayer player(PlayerActivity pPlayer) {
        // The cast assumes that the view holds a SimpleExoPlayer; any other Player makes it throw
        // ClassCastException.
        return (SimpleExoPlayer) ((PlayerView) pPlayer.findViewById(R.id.local_player_view)).getPlayer();
    }

    /** Waits until the player plays the stream with a source of the kind. */
    private static void waitPlaying(PlayerActivity pPlayer, Class<? extends MediaSource> pKind, String pUrl) {
        waitUntil(() -> {
            MediaSource oSource = player(pPlayer).getMediaSource();
            // Both the source class and its URI must match, so the previous channel's source does
            // not end the wait early. isInstance is false on null, so a player with no source yet
            // keeps the wait going.
            return pKind.isInstance(oSource) && oSource.getUri().toString().equals(pUrl);
        });
        // Checked once after the wait, so a stream that is loaded but not set to play fails here.
        assertTrue(player(pPlayer).getPlayWhenReady());
    }

    /** A horizontal fling across the player. */
    private static void swipe(PlayerActivity pPlayer, float pFromX, float pToX) {
        View oView = pPlayer.findViewById(R.id.local_player_view);
        // All three events share down time t, span 100 ms and keep y at 200, so the gesture reads
        // as one quick horizontal fling. For example, 600 to 100 passes through 350 and is a
        // right-to-left swipe.
        long t = SystemClock.uptimeMillis();
        oView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pFromX, 200, 0));
        oView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (pFromX + pToX) / 2, 200, 0));
        oView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pToX, 200, 0));
    }

    private static int currentEpgId(PlayerActivity pPlayer) throws Exception {
        // intCurrentEpgId is private, so reflection reads it; renaming the field makes this throw
        // NoSuchFieldException.
        Field oField = PlayerActivity.class.getDeclaredField("intCurrentEpgId");
        oField.setAccessible(true);
        return (Integer) oField.get(pPlayer);
    }

    @Test
    public void playsChannelsAndReportsWatching() throws Exception {
        Intent oIntent = LiveTvTest.watch(0, 1);
        PlayerActivity oPlayer = open(PlayerActivity.class, oIntent);
        // Group 0, child 1 is a DASH stream, so the player must build a DashMediaSource for it.
        waitPlaying(oPlayer, DashMediaSource.class, "http://localhost:18642/streams/2/manifest.mpd");

        View oHelp = oPlayer.findViewById(R.id.swipe_help);
        assertEquals(View.VISIBLE, oHelp.getVisibility());
        oPlayer.findViewById(R.id.btnHideSwipeHelp).performClick();
        assertEquals(View.GONE, oHelp.getVisibility());

        TextView oRating = oPlayer.findViewById(R.id.txtRatingValueAndCategory_overlay);
        waitUntil(() -> oRating.getText().length() > 0);
        assertEquals("ATP - Sports", oRating.getText().toString());
        assertEquals(View.VISIBLE, oRating.getVisibility());

        // Swipes move through the channel list held on the player screen, so that list must have
        // its adapter before the first swipe.
        waitUntil(() -> channelList(oPlayer).getExpandableListAdapter() != null);
        // From group 0's last channel, a right-to-left swipe crosses into group 1 (a Smooth
        // Streaming manifest), the next reaches an MP4 played by ExtractorMediaSource, and a
        // left-to-right swipe steps back.
        swipe(oPlayer, 600, 100);
        waitPlaying(oPlayer, SsMediaSource.class, "http://localhost:18642/streams/3/Manifest");
        swipe(oPlayer, 600, 100);
        waitPlaying(oPlayer, ExtractorMediaSource.class, "http://localhost:18642/streams/4/video.mp4");
        swipe(oPlayer, 100, 600);
        waitPlaying(oPlayer, SsMediaSource.class, "http://localhost:18642/streams/3/Manifest");

        // The rating, sent after a minute, carries the EPG id of the show on the new channel.
        Child oFamilyMovies = (Child) channelList(oPlayer).getExpandableListAdapter().getChild(1, 0);
        // A zero EPG id could match an unset field, so it is ruled out before the comparison.
        assertNotEquals(0, oFamilyMovies.getEpgId());
        assertEquals(oFamilyMovies.getEpgId(), currentEpgId(oPlayer));
        // Stored as "0" before the report; idling the paused main looper for 60 seconds of clock
        // time runs the timer, and the report's answer then changes the value.
        assertEquals("0", Functions.GetStorageValue(app(), "RatingLogId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(() -> !Functions.GetStorageValue(app(), "RatingLogId").equals("0"));

        // Tapping in the player's own channel list switches the stream in place, here back to the
        // HLS channel.
        tapChannel(oPlayer, 0, 0);
        waitPlaying(oPlayer, HlsMediaSource.class, LiveTvTest.STREAM_1);

        // A fresh player opened with the same intent keeps the help hidden, so the earlier
        // dismissal outlives that activity.
        assertEquals(View.GONE, open(PlayerActivity.class, oIntent).findViewById(R.id.swipe_help).getVisibility());
    }

    @Test
    public void playerWithoutSignInLeadsToSignIn() {
        // Built by hand with no sign-in first, so the player must send the user to
        // CredentialsLoginActivity instead of playing.
        Intent oIntent = new Intent(app(), PlayerActivity.class).setData(android.net.Uri.parse(LiveTvTest.STREAM_1))
                .putExtra("ChannelId", 1).putExtra("Mode", "live").putExtra("MimeType", "application/x-mpegURL");
        assertOpens(CredentialsLoginActivity.class, nextStarted(open(PlayerActivity.class, oIntent)));
    }
}
