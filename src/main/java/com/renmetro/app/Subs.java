/*
 * Subs reads the "sub" object of a home JSON into a Cfg, builds the native subtitle menus as
 * AlertDialogs and reports the user's choices through a Done callback. Cloud searches run on a new
 * thread through Updater.get, and their results come back to the UI thread, where they replace the
 * url list in the caller's State. That State outlives a single menu, so "Try another" can cycle
 * through earlier matches. download turns a chosen url, or the "local" marker, into a file the
 * player can load.
 */
package com.renmetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-side subtitle search and download, and the native subtitle menu.
 */
final class Subs {

    /**
     * Settings for one title: the server endpoint and query values, plus the menu labels. Every
     * field starts with a default, so a Cfg is usable even when parse finds nothing.
     */
    static final class Cfg {
        String api = "", dev = "", ln = "", langs = "AR,FR,EN", sz = "m", col = "w";
        String type = "movie", name = "", year = "", s = "", e = "", tmdb = "";
        String autoU = "", autoL = "", autoLang = "";
        String local = "";   // path of the local subtitle file, "" = none

        /**
         * Label defaults, each replaced by parse only when the "t" object has the matching key.
         */
        String tTitle = "Subtitles", tOff = "Turn off", tNone = "No subtitles found for this title.";
        String tFail = "Could not load subtitles.", tSearch = "Searching\u2026", tBtn = "Subtitles";
        String tOther = "Other language\u2026", tTry = "Wrong subtitle? Try another";
        String tNa = "not available for this title", tLook = "Size and colour";
        String tTiming = "Subtitle timing", tOffW = "Off", tLimit = "Subtitles are not available right now. Try again later.";
        String tSzS = "Small", tSzM = "Medium", tSzL = "Large", tColW = "White", tColY = "Yellow";

        /**
         * Cloud search and download need both an endpoint and a title name; any() widens this to
         * allow a local file alone.
         */
        boolean ok() { return !api.isEmpty() && !name.isEmpty(); }
        /** Something to show in the subtitle menu: the cloud, the local file, or both. */
        boolean any() { return ok() || !local.isEmpty(); }

        /**
         * Builds the download request: a=get, u, lang (null is sent as empty) and dev always, ln
         * only when set, s and e only for type "tv". For example, a tv title with s "2" and e ""
         * adds s=2 but no e.
         */
        String fileUrl(String fileUrl, String lang) {
            Uri.Builder b = Uri.parse(api).buildUpon().appendQueryParameter("a", "get")
                    .appendQueryParameter("u", fileUrl).appendQueryParameter("lang", lang == null ? "" : lang)
                    .appendQueryParameter("dev", dev);
            if (!ln.isEmpty()) b.appendQueryParameter("ln", ln);
            // season and episode for TV
            if ("tv".equals(type)) {
                if (!s.isEmpty()) b.appendQueryParameter("s", s);
                if (!e.isEmpty()) b.appendQueryParameter("e", e);
            }
            return b.build().toString();
        }
        /**
         * The language is sent upper-cased, so "fr" becomes langs=FR. year, tmdb and ln are added
         * only when non-empty, and season and episode only for tv. A null lang would throw here,
         * which is why pick rejects it first.
         */
        String searchUrl(String lang) {
            Uri.Builder b = Uri.parse(api).buildUpon().appendQueryParameter("a", "search")
                    .appendQueryParameter("name", name).appendQueryParameter("type", type)
                    .appendQueryParameter("langs", lang.toUpperCase(Locale.US)).appendQueryParameter("dev", dev);
            if (!ln.isEmpty()) b.appendQueryParameter("ln", ln);
            if (!year.isEmpty()) b.appendQueryParameter("year", year);
            if (!tmdb.isEmpty()) b.appendQueryParameter("tmdb", tmdb);
            if ("tv".equals(type)) {
                if (!s.isEmpty()) b.appendQueryParameter("s", s);
                if (!e.isEmpty()) b.appendQueryParameter("e", e);
            }
            return b.build().toString();
        }
    }

