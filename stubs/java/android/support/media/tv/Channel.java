/*
 * Stand-in for the support library's Channel (com.android.support:support-tv-provider), which is
 * not served. Own code, written from the app's callers: only the members the app calls, on the
 * column names of the framework's android.media.tv.TvContract.Channels.
 */
package android.support.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * One row of the channels table.
 */
public final class Channel {
    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    /**
     * Reads the cursor's current row.
     */
    public static Channel fromCursor(Cursor cursor) {
        return new Channel(CursorRows.toValues(cursor));
    }

    /**
     * True only when the row says the channel is browsable.
     */
    public boolean isBrowsable() {
        Integer browsable = values.getAsInteger(TvContract.Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    /**
     * The values to insert into the channels table.
     */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /**
     * Builds a channel for insertion.
     */
    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri appLinkIntentUri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                    appLinkIntentUri == null ? null : appLinkIntentUri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
