/*
 * Walks the video-on-demand screens from category list to title list to title details and into the
 * player, checking rows, details, the player intent and the player's overlay. A second test opens
 * each screen with no session and expects it to stay open. A third builds the title list only up
 * to create, so its loading dialog is still up when the screen is destroyed.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.VodCategoryListActivity;
import com.belvevel.gotv.mobile.activities.VodTitleActivity;
import com.belvevel.gotv.mobile.activities.VodTitleListActivity;
import com.belvevel.gotv.mobile.player.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class VodTest extends AppTestBase {
    /**
     * Takes a View rather than an Activity, so the same helper reads both the title screen and the
     * player through their decor views.
     */
    private static String text(View v, int pId) {
        return ((TextView) v.findViewById(pId)).getText().toString();
    }

    @Test
    public void categoryThenTitleThenPlay() {
        signIn("ana", "ana123");
        VodCategoryListActivity categories = open(VodCategoryListActivity.class,
                new Intent(app(), VodCategoryListActivity.class).putExtra("Title", app().getString(R.string.vod)));
        // List.of compares in order, so the categories must come back in this order.
        assertEquals(List.of("Series", "Movies"), rows(categories, R.id.lstCategories, R.id.item_name));
        Intent next = tap(categories, R.id.lstCategories, 0);
        assertOpens(VodTitleListActivity.class, next);

        VodTitleListActivity titles = open(VodTitleListActivity.class, next);
        assertEquals(List.of("Season 1, episode 1", "Season 1, episode 2", "Season 2, episode 1"),
                rows(titles, R.id.lstTitles, R.id.item_subtitle));
        // Row 1 is the second title listed, season 1, episode 2, whose details are checked below.
        next = tap(titles, R.id.lstTitles, 1);
        assertOpens(VodTitleActivity.class, next);

        VodTitleActivity title = open(VodTitleActivity.class, next);
        View screen = title.getWindow().getDecorView();
        // The details arrive after opening, so the name is waited on before any field is read.
        waitUntil(() -> text(screen, R.id.txtName).length() > 0);
        assertEquals("Harbor Lights", text(screen, R.id.txtName));
        assertEquals("1 season - 2 episode", text(screen, R.id.txtEpisodeNumber));
        assertEquals("2021", text(screen, R.id.txtYear));
        assertEquals("44 minutes", text(screen, R.id.txtDuration));
        assertEquals("13+ - Drama", text(screen, R.id.txtRatingValueAndCategory));
        assertEquals("A storm closes the port.", text(screen, R.id.txtSynopsis));

        title.findViewById(R.id.btnPlay).performClick();
        Intent play = nextStarted(title);
        assertOpens(PlayerActivity.class, play);
        // A VOD title plays its own HLS file as the intent data, with the HLS MIME type and vod
        // mode.
        assertEquals("http://localhost:18642/streams/vod/102.m3u8", play.getDataString());
        assertEquals("application/x-mpegURL", play.getStringExtra("MimeType"));
        assertEquals("vod", play.getStringExtra("Mode"));

        // The player's overlay shows the title it plays.
        View player = open(PlayerActivity.class, play).getWindow().getDecorView();
        waitUntil(() -> text(player, R.id.txtTitle_overlay).length() > 0);
        assertEquals("Harbor Lights", text(player, R.id.txtTitle_overlay));
        assertEquals("1 season - 2 episode", text(player, R.id.txtSubtitle_overlay));
        assertEquals("13+ - Drama", text(player, R.id.txtRatingValueAndCategory_overlay));
    }

    @Test
    public void screensWithoutSessionStayOpen() {
        opensSignedOut(VodCategoryListActivity.class, new Intent(app(), VodCategoryListActivity.class));
        opensSignedOut(VodTitleListActivity.class, new Intent(app(), VodTitleListActivity.class).putExtra("VodCategoryId", 1).putExtra("CategoryName", "Series"));
        // Each screen gets the extras that its normal caller puts on the intent, so only the
        // missing session differs.
        opensSignedOut(VodTitleActivity.class, new Intent(app(), VodTitleActivity.class).putExtra("VodEpisodeId", 102));
    }

    @Test
    public void titleListClosedWhileLoadingTakesItsDialog() {
        signIn("ana", "ana123");
        // Created only: the titles' answer waits on the main looper, so the screen closes mid-load.
        ActivityController<VodTitleListActivity> titles = Robolectric.buildActivity(VodTitleListActivity.class,
                new Intent(app(), VodTitleListActivity.class).putExtra("VodCategoryId", 1).putExtra("CategoryName", "Series")).create();
        // Because only create has run, the latest dialog is the loading dialog shown during
        // creation.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Destroying must dismiss the dialog; a dialog still showing once its activity is gone
        // would leak its window.
        titles.destroy();
        assertFalse(loading.isShowing());
    }
}
