/*
 * Robolectric tests that start PlayerActivity from MainActivity with a JSON "play" payload, drive
 * it with remote-style key events, and check the ExoPlayer's media item, position and track
 * settings, the on-screen labels, dialogs and toasts, and the JSON result it hands back on Back.
 * Before each test, setUp writes three identical WebVTT files into a temporary folder, serves that
 * folder with a StubServer that answers the subtitle API, and launches MainActivity as the parent.
 * The key helper hides the controller and advances the main looper between events, so presses and
 * held repeats reach the activity with realistic spacing.
 */
package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends AppTest {
    /**
     * The folder's root is what StubServer serves, so the subtitle files written under it can be
     * fetched through server.url.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every subtitle file gets this same single cue, so the tests tell the files apart only by the
     * file name in the attached URL.
     */
    static final String VTT = "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n";
    private StubServer server;
    private MainActivity main;
    private PlayerActivity p;

    @Before public void setUp() throws Exception {
        File subs = tmp.newFolder("subs");
        // The English search is expected to attach Film.en.2.vtt first and "Try another" to move
        // on to Film.en.vtt, so both English names are needed; there is no German file, which
        // produces the not-available toast.
        for (String f : new String[] {"Film.en.vtt", "Film.en.2.vtt", "Film.fr.vtt"}) Files.write(new File(subs, f).toPath(), VTT.getBytes());
        server = new StubServer(0, tmp.getRoot());
        // Each test passes this MainActivity to player() as the parent, and back() reads the
        // result that PlayerActivity sets for it.
        main = launch(null, null).get();
    }

    @After public void tearDown() { server.stop(); }

    /**
     * These helpers read the activity's members by their names, so renaming "player", "view" or a
     * label field in PlayerActivity breaks them.
     */
    private ExoPlayer exo() throws Exception { return (ExoPlayer) field(p, "player"); }
    private MediaItem.LocalConfiguration item() throws Exception { return exo().getCurrentMediaItem().localConfiguration; }
    private String label(String name) throws Exception { return ((TextView) field(p, name)).getText().toString(); }

    /** Once the controller has hidden, a press and then the repeats of the held key, timed as a remote's. */
    private void key(int code, int repeats) throws Exception {
        ((PlayerView) field(p, "view")).hideController();
        // r = 0 is the initial press and r = 1..repeats are the auto-repeats. The looper is idled
        // 400 ms after the press and 50 ms after each repeat, so key(code, 14) sends 15 events
        // spread over 1.1 s.
        for (int r = 0; r <= repeats; r++) {
            // The last constructor argument is the repeat count, which lets the activity tell a
            // fresh press from a held key.
            p.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, r));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(r == 0 ? 400 : 50));
        }
    }

    /**
     * Sends a full down/up Back press. The activity must finish and leave its state as a JSON
     * string in the "result" extra of its result intent.
     */
    private JSONObject back() throws Exception {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
        return new JSONObject(shadowOf(p).getResultIntent().getStringExtra("result"));
    }

    /**
     * Builds the subtitle URL the activity is expected to attach. lang is used exactly as given,
     * so an automatic pick keeps "FR" while a menu pick gives "en".
     */
    private String sub(String u, String lang) {
        return server.url("subs.php") + "?a=get&u=" + u + "&lang=" + lang + "&dev=tv1";
    }

    /**
     * The start value is in seconds: 40 becomes 40000 ms. Seeks move in steps of 30 s, then 60 s,
     * then 120 s as a key is held.
     */
    @Test public void j16_vodFromStartWithTitlePauseSeekAndResultToPage() throws Exception {
        p = player(main, PlayerActivity.class, "play", "{\"items\":[{\"url\":\"http://127.0.0.1:9/film.m3u8?t=1\",\"title\":\"Film\",\"key\":\"movie:1\",\"start\":40}]}");
        assertEquals("http://127.0.0.1:9/film.m3u8?t=1", item().uri.toString());
        assertEquals(MimeTypes.APPLICATION_M3U8, item().mimeType);
        assertEquals(40000, exo().getCurrentPosition());
        assertEquals("Film", label("label"));
        // While playing, the centre key pauses; play/pause resumes.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertEquals(false, exo().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertEquals(true, exo().getPlayWhenReady());
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // A single press seeks 30 s: 40000 + 30000 = 70000.
        assertEquals(70000, exo().getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 14);
        // One press plus 14 repeats is 15 events: 4 steps of 30 s, 8 of 60 s and 3 of 120 s, which
        // gives 1030000 ms.
        assertEquals(70000 + 4 * 30000 + 8 * 60000 + 3 * 120000, exo().getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT, 11);
        // Twelve events going back are 4 × 30 s + 8 × 60 s = 600 s, so 1030000 − 600000 = 430000.
        assertEquals(430000, exo().getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT, 12);
        // Thirteen events going back would go below zero, and the position stops at 0 instead.
        assertEquals(0, exo().getCurrentPosition());
        JSONObject r = back();
        assertEquals("movie:1", r.getString("key"));
        assertEquals(0.0, r.getDouble("pos"), 0);
        assertEquals(0.0, r.getDouble("dur"), 0);
        assertEquals(false, r.getBoolean("ended"));
    }

    /**
     * With three channels starting at index 0, the down keys (DPAD, CHANNEL, PAGE) step the index
     * forward and the up keys step it back. Both wrap: up from 0 goes to 2, and down from 2 goes
     * to 0.
     */
    @Test public void liveZapWrapsBothWays() throws Exception {
        p = player(main, PlayerActivity.class, "play", "{\"live\":true,\"index\":0,\"items\":[{\"url\":\"http://127.0.0.1:9/0.ts\",\"title\":\"Zero\"},"
                + "{\"url\":\"http://127.0.0.1:9/1.ts\",\"title\":\"One\"},{\"url\":\"http://127.0.0.1:9/2.ts\",\"title\":\"Two\"}]}");
        int[][] steps = {{KeyEvent.KEYCODE_DPAD_UP, 2}, {KeyEvent.KEYCODE_DPAD_DOWN, 0}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 1},
                {KeyEvent.KEYCODE_PAGE_DOWN, 2}, {KeyEvent.KEYCODE_CHANNEL_UP, 1}, {KeyEvent.KEYCODE_PAGE_UP, 0}};
        for (int[] s : steps) {
            key(s[0], 0);
            assertEquals("http://127.0.0.1:9/" + s[1] + ".ts", item().uri.toString());
        }
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        // The label shows the new channel's title ("One" at index 1) after a zap.
        assertEquals("One", label("label"));
        // A live result carries no "pos".
        assertEquals(false, back().has("pos"));
    }

    /**
     * start 95 plus a press and one repeat (2 × 30 s) gives 155000 ms. The first loop waits until
     * the error label appears, since the address cannot be played.
     */
    @Test public void j17_retriesThenFormatSwapThenVlcWithResumePoint() throws Exception {
        p = player(main, PlayerActivity.class, "play", "{\"items\":[{\"url\":\"http://127.0.0.1:9/film.ts?x=1\",\"key\":\"movie:1\",\"start\":95}]}");
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        for (int i = 0; i < 200 && label("label").isEmpty(); i++) { run(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        Intent vlc = null;
        // While it is retrying, the label may show either retry count or the format-swap message,
        // and the position must stay at the resume point of 155000. The loop polls until
        // VlcActivity is started.
        for (int i = 0; i < 80 && (vlc = shadowOf(p).getNextStartedActivity()) == null; i++) {
            assertTrue(label("label"), label("label").matches("Reconnecting… \\([12]/2\\)|Trying another format…"));
            assertEquals(155000, exo().getCurrentPosition());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            run(100);
        }
        assertEquals(VlcActivity.class.getName(), vlc.getComponent().getClassName());
        // The forward-result flag lets VlcActivity's result go straight to MainActivity.
        assertTrue((vlc.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        JSONObject d = new JSONObject(vlc.getStringExtra("data"));
        // The format swap replaced .ts with .m3u8 and kept the query string. The resume point is
        // passed in seconds (155.0).
        assertEquals("http://127.0.0.1:9/film.m3u8?x=1", d.getJSONArray("items").getJSONObject(0).getString("url"));
        assertEquals(155.0, d.getJSONArray("items").getJSONObject(0).getDouble("start"), 0);
        assertTrue(d.getString("exo").startsWith("ERROR_CODE_IO"));
        // VlcActivity is given the same user agent as the app's WebView.
        assertEquals(web(main).getSettings().getUserAgentString(), vlc.getStringExtra("ua"));
        assertTrue(p.isFinishing());
    }

    @Test public void liveStallShowsSlowOverlayThenReconnects() throws Exception {
        // The socket is bound but never accepted or answered, so a connection to it stalls instead
        // of failing at once.
        try (ServerSocket silent = new ServerSocket(0)) {
            String u = "http://127.0.0.1:" + silent.getLocalPort() + "/live";
            // The shared bandwidth meter is cleared so an estimate left by an earlier test cannot
            // change the rate printed in the overlay.
            reset(DefaultBandwidthMeter.class, "singletonInstance", null);
            p = player(main, PlayerActivity.class, "play", "{\"live\":true,\"items\":[{\"url\":\"" + u + "/a.ts\"},{\"url\":\"" + u + "/b.ts\"}]}");
            run(300);
            // After 300 ms of stalling, the slow overlay is still hidden. After 6 s on the main
            // looper it is shown with the current rate.
            assertEquals(View.GONE, ((View) field(p, "slow")).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(View.VISIBLE, ((View) field(p, "slow")).getVisibility());
            assertEquals("Slow connection — waiting for your internet… (1.0 Mbit/s)", label("slow"));
            for (int i = 0; i < 2; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Four more seconds pass while the label is still empty, so no reconnect has started
            // yet. The 10.1 s run followed by 2 s of looper time leads to the first reconnect.
            assertEquals("", label("label"));
            run(10_100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("Reconnecting… (1/2)", label("label"));
        }
    }

    /**
     * The payload's "auto" entry attaches Film.fr.vtt at start. langs EN,FR,DE set the language
     * rows of the captions menu, and q supplies the search name.
     */
    @Test public void j18_subtitleAttachedMenuSearchesServerAndStyleReturns() throws Exception {
        p = player(main, PlayerActivity.class, "play", "{\"items\":[{\"url\":\"http://127.0.0.1:9/film.mp4\",\"key\":\"movie:1\"}],"
                + "\"sub\":{\"api\":\"" + server.url("subs.php") + "\",\"dev\":\"tv1\",\"langs\":\"EN,FR,DE\",\"q\":{\"name\":\"Film\"},\"auto\":{\"u\":\"Film.fr.vtt\",\"l\":\"FR\"}}}");
        MediaItem.SubtitleConfiguration s = item().subtitleConfigurations.get(0);
        assertEquals(sub("Film.fr.vtt", "FR"), s.uri.toString());
        assertEquals(MimeTypes.TEXT_VTT, s.mimeType);
        // The URL keeps "FR" as given, but the track language is lower-cased to "fr".
        assertEquals("fr", s.language);

        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        // Languages are listed by their own names, and "●" marks the active one (French from
        // auto).
        assertEquals(Arrays.asList("Off", "English", "Français   ●", "Deutsch", "Other language…", "Wrong subtitle? Try another", "Size and colour"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        menu("English");
        // Picking English searches the server and attaches Film.en.2.vtt.
        assertEquals(sub("Film.en.2.vtt", "en"), item().subtitleConfigurations.get(0).uri.toString());
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("Wrong subtitle? Try another");
        // "Try another" moves to the other English file, Film.en.vtt.
        assertEquals(sub("Film.en.vtt", "en"), item().subtitleConfigurations.get(0).uri.toString());
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("Deutsch");
        assertEquals("Deutsch: not available for this title", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("Off");
        // "Off" disables the whole text track type rather than removing the attached subtitle.
        assertTrue(exo().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("Size and colour");
        // Each style change opens the "Size and colour" submenu and then picks one option from it.
        menu("Large");
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("Size and colour");
        menu("Yellow");
        Object sv = ((PlayerView) field(p, "view")).getSubtitleView();
        assertEquals(0xFFFFE14D, ((CaptionStyleCompat) field(sv, "style")).foregroundColor);
        // Large scales the view's default text size fraction of 0.0533 by 1.35.
        assertEquals(0.0533f * 1.35f, (float) field(sv, "defaultTextSize"), 1e-6);
        JSONObject r = back();
        // The result returns the subtitle state to the page: off, size "l" and colour "y".
        assertEquals(true, r.getBoolean("subOff"));
        assertEquals("l", r.getString("subSz"));
        assertEquals("y", r.getString("subCol"));
    }

    @Test public void subtitleSearchMessagesLocalFileAndAutoLanguage() throws Exception {
        String film = "{\"items\":[{\"url\":\"http://127.0.0.1:9/film.mp4\"}],\"sub\":{\"api\":\"" + server.url("subs.php") + "\",\"q\":{\"name\":\"Film\"},";
        // With autoLang and no auto entry, no subtitle is attached at start. After 1.6 s of looper
        // time a search runs, and Film.en.2.vtt is attached after polling.
        p = player(main, PlayerActivity.class, "play", film + "\"dev\":\"tv1\",\"autoLang\":\"en\"}}");
        assertEquals(0, item().subtitleConfigurations.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        for (int i = 0; i < 100 && item().subtitleConfigurations.isEmpty(); i++) run(20);
        assertEquals(sub("Film.en.2.vtt", "en"), item().subtitleConfigurations.get(0).uri.toString());

        p = player(main, PlayerActivity.class, "play", film + "\"local\":\"" + tmp.getRoot() + "/subs/Film.fr.vtt\",\"auto\":{\"l\":\"FR\"}}}");
        assertEquals("file://" + tmp.getRoot() + "/subs/Film.fr.vtt", item().subtitleConfigurations.get(0).uri.toString());
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("English");
        assertEquals("Subtitles are not available right now. Try again later.", ShadowToast.getTextOfLatestToast());
        JSONObject r = back();
        // A subtitle attached from a local file is reported as "local", with the auto language.
        assertEquals("local", r.getString("subU"));
        assertEquals("FR", r.getString("subL"));

        // The API address is swapped for an unreachable one while dev is kept, and a search then
        // gives the load-failure toast.
        p = player(main, PlayerActivity.class, "play", film.replace(server.url(""), "http://127.0.0.1:9/") + "\"dev\":\"tv1\"}}");
        key(KeyEvent.KEYCODE_CAPTIONS, 0);
        menu("English");
        assertEquals("Could not load subtitles.", ShadowToast.getTextOfLatestToast());
    }
}
