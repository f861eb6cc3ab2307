/*
 * Stand-in for androidx.tvprovider (not served by the registries here): a preview channel as the
 * row values that PreviewChannelHelper writes to android.media.tv.TvContract.Channels.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Keeps only the display name, app link, preview type and logo uri, while the androidx class also
 * offers getters and toContentValues, which this stub lacks.
 */
public final class PreviewChannel {
    final ContentValues values;
    final Uri logo;

    private PreviewChannel(ContentValues values, Uri logo) { this.values = values; this.logo = logo; }

    public static final class Builder {
        private final ContentValues values = new ContentValues();
        private Uri logo;

        public Builder setDisplayName(CharSequence name) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name.toString());
            return this;
        }
        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString());
            return this;
        }
        public Builder setLogo(Uri uri) { logo = uri; return this; }

        public PreviewChannel build() {
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            return new PreviewChannel(new ContentValues(values), logo);
        }
    }
}
