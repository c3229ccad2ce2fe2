package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.CastInfoActivity;
import com.belvevel.gotv.mobile.activities.WatchTvActivity;
import com.belvevel.gotv.mobile.player.PlayerActivity;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays a channel and sends it to the Cast device from the player. It then checks that later
 * channel taps play on the device, that a silent notification names the show and opens a page that
 * stops it, and that the action bar button ends the session. Each step relies on the state the one
 * before leaves, so the order cannot change.
 */
public class CastTest extends AppTestBase {
    /**
     * Assumes a Cast session is current; the session manager gives null when there is none.
     */
    private static RemoteMediaClient castDevice() {
        return CastContext.getSharedInstance(app()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    /**
     * Content id of the media the device holds, or null when it holds none, as after stopping.
     */
    private static String casting() {
        MediaInfo oMedia = castDevice().getMediaInfo();
        return oMedia == null ? null : oMedia.getContentId();
    }

    @Test
    public void castButtonSendsChannelsToCastDevice() {
        signIn("ana", "ana123");
        WatchTvActivity oTv = LiveTvTest.openLiveTv();
        // Taps the first category's first channel; the intent the tap starts is then opened as the
        // player.
        LiveTvTest.tapChannel(oTv, 0, 0);
        PlayerActivity oPlayer = open(PlayerActivity.class, nextStarted(oTv));
        TextView oCastButton = oPlayer.findViewById(R.id.button_cast);
        assertEquals("Cast", oCastButton.getText().toString());
        oCastButton.performClick();
        // Clicking Cast hands the playing stream to the device at once and closes the player.
        assertEquals(LiveTvTest.STREAM_1, casting());
        assertTrue(oPlayer.isFinishing());

        // With the session on, a channel tapped on the live TV screen plays on the Cast device.
        LiveTvTest.tapChannel(oTv, 1, 2);
        String strMusicHits = "http://localhost:18642/streams/5/index.m3u8";
        // Taps the second category's third channel. The switch on the device happens in the
        // background, hence the wait.
        waitUntil(() -> strMusicHits.equals(casting()));
        ShadowNotificationManager oNotifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for notification 1 until its text names the new channel, since it can still show
        // the earlier one for a while.
        waitUntil(() -> oNotifications.getNotification(1) != null
                && "Music Hits".equals(oNotifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        Notification oPlaying = oNotifications.getNotification(1);
        assertEquals(app().getString(R.string.playing_in_chromecast), oPlaying.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, oPlaying.defaults); // silent, as its channel

        // Its target shows the show and stops it.
        Intent oTarget = shadowOf(oPlaying.contentIntent).getSavedIntent();
        assertOpens(CastInfoActivity.class, oTarget);
        CastInfoActivity oInfo = open(CastInfoActivity.class, oTarget);
        assertEquals("Music Hits", ((TextView) oInfo.findViewById(R.id.txtShowTitle)).getText().toString());
        oInfo.findViewById(R.id.btnStop).performClick();
        // Stop clears the device's media and removes notification 1.
        assertNull(casting());
        assertNull(oNotifications.getNotification(1));
        assertTrue(oInfo.isFinishing());

        // The action bar's Cast button shows its word and ends the session.
        TextView oCastItem = oTv.findViewById(R.id.media_route_menu_item);
        assertEquals("Cast", oCastItem.getText().toString());
        oCastItem.performClick();
        // After the click, no session is current.
        assertNull(CastContext.getSharedInstance(app()).getSessionManager().getCurrentCastSession());
    }
}
