/*
 * Exercises SearchActivity and its SearchFragment on a landscape television configuration, plus
 * the system's global search through the app's searchable metadata and suggestion provider. Each
 * test opens the screen through open, which stores the activity and fragment in fields that the
 * lambdas given to StandIn.idleUntil read. Result rows are compared with the ids the server
 * returns for the same search paths, so expectations follow the server's data rather than fixed
 * numbers. A recordings row appears only with a session. Expired sessions and a stopped server are
 * detected through toasts and the state of the results adapter.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.app;
import static com.draberix.youtv.Screens.headers;
import static com.draberix.youtv.Screens.idleFor;
import static com.draberix.youtv.Screens.ids;
import static com.draberix.youtv.Screens.row;
import static com.draberix.youtv.Screens.submit;
import static com.draberix.youtv.Screens.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.Screens;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.models.Broadcast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The search screen, and the system's global search through VideoContentProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SearchScreenTest {
    /**
     * JUnit needs the rule field to be public. The tests use it for log-ins, direct server
     * requests and stopping the server.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The app object is read once; setAuthToken on it changes the session the app sends with later
     * searches.
     */
    private final App app = app();
    private Activity activity;
    private SearchFragment fragment;

    /**
     * The fragment is looked up by its layout id. The 500 ms idle lets the search UI settle before
     * a query is submitted.
     */
    private void open(Intent intent) {
        activity = StandIn.open(SearchActivity.class, intent).get();
        fragment = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_search);
        idleFor(500);
    }

    /**
     * Asks the server directly and collects the ids under its "broadcasts" key; the recordings
     * search is read under the same key.
     */
    private List<Object> serverIds(String path) {
        return ids(standIn.get(path), "broadcasts");
    }

    @Test
    public void searchFromTheHomeScreenShowsBroadcastsAndTheUsersRecordings() throws InterruptedException {
        // The home screen needs this preparation before it opens.
        Screens.tvProvider();
        Screens.onboarded();
        standIn.logIn("anna@example.org");
        Activity home = StandIn.open(MainActivity.class, null).get();
        // The home screen starts the search activity itself. Its started intent is what open
        // receives, so the real launch path is covered.
        home.onSearchRequested();
        open(shadowOf(home).getNextStartedActivity());

        submit(activity, "hafen");
        // Logged in, a search gives two rows: broadcasts first, then the user's recordings.
        StandIn.idleUntil(() -> fragment.getResultsAdapter().size() == 2);
        assertEquals(asList("Sendungen zu „hafen“", "Deine Aufnahmen zu „hafen“"), headers(fragment.getResultsAdapter()));
        List<Object> broadcasts = serverIds("api/v2/broadcasts/search.json?title=hafen");
        // Each row must hold exactly the server's ids, in the server's order.
        assertEquals(broadcasts, row(fragment.getResultsAdapter(), "Sendungen zu „hafen“"));
        assertEquals(serverIds("api/v2/recordings/search.json?title=hafen"), row(fragment.getResultsAdapter(), "Deine Aufnahmen zu „hafen“"));

        // The card's background has to be in place before the click by title.
        Screens.selectFirstCardAndAwaitBackground(activity);
        Screens.click(activity, "Hafenwache");
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The details intent carries the Broadcast as a serializable extra; its id must be the
        // first search result.
        assertEquals(broadcasts.get(0), ((Broadcast) details.getSerializableExtra("Broadcast")).getId());
    }

    @Test
    public void searchWithoutSessionNoMatchesOrServerShowsWhatEachGives() {
        // Without a log-in, only the broadcasts row can appear.
        open(SearchActivity.createIntent(app));
        submit(activity, "hafen");
        StandIn.idleUntil(() -> fragment.getResultsAdapter().size() > 0);
        assertEquals(asList("Sendungen zu „hafen“"), headers(fragment.getResultsAdapter()));

        standIn.logIn("anna@example.org");
        submit(activity, "Quizabend");
        StandIn.idleUntil(() -> fragment.getResultsAdapter().size() == 2);
        // An empty answer still gives a row, with one placeholder item instead of broadcasts.
        assertEquals(asList("Keine Sendungen gefunden"), row(fragment.getResultsAdapter(), "Sendungen zu „Quizabend“"));
        assertEquals(asList("Keine Aufnahmen gefunden"), row(fragment.getResultsAdapter(), "Deine Aufnahmen zu „Quizabend“"));

        // a session the server no longer knows
        app.setAuthToken("expired-token");
        submit(activity, "hafen");
        // The rejected token brings a request to log in, yet the broadcasts row from this search
        // stays.
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bitte melde dich an.", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Sendungen zu „hafen“"), headers(fragment.getResultsAdapter()));

        standIn.server().stop();
        // The wait below checks only for a non-null toast, so the earlier toast must be cleared
        // first.
        ShadowToast.reset();
        submit(activity, "krimi");
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
        // A network failure leaves the adapter with no rows at all.
        assertEquals(0, fragment.getResultsAdapter().size());
    }

    @Test
    public void aNewQueryDropsTheRecordingsSearchOfTheLastOne() throws InterruptedException {
        standIn.logIn("anna@example.org");
        open(SearchActivity.createIntent(app));
        // Passing true submits the query at once, without going through the search box.
        fragment.setSearchQuery("hafen", true);
        // runs the main thread's tasks one by one until the broadcasts row of "hafen" is in
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // The deadline makes this loop fail after StandIn.TIMEOUT_MS instead of hanging.
        long deadline = System.currentTimeMillis() + StandIn.TIMEOUT_MS;
        while (fragment.getResultsAdapter().size() == 0) {
            assertTrue("No broadcasts row within " + StandIn.TIMEOUT_MS / 1000 + " s", System.currentTimeMillis() < deadline);
            // Tasks run only while any are queued. Otherwise the short sleep lets network threads
            // post their answers.
            if (queue.internalGetSize() > 0) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
            }
        }
        // the answer to its recordings search, started then, now waits on the main thread
        int waiting = queue.internalGetSize();
        deadline = System.currentTimeMillis() + StandIn.TIMEOUT_MS;
        // This loop only watches the queue grow without running tasks, so the recordings answer
        // for "hafen" stays queued and unhandled while the new query starts.
        while (queue.internalGetSize() == waiting) {
            assertTrue("No recordings answer within " + StandIn.TIMEOUT_MS / 1000 + " s", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }

        // The second query starts while the older recordings answer still waits. The 500 ms idle
        // then lets that answer run before the headers are checked.
        fragment.setSearchQuery("krimi", true);
        StandIn.idleUntil(() -> fragment.getResultsAdapter().size() >= 2);
        idleFor(500);
        // Only rows for the new query may remain; a leftover "hafen" recordings row would fail
        // here.
        assertEquals(asList("Sendungen zu „krimi“", "Deine Aufnahmen zu „krimi“"), headers(fragment.getResultsAdapter()));
    }

    @Test
    public void globalSearchSuggestsBroadcastsThatOpenTheirDetails() throws Exception {
        // the system's search finds the searchable activity and its configuration
        ActivityInfo searchable = app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEARCH)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).activityInfo;
        // The searchable metadata holds the resource id of the searchable XML, which is opened as
        // a parser.
        XmlResourceParser xml = app.getResources().getXml(searchable.metaData.getInt("android.app.searchable"));
        // Advances the parser until it reaches the searchable element, which holds the attributes
        // read below.
        while (!"searchable".equals(xml.getName())) {
            xml.next();
        }
        // Attributes are read in the Android namespace, as the framework reads them.
        String ns = "http://schemas.android.com/apk/res/android";
        assertEquals("true", xml.getAttributeValue(ns, "includeInGlobalSearch"));

        // it asks for suggestions as SearchManager.getSuggestions does
        Uri uri = new Uri.Builder().scheme("content").authority(xml.getAttributeValue(ns, "searchSuggestAuthority"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, "2").build();
        // The id is declared outside the try block so it can build the intent after the cursor is
        // closed.
        String id;
        // The selection comes from the XML and the search term is its argument. With the limit of
        // 2, a count of exactly 2 also needs at least two matches.
        try (Cursor cursor = app.getContentResolver().query(uri, null, xml.getAttributeValue(ns, "searchSuggestSelection"),
                new String[] {"nachtzug"}, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            // The intent data id column holds the broadcast id as a string, which must match the
            // server's first result.
            id = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            assertEquals(serverIds("api/v2/broadcasts/search.json?title=nachtzug").get(0).toString(), id);
            assertEquals("Nachtzug nach Triest", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }

        // and opens the chosen one as SearchDialog does
        Intent suggestion = new Intent(xml.getAttributeValue(ns, "searchSuggestIntentAction"))
                .setData(Uri.parse(xml.getAttributeValue(ns, "searchSuggestIntentData") + "/" + id))
                .setComponent(new ComponentName(searchable.packageName, searchable.name));
        // The details screen is built from the suggestion intent. It loads the broadcast by the id
        // at the end of the data URI, so its long text from the server shows once loading is done.
        Activity details = Robolectric.buildActivity(BroadcastDetailsActivity.class, suggestion).setup().get();
        String text = standIn.json("api/v2/broadcasts/" + id + ".json").getAsJsonObject("broadcast").get("long_text").getAsString();
        StandIn.idleUntil(() -> texts(details).contains(text));
    }
}