    /**
     * Language code and native name pairs. Their order is the order of the "other language" list,
     * and langName looks names up here.
     */
    static final String[][] LANGS = {
        {"ar","العربية"},{"fr","Français"},{"en","English"},{"es","Español"},{"de","Deutsch"},{"it","Italiano"},
        {"tr","Türkçe"},{"nl","Nederlands"},{"pt","Português"},{"ru","Русский"},{"fa","فارسی"},{"pl","Polski"},
        {"ro","Română"},{"el","Ελληνικά"},{"sv","Svenska"},{"da","Dansk"},{"id","Indonesia"},{"hi","हिन्दी"},
        {"ur","اردو"},{"sq","Shqip"},{"bg","Български"},{"hr","Hrvatski"},{"sr","Srpski"},{"he","עברית"}};
    /**
     * Lower-cases the code and returns its native name, or the code upper-cased when it is not
     * listed. "FR" gives Français, "xx" gives "XX", and null gives "".
     */
    static String langName(String c) {
        String k = c == null ? "" : c.toLowerCase(Locale.US);
        for (String[] l : LANGS) if (l[0].equals(k)) return l[1];
        return k.toUpperCase(Locale.US);
    }

    private Subs() {}

    /**
     * Any missing key keeps its default. Because one catch wraps the whole block, an exception
     * partway through returns a Cfg holding whatever was set before it.
     */
    static Cfg parse(JSONObject home) {
        Cfg c = new Cfg();
        try {
            JSONObject s = home.optJSONObject("sub");
            if (s == null) return c;
            c.api = s.optString("api", ""); c.dev = s.optString("dev", ""); c.ln = s.optString("ln", "");
            c.langs = s.optString("langs", c.langs); c.sz = s.optString("sz", "m"); c.col = s.optString("col", "w");
            c.local = s.optString("local", ""); c.autoLang = s.optString("autoLang", "");
            JSONObject q = s.optJSONObject("q");
            if (q != null) { c.type = q.optString("type", "movie"); c.name = q.optString("name", "");
                c.year = q.optString("year", ""); c.s = q.optString("s", ""); c.e = q.optString("e", ""); c.tmdb = q.optString("tmdb", ""); }
            JSONObject a = s.optJSONObject("auto");
            if (a != null) { c.autoU = a.optString("u", ""); c.autoL = a.optString("l", ""); }
            // The JSON keys differ from the field names in places, for example "tryit" fills tTry
            // and "offw" fills tOffW.
            JSONObject t = s.optJSONObject("t");
            if (t != null) {
                c.tTitle = t.optString("title", c.tTitle); c.tOff = t.optString("off", c.tOff);
                c.tNone = t.optString("none", c.tNone); c.tFail = t.optString("fail", c.tFail);
                c.tSearch = t.optString("search", c.tSearch); c.tBtn = t.optString("btn", c.tBtn);
                c.tOther = t.optString("other", c.tOther); c.tTry = t.optString("tryit", c.tTry);
                c.tNa = t.optString("na", c.tNa); c.tLook = t.optString("look", c.tLook);
                c.tTiming = t.optString("timing", c.tTiming); c.tOffW = t.optString("offw", c.tOffW);
                c.tLimit = t.optString("limit", c.tLimit);
                c.tSzS = t.optString("szs", c.tSzS); c.tSzM = t.optString("szm", c.tSzM); c.tSzL = t.optString("szl", c.tSzL);
                c.tColW = t.optString("colw", c.tColW); c.tColY = t.optString("coly", c.tColY);
            }
        } catch (Exception ignore) { }
        return c;
    }

    /**
     * Callbacks the menus use to act on the player. onSub from pick is posted to the UI thread,
     * and the dialog handlers already run there.
     */
    interface Done {
        /** Switch the on-screen subtitle to this URL and language. */
        void onSub(String fileUrl, String lang);
        void onOff();
        void onLook(String nsz, String ncol);
        void onDelay(long deltaMs);
        boolean canDelay();
    }

