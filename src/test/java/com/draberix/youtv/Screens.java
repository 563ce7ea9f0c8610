/*
 * Static helpers that drive the app under Robolectric as a user or the system would, and read back
 * what the screens show. Most reads walk the view tree from an activity's decor view depth first
 * through all, keeping only shown views; texts, find and the card lookups build on it. Waiting
 * goes through StandIn.idleUntil, and tickUntil also moves the main looper's clock on each round,
 * for work that is posted delayed. Other helpers reach the home screen's rows, the log-in form,
 * the search bar, the TV provider's channels, the scheduled jobs, and background colours.
 */
package com.draberix.youtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.ui.BaseLoginActivity;
import com.draberix.youtv.ui.HomeFragment;
import com.draberix.youtv.ui.LoginActivity;
import com.draberix.youtv.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubhost.TvProviderStandIn;

/**
 * What the tests read from and do on the app's screens, as a user or the system would: the texts
 * shown, finding and clicking a view by its text, waiting with the looper's clock moved on, the
 * home screen's cards and rows, the log-in form, launcher channels and jobs.
 */
public final class Screens {
    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private Screens() {
    }

    /** The App of the running test (Robolectric makes a new one for each test). */
    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** A string of the app's resources. */
    public static String string(int id) {
        return app().getString(id);
    }

    /** Registers the stand-in TV provider, which launcher channels, Watch Next, log-in and log-out use. */
    public static void tvProvider() {
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
    }

    /** Marks the onboarding done, so that MainActivity doesn't start the intro video. */
    public static void onboarded() {
        // commit writes synchronously, so the flag is stored before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("completed_onboarding_at", 1L).commit();
    }

    /** MainActivity from the launcher on a later launch (the intro video was seen), with the stand-in TV provider. */
    public static MainActivity home() {
        // The provider and the onboarding flag must both be in place before MainActivity is
        // created.
        tvProvider();
        onboarded();
        return StandIn.open(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).get();
    }

