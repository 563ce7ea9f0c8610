/*
 * Stand-in for the support library's TvContractCompat (com.android.support:support-tv-provider),
 * which is not served. Own code, written from the app's callers: only the members the app calls,
 * built on the framework's android.media.tv.TvContract.
 */
package android.support.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Uri builders and content URIs of the system TV provider, plus the browsable request.
 */
public final class TvContractCompat {
    private TvContractCompat() {
    }

    /**
     * Uri of one channel row.
     */
    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /**
     * Uri of one preview program row.
     */
    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    /**
     * Uri of all preview programs of one channel.
     */
    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /**
     * Uri of one watch-next program row.
     */
    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    /**
     * Asks the system to show the channel on the home screen. Does nothing before Android O, or
     * when the system has no TV input service to ask.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                TvContract.requestChannelBrowsable(context, channelId);
            } catch (RuntimeException e) {
                Log.w("TvContractCompat", "Could not request channel " + channelId + " browsable", e);
            }
        }
    }

    /**
     * The channels table.
     */
    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;

        private Channels() {
        }
    }

    /**
     * The preview programs table.
     */
    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        private PreviewPrograms() {
        }
    }

    /**
     * The watch-next programs table.
     */
    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;

        private WatchNextPrograms() {
        }
    }
}
