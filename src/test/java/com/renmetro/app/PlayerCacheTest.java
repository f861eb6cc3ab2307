/*
 * Robolectric tests for PlayerCache, which saves the start page fetched from StubServer and hands
 * it to the WebView through the page's shouldInterceptRequest. site() writes index.html of a
 * chosen size and ending, and a checkUpdate bridge call or PlayerCache.refresh starts a save.
 * settle() polls PlayerCache's static busy flag through reflection until the work ends. served()
 * reads the bytes the WebView would get for a URL.
 */
package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerCacheTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private MainActivity a;

    @Before public void setUp() throws Exception {
        server = new StubServer(0, tmp.getRoot());
        // Both update addresses point at a file that is never written, so checkUpdate does not
        // depend on any version data and only drives the cache here.
        Updater.VERSION_URLS[0] = Updater.VERSION_URLS[1] = server.url("none.json");
    }

    @After public void tearDown() { server.stop(); }

    /**
     * The file is filled with 'x' and the tail is copied into its last bytes. For example,
     * site(5_000, "</html>") gives 4993 x's followed by "</html>". end.length() counts chars,
     * which matches the byte count only for ASCII tails like these.
     */
    private byte[] site(int size, String end) throws Exception {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 'x');
        System.arraycopy(end.getBytes("UTF-8"), 0, b, size - end.length(), end.length());
        Files.write(new File(tmp.getRoot(), "index.html").toPath(), b);
        return b;
    }

    /**
     * Polls with no time limit, so a busy flag left set would hang the test.
     */
    private static void settle() throws Exception {
        java.lang.reflect.Field busy = PlayerCache.class.getDeclaredField("busy");
        busy.setAccessible(true);
        while ((Boolean) busy.get(null)) run(20);
    }

    /**
     * The true flag matters: intercept with false returns null for the start address.
     */
    private byte[] served(String url) throws Exception {
        WebResourceResponse r = page(a).getWebViewClient().shouldInterceptRequest(web(a), get(url, true));
        try (InputStream in = r.getData()) { return in.readAllBytes(); }
    }

    @Test public void j13_startPageSavedAndServedOnlyWholeAndAtMostOnceAMinute() throws Exception {
        byte[] first = site(120_000, "</html>\n");
        a = launch(server.url(""), null).get();
        settle();
        // The saved page is served both for the bare start address and for index.html.
        assertEquals(new String(first), new String(served(server.url(""))));
        assertEquals(new String(first), new String(served(server.url("index.html"))));

        // A small page that ends in </html> and a large page that ends in </div> are each fetched,
        // and neither replaces the saved first copy.
        site(5_000, "</html>");
        bridge(a, "checkUpdate");
        settle();
        site(150_000, "</div>");
        bridge(a, "checkUpdate");
        settle();
        assertEquals(new String(first), new String(served(server.url(""))));

        byte[] second = site(110_000, "</body></html>");
        // A refresh with false while the first copy is held still serves the first copy. A later
        // checkUpdate replaces it with the second page.
        PlayerCache.refresh(a, server.url(""), false);
        settle();
        assertEquals(new String(first), new String(served(server.url(""))));
        bridge(a, "checkUpdate");
        settle();
        assertEquals(new String(second), new String(served(server.url(""))));
    }

    @Test public void bundledPageUntilSavedAndOnlyStartAddressesServed() throws Exception {
        a = launch(server.url(""), null).get();
        settle();
        // Until a page has been saved, the bundled player.html asset is served for the start
        // address.
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/player.html").toPath())), new String(served(server.url(""))));
        // Null is returned for the start address with the false flag, for another path on the
        // start host, and for another host.
        assertNull(PlayerCache.intercept(a, get(server.url(""), false), server.url("")));
        assertNull(PlayerCache.intercept(a, get(server.url("movies"), true), server.url("")));
        assertNull(PlayerCache.intercept(a, get("http://other.example/", true), server.url("")));
        // The pinned mpegts.js CDN address is answered with the local copy from target/assets. The
        // two hls.js addresses get null.
        WebResourceResponse mpegts = PlayerCache.intercept(a, get("https://cdn.jsdelivr.net/npm/mpegts.js@1.7.3/dist/mpegts.js", false), server.url(""));
        assertEquals(new String(Files.readAllBytes(new File("target/assets/mpegts.js").toPath())), new String(mpegts.getData().readAllBytes()));
        assertNull(PlayerCache.intercept(a, get("https://cdn.jsdelivr.net/npm/hls.js@1.5.14/dist/hls.min.js", false), server.url("")));
        assertNull(PlayerCache.intercept(a, get("https://cdn.jsdelivr.net/npm/hls.js@1.5.15/dist/hls.light.min.js", false), server.url("")));
    }
}
