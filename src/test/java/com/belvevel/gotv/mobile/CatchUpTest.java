package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.ChannelListActivity;
import com.belvevel.gotv.mobile.activities.ShowActivity;
import com.belvevel.gotv.mobile.activities.ShowGroupListActivity;
import com.belvevel.gotv.mobile.activities.ShowListActivity;

import org.junit.Test;

import java.util.List;

/**
 * Walks the catch-up path from the channel list, through a channel's show names and one show's
 * airings, to an airing's page. Also checks that each of these screens, opened with no session,
 * stays open once its load ends.
 */
public class CatchUpTest extends AppTestBase {
    @Test
    public void channelThenShowNameThenShowOpensShow() {
        signIn("ana", "ana123");
        ChannelListActivity channels = open(ChannelListActivity.class,
                new Intent(app(), ChannelListActivity.class).putExtra("Title", app().getString(R.string.catch_up)));
        assertEquals(List.of("City News", "Sports Arena", "Kids Club"), rows(channels, R.id.lstChannels, R.id.item_name));

        // Position 2 is Kids Club, the third row above.
        Intent next = tap(channels, R.id.lstChannels, 2);
        assertOpens(ShowGroupListActivity.class, next);
        ShowGroupListActivity groups = open(ShowGroupListActivity.class, next);
        List<String> names = rows(groups, R.id.lstChannels, R.id.item_name);
        // Show names are checked as a set of exactly three, since their order is not asserted.
        assertTrue(names.containsAll(List.of("Cartoon Parade", "Science Lab", "Story Time")) && names.size() == 3);

        // Tapped by index lookup because the test does not fix the row order.
        next = tap(groups, R.id.lstChannels, names.indexOf("Science Lab"));
        assertOpens(ShowListActivity.class, next);
        ShowListActivity shows = open(ShowListActivity.class, next);
        List<String> titles = rows(shows, R.id.lstChannels, R.id.item_title);
        // Every airing listed carries the chosen show's name, and there are at least two.
        assertTrue(titles.size() > 1 && titles.stream().allMatch("Science Lab"::equals));

        next = tap(shows, R.id.lstChannels, 0);
        assertOpens(ShowActivity.class, next);
        int epgId = next.getIntExtra("EpgId", 0);
        // Integer division keeps the leading digits: an EpgId of 4000123 yields 4.
        assertEquals(4, epgId / 1000000); // a Kids Club show
        ShowActivity show = open(ShowActivity.class, next);
        // The title is filled only once the show's details load, so the check waits for text.
        waitUntil(() -> ((TextView) show.findViewById(R.id.txtShowTitle)).length() > 0);
        assertEquals("Science Lab", ((TextView) show.findViewById(R.id.txtShowTitle)).getText().toString());
    }

    @Test
    public void screensWithoutSessionStayOpen() {
        // No signIn call comes before these checks in this test.
        opensSignedOut(ChannelListActivity.class, new Intent(app(), ChannelListActivity.class));
        opensSignedOut(ShowGroupListActivity.class, new Intent(app(), ShowGroupListActivity.class).putExtra("ChannelId", 4).putExtra("ChannelName", "Kids Club"));
        opensSignedOut(ShowListActivity.class, new Intent(app(), ShowListActivity.class).putExtra("ShowName", "Science Lab").putExtra("ChannelName", "Kids Club"));
        opensSignedOut(ShowActivity.class, new Intent(app(), ShowActivity.class).putExtra("EpgId", 1900001));
    }
}
