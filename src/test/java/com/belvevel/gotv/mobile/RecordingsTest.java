package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.RecordingListActivity;
import com.belvevel.gotv.mobile.activities.ShowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RecordingsTest extends AppTestBase {
    @Test
    public void recordedShowIsListedAndOpens() {
        signIn("ana", "ana123");
        ShowActivity show = open(ShowActivity.class, new Intent(app(), ShowActivity.class).putExtra("EpgId", 1900001));
        waitUntil(() -> show.findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        RecordingListActivity list = open(RecordingListActivity.class);
        ListView lst = list.findViewById(R.id.lstChannels);
        waitUntil(() -> lst.getAdapter() != null);
        assertEquals(1, lst.getAdapter().getCount());
        View row = lst.getAdapter().getView(0, null, lst);
        assertEquals("Noon Headlines", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        lst.performItemClick(row, 0, 0);
        Intent next = nextStarted(list);
        assertOpens(ShowActivity.class, next);
        assertEquals(1900001, next.getIntExtra("EpgId", 0));
    }
}
