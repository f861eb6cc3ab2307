/*
 * Mirrors a JSON list of items into an Android TV preview channel on the home screen. update
 * ignores calls below API 26, null input and a string equal to the last one accepted, then parses
 * and writes on a new thread; LOCK keeps two writes from overlapping. write reuses the channel id
 * kept in the "w4p_home" preferences, recreating the channel if it has gone, deletes every program
 * recorded by the previous write, publishes up to 20 new ones and stores their ids for the next
 * call.
 */
package com.renmetro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeRow {

    /**
     * Set before the background write runs, so a write that later fails still causes the same
     * string to be skipped next time.
     */
    private static String lastJson = "";
    private static final Object LOCK = new Object();

    static void update(final Context context, final String json) {
        if (Build.VERSION.SDK_INT < 26) return;
        if (json == null || json.equals(lastJson)) return;
        lastJson = json;
        new Thread(new Runnable() { @Override public void run() {
            synchronized (LOCK) {
                // Parse and provider errors are swallowed.
                try { write(context, new JSONArray(json)); } catch (Throwable t) {}
            }
        }}).start();
    }

    private static void write(Context context, JSONArray items) throws Exception {
        PreviewChannelHelper helper = new PreviewChannelHelper(context);
        SharedPreferences sp = context.getSharedPreferences("w4p_home", Context.MODE_PRIVATE);
        long channelId = sp.getLong("channel", -1);
        // A stored id whose channel no longer exists counts as absent, so a new default channel is
        // published and stored.
        if (channelId != -1 && helper.getPreviewChannel(channelId) == null) channelId = -1;
        if (channelId == -1) {
            PreviewChannel ch = new PreviewChannel.Builder()
                    .setDisplayName("web4player")
                    .setAppLinkIntentUri(Uri.parse("web4player://open"))
                    .setLogo(Uri.parse("android.resource://" + context.getPackageName() + "/mipmap/ic_launcher"))
                    .build();
            channelId = helper.publishDefaultChannel(ch);
            sp.edit().putLong("channel", channelId).apply();
        }
        String oldIds = sp.getString("programs", "");
        // Ids are stored with a trailing comma, e.g. "12,15," splits into "12" and "15"; the empty
        // string splits into one empty piece, which is skipped.
        for (String s : oldIds.split(",")) {
            if (s.isEmpty()) continue;
            // A failed delete is ignored so the remaining old programs are still removed.
            try { helper.deletePreviewProgram(Long.parseLong(s)); } catch (Throwable t) {}
        }
        StringBuilder ids = new StringBuilder();
        // Only the first 20 entries are read; entries with no key are skipped but still count
        // toward the 20.
        for (int i = 0; i < items.length() && i < 20; i++) {
            JSONObject it = items.getJSONObject(i);
            String kind = it.optString("kind");
            String key = it.optString("key");
            if (key.isEmpty()) continue;
            // A kind of "movie" or "series" maps to its program type and anything else to the
            // channel type; "live" gets square poster art, every other kind 2:3.
            PreviewProgram.Builder pb = new PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setType(kind.equals("movie") ? TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
                            : kind.equals("series") ? TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES
                            : TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                    .setTitle(it.optString("title"))
                    .setDescription(it.optString("sub"))
                    .setInternalProviderId(key)
                    .setIntentUri(Uri.parse("web4player://open?k=" + Uri.encode(key)))
                    .setPosterArtAspectRatio(kind.equals("live")
                            ? TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1
                            : TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
            String img = it.optString("img");
            // Only values starting with "http" become remote poster art; anything else falls back
            // to the bundled banner drawable.
            if (img.startsWith("http")) pb.setPosterArtUri(Uri.parse(img));
            else pb.setPosterArtUri(Uri.parse("android.resource://" + context.getPackageName() + "/drawable/banner"));
            int prog = it.optInt("prog", 0);
            // A prog from 1 to 99 is shown against a fixed 100000 ms duration: prog 40 gives a
            // position of 40000 ms, or 40% watched.
            if (prog > 0 && prog < 100) pb.setDurationMillis(100000).setLastPlaybackPositionMillis(prog * 1000);
            long pid = helper.publishPreviewProgram(pb.build());
            if (pid > 0) ids.append(pid).append(',');
        }
        // The list is overwritten even when empty, so the next write deletes exactly the programs
        // published here.
        sp.edit().putString("programs", ids.toString()).apply();
    }
}
