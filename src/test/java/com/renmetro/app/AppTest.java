package com.renmetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches the app as its start does, and plays the page's side of the bridge. */
abstract class AppTest {
    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** MainActivity from the manifest's launcher intent, or a VIEW intent for a web4player: address. */
    static ActivityController<MainActivity> launch(String start, String link) {
        if (start != null) Updater.prefs(ctx()).edit().putString("start", start).commit();
        Intent i = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static ShadowWebView page(MainActivity a) { return shadowOf(web(a)); }

    /** Calls a method of the W4PApp bridge as the page does. */
    static Object bridge(MainActivity a, String name, Object... args) throws Exception {
        Object b = page(a).getJavascriptInterface("W4PApp");
        for (java.lang.reflect.Method m : b.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(b, args); }
        throw new NoSuchMethodException(name);
    }

    /** A private field of the app's own object, as the test reads its state. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The page asks the bridge (play, playVlc) for a player; it starts as Android starts it. */
    static <T extends android.app.Activity> T player(MainActivity main, Class<T> c, String method, String json) throws Exception {
        bridge(main, method, json);
        shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(c, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Picks an entry of the latest dialog's list by its label. */
    static void menu(String entry) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        int i = java.util.Arrays.asList(shadowOf(d).getItems()).indexOf(entry);
        org.junit.Assert.assertTrue(entry + " in " + java.util.Arrays.toString(shadowOf(d).getItems()), i >= 0);
        shadowOf(d).clickOnItem(i);
        run(700);
    }

    /** Clears a static field that outlives one test in the same class loader. */
    static void reset(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper for ms of real time, so that background threads can post to it. */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest get(final String url, final boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
