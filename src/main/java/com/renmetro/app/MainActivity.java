/*
 * Hosts the site in a full-screen WebView and links it to native features. onCreate sets up the
 * WebView, cookies, a JavaScript bridge named W4PApp, and the page and chrome clients. It then
 * loads saved state, a deep link or the start URL, and wires up downloads and the updater. Native
 * code reaches the page by evaluating calls to optional window functions (w4pKey, w4pVoice,
 * w4pNative, w4pDl, w4pUpdate); each call is guarded, so a page without them is unaffected.
 * Results from started activities come back through onActivityResult, matched by request code. The
 * clients and input handlers share the fullscreen, file-callback and back-press fields.
 */
package com.renmetro.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * handleLink keeps http(s) links to this host or any subdomain inside the WebView;
     * watch.player.example matches through the "." + SITE_HOST suffix test.
     */
    private static final String SITE_HOST = "player.example";
    private static final String START_URL = "https://watch.player.example/";
    /**
     * Request codes that onActivityResult uses to tell results apart, so they must stay distinct.
     */
    private static final int FILE_REQ = 41, VOICE_REQ = 42, NATIVE_REQ = 43;

    /** Lets the page consume "back": closes a dialog, leaves fullscreen, blurs an input, or asks window.w4pBack. */
    private static final String JS_BACK =
        "(function(){try{" +
        "var d=document.querySelector('dialog[open]');if(d){d.close();return 1}" +
        "if(document.fullscreenElement||document.webkitFullscreenElement){(document.exitFullscreen||document.webkitExitFullscreen).call(document);return 1}" +
        "var a=document.activeElement;if(a&&/^(INPUT|SELECT|TEXTAREA)$/.test(a.tagName)){a.blur();return 1}" +
        "if(window.w4pBack&&window.w4pBack())return 1;" +
        "}catch(e){}return 0})()";

    private WebView web;
    private FrameLayout root;
    /**
     * Non-null exactly while a fullscreen custom view is shown; back and key handling check it
     * first.
     */
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Pending file-chooser callback. It must receive exactly one value and then be cleared.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Time of the last back press the page did not consume, used for the double-press exit.
     */
    private long lastBack = 0;
    private Updater updater;
    private boolean isTv = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.parseColor("#0b0d12"));
        getWindow().setNavigationBarColor(Color.parseColor("#0b0d12"));

        UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Counted as TV when the UI mode is television, the leanback feature exists, or there is
        // no touchscreen. The flag adds " Android TV" to the user agent, skips the orientation
        // preference and gates setHome.
        isTv = (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature("android.software.leanback")
                || !getPackageManager().hasSystemFeature("android.hardware.touchscreen");
        // The orientation is unlocked only when the "orient" preference is "any"; the default
        // "landscape" leaves the declared orientation in place.
        if (!isTv && "any".equals(Updater.prefs(this).getString("orient", "landscape")))
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0b0d12"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0b0d12"));
        // -1 by -1 is MATCH_PARENT in both directions.
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The suffix lets the site detect the app; version 2.3 on a TV gives "... Android TV
        // web4player-app/2.3".
        s.setUserAgentString(s.getUserAgentString() + (isTv ? " Android TV" : "")
                + " web4player-app/" + versionName());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.addJavascriptInterface(new Bridge(), "W4PApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.requestFocus();

        // Saved state wins over a deep link, so a recreated activity keeps its page. Otherwise a
        // web4player link opens its target and any other launch opens the start URL.
        if (b != null) web.restoreState(b);
        else web.loadUrl(deepLink(getIntent()) != null ? deepLink(getIntent()) : startUrl());

        updater = new Updater(this);
        // Dl.listener is static, so onDestroy clears it. The JSON is quoted as a JS string
        // literal, so the page receives a string, not an object.
        Dl.listener = new Dl.Listener() {
            @Override public void onChange(final String json) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    try { js("window.w4pDl&&window.w4pDl(" + JSONObject.quote(json) + ")"); } catch (Throwable ignored) {}
                }});
            }
        };
        Dl.kick(getApplicationContext());

        PlayerCache.refresh(this, startUrl(), false);
        if (updater != null) updater.check(true);
        Intent it = getIntent();
        // An activity launched with the updater's status action passes that intent on at once;
        // onNewIntent handles the case where it arrives later.
        if (it != null && Updater.ACTION_STATUS.equals(it.getAction()))
            updater.onStatus(it);
    }

    // ---- updater ----

    void onUpdate(final String json, final int code) {
        // if the page hasn't taken the update after 25s, fall back to the native offer
        final Handler h = new Handler(Looper.getMainLooper());
        // Fallback that asks the page again. Unless the page reports 1, the native offerOld(code)
        // is shown instead.
        final Runnable fb = new Runnable() { @Override public void run() {
            try {
                web.evaluateJavascript(
                    "(window.w4pUpdate?(window.w4pUpdate(" + JSONObject.quote(json) + "),1):0)",
                    new ValueCallback<String>() { @Override public void onReceiveValue(String v) {
                        if (!"1".equals(v) && updater != null && !isFinishing()) updater.offerOld(code);
                    }});
            } catch (Throwable ignored) {}
        }};
        try {
            web.evaluateJavascript(
                "(window.w4pUpdate?(window.w4pUpdate(" + JSONObject.quote(json) + "),1):0)",
                new ValueCallback<String>() { @Override public void onReceiveValue(String v) {
                    // evaluateJavascript delivers the number 1 as the string "1". The page took
                    // the update, so the pending fallback is cancelled.
                    if ("1".equals(v)) h.removeCallbacks(fb); // taken: no second call, no native offer
                }});
        } catch (Throwable ignored) {}
        // The fallback is scheduled only after the first call was sent, and it is removed only if
        // that call reports success.
        h.postDelayed(fb, 25000);
    }

    /** Site URL from preferences, falling back to the built-in default. */
    private String startUrl() {
        return Updater.prefs(this).getString("start", START_URL);
    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        if (it != null && Updater.ACTION_STATUS.equals(it.getAction())
                && updater != null) updater.onStatus(it);
        String dl = deepLink(it);
        if (dl != null) web.loadUrl(dl);
    }

    /** web4player:...?k=movie:123  ->  {site}?open=movie:123 */
    private String deepLink(Intent in) {
        if (in == null || in.getData() == null) return null;
        if (!"web4player".equals(in.getData().getScheme())) return null;
        String k = in.getData().getQueryParameter("k");
        // A missing or malformed k still opens the start URL rather than nothing. Only live, movie
        // or series followed by word characters, dots or dashes is accepted.
        if (k == null || !k.matches("(live|movie|series):[\\w.-]+")) return startUrl();
        String base = startUrl();
        return base + (base.contains("?") ? "&" : "?") + "open=" + Uri.encode(k);
    }

    // ---- voice search ----

    private boolean voiceAvailable() {
        try {
            // Voice search counts as available only if at least one activity resolves the
            // speech-recognition intent; any failure reports false.
            return getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .size() > 0;
        } catch (Exception e) { return false; }
    }

    private void startVoice () {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Only one transcript is requested; onActivityResult passes the first entry to the
            // page.
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(i, VOICE_REQ);
        } catch (Exception e) {
            Toast.makeText(this, "Voice search is not available on this device", Toast.LENGTH_SHORT).show();
        }
    }

    private void js(String code) { web.evaluateJavascript(code, null); }

    private String versionName() {
        // Falls back to "1", so the user agent and bridge version are never null.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1"; }
    }

    private static boolean isPlayer(String url) {
        try {
            String h = Uri.parse(url).getHost();
            // Player pages are those whose host starts with "watch."; back handling and history
            // clearing treat them specially.
            return h != null && h.toLowerCase().startsWith("watch.");
        } catch (Exception e) { return false; }
    }

    /** true = handled (don't navigate in the webview) */
    private boolean handleLink(String url) {
        Uri u = Uri.parse(url);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();

        // The host must equal SITE_HOST or end with "." + SITE_HOST, so a host like
        // evilplayer.example does not match.
        boolean ours = (scheme.equals("http") || scheme.equals("https"))
                && (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST));
        // Returning false lets the WebView load the URL itself.
        if (ours || scheme.equals("data") || scheme.equals("about") || scheme.equals("blob")
                 || scheme.equals("javascript")) return false;

        // Any other link is handed to another app.
        try {
            Intent i;
            if (scheme.equals("intent")) i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            else i = new Intent(Intent.ACTION_VIEW, u);
            // Clearing the component and selector, plus the BROWSABLE category, means only
            // browsable activities chosen by the system resolve the intent.
            i.setComponent(null); i.setSelector(null);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        } catch (Exception e) {
            // If no app can take the link, the URL is shown as a toast. The method still returns
            // true, so the WebView does not try it.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void showOffline(String url) {
        // A data: URL would make "Try again" reload the error page itself, so the start URL is
        // used instead.
        if (url == null || url.startsWith("data:")) url = startUrl();
        // The link sits inside a single-quoted href, so a quote in the URL is encoded to keep the
        // attribute intact.
        String esc = url.replace("'", "%27");
        String html = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>body{margin:0;background:#0b0d12;color:#eef0f5;font:18px system-ui,sans-serif;display:flex;"
            + "align-items:center;justify-content:center;height:100vh;text-align:center}"
            + "a{display:inline-block;margin-top:22px;padding:14px 30px;border-radius:12px;background:#3b82f6;"
            + "color:#fff;text-decoration:none;font-weight:700;outline:none;border:3px solid transparent}"
            + "a:focus{border-color:#fff}p{color:#9aa1b2}</style></head><body><div>"
            + "<div style='font-size:46px'>\uD83D\uDCE1</div><h2>No connection</h2>"
            + "<p>Check your internet connection and try again.</p>"
            + "<a id='r' href='" + esc + "'>Try again</a></div>"
            + "<script>document.getElementById('r').focus()</script></body></html>";
        // The base is the start URL and the history URL is the failed page, so that page stays in
        // the history.
        web.loadDataWithBaseURL(startUrl(), html, "text/html", "UTF-8", url);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == VOICE_REQ) {
            if (res == RESULT_OK && data != null) {
                ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first transcript is sent, and only when the recognizer returned
                // RESULT_OK.
                if (r != null && !r.isEmpty()) js("window.w4pVoice&&w4pVoice(" + JSONObject.quote(r.get(0)) + ")");
            }
            return;
        }
        if (req == NATIVE_REQ) {
            // The player's "result" extra is forwarded whatever the result code; no extra means
            // nothing is sent.
            String result = data != null ? data.getStringExtra("result") : null;
            if (result != null) js("window.w4pNative&&w4pNative(" + JSONObject.quote(result) + ")");
            return;
        }
        if (req == FILE_REQ && fileCallback != null) {
            // A null array tells the WebView the pick was cancelled; otherwise the single chosen
            // URI is returned.
            Uri[] out = (res == RESULT_OK && data != null && data.getData() != null)
                    ? new Uri[] { data.getData() } : null;
            fileCallback.onReceiveValue(out);
            fileCallback = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    private void immersive(boolean on) {
        View d = getWindow().getDecorView();
        if (on) d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        else d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // ---- input ----

    @Override
    public void onBackPressed() {
        // Leaving fullscreen takes priority over any page handling of back.
        if (fullView != null) { hideFull(); return; }
        web.evaluateJavascript(JS_BACK, new ValueCallback<String>() {
            @Override public void onReceiveValue(String handled) {
                if ("1".equals(handled)) return;                 // JS consumed it
                // On player pages history is skipped; onPageFinished clears it there anyway.
                if (!isPlayer(web.getUrl()) && web.canGoBack()) {
                    web.goBack();                                // outside the player -> normal history
                    return;
                }
                // nothing to go back to: confirm-exit
                long now = System.currentTimeMillis();
                // Presses at 0 s and 1.8 s exit. A press at 3 s falls outside the 2500 ms window
                // and shows the toast again.
                if (now - lastBack < 2500) finish();
                else { lastBack = now; Toast.makeText(MainActivity.this, "Press back again to exit", Toast.LENGTH_SHORT).show(); }
            }
        });
    }

    private void hideFull() {
        if (fullView == null) return;
        root.removeView(fullView);
        fullView = null;
        web.setVisibility(View.VISIBLE);
        web.requestFocus();
        immersive(false);
        // The callback is told only after the WebView is visible again, then dropped so it is not
        // called twice.
        if (fullCallback != null) fullCallback.onCustomViewHidden();
        fullCallback = null;
    }

    /** Forwards remote-control keys to the page as named events; search/voice keys start voice search. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // During fullscreen video, keys go through normal dispatch untouched.
        if (fullView != null) return super.dispatchKeyEvent(e);
        String k = null;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU: k = "menu"; break;
            case KeyEvent.KEYCODE_INFO: k = "info"; break;
            case KeyEvent.KEYCODE_LAST_CHANNEL: k = "last"; break;
            case KeyEvent.KEYCODE_CAPTIONS: k = "subs"; break;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK: k = "audio"; break;
            case KeyEvent.KEYCODE_TV_ZOOM_MODE: k = "zoom"; break;
            case KeyEvent.KEYCODE_PROG_RED: k = "red"; break;
            // GUIDE and green send the same "green" event.
            case KeyEvent.KEYCODE_GUIDE: case KeyEvent.KEYCODE_PROG_GREEN: k = "green"; break;
            case KeyEvent.KEYCODE_PROG_YELLOW: k = "yellow"; break;
            case KeyEvent.KEYCODE_PROG_BLUE: k = "blue"; break;
            case KeyEvent.KEYCODE_CHANNEL_UP: k = "chup"; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: k = "chdown"; break;
            case KeyEvent.KEYCODE_SEARCH: case KeyEvent.KEYCODE_ASSIST: case KeyEvent.KEYCODE_VOICE_ASSIST: k = "voice"; break;
        }
        if (k == null) return super.dispatchKeyEvent(e);
        // Only the first down event acts. Up events and repeats are still consumed (true is
        // returned) so they do not reach the WebView.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            if (k.equals("voice")) startVoice(); else js("window.w4pKey&&w4pKey('" + k + "')");
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Escape and gamepad B follow the same path as the back button.
        if ((code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_BUTTON_B)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies are written to disk before the WebView pauses, so a killed process keeps its
        // session.
        CookieManager.getInstance().flush();
        // Videos are paused through the page before web.onPause suspends the WebView.
        web.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // The updater resumes on each return to the foreground, and check(false) runs again.
        if (updater != null) { updater.resume(); updater.check(false); }
    }

    @Override
    protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

    @Override
    protected void onDestroy() {
        // The WebView is detached before destroy. Clearing Dl.listener stops download updates from
        // reaching a dead activity.
        if (web != null) { root.removeView(web); web.destroy(); }
        Dl.listener = null;
        super.onDestroy();
    }

    // ---- clients ----

    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return handleLink(url); }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            // Both overloads route through handleLink, so old and new WebView versions filter
            // links the same way.
            return handleLink(req.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            // Every request passes through PlayerCache, which may return a response or null to let
            // the network handle it.
            return PlayerCache.intercept(getApplicationContext(), req, startUrl());
        }

        @Override
        public void onReceivedError(WebView v, int code, String desc, String url) {
            // Before API 23 every error shows the offline page. From 23 on, only main-frame
            // failures do, so a broken image does not replace the page.
            if (Build.VERSION.SDK_INT < 23) showOffline(url);
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            if (Build.VERSION.SDK_INT >= 23 && req.isForMainFrame())
                showOffline(req.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            CookieManager.getInstance().flush();
            // Player pages clear history, so back on them never steps through earlier pages.
            if (isPlayer(url)) v.clearHistory(); // no history kept on player pages
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback cb) {
            // A second custom view while one is shown is dismissed at once.
            if (fullView != null) { cb.onCustomViewHidden(); return; }
            fullView = view;
            fullCallback = cb;
            root.addView(view, new FrameLayout.LayoutParams(-1, -1));
            web.setVisibility(View.GONE);
            immersive(true);
        }

        @Override
        public void onHideCustomView() { hideFull(); }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // Any older pending chooser receives null before being replaced, so each callback is
            // answered once.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            try {
                startActivityForResult(Intent.createChooser(i, "Playlist file"), FILE_REQ);
            } catch (ActivityNotFoundException e) {
                fileCallback = null;
                // Returning false tells the WebView no chooser was shown, and the callback is not
                // kept.
                return false;
            }
            return true;
        }
    }

    // ---- bridge exposed to the site ----

    private class Bridge {
        /**
         * Bridge methods run on a WebView thread, not the UI thread, so methods that touch views
         * or start activities post to runOnUiThread.
         */
        @JavascriptInterface public String version() { return versionName(); }
        @JavascriptInterface public boolean hasNative() { return true; }
        @JavascriptInterface public boolean canVoice() { return voiceAvailable(); }
        @JavascriptInterface public boolean lowRam() { return PlayerCache.lowRam(MainActivity.this); }

        @JavascriptInterface public void checkUpdate() {
            PlayerCache.refresh(MainActivity.this, startUrl(), true);
            runOnUiThread(new Runnable() { @Override public void run() {
                // Unlike onCreate's check(true), this passes a second true flag.
                if (updater != null) updater.check(true, true);
            }});
        }

        /**
         * An empty string means no update is known.
         */
        @JavascriptInterface public String updateInfo() { return Updater.avail == null ? "" : Updater.avail.toString(); }
        @JavascriptInterface public void updateNow() { runOnUiThread(new Runnable() { @Override public void run() {
            if (updater != null) updater.startAvail();
        }}); }

        // --- native downloads ---
        @JavascriptInterface public String dlList() { return Dl.list(getApplicationContext()); }

        @JavascriptInterface public String dlAdd(String json) {
            return Dl.add(getApplicationContext(), json); }

        @JavascriptInterface public void dlPause(String id) { Dl.pause(getApplicationContext(), id); }
        @JavascriptInterface public void dlResume(String id) { Dl.resume(getApplicationContext(), id); }
        @JavascriptInterface public void dlDelete(String id) { Dl.delete(getApplicationContext(), id); }
        @JavascriptInterface public void dlHold(boolean b) { Dl.hold(getApplicationContext(), b); }

        @JavascriptInterface
        public boolean play(final String json) {
            // True is returned before the activity starts; a launch failure only shows a toast.
            // The result comes back through NATIVE_REQ.
            runOnUiThread(new Runnable() { public void run() {
                try {
                    startActivityForResult(new Intent(MainActivity.this, PlayerActivity.class)
                        .putExtra("data", json)
                        .putExtra("ua", web.getSettings().getUserAgentString()), NATIVE_REQ);
                } catch (Exception e) { Toast.makeText(MainActivity.this, "Player error", Toast.LENGTH_SHORT).show(); }
            }});
            return true;
        }

        @JavascriptInterface
        public boolean playVlc(final String json) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // Same as play but opens VlcActivity with the same data, user agent and
                    // request code.
                    startActivityForResult(new Intent(MainActivity.this, VlcActivity.class)
                        .putExtra("data", json)
                        .putExtra("ua", web.getSettings().getUserAgentString()), NATIVE_REQ);
                } catch (Exception e) { Toast.makeText(MainActivity.this, "Player error", Toast.LENGTH_SHORT).show(); }
            }});
            return true;
        }

        @JavascriptInterface
        public void openExternal(final String url, final String title) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
                    i.putExtra("title", title);
                    startActivity(Intent.createChooser(i, title));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Install VLC from the app store to play this file", Toast.LENGTH_LONG).show();
                }
            }});
        }

        @JavascriptInterface
        public void voice() { runOnUiThread(new Runnable() { public void run() { startVoice(); } }); }

        @JavascriptInterface
        public void setHome(String json) { if (isTv) HomeRow.update(getApplicationContext(), json); }

        @JavascriptInterface
        public void keepScreenOn(final boolean on) {
            runOnUiThread(new Runnable() { public void run() {
                // Lets the page release or restore the keep-screen-on flag that onCreate sets.
                if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }
    }
}
