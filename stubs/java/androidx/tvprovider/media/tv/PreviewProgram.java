/*
 * Stand-in for androidx.tvprovider (not served by the registries here): a preview program as the
 * row values that PreviewChannelHelper writes to android.media.tv.TvContract.PreviewPrograms.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

/**
 * This builder has only these ten setters, each writing one column, whereas the androidx builder
 * has many more; the built program here also lacks the androidx getters and toContentValues.
 */
public final class PreviewProgram {
    final ContentValues values;

    private PreviewProgram(ContentValues values) { this.values = values; }

    public static final class Builder {
        private final ContentValues v = new ContentValues();

        public Builder setChannelId(long id) { v.put(PreviewPrograms.COLUMN_CHANNEL_ID, id); return this; }
        public Builder setType(int type) { v.put(PreviewPrograms.COLUMN_TYPE, type); return this; }
        public Builder setTitle(String title) { v.put(PreviewPrograms.COLUMN_TITLE, title); return this; }
        public Builder setDescription(String d) { v.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, d); return this; }
        public Builder setInternalProviderId(String id) { v.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this; }
        public Builder setIntentUri(Uri uri) { v.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString()); return this; }
        public Builder setPosterArtAspectRatio(int r) { v.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, r); return this; }
        public Builder setPosterArtUri(Uri uri) { v.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()); return this; }
        public Builder setDurationMillis(int ms) { v.put(PreviewPrograms.COLUMN_DURATION_MILLIS, ms); return this; }
        public Builder setLastPlaybackPositionMillis(int ms) {
            v.put(PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, ms);
            return this;
        }

        public PreviewProgram build() { return new PreviewProgram(new ContentValues(v)); }
    }
}
