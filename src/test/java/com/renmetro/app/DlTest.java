/*
 * Drives the native download queue through the W4PApp bridge as the page does, against a local
 * HTTP server that serves two random files from a temporary folder. Dl.kick only leaves a service
 * intent with Robolectric, so each test starts DlService itself and then polls dlList until an
 * entry reaches the awaited state. For pause and hold, at30 wraps Dl.listener so the test acts
 * from inside a running download, and finished files are compared byte for byte with what was
 * served.
 */
package com.renmetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DlTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private byte[] big, small;
    private MainActivity a;
    private ServiceController<DlService> service;

    @Before public void setUp() throws Exception {
        // Dl keeps these in statics that outlive a test: a null queue makes Dl.q read dl.json
        // again, and held must start false or work would return at once.
        reset(Dl.class, "queue", null);
        reset(Dl.class, "held", false);
        // Fixed seeds keep the bytes the same each run; 3,000,000 bytes take at least 46 reads of
        // Dl.fetch's 65536-byte buffer, so a pause or hold at 30 % lands well before the end,
        // while 70,000 bytes need two.
        big = new byte[3_000_000]; new Random(1).nextBytes(big);
        small = new byte[70_000]; new Random(2).nextBytes(small);
        // The endings matter: Dl.add keeps an extension of up to six characters from the last path
        // segment, so the big download is stored as dl/<id>.bin, the name the pause test reads
        // back.
        Files.write(tmp.newFile("big.bin").toPath(), big);
        Files.write(tmp.newFile("small.mp4").toPath(), small);
        server = new StubServer(0, tmp.getRoot());
        a = launch(null, null).get();
    }

    @After public void tearDown() { server.stop(); }

    /** Starts DlService as Robolectric starts the service that Dl.kick asked for. */
    private void startService() {
        // The assertion fails if nothing was asked for or another service was; the service is
        // created once and reused, so a later start acts as a new start command to a live service.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DlService.class.getName(), i.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(DlService.class, i).create();
        service.startCommand(0, 1);
    }

    private JSONObject entry(String id) throws Exception {
        JSONArray l = new JSONArray((String) bridge(a, "dlList"));
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("id").equals(id)) return l.getJSONObject(i);
        return null;
    }

    private JSONObject await(String id, String state) throws Exception {
        for (int i = 0; i < 300 && !state.equals(entry(id).getString("state")); i++) run(50);
        assertEquals(state, entry(id).getString("state"));
        return entry(id);
    }

    private static byte[] saved(JSONObject e) throws Exception {
        // work stores the finished file as a file: Uri from Uri.fromFile, whose path is the saved
        // file.
        return Files.readAllBytes(new File(Uri.parse(e.getString("file")).getPath()).toPath());
    }

    /** Acts once on the running download when it passes 30 %. */
    private void at30(final Runnable r) {
        final Dl.Listener page = Dl.listener;
        Dl.listener = new Dl.Listener() {
            boolean done;
            @Override public void onChange(String json) {
                page.onChange(json);
                // Matches an object with pct from 30 to 99 and state running, in either key order:
                // "pct":45, before "state":"running" matches, "pct":100 does not. done is set
                // before r runs, because a pause inside r saves the queue and so re-enters this
                // listener on the same worker thread.
                if (!done && json.matches(".*\"pct\":([3-9]\\d),.*\"state\":\"running\".*|.*\"state\":\"running\".*\"pct\":([3-9]\\d)[,}].*")) { done = true; r.run(); }
            }
        };
    }

    @Test public void j14_pageDownloadsTwoFilesWithProgress() throws Exception {
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        final int[] shown = {-1};
        final Dl.Listener page = Dl.listener;
        Dl.listener = new Dl.Listener() { @Override public void onChange(String json) {
            Notification n = shadowOf(nm).getNotification(41);
            if (n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100) shown[0] = n.extras.getInt(Notification.EXTRA_PROGRESS);
            page.onChange(json);
        }};
        // Both entries are queued before the service starts, so work takes them in list order, one
        // at a time.
        String one = (String) bridge(a, "dlAdd", "{\"url\":\"" + server.url("big.bin") + "\",\"title\":\"Big\"}");
        String two = (String) bridge(a, "dlAdd", "{\"url\":\"" + server.url("small.mp4") + "\",\"title\":\"Small\"}");
        assertEquals("queued", entry(two).getString("state"));
        startService();
        assertArrayEquals(big, saved(await(one, "done")));
        JSONObject e = await(two, "done");
        assertArrayEquals(small, saved(e));
        assertEquals("Small", e.getString("title"));
        assertEquals(100, e.getInt("pct"));
        assertTrue(shown[0] >= 0);
        run(100);
        // The page gets the queue as a JSON string argument, hence the escaped quotes around state
        // and done.
        assertTrue(page(a).getLastEvaluatedJavascript().startsWith("window.w4pDl&&window.w4pDl("));
        assertTrue(page(a).getLastEvaluatedJavascript().contains("\\\"state\\\":\\\"done\\\""));
    }

    @Test public void pauseThenResumeFinishesWhole() throws Exception {
        final String[] id = {null};
        at30(new Runnable() { public void run() { try { bridge(a, "dlPause", id[0]); } catch (Exception e) { throw new RuntimeException(e); } } });
        id[0] = (String) bridge(a, "dlAdd", "{\"url\":\"" + server.url("big.bin") + "\",\"title\":\"Big\"}");
        startService();
        await(id[0], "paused");
        // Once paused, Dl.fetch returns empty at its next chunk and work leaves the entry as it
        // is; this gives the worker time to close the partial file before its length is read.
        run(300);
        long part = new File(a.getFilesDir(), "dl/" + id[0] + ".bin").length();
        assertTrue(part > 0 && part < big.length);
        // Resuming queues the entry again and kicks, leaving a fresh intent; Dl.fetch then asks
        // for a Range from the partial file's length and appends on a 206 answer.
        bridge(a, "dlResume", id[0]);
        startService();
        assertArrayEquals(big, saved(await(id[0], "done")));
    }

    @Test public void deleteRemovesEntryAndFile() throws Exception {
        String id = (String) bridge(a, "dlAdd", "{\"url\":\"" + server.url("small.mp4") + "\",\"title\":\"S\"}");
        startService();
        File f = new File(Uri.parse(await(id, "done").getString("file")).getPath());
        assertTrue(f.exists());
        bridge(a, "dlDelete", id);
        assertEquals(null, entry(id));
        assertFalse(f.exists());
    }

    @Test public void holdLeavesEntryQueuedAndReleaseFinishesIt() throws Exception {
        // The hold leaves the entry running until Dl.fetch sees held at its next chunk and returns
        // "queued"; work writes that state back and its loop ends.
        at30(new Runnable() { public void run() { try { bridge(a, "dlHold", true); } catch (Exception e) { throw new RuntimeException(e); } } });
        String id = (String) bridge(a, "dlAdd", "{\"url\":\"" + server.url("big.bin") + "\",\"title\":\"Big\"}");
        startService();
        for (int i = 0; i < 300 && !Dl.holding(); i++) run(20);
        await(id, "queued");
        run(1000);
        assertEquals("queued", entry(id).getString("state"));
        bridge(a, "dlHold", false);
        startService();
        assertArrayEquals(big, saved(await(id, "done")));
    }

    @Test public void queueLeftRunningResumesAtStart() throws Exception {
        String id = (String) bridge(a, "dlAdd", "{\"url\":\"" + server.url("small.mp4") + "\"}");
        // Drops the intent from this add, so the one startService reads later must come from the
        // second launch.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        File f = new File(a.getFilesDir(), "dl.json");
        // Rewrites the saved state to running, as after a killed process; with the in-memory queue
        // cleared, Dl.q reads the file and turns running back into queued.
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace("queued", "running").getBytes());
        reset(Dl.class, "queue", null);
        launch(null, null);
        startService();
        assertArrayEquals(small, saved(await(id, "done")));
    }

    @Test public void jsonWithoutUrlAddsNothing() throws Exception {
        // Without a url Dl.add returns "" before saving or kicking, so the list stays empty and no
        // service is asked for.
        assertEquals("", bridge(a, "dlAdd", "{\"title\":\"No address\"}"));
        assertEquals("[]", bridge(a, "dlList"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
