/*
 * Checks how the page's setHome list becomes a preview channel and its programs in the TV
 * provider, using a test content provider registered for the "android.media.tv" authority whose
 * inserted rows the test reads per table. The home row appears only when the leanback feature is
 * present; otherwise nothing is written and the user agent carries no TV marker.
 */
package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class HomeRowTest extends AppTest {
    private TvProvider tv;

    @Before public void setUp() throws Exception {
        // HomeRow's static lastJson outlives a test, so it is cleared before each one.
        reset(HomeRow.class, "lastJson", "");
        tv = Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
    }

    /**
     * A table nothing was written to reads as empty.
     */
    private Map<Long, ContentValues> rows(String table) { return tv.tables.getOrDefault(table, Map.of()); }

    private ArrayList<ContentValues> programs(int n) {
        // Rows are written off the main thread, so this waits up to 200 rounds of 20 ms for the
        // count, then 100 ms more so that late extra writes would still fail the exact check.
        for (int i = 0; i < 200 && rows("preview_program").size() != n; i++) run(20);
        run(100);
        assertEquals(n, rows("preview_program").size());
        return new ArrayList<>(rows("preview_program").values());
    }

    @Test public void j15_tvHomeRowPublishedFromThePage() throws Exception {
        shadowOf(ctx().getPackageManager()).setSystemFeature("android.software.leanback", true);
        MainActivity a = launch(null, null).get();
        // With leanback the user agent gains an " Android TV" part before the app's own marker.
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" Android TV web4player-app/1.0"));
        StringBuilder json = new StringBuilder("[{\"kind\":\"movie\",\"key\":\"movie:1\",\"title\":\"Film\",\"sub\":\"2024\",\"img\":\"https://img.example/p.jpg\",\"prog\":40},"
                + "{\"kind\":\"series\",\"key\":\"series:2\",\"title\":\"Show\",\"prog\":100},{\"kind\":\"live\",\"key\":\"live:3\",\"title\":\"News\"},{\"kind\":\"movie\",\"title\":\"no key\"}");
        for (int i = 0; i < 20; i++) json.append(",{\"kind\":\"movie\",\"key\":\"movie:f").append(i).append("\"}");
        bridge(a, "setHome", json.append("]").toString());
        // 19 programs are expected from these 24 entries, one of which has no key.
        ArrayList<ContentValues> p = programs(19);

        ContentValues ch = rows("channel").values().iterator().next();
        assertEquals("web4player", ch.getAsString(Channels.COLUMN_DISPLAY_NAME));
        assertEquals("web4player://open", ch.getAsString(Channels.COLUMN_APP_LINK_INTENT_URI));
        assertEquals(Channels.TYPE_PREVIEW, ch.getAsString(Channels.COLUMN_TYPE));
        assertTrue(tv.logo(ch.getAsLong("_id")).length() > 0);

        ContentValues movie = p.get(0), series = p.get(1), live = p.get(2);
        assertEquals(ch.getAsLong("_id"), movie.getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals(PreviewPrograms.TYPE_MOVIE, (int) movie.getAsInteger(PreviewPrograms.COLUMN_TYPE));
        assertEquals("Film", movie.getAsString(PreviewPrograms.COLUMN_TITLE));
        assertEquals("2024", movie.getAsString(PreviewPrograms.COLUMN_SHORT_DESCRIPTION));
        // The key's colon is percent-encoded in the open link, the same form the deep-link test
        // feeds back in.
        assertEquals("web4player://open?k=movie%3A1", movie.getAsString(PreviewPrograms.COLUMN_INTENT_URI));
        assertEquals("https://img.example/p.jpg", movie.getAsString(PreviewPrograms.COLUMN_POSTER_ART_URI));
        assertEquals(PreviewPrograms.ASPECT_RATIO_2_3, (int) movie.getAsInteger(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));
        // prog is a percentage mapped onto a 100000 ms duration: prog 40 gives a position of 40000
        // ms.
        assertEquals(40000, (int) movie.getAsInteger(PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
        assertEquals(100000, (int) movie.getAsInteger(PreviewPrograms.COLUMN_DURATION_MILLIS));
        assertEquals(PreviewPrograms.TYPE_TV_SERIES, (int) series.getAsInteger(PreviewPrograms.COLUMN_TYPE));
        // The series had no img, so its poster is the app's banner resource, and with prog 100 no
        // position is written.
        assertEquals("android.resource://com.renmetro.app/drawable/banner", series.getAsString(PreviewPrograms.COLUMN_POSTER_ART_URI));
        assertEquals(null, series.get(PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
        assertEquals(PreviewPrograms.TYPE_CHANNEL, (int) live.getAsInteger(PreviewPrograms.COLUMN_TYPE));
        assertEquals(PreviewPrograms.ASPECT_RATIO_1_1, (int) live.getAsInteger(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));

        String next = "[{\"kind\":\"series\",\"key\":\"series:9\",\"title\":\"Next\"}]";
        bridge(a, "setHome", next);
        assertEquals("Next", programs(1).get(0).getAsString(PreviewPrograms.COLUMN_TITLE));
        long id = programs(1).get(0).getAsLong("_id");
        // Sending the same list again keeps the program's _id and still a single channel, so an
        // unchanged list does not replace its rows.
        bridge(a, "setHome", next);
        assertEquals(id, (long) programs(1).get(0).getAsLong("_id"));
        assertEquals(1, rows("channel").size());
    }

    @Test public void offATvSetHomeDoesNothing() throws Exception {
        // A touchscreen without leanback counts as no TV.
        shadowOf(ctx().getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        MainActivity a = launch(null, null).get();
        bridge(a, "setHome", "[{\"kind\":\"movie\",\"key\":\"movie:1\",\"title\":\"Film\"}]");
        // Waits as programs() would, so a late write would still reach the tables before the
        // check.
        run(300);
        assertTrue(tv.tables.isEmpty());
        assertTrue(!web(a).getSettings().getUserAgentString().contains("Android TV"));
    }
}
