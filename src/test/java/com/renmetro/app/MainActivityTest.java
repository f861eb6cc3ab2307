package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private static String text(InputStream in) { return new Scanner(in, "UTF-8").useDelimiter("\\A").next(); }

    @Test public void j1_opensStartAddressWithUserAgentAndServesBundledPage() throws Exception {
        MainActivity a = launch(null, null).get();
        assertEquals("http://watch.player.example/", page(a).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" web4player-app/1.0"));
        assertTrue(page(a).getJavascriptInterface("W4PApp") != null);

        MainActivity b = launch("http://127.0.0.1:9/site/", null).get();
        assertEquals("http://127.0.0.1:9/site/", page(b).getLastLoadedUrl());

        WebResourceResponse html = page(b).getWebViewClient().shouldInterceptRequest(web(b), get("http://127.0.0.1:9/", true));
        assertTrue(text(html.getData()).contains("hls.js@1.5.15/dist/hls.min.js"));
        WebResourceResponse hls = PlayerCache.intercept(ctx(), get("https://cdn.jsdelivr.net/npm/hls.js@1.5.15/dist/hls.min.js", false), "http://127.0.0.1:9/");
        assertEquals("application/javascript", hls.getMimeType());
        assertTrue(text(hls.getData()).length() > 100000);
    }
}
