package com.draberix.youtv.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.draberix.youtv.models.Broadcast;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Reads and drives the archive, collection and search screens in their tests. */
final class CollectionsUi {
    private CollectionsUi() {
    }

    /** The texts of the shown TextViews in the activity's window, one per line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        first(activity, view -> {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            return false;
        });
        return out.toString();
    }

    /** The first shown view, depth first, that passes the test. */
    static View first(Activity activity, Predicate<View> test) {
        return first(activity.getWindow().getDecorView(), test);
    }

    private static View first(View view, Predicate<View> test) {
        if (view.isShown() && test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the card (the clickable parent) of the first shown text that equals text. */
    static void click(Activity activity, String text) {
        click(activity, text, false);
    }

    /** Clicks the card of the first, or the last, shown text that equals text. */
    static void click(Activity activity, String text, boolean last) {
        View[] found = new View[1];
        first(activity, v -> {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && (found[0] == null || last)) {
                found[0] = v;
            }
            return false;
        });
        View view = found[0];
        assertNotNull("No card shows " + text + " in:\n" + texts(activity), view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Moves the focus to the first card, as the remote's arrows would, and waits until the
     * background shows its picture, while the garbage collector runs as it does on a device.
     */
    static void selectFirstCardAndAwaitBackground(Activity activity) throws InterruptedException {
        assertTrue(first(activity, view -> view instanceof ImageCardView).requestFocus());
        BackgroundManager background = BackgroundManager.getInstance(activity);
        long deadline = System.currentTimeMillis() + 10_000;
        // the selection's timer runs on real time, Picasso's delivery on the looper's clock
        while (background.getDrawable() == null) {
            assertTrue("No background within 10 s", System.currentTimeMillis() < deadline);
            System.gc();
            idleFor(200);
            Thread.sleep(50);
        }
    }

    /** Types the query into the search screen's bar and presses the keyboard's search key. */
    static void submit(Activity search, String query) {
        EditText editor = search.findViewById(android.support.v17.leanback.R.id.lb_search_text_editor);
        editor.setText(query);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleFor(600);
    }

    /** Runs the main looper for a while, for work that leanback and the screens post delayed. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The header titles of the ListRows in a rows adapter (null for a row without one). */
    static List<String> headers(ObjectAdapter rows) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            HeaderItem header = ((ListRow) rows.get(i)).getHeaderItem();
            headers.add(header == null ? null : header.getName());
        }
        return headers;
    }

    /** The items of the row titled title: broadcast ids for broadcasts, else the items. */
    static List<Object> row(ObjectAdapter rows, String title) {
        ObjectAdapter row = ((ListRow) rows.get(headers(rows).indexOf(title))).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            Object item = row.get(i);
            items.add(item instanceof Broadcast ? (Object) ((Broadcast) item).getId() : item);
        }
        return items;
    }

    /** The ids in a JSON list of the server's answer, of the items with one of the statuses if given. */
    static List<Object> ids(String json, String list, String... statuses) {
        List<Object> ids = new ArrayList<>();
        for (JsonElement item : new JsonParser().parse(json).getAsJsonObject().getAsJsonArray(list)) {
            if (statuses.length == 0 || Arrays.asList(statuses).contains(item.getAsJsonObject().get("status").getAsString())) {
                ids.add(item.getAsJsonObject().get("id").getAsInt());
            }
        }
        return ids;
    }
}
