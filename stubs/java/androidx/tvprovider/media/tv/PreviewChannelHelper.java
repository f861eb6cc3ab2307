/*
 * Stand-in for androidx.tvprovider (not served by the registries here): publishes preview
 * channels and programs through the ContentResolver into the system TV provider
 * (android.media.tv.TvContract), with only the calls that com.renmetro.app.HomeRow makes.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

public class PreviewChannelHelper {
    private final Context context;

    public PreviewChannelHelper(Context context) { this.context = context; }

    private ContentResolver cr() { return context.getContentResolver(); }

    /** The channel with that id, or null when the provider has none. */
    public PreviewChannel getPreviewChannel(long channelId) {
        Cursor c = cr().query(TvContract.buildChannelUri(channelId), null, null, null, null);
        if (c == null) return null;
        try { return c.moveToFirst() ? new PreviewChannel.Builder().build() : null; } finally { c.close(); }
    }

    /** Inserts the channel, stores its logo, asks for it to be shown; returns its id or -1. */
    public long publishDefaultChannel(PreviewChannel channel) {
        Uri row = cr().insert(TvContract.Channels.CONTENT_URI, channel.values);
        if (row == null) return -1;
        long id = ContentUris.parseId(row);
        if (channel.logo != null) {
            try (InputStream in = cr().openInputStream(channel.logo);
                 OutputStream out = cr().openOutputStream(TvContract.buildChannelLogoUri(id), "w")) {
                byte[] b = new byte[8192]; int r;
                while ((r = in.read(b)) > 0) out.write(b, 0, r);
            } catch (Exception ignore) { }
        }
        try { TvContract.requestChannelBrowsable(context, id); } catch (Exception ignore) { }
        return id;
    }

    /** Inserts the program; returns its id or -1. */
    public long publishPreviewProgram(PreviewProgram program) {
        Uri row = cr().insert(TvContract.PreviewPrograms.CONTENT_URI, program.values);
        return row == null ? -1 : ContentUris.parseId(row);
    }

    public void deletePreviewProgram(long programId) {
        cr().delete(TvContract.buildPreviewProgramUri(programId), null, null);
    }
}