    /** The home screen's fragment, whose headers choose its pages. */
    public static HomeFragment homeFragment(Activity main) {
        return (HomeFragment) main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Starts the app as {@link #home()} does and, once the headers show, opens the page at the
     * position and waits until the window shows the text.
     */
    public static MainActivity openHomePage(int position, String shown) {
        MainActivity main = home();
        // Waits for the header Produkte as the sign that the headers have loaded; before then
        // there is no page to select.
        StandIn.idleUntil(() -> texts(main).contains("Produkte"));
        homeFragment(main).setSelectedPosition(position);
        StandIn.idleUntil(() -> texts(main).contains(shown));
        return main;
    }

    // ---- texts and views ----

    /** The texts of the shown TextViews of the activity's window, each followed by a line break. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown, non-empty TextViews below the view, depth first, each followed by a line break. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Empty texts are left out, so a blank label adds no empty line.
        for (View text : all(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)) {
            out.append(((TextView) text).getText()).append('\n');
        }
        return out.toString();
    }

    /** The views below the root (and the root), depth first, that pass the test. */
    public static List<View> all(View root, Predicate<View> test) {
        // Pre-order: a root is tested before its children, and the children in index order, so the
        // first match is the topmost and earliest one.
        List<View> found = new ArrayList<>();
        if (test.test(root)) {
            found.add(root);
        }
        // The condition also checks for ViewGroup, so for a leaf view the loop runs zero rounds.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), test));
        }
        return found;
    }

    /** The first view below the root, depth first, that passes the test, or null. */
    public static View find(View root, Predicate<View> test) {
        List<View> found = all(root, test);
        // Walks the whole tree even after a match, then returns the first match, or null when
        // there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown TextView below the root that shows exactly the text, or null. */
    public static TextView find(View root, String text) {
        // The cast holds because shows accepts only TextViews.
        return (TextView) find(root, v -> shows(v, text));
    }

    /** Whether the view is a shown TextView that shows exactly the text. */
    public static boolean shows(View view, String text) {
        // contentEquals compares characters, so styled text with the same letters matches; isShown
        // also needs every ancestor to be visible.
        return view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText());
    }

    /** Waits, moving the clock on, until a TextView of the activity shows exactly the text. */
    public static void waitFor(Activity activity, String text) {
        try {
            // 50 ms of looper time per round.
            tickUntil(50, () -> find(activity.getWindow().getDecorView(), text) != null);
        } catch (AssertionError e) {
            // On timeout the error lists every text on the screen, to show what was there instead.
            throw new AssertionError("No \"" + text + "\" on screen:\n" + texts(activity), e);
        }
    }

    /** Waits until the activity shows exactly the text, clicks it as {@link #click(View)} does, and idles. */
    public static void click(Activity activity, String text) {
        waitFor(activity, text);
        click(find(activity.getWindow().getDecorView(), text));
        StandIn.idleUntil(() -> true);
    }

    /** Clicks a view as the D-pad's centre key would: the first clickable one from it up, or its item in a list. */
    public static void click(View view) {
        // Climbs the parents until one is clickable. If it reaches the window's root without
        // finding one, the root's parent is no View and the cast throws ClassCastException.
        while (!view.isClickable()) {
            // A row of an AdapterView is clicked as its list item, with its position and id, the
            // way the list itself reports a selection.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Types the text into the activity's text field. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Opens the log-in screen and logs in by e-mail, as the user would on its form. */
    public static LoginActivity logIn(String email, String password) {
        return logIn(BaseLoginActivity.intentFor(app()), email, password);
    }

    /** Opens the log-in screen with the intent (as another screen started it) and logs in by e-mail. */
    public static LoginActivity logIn(Intent intent, String email, String password) {
        // setup runs create, start and resume, so the form exists before it is filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, R.id.edit_text_email, email);
        type(login, R.id.edit_text_password, password);
        // Returns right after the click, without waiting for the log-in's answer.
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    // ---- waiting ----

    /** Runs the main looper with its clock moved on, for work that is posted delayed. */
    public static void idleFor(long millis) {
        // Runs every task that comes due while the clock moves on by millis; 200 runs a task
        // posted with a 150 ms delay, but not one posted with 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for the condition as {@link StandIn#idleUntil} does, moving the looper's clock on by
     * the step each round: Picasso hands its pictures over in batches 200 ms apart, rows scroll
     * by animation, the player's progress follows the clock.
     */
    public static void tickUntil(long stepMillis, BooleanSupplier condition) {
        StandIn.idleUntil(() -> {
            // The clock moves before each check, so even a first round that succeeds has moved it
            // on by one step.
            idleFor(stepMillis);
            return condition.getAsBoolean();
        });
    }

    // ---- cards and rows ----

    /** The card of an item of this type with this title, once it shows. */
    public static ImageCardView card(Activity activity, Class<?> type, String title) {
        // Searches again after the wait, since the list found by the wait's check is not kept.
        tickUntil(50, () -> !cards(activity, type, title).isEmpty());
        return cards(activity, type, title).get(0);
    }

    /** The number of shown cards of items of this type. */
    public static int count(Activity activity, Class<?> type) {
        // Does not wait, so it counts only the cards that are already shown.
        return cards(activity, type, null).size();
    }

    private static List<ImageCardView> cards(Activity activity, Class<?> type, String title) {
        List<ImageCardView> cards = new ArrayList<>();
        for (View view : all(activity.getWindow().getDecorView(), v -> v instanceof ImageCardView && v.isShown())) {
            ImageCardView card = (ImageCardView) view;
            // A null title matches every card of the type. Otherwise the title must be equal, and
            // a card with no title is compared as the text null.
            if (type.isInstance(item(card)) && (title == null || title.equals(String.valueOf(card.getTitleText())))) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** The adapter item a card shows (in a row the card may sit in a shadow container). */
    private static Object item(View card) {
        View child = card;
        // Climbs to the child directly under the RecyclerView, since the view holder belongs to
        // that child and not to a card inside a container.
        while (child.getParent() instanceof View && !(child.getParent() instanceof RecyclerView)) {
            child = (View) child.getParent();
        }
        if (!(child.getParent() instanceof RecyclerView)) {
            // A card outside any RecyclerView has no adapter item, so it matches no type.
            return null;
        }
        RecyclerView.ViewHolder holder = ((RecyclerView) child.getParent()).getChildViewHolder(child);
        // A holder of another adapter type also gives null.
        return holder instanceof ItemBridgeAdapter.ViewHolder ? ((ItemBridgeAdapter.ViewHolder) holder).getItem() : null;
    }

    /**
     * Moves the focus to the first card, as the remote's arrows would, and waits until the
     * background shows its picture, while the garbage collector runs as it does on a device.
     */
    public static void selectFirstCardAndAwaitBackground(Activity activity) throws InterruptedException {
        // requestFocus returns false when the card can't take the focus, which fails the test
        // here.
        assertTrue(find(activity.getWindow().getDecorView(), v -> v instanceof ImageCardView && v.isShown()).requestFocus());
        BackgroundManager background = BackgroundManager.getInstance(activity);
        // The deadline uses real time, since part of the wait runs on other threads and not on the
        // looper's clock.
        long deadline = System.currentTimeMillis() + StandIn.TIMEOUT_MS;
        // the selection's timer runs on real time, Picasso's loading and blurring on its threads
        // (each collection stops them for a while), its delivery on the looper's clock
        while (background.getDrawable() == null) {
            assertTrue("No background within " + StandIn.TIMEOUT_MS / 1000 + " s", System.currentTimeMillis() < deadline);
            System.gc();
            idleFor(200);
            // A real sleep, so the other threads get to run between looper rounds.
            Thread.sleep(50);
        }
    }

    /** The header titles of the ListRows in a rows adapter (null for a row without one). */
    public static List<String> headers(ObjectAdapter rows) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Every row is cast to ListRow, so an adapter holding another kind of row throws
            // ClassCastException.
            HeaderItem header = ((ListRow) rows.get(i)).getHeaderItem();
            headers.add(header == null ? null : header.getName());
        }
        return headers;
    }

    /** The items of the row titled title: broadcast ids for broadcasts, else the items. */
    public static List<Object> row(ObjectAdapter rows, String title) {
        // indexOf gives -1 for a missing title, and rows.get(-1) then fails, so the title must
        // exist.
        ObjectAdapter row = ((ListRow) rows.get(headers(rows).indexOf(title))).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            Object item = row.get(i);
            // A Broadcast becomes its int id, so the list equals one from ids(); other items stay
            // as they are.
            items.add(item instanceof Broadcast ? (Object) ((Broadcast) item).getId() : item);
        }
        return items;
    }

    /** The ids in a JSON list of the server's answer, of the items with one of the statuses if given. */
    public static List<Object> ids(String json, String list, String... statuses) {
        List<Object> ids = new ArrayList<>();
        for (JsonElement item : new JsonParser().parse(json).getAsJsonObject().getAsJsonArray(list)) {
            // With no statuses every item counts. With statuses, each item needs a status field,
            // or get returns null and getAsString throws NullPointerException; given a and b, only
            // items whose status is a or b are kept.
            if (statuses.length == 0 || Arrays.asList(statuses).contains(item.getAsJsonObject().get("status").getAsString())) {
                // Adds boxed Integers, which are equal to the boxed ids that row() returns.
                ids.add(item.getAsJsonObject().get("id").getAsInt());
            }
        }
        return ids;
    }

    /** Types the query into the search screen's bar and presses the keyboard's search key. */
    public static void submit(Activity search, String query) {
        EditText editor = search.findViewById(android.support.v17.leanback.R.id.lb_search_text_editor);
        editor.setText(query);
        // Delivers IME_ACTION_SEARCH as the keyboard's search key would, then lets 600 ms of
        // looper time pass.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleFor(600);
    }

    /** Reloads the assistants cache, as a log-in does, and waits for its list. */
    public static void loadAssistants() {
        RecordingAssistantCache.getInstance(app()).reload();
        // Waits on the cache's private field assistants, read by reflection, until it is no longer
        // null.
        tickUntil(50, () -> ReflectionHelpers.getField(RecordingAssistantCache.getInstance(app()), "assistants") != null);
    }

    // ---- launcher channels and jobs ----

    /** The system's job scheduler. */
    public static JobScheduler jobs() {
        return app().getSystemService(JobScheduler.class);
    }

    /** The ids of the app's scheduled jobs. */
    public static Set<Integer> pendingJobs() {
        // A TreeSet keeps the ids sorted and free of duplicates, so the result compares the same
        // whatever the scheduling order.
        Set<Integer> ids = new TreeSet<>();
        for (JobInfo job : jobs().getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    /** The rows of a content URI, such as the TV provider's channels or programs. */
    public static List<ContentValues> rows(Uri uri) {
        List<ContentValues> rows = new ArrayList<>();
        // try-with-resources closes the cursor; a null cursor, returned when the provider answers
        // nothing, throws NullPointerException at moveToNext.
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The launcher channel whose app link is content://youtv/PATH, or null. */
    public static ContentValues channel(String path) {
        for (ContentValues row : rows(TvContract.Channels.CONTENT_URI)) {
            // Compares the whole app link, so channel("channel/7") finds only the channel whose
            // link has the youtv authority and the path channel/7.
            if (("content://youtv/" + path).equals(row.getAsString("app_link_intent_uri"))) {
                return row;
            }
        }
        return null;
    }

    // ---- colours ----

    /**
     * Waits until the activity's background is a picture of this plain colour, blurred and tinted
     * with background_translucent (a plain picture stays one colour when blurred).
     */
    public static void awaitBackground(Activity activity, int pictureColor) {
        BackgroundManager background = BackgroundManager.getInstance(activity);
        // The expected colour is computed from the resource, so the check follows any change to
        // background_translucent.
        int expected = mix(pictureColor, activity.getColor(R.color.background_translucent));
        // Checks only the centre pixel, which is enough for a picture of one colour.
        tickUntil(50, () -> background.getDrawable() != null && near(centre(background.getDrawable()), expected));
    }

    /** The colour with the tint drawn over it, as ColorFilterTransformation does (SRC_ATOP). */
    private static int mix(int color, int tint) {
        // The tint's alpha as a fraction: an alpha of 128 gives a = 0.502, so a red of 200 under a
        // black tint becomes round(200 × 0.498) = 100.
        float a = Color.alpha(tint) / 255f;
        return Color.rgb(Math.round(Color.red(tint) * a + Color.red(color) * (1 - a)),
                Math.round(Color.green(tint) * a + Color.green(color) * (1 - a)),
                Math.round(Color.blue(tint) * a + Color.blue(color) * (1 - a)));
    }

    /** Whether two colours differ by at most 6 in their channels' sum. */
    private static boolean near(int a, int b) {
        // Adds the absolute differences of the three channels, for rounding in blurring and
        // drawing: (100,50,50) and (102,48,51) differ by 2 + 2 + 1 = 5, which counts as near.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) <= 6;
    }

    /** The colour at the centre of the drawable drawn 100 by 100. */
    private static int centre(Drawable drawable) {
        // A fresh bitmap holds only this drawing; at 100 by 100, (50, 50) is its centre.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The bounds must be set before drawing, or the drawable draws into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }
}
