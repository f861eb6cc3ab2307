package com.renmetro.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Page engine: serve a saved copy of the player page if we have one, refresh it
 * in the background, and serve two small player libraries from the APK instead of
 * their CDN.
 */
final class PlayerCache {

    private PlayerCache() {}

    private static final long DAY = 86400000L;
    private static volatile boolean busy;

    private static File saved(Context c) { return new File(c.getFilesDir(), "player.html"); }

    /** Serve a request locally - saved or bundled page for the start URL, bundled library from cdn.jsdelivr.net. */
    static WebResourceResponse intercept(Context c, WebResourceRequest r, String startUrl) {
        try {
            // Only GET is served locally; every other method goes to the network.
            if (!"GET".equalsIgnoreCase(r.getMethod())) return null;
            Uri u = r.getUrl();
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            String path = u.getPath() == null ? "/" : u.getPath();

            // bundled player libraries (only those exact jsdelivr files)
            if (host.equals("cdn.jsdelivr.net")) {
                String asset = null;
                if (path.contains("/hls.js@1.5.15/") && path.endsWith("/hls.min.js")) asset = "hls.min.js";
                else if (path.contains("/mpegts.js@1.7.3/") && path.endsWith("/mpegts.js")) asset = "mpegts.js";
                if (asset == null) return null;
                // If the asset cannot be opened, the catch below returns null and the library is
                // fetched from its CDN.
                return reply("application/javascript", c.getAssets().open(asset));
            }

            // Only main-frame loads of the start host's root or /index.html get the local page.
            if (!r.isForMainFrame()) return null;
            Uri start = Uri.parse(startUrl);
            if (start.getHost() == null || !host.equals(start.getHost().toLowerCase())) return null;
            if (!(path.equals("/") || path.equals("") || path.equals("/index.html"))) return null;

            File f = saved(c);
            // A saved copy is used only above 50000 bytes. A missing file reports length 0, so the
            // bundled asset page is served until a refresh has written a full page.
            InputStream in = f.length() > 50000 ? new FileInputStream(f) : c.getAssets().open("player.html");
            return reply("text/html", in);
        } catch (Exception e) { return null; }
    }

    private static WebResourceResponse reply(String mime, InputStream in) {
        WebResourceResponse r = new WebResourceResponse(mime, "utf-8", in);
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        h.put("Access-Control-Allow-Origin", "*");
        r.setResponseHeaders(h);
        return r;
    }

    /** Refresh the saved page in the background, at most once a minute unless forced. */
    static void refresh(Context c, final String startUrl, final boolean force) {
        final Context app = c.getApplicationContext();
        final SharedPreferences p = Updater.prefs(app);
        // Skipped while a refresh is running, or within 60000 ms of the last successful save
        // unless forced.
        if (busy || (!force && System.currentTimeMillis() - p.getLong("pc_at", 0) < 60000L)) return;
        busy = true;
        new Thread(new Runnable() { public void run() {
            try {
                byte[] b = Updater.get(startUrl, 4194304);
                String tail = new String(b, Math.max(0, b.length - 400), Math.min(400, b.length), "UTF-8");
                // The page is accepted only at 100000 bytes or more with "</html>" in its last 400
                // bytes. For a 150000-byte body, the tail checked is bytes 149600 to 149999. A
                // cut-off or error page never replaces the saved copy.
                if (b.length < 100000 || !tail.contains("</html>")) throw new Exception("not the player page");
                File tmp = new File(app.getFilesDir(), "player.html.tmp");
                FileOutputStream os = new FileOutputStream(tmp);
                try { os.write(b); os.getFD().sync(); } finally { os.close(); }
                // The file is written to a temp file and renamed, so intercept opens either the
                // old or the new whole file and never a half-written one.
                if (!tmp.renameTo(saved(app))) throw new Exception("rename");
                // The timestamp is set only after a successful save, so a failed attempt can be
                // retried without the one-minute wait.
                p.edit().putLong("pc_at", System.currentTimeMillis()).apply();
            } catch (Exception ignore) { }
            finally { busy = false; }
        }}).start();
    }

    /** True on devices the system marks as low-RAM or with less than 1300 MB of total memory. */
    static boolean lowRam(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // 1300 MB is 1300 * 1024 * 1024 = 1363148800 bytes. The product is computed as a long.
            return am.isLowRamDevice() || mi.totalMem < (long) 1300 * 1024 * 1024;
        } catch (Exception e) { return false; }
    }
}
