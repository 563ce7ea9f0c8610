/*
 * Stand-in for the support library's PreviewProgram (com.android.support:support-tv-provider),
 * which is not served. Own code, written from the app's callers: only the members the app calls,
 * on the column names of the framework's android.media.tv.TvContract.PreviewPrograms.
 */
package android.support.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * One row of the preview programs table.
 */
public final class PreviewProgram {
    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    /**
     * Reads the cursor's current row.
     */
    public static PreviewProgram fromCursor(Cursor cursor) {
        return new PreviewProgram(CursorRows.toValues(cursor));
    }

    /**
     * The row id, or -1 when the program has none.
     */
    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    /**
     * False only when the row says the user hid the program (the provider's default is browsable).
     */
    public boolean isBrowsable() {
        Integer browsable = values.getAsInteger(TvContract.PreviewPrograms.COLUMN_BROWSABLE);
        return browsable == null || browsable == 1;
    }

    /**
     * The values to insert into the preview programs table.
     */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /**
     * Builds a preview program for insertion.
     */
    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        public Builder setContentId(String contentId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
                    posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
