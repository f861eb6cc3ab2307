package com.renmetro.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the app's host here, launches MainActivity from the launcher intent
 * (or -Dlink=web4player:...), with -Dstart=<address> written into the "start" preference, runs
 * the main looper for a few seconds (-Dsecs) and prints what the WebView loaded and was handed.
 * Outside the normal test run: mvn test -Dtest=Start -Dstart=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {
    @Test public void start() {
        MainActivity a = launch(System.getProperty("start"), System.getProperty("link")).get();
        WebView w = web(a);
        String last = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("secs", 5);
        System.out.println("loaded: " + page(a).getLastLoadedUrl());
        System.out.println("user agent: " + w.getSettings().getUserAgentString());
        while (System.currentTimeMillis() < end) {
            run(100);
            String js = page(a).getLastEvaluatedJavascript();
            if (js != null && !js.equals(last)) System.out.println("script: " + (last = js));
        }
        System.out.println("loaded: " + page(a).getLastLoadedUrl());
    }
}
