/*
 * Fetches a JSON manifest from a list of mirror URLs on a background thread, saves its server
 * config and compares its code with the installed versionCode. A newer offer is cached in avail
 * and then either shown as a native dialog by offer or handed to MainActivity.onUpdate. Installing
 * goes through start, which first needs the unknown-sources permission and parks the manifest in
 * pending until resume runs. It then streams the APK into a PackageInstaller session on a worker
 * thread while posting progress to the main thread. The installer's result comes back as an intent
 * for onStatus, which acts only while the static committed flag set in install is true.
 */
package com.renmetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

// Self-update for the wrapper app: fetch version.json, and if a newer APK exists install it
// in place via PackageInstaller.
public class Updater {
    /**
     * Volatile because the check thread writes it and the main thread reads it in offerOld and
     * startAvail; it holds the whole manifest, including the added "my" field.
     */
    static volatile JSONObject avail; // newest version offer
    /**
     * Action put on the status intent that install sends to MainActivity, marking it as an
     * installer result.
     */
    static final String ACTION_STATUS = "com.renmetro.app.INSTALL_STATUS";
    /**
     * Private preferences file holding checked, later_code, later_at, start and orient.
     */
    static final String PREFS = "w4p_app";
    /** Manifest URLs, tried in order. */
    static final String[] VERSION_URLS = {
        "https://updates.example/app/version.json",
        "https://mirror.updates.example/app/version.json",
    };

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Returns an empty string when the package info can't be read; it is only used in the
     * up-to-date toast.
     */
    static String versionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }
    /**
     * Returns 0 on failure, so any manifest code above 0 then counts as newer.
     */
    static int myCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    private final Activity act;
    /**
     * Bound to the main looper; worker threads post every dialog, toast and progress update
     * through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set by start before the download and cleared in the runnable it posts when done; offer and
     * startAvail do nothing while it is true.
     */
    private boolean busy = false;
    /**
     * Static, so every Updater instance shares the same flag.
     */
    private volatile static boolean committed = false; // only our own install result gets the toast
    /**
     * Set in start when install permission is missing; cleared by resume or by the Later button of
     * the permission dialog.
     */
    private JSONObject pending; // update waiting for the one-time unknown-sources consent

    // UI language follows the system locale.
    private String t(String en, String de, String fr) {
        // Matches only the language code, so any other language, such as "es", gets the English
        // text.
        String l = Locale.getDefault().getLanguage();
        return "de".equals(l) ? de : "fr".equals(l) ? fr : en;
    }

    Updater(Activity a) { act = a; }

    /** Check now; unless auto is set, checks are throttled to one HTTP request per 20 min. */
    void check(boolean auto) { check(auto, false); }

    /** manual = asked for by the user: clears a stored "later" and reports the result by toast. */
    void check(boolean auto, boolean manual) {
        // The timestamp is stored before the network work, so failed checks also count; e.g. last
        // check at 10:00, a non-auto call at 10:15 returns, one at 10:21 proceeds.
        SharedPreferences p = prefs(act);
        long now = System.currentTimeMillis();
        if (!auto && now - p.getLong("checked", 0) < 20 * 60_000L) return;
        p.edit().putLong("checked", now).apply();
        new Thread(new Runnable() { public void run() {
            // Each mirror in turn; any failure moves on to the next one.
            for (String u : VERSION_URLS) {
                try {
                    // get caps the body at 65536 bytes; a larger body, a bad status or invalid
                    // JSON all throw and move on to the next mirror.
                    final JSONObject j = new JSONObject(new String(get(u, 65536), "UTF-8"));
                    // Config is saved before the version comparison, so it applies even when no
                    // update is offered.
                    saveCfg(j.optJSONObject("cfg"));
                    final int code = j.optInt("code", 0);
                    // An equal code counts as up to date; only a manual check reports it.
                    if (code <= myCode(act)) {
                        if (manual) ui.post(new Runnable() { public void run() { Toast.makeText(act, t("You have the latest version", "Du hast die neueste Version", "Vous avez la dernière version") + " (" + versionName(act) + ")", Toast.LENGTH_LONG).show(); } });
                        return;
                    }
                    // Non-forced offers are handed to MainActivity; otherwise a native dialog is shown.
                    if (manual) prefs(act).edit().remove("later_code").apply(); // they ASK, so "later" ends here
                    // Adds the installed code under "my" to the manifest passed on to offer or
                    // MainActivity.
                    try { j.put("my", myCode(act)); } catch (Exception ignore) {}
                    avail = j; // offerOld/startAvail use this exact object
                    ui.post(new Runnable() { public void run() {
                        // Forced offers, and hosts that are not MainActivity, get the native
                        // dialog; MainActivity otherwise receives the manifest as a JSON string.
                        if (j.optBoolean("force", false) || !(act instanceof MainActivity)) offer(j, code);
                        else ((MainActivity) act).onUpdate(j.toString(), code);
                    } });
                    return;
                } catch (Exception e) { } // next mirror
            }
            // Reached only after every mirror has failed.
            if (manual) ui.post(new Runnable() { public void run() { Toast.makeText(act, t("Could not check for updates. Check your internet connection.", "Update-Prüfung nicht möglich. Prüfe deine Internetverbindung.", "Impossible de vérifier les mises à jour. Vérifiez votre connexion."), Toast.LENGTH_LONG).show(); } });
        } }).start();
    }

    private void saveCfg(JSONObject cfg) { // server-sent config: start address and orientation
        if (cfg == null) return;
        SharedPreferences.Editor e = prefs(act).edit();
        String start = cfg.optString("start", "");
        if (start.startsWith("http://") || start.startsWith("https://")) e.putString("start", start);
        else e.remove("start"); // absent/invalid → cleared
        e.putString("orient", cfg.optString("orient", "landscape"));
        e.apply();
    }

    private void offer(final JSONObject j, final int code) {
        // Skips when the activity is finishing, since a dialog cannot be shown on it, or when a
        // download is running.
        if (act.isFinishing() || busy) return;
        final SharedPreferences p = prefs(act);
        boolean force = j.optBoolean("force", false);
        // E.g. code 42 declined at time T stays silent until T plus 24 hours; code 43 or a forced
        // offer is shown at once.
        if (!force && p.getInt("later_code", 0) == code // already declined this version — once a day
                && System.currentTimeMillis() - p.getLong("later_at", 0) < 86400_000L) return;
        String notes = j.optString("notes", "");
        AlertDialog.Builder b = new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(t("Update available", "Update verfügbar", "Mise à jour disponible") + " — " + j.optString("name", ""))
            .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                + t("Your lines and favorites are kept.", "Deine Zugänge und Favoriten bleiben erhalten.", "Vos accès et favoris sont conservés."))
            .setCancelable(!force) // forced ones can only be closed by updating
            .setPositiveButton(t("Update now", "Jetzt aktualisieren", "Mettre à jour"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface di, int w) { start(j); } });
        // Stores the code and time that the suppression check above reads.
        if (!force) b.setNegativeButton(t("Later", "Später", "Plus tard"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface di, int w) { p.edit().putInt("later_code", code).putLong("later_at", System.currentTimeMillis()).apply(); } });
        b.show();
    }

    // Re-offers the cached manifest under the given code.
    void offerOld(int code) { if (avail != null) offer(avail, code); }
    /**
     * Does nothing while a download runs or before any manifest has been cached.
     */
    void startAvail() { JSONObject j = avail; if (j != null && !busy) start(j); }

    void resume() { // install permission granted meanwhile? then go
        // pending is cleared before start so a second resume cannot start twice; start sets it
        // again if permission is still missing.
        if (pending != null && canInstall()) { JSONObject j = pending; pending = null; start(j); }
    }
    private boolean canInstall() {
        // Below API 26 there is no per-app install permission to ask for, so installing is treated
        // as allowed.
        return Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls();
    }

    private void start(final JSONObject j) {
        if (!canInstall()) {
            // Install permission missing: ask once and keep the update for resume().
            pending = j;
            new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(t("One-time permission", "Einmalige Erlaubnis", "Autorisation unique"))
                .setMessage(t("Android asks you to allow web4player to install its updates. Turn on \"Allow from this source\", then press Back.", "Android fragt, ob web4player seine Updates installieren darf. Schalte „Aus dieser Quelle zulassen“ ein und drücke dann Zurück.", "Android demande d'autoriser web4player à installer ses mises à jour. Activez « Autoriser cette source », puis appuyez sur Retour."))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Opens the per-app unknown-sources screen; if that fails, the general
                    // security settings are tried instead.
                    try { act.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName()))); }
                    catch (Exception ex) { try { act.startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception e) {} }
                } })
                .setNegativeButton(t("Later", "Später", "Plus tard"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { pending = null; } })
                .show();
            return;
        }
        busy = true;
        final ProgressDialog pd = new ProgressDialog(act, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        pd.setTitle(t("Downloading update…", "Update wird geladen…", "Téléchargement…"));
        // Not cancelable, so the dialog stays until the posted runnable dismisses it.
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); pd.setMax(100); pd.setCancelable(false);
        pd.show();
        new Thread(new Runnable() { public void run() {
            String err = null;
            try {
                // getString throws if "apk" is absent, which also leads to the apk2 fallback; err
                // then holds the apk2 error, or the first error when there is no apk2.
                install(j.getString("apk"), pd);
            } catch (Exception e) {
                // Fall back to the second APK URL, if any.
                String apk2 = j.optString("apk2", "");
                if (!apk2.isEmpty()) { try { install(apk2, pd); err = null; } catch (Exception e2) { err = e2.getMessage(); } }
                else err = e.getMessage();
            }
            final String fe = err;
            ui.post(new Runnable() { public void run() {
                // Dismissal is wrapped because the activity may have gone away during the
                // download.
                busy = false; try { pd.dismiss(); } catch (Exception e) {}
                // A successful commit shows nothing here; the final outcome arrives later through
                // onStatus.
                if (fe != null) Toast.makeText(act, t("Update failed: ", "Update fehlgeschlagen: ", "Échec de la mise à jour : ") + fe, Toast.LENGTH_LONG).show();
            } });
        } }).start();
    }

    private void install(String apkUrl, final ProgressDialog pd) throws Exception {
        HttpURLConnection c = open(apkUrl); // before the session, so a refused download leaves none
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        // A full install for this app's own package name, replacing the installed version.
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(act.getPackageName());
        final int id = pi.createSession(sp);
        PackageInstaller.Session s = pi.openSession(id);
        try {
            // getContentLength gives -1 when the length is unknown; the session size is then -1
            // and no progress is posted.
            long total = c.getContentLength();
            InputStream in = c.getInputStream();
            OutputStream out = s.openWrite("web4player.apk", 0, total > 0 ? total : -1);
            byte[] b = new byte[65536]; long done = 0; int last = -1, r;
            while ((r = in.read(b)) > 0) {
                out.write(b, 0, r); done += r;
                // E.g. total 2,000,000 and done 655,360 gives 32; a post is made only when the
                // percent changes, and reaching 100 switches the title to the installing text.
                if (total > 0) { final int pct = (int) (done * 100 / total); if (pct != last) { last = pct; ui.post(new Runnable() { public void run() { pd.setProgress(pct); if (pct >= 100) pd.setTitle(t("Installing… the app will restart", "Wird installiert… die App startet neu", "Installation… l'application va redémarrer")); } }); } }
            }
            // fsync flushes the written bytes to the session before the streams close and the
            // session is committed.
            s.fsync(out); out.close(); in.close();
            // Result comes back to MainActivity; FLAG_MUTABLE lets the package installer
            // attach its status extras to the intent (Android 12+).
            Intent i = new Intent(act, MainActivity.class).setAction(ACTION_STATUS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The session id as request code keeps each session's PendingIntent separate.
            PendingIntent status = PendingIntent.getActivity(act, id, i, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            committed = true; // from here on status intents are ours
            s.commit(status.getIntentSender());
        } catch (Exception e) {
            // Discards the partly written session on any failure, then rethrows so start can try
            // apk2 or report the error.
            s.abandon(); throw e;
        } finally { s.close(); c.disconnect(); }
    }

    /** Handles the installer's status intent. */
    void onStatus(Intent i) {
        if (!committed) return; // not from our own commit
        // A missing status extra counts as a failure.
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // Only confirmation intents with a package-manager action are launched; others are
            // dropped and committed stays set.
            if (conf == null || conf.getAction() == null
                    || !conf.getAction().startsWith("android.content.pm.action.")) return;
            try { act.startActivity(conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) {}
            return; // keep committed: the final status follows
        }
        // Any final status ends this install, so later status intents are ignored until the next
        // commit.
        committed = false;
        if (st == PackageInstaller.STATUS_SUCCESS) return;
        // A user cancel gets no toast.
        if (st == PackageInstaller.STATUS_FAILURE_ABORTED) return; // user cancelled
        String m = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Toast.makeText(act, t("Update failed", "Update fehlgeschlagen", "Échec de la mise à jour") + (m != null ? ": " + m : ""), Toast.LENGTH_LONG).show();
    }

    // ---- HTTP ----
    private static HttpURLConnection open(String u) throws Exception {
        // Redirects are followed by hand, resolving a relative Location against the current URL;
        // at most 4 are followed, and a fifth redirect throws.
        for (int i = 0; i < 5; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "web4player-app");
            c.setRequestProperty("Cache-Control", "no-cache");
            int h = c.getResponseCode();
            // A 3xx without a Location header falls through to the non-200 error below.
            if (h >= 300 && h < 400 && c.getHeaderField("Location") != null) {
                u = new URL(new URL(u), c.getHeaderField("Location")).toString(); c.disconnect(); continue;
            }
            // Only 200 is accepted; 204 or 206, for instance, also throw.
            if (h != 200) { c.disconnect(); throw new Exception("HTTP " + h); }
            return c;
        }
        throw new Exception("too many redirects");
    }
    /**
     * Reads the whole body into memory and returns it as bytes for the caller to decode.
     */
    static byte[] get(String u, int max) throws Exception {
        HttpURLConnection c = open(u);
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int r;
            // The size is checked after each chunk, so with max 65536 a body of exactly 65536
            // bytes passes and 65537 throws.
            while ((r = in.read(b)) > 0) { o.write(b, 0, r); if (o.size() > max) throw new Exception("too big"); }
            return o.toByteArray();
        } finally { c.disconnect(); }
    }
}
