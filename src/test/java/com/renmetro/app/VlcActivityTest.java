/*
 * Robolectric tests that run VlcActivity against the VlcNative shadows, so no native libVLC has to
 * load. Each test starts the activity with a JSON "data" extra, either directly or from a launched
 * MainActivity. It then drives the activity with player events through VlcNative.fire and with key
 * events. Finally it checks the shadow player's state, the activity's view text and the JSON
 * result. The helpers all act on the field v, so they use whichever activity was started last.
 */
package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.videolan.libvlc.MediaPlayer;

import stubs.StubServer;
import stubs.VlcNative;

@RunWith(RobolectricTestRunner.class)
public class VlcActivityTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private VlcActivity v;

    private MediaPlayer mp() throws Exception { return (MediaPlayer) field(v, "mp"); }
    /**
     * The shadow holds the state the native player would keep, so tests read and set time, length
     * and playing on it directly.
     */
    private VlcNative.Player vlc() throws Exception { return Shadow.extract(mp()); }
    private void key(int code) { v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }
    /**
     * The event enters through MediaPlayer's native dispatch path, as libVLC would send it, and
     * run(50) follows before any assertion.
     */
    private void fire(int event) throws Exception { VlcNative.fire(mp(), event, 0, 0); run(50); }
    private String text(String view) throws Exception { return ((TextView) field(v, view)).getText().toString(); }
    private JSONObject result() throws Exception { return new JSONObject(shadowOf(v).getResultIntent().getStringExtra("result")); }
    private VlcActivity start(String json) {
        return Robolectric.buildActivity(VlcActivity.class, new Intent(ctx(), VlcActivity.class).putExtra("data", json)).setup().get();
    }

    @Test public void j19_playsWithUserAgentFromStartPauseQuickSeeksAndResult() throws Exception {
        MainActivity main = launch(null, null).get();
        // options is a static list shared by every test in the JVM, so it is cleared here; index 0
        // is then the first option added for this media.
        VlcNative.options.clear();
        v = player(main, VlcActivity.class, "playVlc", "{\"items\":[{\"url\":\"http://127.0.0.1:9/film.mkv\",\"key\":\"movie:1\",\"start\":30}]}");
        assertEquals(":http-user-agent=" + web(main).getSettings().getUserAgentString(), VlcNative.options.get(0));
        assertTrue(vlc().playing);
        vlc().length = 600_000;
        fire(MediaPlayer.Event.Playing);
        // The item's start of 30 s is applied on the first Playing event as a seek to 30_000 ms.
        assertEquals(30_000, vlc().time);
        vlc().time = 50_000;
        // A second Playing event does not seek again, so the time set by hand stays at 50_000.
        fire(MediaPlayer.Event.Playing);
        assertEquals(50_000, vlc().time);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(vlc().playing);
        key(KeyEvent.KEYCODE_SPACE);
        assertTrue(vlc().playing);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Seek keys only build a pending target; right, fast-forward and left add up to +30 s, and
        // nothing reaches the player yet.
        assertEquals(50_000, vlc().time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms idle the pending target is applied once: 50_000 + 30_000 = 80_000.
        assertEquals(80_000, vlc().time);
        vlc().time = 590_000;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // From 590 s the target stops at 598 s, 2 s short of the 600 s length, and the info text
        // shows it as m:ss before the seek happens.
        assertEquals("9:58 / 10:00", text("info"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(598_000, vlc().time);
        fire(MediaPlayer.Event.EndReached);
        assertTrue(v.isFinishing());
        // pos and dur are whole seconds: 598_000 ms and 600_000 ms give 598 and 600.
        assertEquals("{\"key\":\"movie:1\",\"live\":false,\"pos\":598,\"dur\":600,\"ended\":true}", result().toString());
        shadowOf(main).receiveResult(new Intent(main, VlcActivity.class), Activity.RESULT_OK, shadowOf(v).getResultIntent());
        // Handing the result back to MainActivity passes it to the page as an escaped JSON string
        // argument of w4pNative.
        assertTrue(page(main).getLastEvaluatedJavascript().startsWith("window.w4pNative&&w4pNative(\"{\\\"key\\\":\\\"movie:1\\\""));
    }

    @Test public void errorsReportReasonLiveListStaysAndZaps() throws Exception {
        v = start("{\"live\":true,\"exo\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\",\"items\":[{\"url\":\"http://127.0.0.1:9/0.ts\",\"title\":\"Zero\",\"key\":\"live:0\"},"
                + "{\"url\":\"http://127.0.0.1:9/1.ts\",\"title\":\"One\"},{\"url\":\"http://127.0.0.1:9/2.ts\",\"title\":\"Two\",\"key\":\"live:2\"}]}");
        fire(MediaPlayer.Event.EncounteredError);
        // In a live list an error keeps the activity open so another channel can be chosen.
        assertFalse(v.isFinishing());
        assertEquals("This channel can't be played right now. ↑↓ other channels", text("label"));
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Up from the first of three channels wraps round to the last one, Two.
        assertEquals("Two", text("label"));
        fire(MediaPlayer.Event.EncounteredError);
        key(KeyEvent.KEYCODE_BACK);
        // failed joins VLC and the exo value; the slash reads \/ because JSONObject.toString
        // escapes it, and key is that of the channel now shown.
        assertEquals("{\"key\":\"live:2\",\"live\":true,\"failed\":\"VLC \\/ ERROR_CODE_IO_BAD_HTTP_STATUS\"}", result().toString());

        // A single non-live item with no exo value: an error ends the activity and failed is just
        // VLC.
        v = start("{\"items\":[{\"url\":\"http://127.0.0.1:9/film.mkv\"}]}");
        fire(MediaPlayer.Event.EncounteredError);
        assertTrue(v.isFinishing());
        assertEquals("VLC", result().getString("failed"));
    }

    @Test public void j20_autoSubtitleDownloadedAsSlaveWithTimingAndLook() throws Exception {
        String vtt = "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n";
        Files.write(new File(tmp.newFolder("subs"), "Film.fr.vtt").toPath(), vtt.getBytes());
        // Port 0 lets the system pick a free port, and url() reads the real one back; the server's
        // folder is tmp's root, which holds subs/Film.fr.vtt.
        StubServer server = new StubServer(0, tmp.getRoot());
        try {
            v = start("{\"items\":[{\"url\":\"http://127.0.0.1:9/film.mkv\"}],\"sub\":{\"api\":\"" + server.url("subs.php")
                    + "\",\"dev\":\"tv1\",\"q\":{\"name\":\"Film\"},\"auto\":{\"u\":\"Film.fr.vtt\",\"l\":\"FR\"}}}");
            fire(MediaPlayer.Event.Playing);
            // Polls up to 100 times, 20 ms apart, until the downloaded subtitle has been added as
            // a slave.
            for (int i = 0; i < 100 && vlc().slaves.isEmpty(); i++) run(20);
            File f = new File(v.getCacheDir(), "sub.vtt");
            assertEquals(Uri.fromFile(f).toString(), vlc().slaves.get(0));
            assertEquals(vtt, new String(Files.readAllBytes(f.toPath())));
            key(KeyEvent.KEYCODE_CAPTIONS);
            menu("Subtitle timing   + 0.5 s");
            // libVLC keeps the subtitle delay in microseconds, so one +0.5 s step reads 500_000;
            // one step up and two down then net −500_000.
            assertEquals(500_000, vlc().spuDelay);
            menu("Subtitle timing   − 0.5 s");
            menu("Subtitle timing   − 0.5 s");
            assertEquals(-500_000, vlc().spuDelay);
            menu("Size and colour");
            menu("Small");
            key(KeyEvent.KEYCODE_BACK);
            JSONObject r = result();
            assertEquals("Film.fr.vtt", r.getString("subU"));
            assertEquals("FR", r.getString("subL"));
            // The result reports Small as the code s, next to the subtitle's file name and
            // language taken from auto.
            assertEquals("s", r.getString("subSz"));
        } finally { server.stop(); }
    }
}
