package com.draberix.youtv.receivers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.draberix.youtv.App;
import com.draberix.youtv.helpers.ImageSelector;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastsResponse;

import java.io.IOException;

import retrofit2.Call;

/**
 * Provides search between the API and the system UI.
 */
public class VideoContentProvider extends ContentProvider {
    public static String AUTHORITY = "com.draberix.youtv";
    /**
     * Declared after AUTHORITY because AUTHORITY is not final. Static fields initialise in textual
     * order, so moving this line up would register the Uris with a null authority.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    private App app;

    /**
     * Builds and returns a UriMatcher that is used to determine what kind of uri we get, and
     * what kind of action we should take.
     */
    private static UriMatcher buildUriMatcher() {
        // Both the bare suggest path and the path with a trailing search string map to code 0, so
        // query() handles them alike.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Add a Uri to the matcher which will match the first segment of a Uri with the authority
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 0);

        // Fetch the search string. Uri will be content://<authority>/search_suggest_query/<search-string>
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        app = (App) getContext().getApplicationContext();
        return true;
    }

    /**
     * Searches the API and returns a cursor with the results. The search string is taken from
     * the first selection argument.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case 0:
                // The search text comes from selectionArgs[0], not from the last Uri segment.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                return searchBroadcasts(selectionArgs[0], uri);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Perform a search on the API and return the results in a cursor.
     *
     * @param query The search query.
     * @param uri The Uri that was passed to {@link #query}.
     * @return A cursor representing the list of results.
     */
    private Cursor searchBroadcasts(String query, Uri uri) {
        // The request runs synchronously, so query() blocks until the API answers or fails.
        Call<BroadcastsResponse> response = app.getApi().searchBroadcasts(query);

        BroadcastsResponse broadcastsResponse = null;
        try {
            // A network error leaves the response null. Retrofit also returns a null body for a
            // non-2xx reply. Either way the caller gets an empty cursor rather than an exception.
            broadcastsResponse = response.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buildCursor(broadcastsResponse, uri);
    }

    /**
     * Convert the results passed to us into a cursor.
     *
     * @param response The results from the query.
     * @param uri The Uri that was passed to {@link #query}.
     * @return A cursor representing the search results.
     */
    private Cursor buildCursor(BroadcastsResponse response, Uri uri) {

        // The column order must match the order of the array built in buildRow().
        MatrixCursor cursor = new MatrixCursor(new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE});
        // An empty cursor that still has every column lets the search UI show no suggestions
        // without failing.
        if (null == response) {
            return cursor;
        }
        // The Uri must carry the limit parameter, since parseInt throws on a missing or
        // non-numeric value.
        int limit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
        int count = response.getBroadcasts().size();

        // Stops at whichever comes first: the end of the results or the limit. For example, 25
        // results with limit 10 give 10 rows.
        for (int i = 0; i < count && cursor.getCount() < limit; ++i) {
            cursor.addRow(buildRow(i, response.getBroadcasts().get(i)));
        }
        return cursor;
    }

    /**
     * Constructs a row that the suggestion UI can use in the cursor.
     *
     * @param counter Counter incremented for every result returned by the query.
     * @param broadcast The broadcast returned from the query.
     * @return An object array of length corresponding to the number of columns in the cursor.
     *      Each spot in the array represents a single field specified in the cursor.
     */
    private Object[] buildRow(int counter, Broadcast broadcast) {
        int id = broadcast.getId();

        String title = broadcast.getTitle();
        String subtitle = broadcast.getMediumSubtitle();

        String image = ImageSelector.pickClosestImage(broadcast.getImage(), 360).getUrl();

        // _ID is the row position, while the intent data id carries the broadcast id that the
        // selected suggestion resolves to.
        return new Object[] { counter, id, title, subtitle, image };
    }

    /**
     * Returns the MIME type for the given Uri.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 0 :
                return SearchManager.SUGGEST_MIME_TYPE;

            case 1 :
                return "vnd.android.cursor.item/vnd.android.search.suggest";

            default :
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
