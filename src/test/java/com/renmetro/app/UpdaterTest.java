/*
 * Robolectric tests for Updater, which reads version JSON from StubServer (primary version.json,
 * plus a mirror path that is never written), stores its "cfg" values in prefs, and offers newer
 * builds. An offer first goes to the page as a w4pUpdate script, and a native dialog follows once
 * the script's callback returns "0". Installs are followed from the permission prompt through the
 * download progress dialog to PackageInstaller status intents delivered to MainActivity. setUp
 * clears Updater's static avail and committed fields so one test's offer or commit cannot carry
 * into the next.
 */
package com.renmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before public void setUp() throws Exception {
        reset(Updater.class, "avail", null);
        reset(Updater.class, "committed", false);
        server = new StubServer(0, tmp.getRoot());
        Updater.VERSION_URLS[0] = server.url("version.json");
        Updater.VERSION_URLS[1] = server.url("mirror/version.json");
        // The APK body is 300000 zero bytes. Only its length matters, giving the download a size
        // to run the progress bar to 100.
        Files.write(tmp.newFile("app.apk").toPath(), new byte[300_000]);
    }

    @After public void tearDown() { server.stop(); }

    private void version(String json) throws Exception {
        Files.write(new File(tmp.getRoot(), "version.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Runs up to 100 × 50 ms until more than `shown` dialogs have appeared, then returns the
     * latest dialog, which may be an old one if none appeared.
     */
    private static AlertDialog awaitDialog(int shown) {
        for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().size() <= shown; i++) run(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper lets anything the click posts run before the next assertion.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Code 2 is newer than the installed build, which reports "my":1, so the page is sent a
     * w4pUpdate script. The cfg values are written to prefs as soon as the version file is read.
     */
    @Test public void j12_newerVersionGoesToPageThenNativeOfferAndLaterHoldsADay() throws Exception {
        version("{\"code\":2,\"name\":\"1.1\",\"notes\":\"Faster\",\"apk\":\"" + server.url("app.apk")
                + "\",\"cfg\":{\"start\":\"" + server.url("site/") + "\",\"orient\":\"any\"}}");
        ActivityController<MainActivity> c = launch(null, null);
        MainActivity a = c.get();
        for (int i = 0; i < 100 && !String.valueOf(page(a).getLastEvaluatedJavascript()).contains("w4pUpdate"); i++) run(50);
        assertTrue(page(a).getLastEvaluatedJavascript().startsWith("(window.w4pUpdate?(window.w4pUpdate(\"{"));
        assertEquals(server.url("site/"), Updater.prefs(a).getString("start", null));
        assertEquals("any", Updater.prefs(a).getString("orient", null));
        assertTrue(((String) bridge(a, "updateInfo")).contains("\"my\":1"));

        // After 25 s of looper time, the script callback is answered with "0", and the native
        // offer dialog then appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available — 1.1", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Faster"));
        click(d, DialogInterface.BUTTON_NEGATIVE);
        // "Later" stores the offered code as later_code.
        assertEquals(2, Updater.prefs(a).getInt("later_code", 0));

        int shown = ShadowDialog.getShownDialogs().size();
        // Clearing "checked" and resuming forces a new check. The page is offered the update
        // again, but after "0" no new dialog is shown while later_code matches.
        Updater.prefs(a).edit().putLong("checked", 0).commit();
        c.pause().resume();
        for (int i = 0; i < 100 && !page(a).getLastEvaluatedJavascript().contains("w4pUpdate"); i++) run(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A forced update shows a dialog that cannot be cancelled and has its negative button hidden.
     */
    @Test public void forcedUpdateAsksInstallPermissionDownloadsAndCommits() throws Exception {
        version("{\"code\":3,\"name\":\"2.0\",\"force\":true,\"apk\":\"" + server.url("app.apk") + "\"}");
        ActivityController<MainActivity> c = launch(null, null);
        MainActivity a = c.get();
        AlertDialog d = awaitDialog(0);
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(d, DialogInterface.BUTTON_POSITIVE);

        // Without install permission, accepting opens a prompt, and its positive button starts the
        // unknown-sources settings screen for this package.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("One-time permission", shadowOf(ask).getTitle().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.renmetro.app", settings.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, resuming starts the download. The loop waits for the
        // progress dialog to close at 100.
        c.pause().resume();
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && pd.isShowing(); i++) run(50);
        assertEquals(100, pd.getProgress());
        // The install session's status is sent as an ACTION_STATUS intent aimed at MainActivity.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Updater.ACTION_STATUS, status.getAction());
        assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
        // Neither the success status nor a later failure status may produce a toast here.
        c.newIntent(new Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        c.newIntent(new Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test public void installerAsksUserThenReports() throws Exception {
        version("{\"code\":3,\"name\":\"2.0\",\"apk\":\"" + server.url("app.apk") + "\"}");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> c = launch(null, null);
        MainActivity a = c.get();
        // The app waits until the check has filled Updater.avail, then starts the install from the
        // page bridge with updateNow.
        for (int i = 0; i < 100 && Updater.avail == null; i++) run(50);
        bridge(a, "updateNow");
        run(500);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) run(50);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status must start the confirm intent carried in EXTRA_INTENT.
        c.newIntent(new Intent(Updater.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a).getNextStartedActivity().getAction());
        // A failure status shows its message in a toast.
        c.newIntent(new Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Update failed: no space", ShadowToast.getTextOfLatestToast());
    }

    @Test public void checkUpdateToastsLatestOrNoAnswer() throws Exception {
        // Code 1 equals the installed version, so a toast reports it as the latest version. The
        // ftp start address in cfg is not stored, and orient reads "landscape".
        version("{\"code\":1,\"cfg\":{\"start\":\"ftp://bad\"}}");
        MainActivity a = launch("http://127.0.0.1:9/", null).get();
        bridge(a, "checkUpdate");
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) run(50);
        assertEquals("You have the latest version (1.0)", ShadowToast.getTextOfLatestToast());
        assertEquals(null, Updater.prefs(a).getString("start", null));
        assertEquals("landscape", Updater.prefs(a).getString("orient", null));

        ShadowToast.reset();
        // With the server stopped, both the primary and mirror addresses fail, and the test waits
        // up to 10 s for the connection-error toast.
        server.stop();
        bridge(a, "checkUpdate");
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) run(50);
        assertEquals("Could not check for updates. Check your internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
