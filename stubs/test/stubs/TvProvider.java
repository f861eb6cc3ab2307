/*
 * Stand-in for Android TV's system TV provider (authority android.media.tv), a host program that
 * Robolectric lacks: keeps channel and preview-program rows in memory, and channel logos as files.
 * A run registers it: Robolectric.setupContentProvider(TvProvider.class, "android.media.tv").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TvProvider extends ContentProvider {
    /** Rows by table ("channel", "preview_program"), then by id. */
    public final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long next = 1;

    @Override public boolean onCreate() { return true; }

    private Map<Long, ContentValues> table(Uri uri) {
        String t = uri.getPathSegments().get(0);
        if (!t.equals("channel") && !t.equals("preview_program")) throw new IllegalArgumentException("unknown " + uri);
        return tables.computeIfAbsent(t, k -> new LinkedHashMap<>());
    }

    /** The logo of channel/<id>/logo, as a file. */
    public File logo(long channel) { return new File(getContext().getCacheDir(), "tv-logo-" + channel); }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        ContentValues v = new ContentValues(values);
        v.put("_id", id);
        table(uri).put(id, v);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Projection, selection and sort are ignored and the cursor holds every column any matching
     * row has, where the system TV provider applies them.
     */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Map<Long, ContentValues> t = table(uri);
        List<String> seg = uri.getPathSegments();
        Iterable<ContentValues> rows = seg.size() > 1
                ? (t.containsKey(Long.parseLong(seg.get(1))) ? List.of(t.get(Long.parseLong(seg.get(1)))) : List.of())
                : t.values();
        Set<String> cols = new LinkedHashSet<>();
        for (ContentValues v : rows) cols.addAll(v.keySet());
        MatrixCursor c = new MatrixCursor(cols.toArray(new String[0]));
        for (ContentValues v : rows) {
            MatrixCursor.RowBuilder r = c.newRow();
            for (String k : cols) r.add(v.get(k));
        }
        return c;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 2) { int n = table(uri).size(); table(uri).clear(); return n; }
        return table(uri).remove(Long.parseLong(seg.get(1))) == null ? 0 : 1;
    }

    /**
     * No row changes and 0 comes back, where the system TV provider writes the values and returns
     * the count.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 3 || !"logo".equals(seg.get(2))) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(logo(Long.parseLong(seg.get(1))), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Null for every uri, unlike the system TV provider.
     */
    @Override public String getType(Uri uri) { return null; }
}
