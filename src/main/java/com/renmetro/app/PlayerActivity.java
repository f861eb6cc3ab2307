package com.renmetro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/* The player itself – Media3/ExoPlayer (HLS, MPEG-TS, TS-over-HTTP).
   We hand over to VlcActivity automatically if ExoPlayer fails to play the stream. */
public class PlayerActivity extends Activity {

    private ExoPlayer player;
    private PlayerView view;
    private TextView label;      // now-playing overlay
    private TextView slow;       // "slow connection / loading" overlay
    private TextView cc;         // visible subtitle toggle button (movies only)
    private JSONArray items;
    private int index = 0;
    private boolean live = false, ended = false;
    private int retries = 0;
    private boolean altTried = false;
    private String ua = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";
    /**
     * -1 means no position sampled yet; 0 means no stall is being timed.
     */
    private long lastPos = -1, stuckSince = 0;
    /**
     * null means no failure has been recorded for the current channel.
     */
    private String failed = null;

    // Subtitles: attached as a real player subtitle track, resolved through
    // the Subs helper.
    private Subs.Cfg subCfg = new Subs.Cfg();
    private String subU = null, subL = null;   // current selection (resume restore)
    private boolean subOff = false;
    private final Subs.State subSt = new Subs.State();
    private String newSz = null, newCol = null; // style changed here (reported back)

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable hideLabel = new Runnable() { public void run() { label.setVisibility(View.GONE); } };

    // ---- slow-connection feedback ----
    private final Runnable slowTick = new Runnable() {
        public void run() {
            long bw = DefaultBandwidthMeter.getSingletonInstance(PlayerActivity.this).getBitrateEstimate();
            // The estimate is in bit/s; 1200000 prints " (1.2 Mbit/s)". Locale.US keeps the
            // decimal point.
            String s = (bw > 0) ? String.format(Locale.US, " (%.1f Mbit/s)", bw / 1000000.0) : "";
            String l = Locale.getDefault().getLanguage();
            String msg;
            // Below 1.5 Mbit/s the user's link is blamed. A higher estimate, or none yet, blames
            // the server.
            if (bw > 0 && bw < 1500000) {
                msg = "de".equals(l) ? "Langsame Verbindung – warte auf dein Internet…"
                    : "fr".equals(l) ? "Connexion lente – en attente de votre internet…"
                    : "ar".equals(l) ? "اتصال بطيء — في انتظار الإنترنت…"
                    : "Slow connection — waiting for your internet…";
                msg += s;
            } else {
                msg = "de".equals(l) ? "Lädt… der Server antwortet langsam"
                    : "fr".equals(l) ? "Chargement… le serveur met du temps à répondre"
                    : "ar".equals(l) ? "جارٍ التحميل… الخادم بطيء في الرد"
                    : "Loading… the server is slow to answer";
            }
            slow.setText(msg);
            slow.setVisibility(View.VISIBLE);
            // Keeps refreshing every second while buffering; only slowStop removes it.
            ui.postDelayed(this, 1000);
        }
    };
    private void slowStart() {
        // Removing first keeps repeated BUFFERING callbacks from stacking ticks.
        ui.removeCallbacks(slowTick);
        // The overlay appears only after 5 s of continuous buffering.
        ui.postDelayed(slowTick, 5000);   // show only if buffering lingers
    }
    private void slowStop() {
        ui.removeCallbacks(slowTick);
        if (slow != null) slow.setVisibility(View.GONE);
    }

