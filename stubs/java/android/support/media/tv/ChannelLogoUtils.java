/*
 * Stand-in for the support library's ChannelLogoUtils (com.android.support:support-tv-provider),
 * which is not served. Own code, written from the app's callers: only the member the app calls,
 * on the framework's android.media.tv.TvContract.
 */
package android.support.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores channel logos in the TV provider.
 */
public final class ChannelLogoUtils {
    private ChannelLogoUtils() {
    }

    /**
     * Writes the logo as PNG to the channel's logo Uri. Returns false when it could not be written.
     */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        Uri logoUri = TvContract.buildChannelLogoUri(channelId);
        try (OutputStream out = context.getContentResolver().openOutputStream(logoUri)) {
            if (out == null) {
                return false;
            }
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | RuntimeException e) {
            Log.i("ChannelLogoUtils", "Failed to store the logo of channel " + channelId, e);
            return false;
        }
    }
}
