/*
 * Stand-in for Android's TV provider (authority "android.media.tv"), the host's content provider
 * that Robolectric lacks. It keeps the channel, preview-program and Watch-Next rows and the channel
 * logos in memory; the start and the tests register it with
 * Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY).
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TvProviderStandIn extends ContentProvider {
    private static final String CHANNEL = "channel";
    private static final String PREVIEW_PROGRAM = "preview_program";
    private static final String WATCH_NEXT_PROGRAM = "watch_next_program";

    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private final Map<Long, byte[]> logos = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        tables.put(CHANNEL, new LinkedHashMap<>());
        tables.put(PREVIEW_PROGRAM, new LinkedHashMap<>());
        tables.put(WATCH_NEXT_PROGRAM, new LinkedHashMap<>());
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static Long idOf(Uri uri) {
        return uri.getPathSegments().size() > 1 ? Long.valueOf(uri.getPathSegments().get(1)) : null;
    }

    /**
     * The rows a URI names: one row by id, a channel's preview programs, or a whole table.
     */
    private synchronized List<ContentValues> rows(Uri uri) {
        Map<Long, ContentValues> table = table(uri);
        Long id = idOf(uri);
        String channel = uri.getQueryParameter("channel");
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table.values()) {
            if ((id == null || id.equals(row.getAsLong("_id")))
                    && (channel == null || channel.equals(row.getAsString("channel_id")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        if (CHANNEL.equals(uri.getPathSegments().get(0)) && !row.containsKey("browsable")) {
            // Only the system makes a channel browsable, when the user agrees.
            row.put("browsable", 0);
        }
        if (!row.containsKey("browsable")) {
            row.put("browsable", 1);
        }
        table(uri).put(id, row);
        if (CHANNEL.equals(uri.getPathSegments().get(0))) {
            registerLogo(id);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = rows(uri);
        String[] columns = projection;
        if (columns == null) {
            Set<String> names = new LinkedHashSet<>();
            names.add("_id");
            for (ContentValues row : rows) {
                names.addAll(row.keySet());
            }
            columns = names.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) {
            table(uri).remove(row.getAsLong("_id"));
            if (CHANNEL.equals(uri.getPathSegments().get(0))) {
                logos.remove(row.getAsLong("_id"));
                delete(TvContract.buildPreviewProgramsUriForChannel(row.getAsLong("_id")), null, null);
            }
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A channel's logo, content://android.media.tv/channel/ID/logo, kept in memory. Robolectric's
     * content resolver hands out the streams registered here; the file descriptors of openFile
     * don't close under Java 17 without --add-opens java.base/java.io.
     */
    private void registerLogo(long channelId) {
        Uri logo = TvContract.buildChannelLogoUri(channelId);
        ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(logo, () -> new ByteArrayOutputStream() {
            @Override
            public void close() {
                synchronized (TvProviderStandIn.this) {
                    logos.put(channelId, toByteArray());
                }
            }
        });
        resolver.registerInputStreamSupplier(logo, () -> {
            synchronized (TvProviderStandIn.this) {
                byte[] bytes = logos.get(channelId);
                return bytes == null ? null : new ByteArrayInputStream(bytes);
            }
        });
    }
}