    // Stall watchdog: a live stream whose position stops advancing while it
    // should be playing is treated as a failure.
    private final Runnable watchdog = new Runnable() {
        public void run() {
            // Only live streams that should be playing are watched. Once a failure is recorded,
            // the watchdog stays quiet.
            if (player != null && live && player.getPlayWhenReady() && failed == null) {
                long p = player.getCurrentPosition();
                boolean moved = (p != lastPos);
                lastPos = p;
                // IDLE is excluded because errors already reach onFail through onPlayerError.
                if (!moved && player.getPlaybackState() != Player.STATE_IDLE) {
                    // The first unchanged tick starts the clock. With 2 s ticks, failure comes on
                    // the first check more than 10 s later, so roughly 12 s after the position
                    // last moved.
                    if (stuckSince == 0) stuckSince = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - stuckSince > 10000) {
                        stuckSince = 0;
                        onFail("STUCK");
                    }
                } else {
                    stuckSince = 0;
                }
            }
            // Reposts unconditionally, so the check keeps running until onDestroy clears the
            // handler.
            ui.postDelayed(this, 2000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        try {
            // Any exception while reading the payload ends the activity before any view or player
            // exists.
            JSONObject d = new JSONObject(getIntent().getStringExtra("data"));
            items = d.getJSONArray("items");
            // Clamps the requested index into range. With an empty list this yields 0, and the
            // length check below then finishes the activity.
            index = Math.max(0, Math.min(items.length() - 1, d.optInt("index", 0)));
            live = d.optBoolean("live", false);
            String u = getIntent().getStringExtra("ua");
            if (u != null && !u.isEmpty()) ua = u;
            subCfg = Subs.parse(d);
            // A local subtitle file takes precedence over the auto URL. Live streams never get a
            // subtitle selection.
            if (!live && !subCfg.local.isEmpty()) {
                subU = "local"; subL = subCfg.autoL; subSt.lang = "local";   // local subtitle file, no dialog
            } else if (!live && !subCfg.autoU.isEmpty()) {
                subU = subCfg.autoU; subL = subCfg.autoL;
                subSt.lang = subL == null ? "" : subL.toLowerCase(Locale.US);
            }
        } catch (Exception e) { finish(); return; }
        // An empty list means nothing to play, so the activity exits before building any views.
        if (items.length() == 0) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        view = new PlayerView(this);
        view.setKeepScreenOn(true);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));

