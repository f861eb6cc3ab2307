/*
 * Plays a list of media items passed as a JSON "data" extra through libVLC, full screen with text
 * overlays, then returns a JSON result describing how playback ended. onCreate parses the extra,
 * builds the views and the player, and load() starts the item at index. Player events drive the
 * spinner, a one-time resume seek, automatic subtitles and finishing. Keys either switch channels
 * (live) or pause, seek and open the subtitle menu (not live). The main-thread handler ui times
 * overlay hiding and the delayed seek, and onDestroy releases the player before the library.
 */
package com.renmetro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * libVLC fallback player.
 */
public class VlcActivity extends Activity {
    private VLCVideoLayout layout;
    private ProgressBar spin;
    private TextView label, info;
    private LibVLC lib;
    private MediaPlayer mp;
    private JSONArray items;
    private int index = 0;
    /**
     * started makes the resume seek happen once per load, because Playing fires again after every
     * pause; ended is set only by EndReached.
     */
    private boolean live = false, ended = false, started = false;
    private String failed = null, ua = "";
    /**
     * seekTarget is -1 when no seek is pending; otherwise it holds the position, in ms, that held
     * seek keys have built up so far.
     */
    private long startMs = 0, seekTarget = -1;

    private Subs.Cfg subCfg = new Subs.Cfg();
    private TextView cc;
    /**
     * subU and subL record the last subtitle actually attached; in the result, subOff takes
     * precedence over them.
     */
    private String subU = null, subL = null;
    private boolean subOff = false, subAutoDone = false;
    private final Subs.State subSt = new Subs.State();
    /**
     * Size and colour picked in the menu are only reported back in the result; the LibVLC options
     * are fixed when the library is built.
     */
    private String newSz = null, newCol = null;
    private boolean touch = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * On touch devices the CC button stays visible, since there is no key to bring it back.
     */
    private final Runnable hideLabel = new Runnable() { public void run() {
        label.setVisibility(View.GONE); info.setVisibility(View.GONE);
        if (cc != null && !touch) cc.setVisibility(View.GONE); } };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        try {
            JSONObject d = new JSONObject(getIntent().getStringExtra("data"));
            items = d.getJSONArray("items");
            // Clamps the requested index, e.g. with 5 items 9 becomes 4 and -3 becomes 0; an empty
            // list gives 0 and is rejected just below.
            index = Math.max(0, Math.min(items.length()-1, d.optInt("index", 0)));
            live = d.optBoolean("live", false);
            ua = getIntent().getStringExtra("ua");
            subCfg = Subs.parse(d);
        } catch (Exception e) { finish(); return; }
        if (items.length() == 0) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        layout = new VLCVideoLayout(this);
        root.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        // pad is 16dp in pixels, so the spinner is a 64dp square.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(0xFF22D3EE));
        root.addView(spin, new FrameLayout.LayoutParams(pad*4, pad*4, Gravity.CENTER));
        label = text(22);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP|Gravity.START);
        lp.setMargins(pad*2, pad*2, pad*2, pad*2);
        root.addView(label, lp);
        info = text(18);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        ip.bottomMargin = pad*2;
        root.addView(info, ip);

        // CC/settings button.
        touch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // The button exists only for non-live items with some subtitle config; without touch it
        // starts hidden, showTime reveals it, and the arrow hints that Up opens the menu.
        if (!live && subCfg.any()) {
            cc = text(touch ? 14 : 18);
            cc.setText((touch ? "" : "▲  ") + subCfg.tBtn);
            cc.setVisibility(touch ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP|Gravity.END);
            clp.setMargins(pad, pad, pad*2, pad);
            root.addView(cc, clp);
            cc.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openSubs(); } });
        }
        setContentView(root);

        ArrayList<String> o = new ArrayList<>();
        o.add("--http-reconnect"); o.add("--network-caching=" + (live?2000:5000)); o.add("--audio-time-stretch");
        o.add("--avcodec-skiploopfilter=1"); // cheaper decode
        // Subtitle size
        o.add("--freetype-rel-fontsize=" + ("s".equals(subCfg.sz) ? 20 : "l".equals(subCfg.sz) ? 12 : 16));
        if ("y".equals(subCfg.col)) o.add("--freetype-color=16776960"); // yellow
        lib = new LibVLC(this, o);
        mp = new MediaPlayer(lib);
        mp.attachViews(layout, null, false, false);
        mp.setEventListener(new MediaPlayer.EventListener() { public void onEvent(MediaPlayer.Event e) {
            switch (e.type) {
                case MediaPlayer.Event.Buffering:
                    // The spinner shows while the buffer is below 100 percent.
                    spin.setVisibility(e.getBuffering() < 100 ? View.VISIBLE : View.GONE); break;
                case MediaPlayer.Event.Playing:
                    spin.setVisibility(View.GONE);
                    if (!started) { started = true; if (startMs > 0) mp.setTime(startMs); }
                    // Auto-CC once per item.
                    if (!live && !subAutoDone) { subAutoDone = true;
                        // Auto-subtitle priority: a local file first, then a fixed URL, then a
                        // language search through Subs.pick, which reports back through subDone.
                        if (!subCfg.local.isEmpty()) { subSt.lang = "local"; applySub("local", subCfg.autoL); }
                        else if (!subCfg.autoU.isEmpty()) { subSt.lang = subCfg.autoL.toLowerCase(Locale.US); applySub(subCfg.autoU, subCfg.autoL); }
                        else if (subCfg.ok() && !subCfg.autoLang.isEmpty()) Subs.pick(VlcActivity.this, subCfg, subSt, subCfg.autoLang, 0, subDone);
                    }
                    break;
                case MediaPlayer.Event.EncounteredError:
                    String exo = null;
                    // The optional "exo" reason is read again from the launch extra and appended
                    // to the failure text.
                    try { exo = new JSONObject(getIntent().getStringExtra("data")).optString("exo", null); } catch (Exception ig) {}
                    failed = "VLC" + (exo != null ? " / " + exo : "");
                    // A failing live channel in a multi-item list keeps the activity open so the
                    // user can switch channels; otherwise it returns with failed set.
                    if (live && items.length() > 1) show("This channel can't be played right now. ↑↓ other channels");
                    else finishWithResult();
                    break;
                case MediaPlayer.Event.EndReached:
                    // End of stream is ignored for live items.
                    if (!live) { ended = true; finishWithResult(); } break;
            }
        } });
        load();
    }

    /** Download the chosen subtitle and attach it as a slave. */
    private void applySub(final String u, final String lang) {
        // The download runs off the main thread and attaching is posted back to ui; the mp null
        // check covers a player released by onDestroy in the meantime.
        new Thread(new Runnable() { public void run() {
            try {
                final File f = Subs.download(VlcActivity.this, subCfg, u, lang);
                ui.post(new Runnable() { public void run() {
                    if (mp == null) return;
                    // subU, subL and subOff change only after addSlave succeeds; attach errors are
                    // silent, while download errors show the tFail toast.
                    try { mp.addSlave(Media.Slave.Type.Subtitle, Uri.fromFile(f), true); subU = u; subL = lang; subOff = false; } catch (Throwable ig) {}
                } });
            } catch (Exception e) { ui.post(new Runnable() { public void run() { Toast.makeText(VlcActivity.this, subCfg.tFail, Toast.LENGTH_LONG).show(); } }); }
        } }).start();
    }

    private final Subs.Done subDone = new Subs.Done() {
        public void onSub(String u, String lang) { applySub(u, lang); }
        // Track -1 disables subtitle display without removing the attached file.
        public void onOff() { subOff = true; try { mp.setSpuTrack(-1); } catch (Throwable ig) {} }
        public void onLook(String sz, String col) { if (sz != null) newSz = sz; if (col != null) newCol = col; Toast.makeText(VlcActivity.this, "✓", Toast.LENGTH_SHORT).show(); }
        // Delay arrives in ms and libVLC counts microseconds, so 500 ms adds 500000 to the current
        // delay.
        public void onDelay(long ms) { try { mp.setSpuDelay(mp.getSpuDelay() + ms * 1000); } catch (Throwable ig) {} }
        public boolean canDelay() { return true; }
    };
    /**
     * The third argument is true while a subtitle is attached and not switched off.
     */
    private void openSubs() { if (!live && subCfg.any()) Subs.open(VlcActivity.this, subCfg, subSt, subU != null && !subOff, subDone); }

    private TextView text(int sp) {
        TextView t = new TextView(this); t.setTextColor(0xFFFFFFFF); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setBackgroundColor(0xCC0A0C10);
        // Padding is 12dp horizontally and 6dp vertically; every overlay starts hidden.
        int p = (int)(12 * getResources().getDisplayMetrics().density); t.setPadding(p, p/2, p, p/2);
        t.setVisibility(View.GONE); return t;
    }

    private void load() {
        try {
            JSONObject cur = items.getJSONObject(index);
            Media m = new Media(lib, Uri.parse(cur.getString("url")));
            // ua may be null when the launch intent lacks it.
            if (ua != null && !ua.isEmpty()) m.addOption(":http-user-agent=" + ua);
            // Prefer hardware decoding; auto fallback to
            // software when the chip can't.
            m.setHWDecoderEnabled(true, false);
            // The Media is released right after setMedia because the player keeps its own
            // reference.
            mp.setMedia(m); m.release();
            // Reset per item so the resume seek and the failure text apply to the new item.
            started = false; failed = null;
            // Start is given in seconds, e.g. 90.5 becomes 90500 ms; live items always start at 0.
            startMs = live ? 0 : (long)(cur.optDouble("start", 0) * 1000);
            spin.setVisibility(View.VISIBLE);
            mp.play();
            show(cur.optString("title", ""));
        } catch (Exception e) { finish(); }
    }

    private void show(String t) {
        if (t == null || t.isEmpty()) return;
        label.setText(t); label.setVisibility(View.VISIBLE);
        // Each call restarts the 4 s timer, so only the latest text controls when overlays hide.
        ui.removeCallbacks(hideLabel); ui.postDelayed(hideLabel, 4000);
    }

    private static String clock(long ms) {
        // e.g. 3725000 ms gives s 3725, h 1, m 2, sec 5, shown as "1:02:05"; 65000 ms shows
        // "1:05".
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec) : String.format(Locale.US, "%d:%02d", m, sec);
    }
    private void showTime(long pos) {
        long dur = mp.getLength();
        // A pause glyph is appended while the player is not playing.
        info.setText(clock(Math.max(0, pos)) + (dur > 0 ? " / " + clock(dur) : "") + (mp.isPlaying() ? "" : "   ❚❚"));
        info.setVisibility(View.VISIBLE);
        // The CC button turns cyan while a subtitle is active.
        if (cc != null) { cc.setVisibility(View.VISIBLE); cc.setTextColor(subU != null && !subOff ? 0xFF22D3EE : 0xFFFFFFFF); }
        ui.removeCallbacks(hideLabel); ui.postDelayed(hideLabel, 4000);
    }

    /**
     * Wraps in both directions, e.g. 3 items at index 0 with dir -1 gives (0 - 1 + 3) % 3 = 2.
     */
    private void zap(int dir) { index = (index + dir + items.length()) % items.length(); load(); }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down events are handled here; key-up goes to the default handling.
        int k = e.getKeyCode(); if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        // Back and Escape go through finishWithResult so the caller gets position and subtitle
        // state.
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) { finishWithResult(); return true; }
        if (live) {
            if (items.length() > 1 && (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP)) { zap(-1); return true; }
            if (items.length() > 1 && (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN)) { zap(1); return true; }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_INFO) { try { show(items.getJSONObject(index).optString("title", "")); } catch (Exception ig) {} return true; }
            return super.dispatchKeyEvent(e);
        }
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || k == KeyEvent.KEYCODE_SPACE) {
            if (mp.isPlaying()) mp.pause(); else mp.play();
            // The 150 ms delay lets isPlaying reflect the toggle before the time overlay is drawn.
            ui.postDelayed(new Runnable(){ public void run(){ showTime(mp.getTime()); } }, 150); return true;
        }
        if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CAPTIONS) {
            // Only the first key-down opens the menu, so holding Up doesn't reopen it.
            if (e.getRepeatCount() == 0) openSubs(); return true;
        }
        if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_INFO) {
            try { show(items.getJSONObject(index).optString("title", "")); } catch (Exception ig) {}
            showTime(mp.getTime()); return true;
        }
        if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_REWIND || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            int rc = e.getRepeatCount();
            // Repeat counts 0 to 3 step 30 s, 4 to 11 step 60 s, 12 and up step 120 s.
            long step = (rc < 4 ? 1 : rc < 12 ? 2 : 4) * 30000L; // 30s → 60s → 120s while held
            boolean left = (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND);
            // Starting from the pending target lets presses accumulate, e.g. at 100 s three quick
            // Right presses give 190 s before any real seek.
            long base = seekTarget >= 0 ? seekTarget : mp.getTime();
            long dur = mp.getLength();
            seekTarget = Math.max(0, base + (left ? -step : step));
            // If the length is under 2 s the target goes negative: showTime shows 0:00 and doSeek
            // skips it.
            if (dur > 0) seekTarget = Math.min(dur - 2000, seekTarget); // stay 2s short of the end
            showTime(seekTarget);
            // Each press pushes the seek back 450 ms, so a burst of presses causes a single jump.
            ui.removeCallbacks(doSeek); ui.postDelayed(doSeek, 450); // jump once, after keys settle
            return true;
        }
        return super.dispatchKeyEvent(e);
    }
    /**
     * Clearing seekTarget makes the next press start again from the real position.
     */
    private final Runnable doSeek = new Runnable() { public void run() { if (mp != null && seekTarget >= 0) { mp.setTime(seekTarget); seekTarget = -1; } } };

    private void finishWithResult() {
        try {
            JSONObject r = new JSONObject();
            r.put("key", items.getJSONObject(index).optString("key", ""));
            r.put("live", live);
            if (failed != null) r.put("failed", failed);
            // Subtitle choice is reported only for non-live items, and an explicit off wins over a
            // URL.
            if (!live) { if (subOff) r.put("subOff", true); else if (subU != null) { r.put("subU", subU); r.put("subL", subL != null ? subL : ""); } }
            if (newSz != null) r.put("subSz", newSz);
            if (newCol != null) r.put("subCol", newCol);
            // pos and dur are in seconds as doubles; dur is 0.0 when the length is unknown.
            if (!live && mp != null) { r.put("pos", mp.getTime()/1000.0); long d = mp.getLength(); r.put("dur", d > 0 ? d/1000.0 : 0.0); r.put("ended", ended); }
            setResult(Activity.RESULT_OK, new Intent().putExtra("result", r.toString()));
        } catch (Exception e) {}
        finish();
    }

    /**
     * Playback pauses when the activity is no longer visible.
     */
    @Override protected void onStop() { super.onStop(); if (mp != null) mp.pause(); }
    @Override protected void onDestroy() {
        // Pending overlay and seek callbacks are dropped before the player they use is released.
        ui.removeCallbacksAndMessages(null);
        if (mp != null) { mp.stop(); mp.detachViews(); mp.release(); mp = null; }
        if (lib != null) { lib.release(); lib = null; }
        super.onDestroy();
    }
}
