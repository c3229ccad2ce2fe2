package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.Streaming;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unit checks of the static helpers in Functions: date text, stream MIME types, player resize
 * modes, neighbour lookup in a streaming list, the bitmap cache's size unit and JSON-style date
 * parsing.
 */
public class FunctionsTest extends AppTestBase {
    @Test
    public void dateTextDropsTheMissingParts() {
        assertEquals("", Functions.FormatDateToText(app(), 0, 0, 0));
        // A zero day drops only the day. A zero month drops month and day together, so the 15
        // below is ignored.
        assertEquals("June 2019", Functions.FormatDateToText(app(), 2019, 6, 0));
        assertEquals("2019", Functions.FormatDateToText(app(), 2019, 0, 15));
        assertEquals("June 15, 2019", Functions.FormatDateToText(app(), 2019, 6, 15));
    }

    @Test
    public void streamFormatAndStretchingIgnoreCaseAndDefault() {
        assertEquals("application/x-mpegURL", Functions.GetMimeTypeFromStreamFormat("hls"));
        assertEquals("application/dash+xml", Functions.GetMimeTypeFromStreamFormat("Dash"));
        assertEquals("application/vnd.ms-sstr+xml", Functions.GetMimeTypeFromStreamFormat("SS"));
        assertEquals("video/mp4", Functions.GetMimeTypeFromStreamFormat("mp4"));
        // An unknown format maps to an empty string rather than null.
        assertEquals("", Functions.GetMimeTypeFromStreamFormat("RTMP"));
        assertEquals(3, Functions.GetResizeModeFromVideoStretching("fill"));
        assertEquals(4, Functions.GetResizeModeFromVideoStretching("Zoom"));
        // FIT and unknown values both map to 0. Lookups ignore case, as "Dash" and "Zoom" show.
        assertEquals(0, Functions.GetResizeModeFromVideoStretching("FIT"));
        assertEquals(0, Functions.GetResizeModeFromVideoStretching("stretch"));
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() {
        ArrayList<Streaming> l = new ArrayList<>();
        // Only the id matters here, with ids 4, 7 and 9 in list order.
        for (int id : new int[] {4, 7, 9}) l.add(new Streaming(id, "", "", "", "", 0));
        assertSame(l.get(1), Functions.GetNextStreaming(l, 4));
        assertSame(l.get(1), Functions.GetPrevStreaming(l, 9));
        assertNull(Functions.GetNextStreaming(l, 9));
        assertNull(Functions.GetPrevStreaming(l, 4));
        // An id missing from the list, such as 5, gives null instead of its nearest neighbour.
        assertNull(Functions.GetNextStreaming(l, 5));
    }

    @Test
    public void logoCacheCountsKilobytes() {
        LruCache<String, Bitmap> cache = Functions.InitializeMemoryCache();
        Functions.AddBitmapToMemoryCache(cache, "logo", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // 64 × 64 pixels at 4 bytes each under ARGB_8888 is 16384 bytes, counted as 16 kilobytes.
        assertEquals(16, cache.size());
    }

    @Test
    public void jsonDateIgnoresTheOffset() {
        // The expected text is the instant formatted in the device's time zone, so both offsets
        // must give that same text.
        String expected = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1735695000000L));
        for (String offset : List.of("+0300", "-0500")) {
            assertEquals(expected, Functions.JSonDateToString("/Date(1735695000000" + offset + ")/", "dd/MM/yyyy HH:mm"));
        }
    }
}