        label = new TextView(this);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(2, 22);
        label.setBackgroundColor(0xCC0A0C10);
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad / 2, pad, pad / 2);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        lp.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
        root.addView(label, lp);

        // "slow" overlay, hidden until the player is buffering for a while
        slow = new TextView(this);
        slow.setTextColor(0xFFFFFFFF);
        slow.setTextSize(2, 16);
        slow.setBackgroundColor(0xCC0A0C10);
        slow.setPadding(pad, pad / 2, pad, pad / 2);
        slow.setVisibility(View.GONE);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        slp.topMargin = pad * 6;
        root.addView(slow, slp);

        setContentView(root);

        // Cross-protocol redirects are allowed so an http URL may redirect to https and the
        // reverse.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(ua).setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);

        // Tolerant MPEG-TS parsing for raw TS streams, and constant-bitrate
        // seeking on streams that lack a seek index.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                               | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
            .setConstantBitrateSeekingEnabled(true);

        // Bigger buffer so the player rides out slow/bursty servers.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 50000, 1500, 3000)
            .build();

        // Use extension renderers when present and fall back to another
        // decoder if one fails to initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this, rf)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http), extractors))
            .setLoadControl(loadControl)
            .build();
        view.setPlayer(player);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setFocusable(true);
        view.requestFocus();

        if (live) {
            // Channel zap (↑/↓) handled in dispatchKeyEvent; hide chrome.
            view.setUseController(false);
        } else {
            view.setShowNextButton(false);
            view.setShowPreviousButton(false);
            // The controller stays hidden until asked for; lone D-pad presses
            // toggle playback or seek (see dispatchKeyEvent).
            view.setControllerAutoShow(false);
            view.setControllerShowTimeoutMs(3500);
            view.hideController();
        }

        styleSubs();                // apply the configured subtitle style
        // Movies only (live streams get no subtitles): an on-screen button,
        // added only when there is something to show.
        if (!live && subCfg.any()) {
            // Touch devices always show the button; devices without a
            // touchscreen show it only together with the controller.
            boolean hasTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            cc = new TextView(this);
            cc.setText(subCfg.tBtn);
            cc.setTextSize(2, hasTouch ? 14 : 18);   // larger, easier target on TV
            cc.setPadding(pad, pad / 2, pad, pad / 2);
            cc.setFocusable(true);
            cc.setClickable(true);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.END);
            clp.setMargins(pad, pad, pad * 2, pad);
            root.addView(cc, clp);
            cc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openSubs(); }
            });
            // repaint on focus changes
            cc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) { paintCc(); }
            });
            cc.setVisibility(hasTouch ? View.VISIBLE : View.GONE);
            if (!hasTouch) {
                // No touchscreen: the button appears and disappears with the controller.
                view.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
                    public void onVisibilityChanged(int v) {
                        if (cc == null) return;
                        cc.setVisibility(v);
                        // Focus leaves the hidden button so D-pad keys reach the player again.
                        if (v != View.VISIBLE && cc.isFocused()) view.requestFocus();
                    }
                });
            }
            // The controller stays up longer when it also carries the subtitle button.
            view.setControllerShowTimeoutMs(6000);
            paintCc();
        }

        // tint the Exo buffering spinner + seekbar to our accent colour
        try {
            View vb = view.findViewById(androidx.media3.ui.R.id.exo_buffering);
            if (vb instanceof ProgressBar)
                ((ProgressBar) vb).setIndeterminateTintList(
                    ColorStateList.valueOf(0xFF22D3EE));
            View vt = view.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (vt instanceof DefaultTimeBar) {
                ((DefaultTimeBar) vt).setPlayedColor(0xFF22D3EE);
                ((DefaultTimeBar) vt).setScrubberColor(0xFF22D3EE);
            }
        } catch (Throwable ignore) {}

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // "slow"/"loading" badge only while actually buffering
                if (s == Player.STATE_BUFFERING) slowStart(); else slowStop();
                // A successful start gives later errors a fresh set of retries.
                if (s == Player.STATE_READY) retries = 0;        // playing fine
                // End of stream counts only for movies; an ended live stream is left alone.
                if (s == Player.STATE_ENDED && !live) { ended = true; finishWithResult(); }
            }
            @Override public void onPlayerError(PlaybackException e) {
                onFail(e.getErrorCodeName());                    // unplayable → self-heal
            }
        });

        load(true);
        ui.postDelayed(watchdog, 4000);
        // Auto-On: if enabled and nothing picked yet, fetch subtitles at
        // startup + apply the auto-language pick once.
        if (!live && subU == null && subCfg.ok() && !subCfg.autoLang.isEmpty()) {
            ui.postDelayed(new Runnable() { public void run() {
                // The conditions are checked again at run time, because during the 1.5 s the user
                // may already have picked a subtitle or turned them off.
                if (!isFinishing() && subU == null && !subOff) pickAuto();
            }}, 1500);
        }
    }

    // Retry this item a couple of times, then try the other container, then
    // hand the (possibly switched) URL to VLC.
    private void onFail(String msg) {
        // Ignores errors that arrive while the activity is closing, so no retry or handover starts
        // then.
        if (isFinishing()) return;
        // Films go on where the viewer was, as the subtitle reload does; live restarts at its edge.
        final long pos = live ? 0 : player.getCurrentPosition();
        if (retries < 2) {
            retries++;
            show("Reconnecting… (" + retries + "/2)");
            // Backoff grows with the attempt count: the first retry waits 2500 ms and the second
            // 5000 ms. A third failure falls through to the format swap below.
            ui.postDelayed(new Runnable() { public void run() { load(false); if (pos > 0) player.seekTo(pos); } }, retries * 2500L);
            return;
        }
        // Self-healing: try the other container (.ts ↔ .m3u8) before giving up.
        try {
            JSONObject cur = items.getJSONObject(index);
            String url = cur.getString("url");
            String alt = null;
            // Only one container swap per item. altTried is reset only by zap, so a reload of the
            // same item never swaps back.
            if (!altTried) {
                // Matches .ts only at the end of the path or just before a query string, and $1
                // keeps that '?' or end. For example "x/ch.ts?t=1" becomes "x/ch.m3u8?t=1".
                if (url.matches("(?i).*\\.ts(\\?.*)?$"))
                    alt = url.replaceFirst("(?i)\\.ts(\\?|$)", ".m3u8$1");
                else if (url.matches("(?i).*\\.m3u8(\\?.*)?$"))
                    alt = url.replaceFirst("(?i)\\.m3u8(\\?|$)", ".ts$1");
            }
            if (alt != null) {
                altTried = true;
                // The swapped URL gets its own two retries before the VLC handover.
                retries = 0;
                // The swap is written into items itself, so later reloads and the VLC handover use
                // the switched URL.
                cur.put("url", alt);
                show("Trying another format…");
                load(false);
                if (pos > 0) player.seekTo(pos);
                return;
            }
        } catch (Exception ignored) {}
        // Set before the handover so finishWithResult reports the reason. The watchdog also stays
        // quiet while this is non-null.
        failed = (msg == null) ? "error" : msg;
        // hand over to VLC, resuming where ExoPlayer got (VOD)
        try {
            JSONObject out = new JSONObject();
            JSONObject it = items.getJSONObject(index);
            // A resume point is passed only past 20 s, in seconds as a double. For example 95000
            // ms becomes 95.0.
            if (!live && player != null && player.getCurrentPosition() > 20000)
                it.put("start", player.getCurrentPosition() / 1000.0);
            out.put("items", items);
            out.put("index", index);
            out.put("live", live);
            out.put("exo", failed);              // reason for the handover
            startActivity(new Intent(this, VlcActivity.class)
                .putExtra("data", out.toString())
                .putExtra("ua", ua)
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();   // VLC forwards its result to our caller
            return;
        } catch (Exception ignored) {}
        // Handover failed. Live: stay in the player so another channel can be
        // picked; VOD: return the result so the resume position is saved.
        if (live && items.length() > 1) show("This channel can't be played right now. ↑↓ other channels");
        else finishWithResult();
    }

    private void load(boolean first) {
        try {
            JSONObject it = items.getJSONObject(index);
            String url = it.getString("url");
            MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
            // Only .m3u8 URLs get an explicit HLS type; other URLs are left to the media source
            // factory to detect.
            if (url.matches("(?i).*\\.m3u8(\\?.*)?$")) mb.setMimeType(MimeTypes.APPLICATION_M3U8);

            // Movies only: attach the chosen subtitle as a real player track.
            // Re-applied on each load so reloads keep the track.
            if (!live && subU != null && !subOff) {
                // Locale.US keeps lower-casing independent of the device locale, for example the
                // Turkish dotless i.
                String lc = subL == null ? "" : subL.toLowerCase(Locale.US);
                // Local file: the absolute device path → file:// URI; no download.
                Uri sUri = "local".equals(subU) ? Uri.fromFile(new File(subCfg.local))
                                                : Uri.parse(subCfg.fileUrl(subU, subL));
                mb.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(sUri)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(lc)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()));
                // Re-enables the text track type, which onOff disables, and prefers the subtitle's
                // language.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setPreferredTextLanguage(lc)
                    .build());
            }
            player.setMediaItem(mb.build());
            // Resets stall tracking so a fresh or reloaded item is not judged by the previous
            // item's position.
            lastPos = -1; stuckSince = 0;
            player.prepare();
            // The stored start is in seconds and is applied only on the first load. Reloads from a
            // subtitle pick or a film's retry restore the position themselves.
            if (first && !live && it.optDouble("start", 0) > 0)
                player.seekTo((long)(it.optDouble("start", 0) * 1000));
            player.setPlayWhenReady(true);
            if (first) show(it.optString("title", ""));
        } catch (Exception e) { finish(); }
    }

    // Subtitle open, guarded (no-op if nothing to show) + the apply/seek-back.
    private void openSubs() {
        if (live || !subCfg.any()) return;
        Subs.open(this, subCfg, subSt, subU != null && !subOff, new Subs.Done() {
            public void onSub(String u, String l) {
                subU = u; subL = l; subOff = false;
                // The position must be read before load(), because setMediaItem resets the
                // playback position.
                long pos = player.getCurrentPosition();
                load(false);                       // re-set item with the new track
                if (pos > 0) player.seekTo(pos);   // keep the player position
                paintCc();
            }
            public void onOff() {
                subOff = true;
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                paintCc();
            }
            // Delay is never offered here, since canDelay returns false.
            public void onDelay(long ms) {}        // delay not supported here
            public boolean canDelay() { return false; }
            public void onLook(String sz, String col) {
                if (sz != null) { subCfg.sz = sz; newSz = sz; }
                if (col != null) { subCfg.col = col; newCol = col; }
                styleSubs();
            }
        });
    }

    // Recolour the on-screen subtitle button from its current state. Exposed as
    // a method (not just the focus listener) so it repaints when a subtitle is
    // picked/turned-off even if the button kept keyboard focus.
    private void paintCc() {
        if (cc == null) return;
        boolean on = (subU != null && !subOff);
        float d = getResources().getDisplayMetrics().density;
        // Pill: ON = filled accent, OFF = translucent dark. Ring: white when
        // focused, faint when off, accent when on.
        GradientDrawable g = new GradientDrawable();
        // A radius far larger than the button's height gives fully rounded ends at any text size.
        g.setCornerRadius(100 * d);
        g.setColor(on ? 0xFF22D3EE : 0xCC080E1E);
        boolean foc = cc.isFocused();
        int strokeW = (int) (2 * d);
        int strokeC = foc ? 0xFFFFFFFF : (on ? 0xFF22D3EE : 0x66FFFFFF);
        g.setStroke(strokeW, strokeC);
        cc.setBackground(g);
        cc.setTextColor(on ? 0xFF06101E : 0xFFFFFFFF);
    }

    // Auto-On: pick the configured language without a dialog.
    private void pickAuto() {
        Subs.pick(this, subCfg, subSt, subCfg.autoLang, 0, new Subs.Done() {
            public void onSub(String u, String l) {
                subU = u; subL = l; subOff = false;
                long pos = player.getCurrentPosition();
                load(false);
                if (pos > 0) player.seekTo(pos);
                paintCc();
            }
            public void onOff() {}
            public void onDelay(long ms) {}
            public boolean canDelay() { return false; }
            public void onLook(String sz, String col) {}
        });
    }

    // Style the built-in subtitle view from the configured size/colour.
    // Best-effort: failure here must never break playback.
    private void styleSubs() {
        try {
            SubtitleView sv = view.getSubtitleView();
            if (sv == null) return;
            // Embedded styles and sizes are turned off so the configured colour and size apply to
            // every cue.
            sv.setApplyEmbeddedStyles(false);     // our style wins over embedded
            sv.setApplyEmbeddedFontSizes(false);
            int fg = "y".equals(subCfg.col) ? 0xFFFFE14D : 0xFFFFFFFF;   // yellow : white
            int outline = 0xFF000000;
            sv.setStyle(new CaptionStyleCompat(
                fg, 0, 0, CaptionStyleCompat.EDGE_TYPE_OUTLINE, outline, null));
            // Example sizes: small gives 0.0533 × 0.80 = 0.0426, default gives 0.0560, and large
            // gives 0.0720 of the view height.
            float base = 0.0533f;                 // Media3 default fraction of height
            float mul = "s".equals(subCfg.sz) ? 0.80f : "l".equals(subCfg.sz) ? 1.35f : 1.05f;
            sv.setFractionalTextSize(base * mul);
        } catch (Throwable ignore) {}
    }

    private void show(String text) {
        if (text == null || text.isEmpty()) return;
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideLabel);
        ui.postDelayed(hideLabel, 4000);
    }

    // channel zap: d = ±1
    private void zap(int d) {
        // Wraps in both directions; Java's % can be negative, so the length is added before the
        // second modulo. With 5 items, index 0 and d = -1 this gives ((-1 % 5) + 5) % 5 = 4.
        index = ((index + d) % items.length() + items.length()) % items.length();
        retries = 0;
        altTried = false;   // one format-swap chance per channel
        failed = null;      // fresh channel, not a failed handover
        load(true);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        int k = ev.getKeyCode();
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            // Back acts on key-up only, but key-down is consumed too, so one press finishes
            // exactly once.
            if (ev.getAction() == KeyEvent.ACTION_UP) finishWithResult();
            return true;
        }
        // Apart from back, only key-down events are interpreted; others go to the default
        // handling.
        if (ev.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(ev);
        // Movies: while the controller isn't fully shown, center/enter and
        // play-pause toggle playback regardless of focus.
        if (!live && !view.isControllerFullyVisible()
                && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            // The first press toggles playback; a held key does nothing further.
            if (ev.getRepeatCount() == 0) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
                view.showController();
            }
            return true;
        }
        // Subtitles: the dedicated captions remote button.
        if (!live && k == KeyEvent.KEYCODE_CAPTIONS) {
            if (ev.getRepeatCount() == 0) openSubs(); // fire on first DOWN only
            return true;
        }
        // Subs button focused: Enter opens the dialog, ↓ returns focus to the
        // player and shows the controller.
        if (!live && cc != null && cc.isFocused()) {
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
                if (ev.getRepeatCount() == 0) openSubs(); // fire on first DOWN only
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                view.requestFocus();
                view.showController();
                return true;
            }
        }
        // Movies: ↑ reveals the controller and moves focus to the Subs button.
        if (!live && cc != null && k == KeyEvent.KEYCODE_DPAD_UP) {
            if (ev.getRepeatCount() == 0) {
                view.showController();
                cc.setVisibility(View.VISIBLE);
                cc.requestFocus();
            }
            return true;
        }
        // channel zap with ↑/↓, channel up/down and page up/down
        if (live && items.length() > 1) {
            // ↑ goes to the previous channel and ↓ to the next, wrapping at both ends.
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP)
            { zap(-1); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN)
            { zap(1); return true; }
        }
        // center/info = now-playing overlay
        if (live && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_INFO)) {
            try { show(items.getJSONObject(index).optString("title", "")); } catch (Exception e) {}
            return true;
        }
        // Movies: ←/→ seek while the controller isn't fully shown, and so do the repeats of a held
        // key, though its first press shows the controller.
        if (!live && (!view.isControllerFullyVisible() || ev.getRepeatCount() > 0)
                && (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // holding the key ramps the step 30s → 60s → 120s
            int rep = ev.getRepeatCount();
            // Repeat counts 0–3 step 30 s, 4–11 step 60 s, and 12 or more step 120 s.
            int mult = rep < 4 ? 1 : rep < 12 ? 2 : 4;
            long len = 30000L * mult;
            long pos = player.getCurrentPosition();
            long np = (k == KeyEvent.KEYCODE_DPAD_LEFT) ? pos - len : pos + len;
            // Seeking is clamped at zero, so a backward step near the start lands at 0.
            player.seekTo(Math.max(0, np));
            view.showController();      // keep the position visible
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override public void onBackPressed() { finishWithResult(); }

    private void finishWithResult() {
        try {
            // Resume state goes back to the caller as an Intent result.
            JSONObject res = new JSONObject();
            res.put("key", items.getJSONObject(index).optString("key", ""));
            res.put("live", live);
            if (failed != null) res.put("failed", failed);
            // An explicit off takes precedence over any remembered selection.
            if (!live && subOff) res.put("subOff", true);
            else if (!live && subU != null) {
                res.put("subU", subU);                    // what we played (resume)
                res.put("subL", subL != null ? subL : "");
            }
            if (newSz != null) res.put("subSz", newSz);
            if (newCol != null) res.put("subCol", newCol);
            if (!live && player != null) {
                // Position and duration are reported in seconds, and only for movies.
                double pos = player.getCurrentPosition() / 1000.0;
                long dur = player.getDuration();
                res.put("pos", pos);
                // Duration is unknown (negative) for some streams, and is then reported as 0.
                res.put("dur", dur > 0 ? dur / 1000.0 : 0.0);
                res.put("ended", ended);
            }
            setResult(Activity.RESULT_OK, new Intent().putExtra("result", res.toString()));
        } catch (Exception ignored) {}
        finish();
    }

    /**
     * Playback pauses when the activity leaves the screen and resumes only if the user restarts
     * it.
     */
    @Override protected void onStop() { super.onStop(); if (player != null) player.pause(); }
    @Override protected void onDestroy() {
        // Clearing the handler stops the watchdog, the slow-connection ticks, pending retries and
        // the label timer before the player is released.
        ui.removeCallbacksAndMessages(null);
        // The field is nulled so checks against player elsewhere treat it as gone.
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
