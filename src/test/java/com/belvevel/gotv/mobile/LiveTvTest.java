/*
 * Exercises the live TV channel list. The helpers open the screen, wait for its expandable list
 * adapter and tap a channel as a user would; PlayerTest reuses them. One test checks the
 * categories and the player intent that a tap builds, and that the session token never reaches the
 * log. The other checks the dialogs shown when the account is refused watching, first with the
 * screen limit taken and then with no plan.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.WatchTvActivity;
import com.belvevel.gotv.mobile.objects.Child;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.Group;
import com.belvevel.gotv.mobile.player.PlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LiveTvTest extends AppTestBase {
    /**
     * Stream address of the channel at group 0, child 0, used by the player and show tests to
     * recognise that channel.
     */
    static final String STREAM_1 = "http://localhost:18642/streams/1/index.m3u8";

    static ExpandableListView channelList(Activity pScreen) {
        return pScreen.findViewById(R.id.channel_list);
    }

    /** Opens the live TV screen and waits for its channel list. */
    static WatchTvActivity openLiveTv() {
        WatchTvActivity oTv = open(WatchTvActivity.class);
        // Waiting for a non-null adapter keeps later group and child lookups from running before
        // the list has data.
        waitUntil(() -> channelList(oTv).getExpandableListAdapter() != null);
        return oTv;
    }

    /** Opens the channel's category and taps the channel, as the user does. */
    static void tapChannel(Activity pScreen, int pGroup, int pChild) {
        ExpandableListView oList = channelList(pScreen);
        // Children of a collapsed group have no flat position, so the group is expanded first.
        // getFlatListPosition then turns the packed pair into the row index that performItemClick
        // needs. For example, group 0, child 1 is flat row 2: row 0 is the group header and row 1
        // is child 0.
        oList.expandGroup(pGroup);
        oList.performItemClick(null, oList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(pGroup, pChild)), 0);
    }

    /** Signs ana in and taps the channel on the live TV screen; the intent that opens the player. */
    static Intent watch(int pGroup, int pChild) {
        signIn("ana", "ana123");
        WatchTvActivity oTv = openLiveTv();
        tapChannel(oTv, pGroup, pChild);
        return nextStarted(oTv);
    }

    private static String dialogMessage() {
        // A one-slot array lets the lambda store the dialog it sees, since locals captured by a
        // lambda must be effectively final.
        Dialog[] oDialog = new Dialog[1];
        // Only an AlertDialog ends the wait, so a loading dialog shown first is passed over.
        waitUntil(() -> (oDialog[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog);
        // Resetting clears the latest dialog, so the next call waits for a new dialog instead of
        // reading this message again.
        ShadowDialog.reset();
        return ((TextView) oDialog[0].findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void channelsListedByCategoryAndTapPlaysChannel() {
        signIn("ana", "ana123");
        WatchTvActivity oTv = openLiveTv();
        ExpandableListAdapter oAdapter = channelList(oTv).getExpandableListAdapter();
        assertEquals(2, oAdapter.getGroupCount());
        assertEquals("News and Sports", ((Group) oAdapter.getGroup(0)).getName());
        assertEquals("Entertainment", ((Group) oAdapter.getGroup(1)).getName());
        assertEquals(3, oAdapter.getChildrenCount(1));
        assertEquals("Music Hits", ((Child) oAdapter.getChild(1, 2)).getName());

        // Group 0, child 1 is the second channel; its intent carries channel id 2, a DASH manifest
        // and the matching MIME type extra.
        tapChannel(oTv, 0, 1);
        Intent oPlay = nextStarted(oTv);
        assertOpens(PlayerActivity.class, oPlay);
        assertEquals("http://localhost:18642/streams/2/manifest.mpd", oPlay.getDataString());
        assertEquals(2, oPlay.getIntExtra("ChannelId", 0));
        assertEquals("Sports Arena", oPlay.getStringExtra("Title"));
        assertEquals("live", oPlay.getStringExtra("Mode"));
        assertEquals("application/dash+xml", oPlay.getStringExtra("MimeType"));
        // The session token stays out of the system log.
        String strToken = Functions.GetStorageValue(app(), "Token");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(oLog -> oLog.msg.contains(strToken)));
    }

    @Test
    public void refusedWatchShowsItsDialog() {
        signIn("ben", "ben123");
        // Ben's only screen is taken by another watch session of his.
        Functions.GetStringFromHTML("http://localhost:18642/ws/ValidateCanWatch?WatchSessionId=&Token="
                + Functions.GetStorageValue(app(), "Token"));
        WatchTvActivity oTv = openLiveTv();
        tapChannel(oTv, 0, 0);
        assertEquals(app().getString(R.string.not_watch_session_available_text), dialogMessage());

        // Carl, with no plan, signs in on this device while the list is open.
        signIn("carl", "carl123");
        // The list is not reopened, so the refusal here shows that the tap uses the account signed
        // in at tap time, not the one signed in when the list opened.
        tapChannel(oTv, 0, 0);
        assertEquals(app().getString(R.string.without_plan_text), dialogMessage());
    }
}
