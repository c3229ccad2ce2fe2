/*
 * Schedules a recording from the show screen, then checks that the recordings list shows it and
 * that tapping the row opens the show with the same EPG id; the second test opens the list with no
 * session.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.belvevel.gotv.mobile.activities.RecordingListActivity;
import com.belvevel.gotv.mobile.activities.ShowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class RecordingsTest extends AppTestBase {
    @Test
    public void recordedShowIsListedAndOpens() {
        signIn("ana", "ana123");
        ShowActivity show = open(ShowActivity.class, new Intent(app(), ShowActivity.class).putExtra("EpgId", 1900001));
        // The code waits first for the Add button, then for a toast, so the recording has its
        // answer before the list is opened.
        waitUntil(() -> show.findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        RecordingListActivity list = open(RecordingListActivity.class);
        assertEquals(List.of("Noon Headlines"), rows(list, R.id.lstChannels, R.id.item_title));
        Intent next = tap(list, R.id.lstChannels, 0);
        assertOpens(ShowActivity.class, next);
        assertEquals(1900001, next.getIntExtra("EpgId", 0));
    }

    @Test
    public void listWithoutSessionStaysOpen() {
        opensSignedOut(RecordingListActivity.class, new Intent(app(), RecordingListActivity.class));
    }
}