    /** State kept per play: which urls are cycled by "Try another". */
    static final class State { final ArrayList<String> urls = new ArrayList<>(); String lang = ""; int idx = 0; }

    /**
     * items and acts are parallel lists: the row index the dialog reports selects the action code
     * at the same index. adv is true when a subtitle is showing. It moves the ● mark from "off" to
     * the current language and adds the timing rows and "Try another".
     */
    static void open(final Activity act, final Cfg cfg, final State st, final boolean adv, final Done done) {
        if (cfg == null || !cfg.any() || act.isFinishing()) return;
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> acts = new ArrayList<>();
        items.add(cfg.tOffW + (adv ? "" : "   ●")); acts.add("off");
        // local subtitle file, if any
        if (!cfg.local.isEmpty()) {
            // The local row is labelled with the automatic subtitle's language, cfg.autoL.
            items.add(langName(cfg.autoL) + (adv && "local".equals(st.lang) ? "   ●" : ""));
            acts.add("local");
        }
        if (cfg.ok()) {
            // Empty entries are skipped, so "AR,,FR" gives two rows.
            for (String l : cfg.langs.split(",")) {
                final String k = l.trim().toLowerCase(Locale.US); if (k.isEmpty()) continue;
                items.add(langName(k) + (adv && k.equals(st.lang) ? "   ●" : ""));
                acts.add("l:" + k);
            }
            items.add(cfg.tOther); acts.add("other");
            // "Try another" needs an active cloud language; the local file has nothing to cycle
            // through.
            if (adv && !st.lang.isEmpty() && !"local".equals(st.lang)) { items.add(cfg.tTry); acts.add("next"); }
        }
        if (adv) {
            if (done.canDelay()) {
                items.add(cfg.tTiming + "   − 0.5 s"); acts.add("tm-");
                items.add(cfg.tTiming + "   + 0.5 s"); acts.add("tm+");
            }
        }
        items.add(cfg.tLook); acts.add("look");
        new AlertDialog.Builder(act).setTitle(cfg.tTitle)
            .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String a = acts.get(w);
                    if ("off".equals(a)) done.onOff();
                    else if ("local".equals(a)) { st.lang = "local"; done.onSub("local", cfg.autoL); }
                    else if (a.startsWith("l:")) pick(act, cfg, st, a.substring(2), 0, done);
                    else if ("other".equals(a)) other(act, cfg, st, done);
                    else if ("next".equals(a)) {
                        // With several matches the index wraps, so 3 urls at idx 2 go to idx 0.
                        // With one match or none, the server is searched again with skip 1.
                        if (st.urls.size() > 1) { st.idx = (st.idx + 1) % st.urls.size(); done.onSub(st.urls.get(st.idx), st.lang); }
                        else pick(act, cfg, st, st.lang, 1, done);
                    } else if ("tm-".equals(a)) { done.onDelay(-500); open(act, cfg, st, true, done); }
                    else if ("tm+".equals(a)) { done.onDelay(500); open(act, cfg, st, true, done); }
                    else if ("look".equals(a)) look(act, cfg, done);
                }}).show();
    }

    private static void other(final Activity act, final Cfg cfg, final State st, final Done done) {
        final ArrayList<String> nm = new ArrayList<>(), cod = new ArrayList<>();
        // The commas around each code stop a short code from matching inside another. "AR, FR,EN"
        // becomes ",ar,fr,en,".
        String set = "," + cfg.langs.toLowerCase(Locale.US).replaceAll("\\s+", "") + ",";
        // Only languages absent from cfg.langs are offered, so this list never repeats a row of
        // the main menu.
        for (String[] l : LANGS) if (!set.contains("," + l[0] + ",")) { nm.add(l[1]); cod.add(l[0]); }
        new AlertDialog.Builder(act).setTitle(cfg.tOther)
            .setItems(nm.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { pick(act, cfg, st, cod.get(w), 0, done); }}).show();
    }

    private static void look(final Activity act, final Cfg cfg, final Done done) {
        final String[] it = { cfg.tSzS, cfg.tSzM, cfg.tSzL, cfg.tColW, cfg.tColY };
        new AlertDialog.Builder(act).setTitle(cfg.tLook).setItems(it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // Rows 0 to 2 give size codes s, m and l with a null colour. Rows 3 and 4 give
                // colour codes w and y with a null size.
                if (w < 3) done.onLook(w == 0 ? "s" : (w == 1 ? "m" : "l"), null);
                else done.onLook(null, w == 3 ? "w" : "y");
            }}).show();
    }

    /** Search the server for this title and language, switch to match number skip (wrapping). */
    static void pick(final Activity act, final Cfg cfg, final State st, final String lang, final int skip, final Done done) {
        // Nothing runs without cloud settings or a language, which also keeps searchUrl from
        // upper-casing null.
        if (!cfg.ok() || lang == null || lang.isEmpty()) return;
        Toast.makeText(act, cfg.tSearch, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            final ArrayList<String> got = new ArrayList<String>();
            String msg = null;
            try {
                // The search runs off the UI thread. Any exception, including bad JSON, falls
                // through to the generic failure text.
                byte[] b = Updater.get(cfg.searchUrl(lang), 600000);
                JSONObject res = new JSONObject(new String(b, "UTF-8"));
                if (!res.optBoolean("ok", false)) {
                    // The server names the reason: limit, refused and nokey get the limit message.
                    String why = res.optString("why", "");
                    // Every other reason, and a missing one, shows tFail.
                    msg = ("limit".equals(why) || "refused".equals(why) || "nokey".equals(why))
                            ? cfg.tLimit : cfg.tFail;
                } else {
                    JSONArray subs = res.optJSONArray("subs");
                    // At most the first 30 entries are checked. Entries whose "l" does not match
                    // the requested language (ignoring case) are skipped, and so are entries with
                    // an empty url.
                    int n = subs == null ? 0 : Math.min(30, subs.length());
                    for (int i = 0; i < n; i++) {
                        JSONObject it = subs.getJSONObject(i);
                        if (!lang.equalsIgnoreCase(it.optString("l", ""))) continue;
                        String u = it.optString("u", ""); if (!u.isEmpty()) got.add(u);
                    }
                }
            } catch (Exception e) { msg = cfg.tFail; }
            // msg is copied to a final local so the UI runnable can read it.
            final String fm = msg;
            act.runOnUiThread(new Runnable() { public void run() {
                // The activity may have closed while the search ran, so no toast or switch happens
                // then.
                if (act.isFinishing()) return;
                if (fm != null) { Toast.makeText(act, fm, Toast.LENGTH_LONG).show(); return; }
                if (got.isEmpty()) { Toast.makeText(act, langName(lang) + ": " + cfg.tNa, Toast.LENGTH_LONG).show(); return; }
                // skip wraps by the match count, so skip 1 with a single match picks index 0
                // again. The previous url list is replaced only after a successful search.
                st.urls.clear(); st.urls.addAll(got); st.lang = lang; st.idx = skip % got.size();
                done.onSub(st.urls.get(st.idx), lang);
            }});
        }}).start();
    }

    /** Download one subtitle to the cache and return it as a local file. */
    static File download(final Activity act, final Cfg cfg, String fileUrl, String lang) throws Exception {
        // The local subtitle file is already local - no download.
        if ("local".equals(fileUrl)) return new File(cfg.local);
        // The server's get endpoint does the fetching, using the same language, season and episode
        // values as the search.
        byte[] b = Updater.get(cfg.fileUrl(fileUrl, lang), 3145728);
        // Replies under 20 bytes count as empty and throw, so the caller gets an exception instead
        // of a file.
        if (b.length < 20) throw new Exception("empty");
        // A single fixed file name in the cache directory, so each download overwrites the one
        // before.
        File f = new File(act.getCacheDir(), "sub.vtt");
        FileOutputStream o = new FileOutputStream(f); try { o.write(b); } finally { o.close(); }
        return f;
    }
}
