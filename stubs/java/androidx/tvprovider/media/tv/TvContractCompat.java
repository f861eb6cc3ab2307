/*
 * Stand-in for androidx.tvprovider (not served by the registries here): only the constants that
 * com.renmetro.app.HomeRow uses, with the values of android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;

public final class TvContractCompat {
    private TvContractCompat() {}

    public static final class PreviewProgramColumns {
        private PreviewProgramColumns() {}
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        public static final int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
        public static final int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
        public static final int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }
}
