package com.renmetro.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native download queue: the page's entries, kept in the app's storage, run one at a time by
 * DlService. States: queued, running, paused, done, failed.
 */
final class Dl {

    interface Listener { void onChange(String json); }

    /** Hears every change of the queue and a running download's progress (the page's w4pDl). */
    static volatile Listener listener;

    private static JSONArray queue;          // loaded on first use
    private static volatile boolean held = false;

    private Dl() {}

    private static File dir(Context c) { File d = new File(c.getFilesDir(), "dl"); d.mkdirs(); return d; }
    private static File store(Context c) { return new File(c.getFilesDir(), "dl.json"); }
    private static File file(Context c, JSONObject e) { return new File(dir(c), e.optString("id") + e.optString("ext")); }

    private static JSONArray q(Context c) {
        if (queue != null) return queue;
        queue = new JSONArray();
        try {
            byte[] b = java.nio.file.Files.readAllBytes(store(c).toPath());
            queue = new JSONArray(new String(b, "UTF-8"));
            // A download left running by a killed process goes on from where it was.
            for (int i = 0; i < queue.length(); i++)
                if ("running".equals(queue.getJSONObject(i).optString("state"))) queue.getJSONObject(i).put("state", "queued");
        } catch (Exception ignore) { }
        return queue;
    }

    private static JSONObject find(Context c, String id) {
        JSONArray a = q(c);
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
        return null;
    }

    /** Saves the queue and hands its JSON to the listener. */
    private static void changed(Context c) {
        String json;
        synchronized (Dl.class) {
            json = q(c).toString();
            try {
                File tmp = new File(c.getFilesDir(), "dl.json.tmp");
                OutputStream o = new FileOutputStream(tmp);
                try { o.write(json.getBytes("UTF-8")); } finally { o.close(); }
                tmp.renameTo(store(c));
            } catch (Exception ignore) { }
        }
        Listener l = listener;
        if (l != null) l.onChange(json);
    }

    static synchronized String list(Context c) { return q(c).toString(); }

    /** Queues what the page describes ({url, title, ...}); returns its id, or "" without a url. */
    static String add(Context c, String json) {
        String id;
        synchronized (Dl.class) {
            try {
                JSONObject e = new JSONObject(json);
                String url = e.optString("url", "");
                if (url.isEmpty()) return "";
                long n = System.currentTimeMillis();
                while (find(c, String.valueOf(n)) != null) n++;
                id = String.valueOf(n);
                String path = Uri.parse(url).getLastPathSegment();
                int dot = path == null ? -1 : path.lastIndexOf('.');
                e.put("id", id).put("title", e.optString("title", path == null ? url : path))
                 .put("ext", dot >= 0 && path.length() - dot <= 6 ? path.substring(dot) : "")
                 .put("state", "queued").put("pct", 0);
                q(c).put(e);
            } catch (Exception ex) { return ""; }
        }
        changed(c);
        kick(c);
        return id;
    }

    /** Stops a download and keeps what is saved. */
    static void pause(Context c, String id) { state(c, id, "paused", "queued", "running"); }

    /** Queues a paused or failed download again; it goes on from what is saved. */
    static void resume(Context c, String id) {
        if (state(c, id, "queued", "paused", "failed")) kick(c);
    }

    private static boolean state(Context c, String id, String to, String... from) {
        synchronized (Dl.class) {
            JSONObject e = find(c, id);
            if (e == null || !java.util.Arrays.asList(from).contains(e.optString("state"))) return false;
            try { e.put("state", to); } catch (Exception ignore) { }
        }
        changed(c);
        return true;
    }

    /** Stops a download and removes its entry and file. */
    static void delete(Context c, String id) {
        synchronized (Dl.class) {
            JSONArray a = q(c);
            for (int i = 0; i < a.length(); i++) {
                if (!a.optJSONObject(i).optString("id").equals(id)) continue;
                file(c, a.optJSONObject(i)).delete();
                a.remove(i);
                break;
            }
        }
        changed(c);
    }

    /** While held, the running download waits in the queue; release runs the queue again. */
    static void hold(Context c, boolean b) {
        held = b;
        if (!b) kick(c);
    }

    static boolean holding() { return held; }

    /** Starts DlService when something is queued and the queue isn't held. */
    static void kick(Context c) {
        if (held || !list(c).contains("\"state\":\"queued\"")) return;
        Intent i = new Intent(c, DlService.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    /** Runs queued downloads one at a time; returns when nothing is queued or the queue is held. */
    static void work(Context c, DlService s) {
        while (!held) {
            JSONObject e = null;
            synchronized (Dl.class) {
                JSONArray a = q(c);
                for (int i = 0; i < a.length() && e == null; i++)
                    if ("queued".equals(a.optJSONObject(i).optString("state"))) e = a.optJSONObject(i);
                if (e == null) return;
                try { e.put("state", "running"); } catch (Exception ignore) { }
            }
            changed(c);
            String end;
            try { end = fetch(c, s, e); }
            catch (Exception ex) { end = "failed"; try { e.put("error", String.valueOf(ex.getMessage())); } catch (Exception ignore) { } }
            synchronized (Dl.class) {
                if (find(c, e.optString("id")) != e) { file(c, e).delete(); continue; }  // deleted meanwhile
                if (!"running".equals(e.optString("state"))) continue;                   // paused meanwhile
                try {
                    e.put("state", end);
                    if ("done".equals(end)) e.put("pct", 100).put("file", Uri.fromFile(file(c, e)).toString());
                } catch (Exception ignore) { }
            }
            changed(c);
        }
    }

    /** Downloads one entry: "done", "queued" when held, "" when paused or deleted meanwhile. */
    private static String fetch(Context c, DlService s, JSONObject e) throws Exception {
        File f = file(c, e);
        String title = e.optString("title");
        long have = f.length();
        HttpURLConnection h = (HttpURLConnection) new URL(e.getString("url")).openConnection();
        h.setConnectTimeout(15000); h.setReadTimeout(30000);
        h.setRequestProperty("User-Agent", "web4player-app");
        if (have > 0) h.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = h.getResponseCode();
            if (code == 200) have = 0;                       // no range: from the start
            else if (code != 206) throw new Exception("HTTP " + code);
            long len = h.getContentLengthLong();
            long total = len > 0 ? have + len : -1;
            InputStream in = h.getInputStream();
            OutputStream out = new FileOutputStream(f, have > 0);
            try {
                byte[] b = new byte[65536]; int r, last = -1;
                while ((r = in.read(b)) > 0) {
                    out.write(b, 0, r); have += r;
                    synchronized (Dl.class) {
                        if (find(c, e.optString("id")) != e || !"running".equals(e.optString("state"))) return "";
                        if (held) return "queued";
                    }
                    int pct = total > 0 ? (int) (have * 100 / total) : 0;
                    if (pct != last) {
                        last = pct;
                        synchronized (Dl.class) { e.put("pct", pct).put("size", have); }
                        if (s != null) s.progress(title, pct);
                        changed(c);
                    }
                }
            } finally { out.close(); in.close(); }
            if (total > 0 && have < total) throw new Exception("cut off");
            if (s != null) s.progress(title, 100);
            return "done";
        } finally { h.disconnect(); }
    }
}
