/*
 * Checks MainActivity as a user and the page meet it, each test launching through AppTest.launch
 * and reading Robolectric's shadows: the URL the WebView last loaded, the last script it
 * evaluated, started activities, toasts and window flags. The tests cover the start address and
 * deep links, which links stay in the WebView, the offline page, the back chain through the page's
 * w4pBack, remote keys and voice search, the file chooser, fullscreen video, the simple bridge
 * queries and the native players, whose result is handed back to the page.
 */
package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test public void j1_opensStartAddressWithUserAgentAndServesBundledPage() throws Exception {
        // With no stored start address the built-in one loads; the W4PApp bridge is there from
        // launch and mixed content is allowed in compatibility mode.
        MainActivity a = launch(null, null).get();
        assertEquals("https://watch.player.example/", page(a).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" web4player-app/1.0"));
        assertTrue(page(a).getJavascriptInterface("W4PApp") != null);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web(a).getSettings().getMixedContentMode());

        // A start address stored in the preferences by launch replaces the built-in one.
        MainActivity b = launch("http://127.0.0.1:9/site/", null).get();
        assertEquals("http://127.0.0.1:9/site/", page(b).getLastLoadedUrl());
    }

    @Test public void j2_deepLinkOpensItemAtLaunchAndOnNewIntent() {
        // The deep link's k value is URL-encoded and joined as an open parameter, with & after the
        // stored address's own query.
        ActivityController<MainActivity> c = launch("http://127.0.0.1:9/?lang=en", "web4player://open?k=movie:123");
        assertEquals("http://127.0.0.1:9/?lang=en&open=movie%3A123", page(c.get()).getLastLoadedUrl());
        Updater.prefs(ctx()).edit().remove("start").commit();
        // With the stored address removed, a new intent opens the built-in address with ?open=
        // instead.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("web4player://open?k=series:42")));
        assertEquals("https://watch.player.example/?open=series%3A42", page(c.get()).getLastLoadedUrl());
        // A key with angle brackets yields the plain start address, with no open parameter.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("web4player://open?k=evil:<x>")));
        assertEquals("https://watch.player.example/", page(c.get()).getLastLoadedUrl());
    }

    @Test public void j3_ownHostsStayOtherLinksGoToAnotherApp() throws Exception {
        MainActivity a = launch(null, null).get();
        WebViewClient cl = page(a).getWebViewClient();
        ShadowActivity sa = shadowOf(a);
        // false lets the WebView itself load a page of the app's own host, and nothing is started.
        assertFalse(cl.shouldOverrideUrlLoading(web(a), "https://www.player.example/movies"));
        assertNull(sa.getNextStartedActivity());
        // Any other host is handed to another app as a browsable VIEW intent, and true stops the
        // WebView from loading it.
        assertTrue(cl.shouldOverrideUrlLoading(web(a), "https://other.example/page"));
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://other.example/page", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The intent: link names the app's own activities as component and selector; the started
        // intent keeps its package but has both cleared.
        assertTrue(cl.shouldOverrideUrlLoading(web(a), "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
                + "component=com.renmetro.app/.PlayerActivity;SEL;component=com.renmetro.app/.VlcActivity;end"));
        i = sa.getNextStartedActivity();
        assertEquals("com.example.scan", i.getPackage());
        assertNull(i.getComponent());
        assertNull(i.getSelector());

        // With checkActivities on, starting an activity nobody handles fails, and the address is
        // shown in a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(cl.shouldOverrideUrlLoading(web(a), "https://nobody.example/x"));
        assertEquals("https://nobody.example/x", ShadowToast.getTextOfLatestToast());
    }

    @Test public void j4_mainFrameErrorShowsOfflinePageThatRetries() {
        MainActivity a = launch(null, null).get();
        WebResourceError err = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Not the main frame: a failed image leaves the page as it is.
        page(a).getWebViewClient().onReceivedError(web(a), get("https://cdn.example/x.png", false), err);
        assertNull(page(a).getLastLoadDataWithBaseURL());
        // A main-frame failure loads an offline page whose retry link points at the address that
        // failed.
        page(a).getWebViewClient().onReceivedError(web(a), get("http://watch.player.example/live", true), err);
        String html = page(a).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("No connection"));
        assertTrue(html.contains("<a id='r' href='http://watch.player.example/live'>Try again</a>"));
    }

    @Test public void j5_backGoesToPageThenHistoryThenConfirmsExit() {
        MainActivity a = launch(null, null).get();
        // Back first asks the page's w4pBack; the answer "1" means the page dealt with it, so
        // nothing else happens.
        a.onBackPressed();
        assertTrue(page(a).getLastEvaluatedJavascript().contains("window.w4pBack"));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertNull(ShadowToast.getLatestToast());

        web(a).loadUrl("https://player.example/movies");
        page(a).setCanGoBack(true);
        // Escape acts as back; "0" with history left goes back one page.
        a.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, page(a).getGoBackInvocations());

        web(a).loadUrl("http://watch.player.example/");
        // On the start address a "0" answer does not go back even with history left: the first
        // press toasts, and the next back finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, page(a).getGoBackInvocations());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(a.isFinishing());
    }

    @Test public void j6_remoteKeysReachPageAndSearchStartsVoice() {
        MainActivity a = launch(null, null).get();
        // The red key reaches w4pKey as 'red'.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        assertEquals("window.w4pKey&&w4pKey('red')", page(a).getLastEvaluatedJavascript());
        // A repeated press (repeat count 1) and a key release both leave the last script
        // unchanged, so neither reaches the page.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP, 1));
        assertEquals("window.w4pKey&&w4pKey('red')", page(a).getLastEvaluatedJavascript());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("window.w4pKey&&w4pKey('red')", page(a).getLastEvaluatedJavascript());
        // GUIDE maps to 'green'.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertEquals("window.w4pKey&&w4pKey('green')", page(a).getLastEvaluatedJavascript());
        // Search starts speech recognition for a result.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void j7_voiceResultReachesPageElseToast() {
        MainActivity a = launch(null, null).get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOICE_ASSIST));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> said = new ArrayList<>();
        // The recognised text is passed as a JSON string literal, so its quotes arrive escaped.
        said.add("the \"big\" film");
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertEquals("window.w4pVoice&&w4pVoice(\"the \\\"big\\\" film\")", page(a).getLastEvaluatedJavascript());

        // With no recognizer installed, starting the voice request fails and a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ASSIST));
        assertEquals("Voice search is not available on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test public void j8_fileChooserHandsPickedFileOrNothingToPage() {
        MainActivity a = launch(null, null).get();
        final Object[] got = {"none"};
        ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() { public void onReceiveValue(Uri[] v) { got[0] = v; } };
        // true keeps the callback; the chooser titled for a playlist file returns the picked Uri
        // as a one-element array.
        assertTrue(page(a).getWebChromeClient().onShowFileChooser(web(a), cb, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Playlist file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/list.m3u")));
        assertEquals(Uri.parse("content://files/list.m3u"), ((Uri[]) got[0])[0]);

        page(a).getWebChromeClient().onShowFileChooser(web(a), cb, null);
        // Cancelling still answers the callback, with null, as a WebView file chooser callback
        // must be answered before another can open.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test public void j9_fullscreenCoversWebViewImmersiveAndBackLeavesIt() {
        MainActivity a = launch(null, null).get();
        final boolean[] hidden = {false};
        View video = new View(a);
        // The custom view is added over the layout and the WebView hidden, with sticky immersive
        // mode on.
        page(a).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() { hidden[0] = true; } });
        assertTrue(video.getParent() != null);
        assertEquals(View.GONE, web(a).getVisibility());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Back while fullscreen calls onCustomViewHidden, removes the view, shows the WebView
        // again and drops immersive mode.
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web(a).getVisibility());
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Test public void j10_bridgeBasics() throws Exception {
        MainActivity a = launch(null, null).get();
        assertEquals("1.0", bridge(a, "version"));
        assertEquals(true, bridge(a, "hasNative"));
        // canVoice stays false until some activity resolves the speech intent.
        assertEquals(false, bridge(a, "canVoice"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.voice";
        ri.activityInfo.name = "Recognizer";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        assertEquals(true, bridge(a, "canVoice"));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1400L << 20 is 1400 MiB; lowRam is false at that total and true at 1200 MiB, so its
        // limit lies between the two.
        mi.totalMem = 1400L << 20;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        assertEquals(false, bridge(a, "lowRam"));
        mi.totalMem = 1200L << 20;
        assertEquals(true, bridge(a, "lowRam"));
        // keepScreenOn sets or clears FLAG_KEEP_SCREEN_ON on the window.
        bridge(a, "keepScreenOn", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bridge(a, "keepScreenOn", true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test public void j11_nativePlayersAndTheirResult() throws Exception {
        MainActivity a = launch(null, null).get();
        String json = "{\"items\":[{\"url\":\"http://127.0.0.1:9/a.mp4\"}]}";
        // play sends the JSON unchanged as "data", with the WebView's user agent as "ua", to
        // PlayerActivity for a result.
        bridge(a, "play", json);
        Intent p = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(json, p.getStringExtra("data"));
        assertEquals(web(a).getSettings().getUserAgentString(), p.getStringExtra("ua"));
        bridge(a, "playVlc", json);
        Intent v = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VlcActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(json, v.getStringExtra("data"));
        bridge(a, "openExternal", "http://127.0.0.1:9/a.mkv", "A film");
        Intent ch = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        assertEquals("video/*", ((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The player's result string reaches the page through w4pNative as a JSON string literal,
        // hence the escaped quotes.
        shadowOf(a).receiveResult(p, Activity.RESULT_OK, new Intent().putExtra("result", "{\"key\":\"movie:1\",\"pos\":12.5}"));
        assertEquals("window.w4pNative&&w4pNative(\"{\\\"key\\\":\\\"movie:1\\\",\\\"pos\\\":12.5}\")", page(a).getLastEvaluatedJavascript());
    }
}
