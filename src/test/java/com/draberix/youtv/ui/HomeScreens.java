package com.draberix.youtv.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubhost.TvProviderStandIn;

/**
 * Drives the home, grid and genre screens in tests: launches them, reads the texts shown and
 * finds the cards the user would press.
 */
final class HomeScreens {
    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * The caches are process-wide singletons that keep the App they were made with; each test
     * gets fresh ones bound to its own App.
     */
    static void freshCaches() throws ReflectiveOperationException {
        assistantsField("instance").set(null, null);
        CompactRecordingCache.clearInstance();
    }

    /** Whether the assistants cache holds a fetched list. */
    static boolean assistantsLoaded() {
        try {
            return assistantsField("assistants").get(RecordingAssistantCache.getInstance(app())) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field assistantsField(String name) throws NoSuchFieldException {
        Field field = RecordingAssistantCache.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Reloads the assistants cache, as a log-in does, and waits for its list. */
    static void loadAssistants() {
        RecordingAssistantCache.getInstance(app()).reload();
        await(HomeScreens::assistantsLoaded);
    }

    /** MainActivity from the launcher, on a later launch (the intro video was seen). */
    static Activity home() {
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("completed_onboarding_at", 1L).commit();
        return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    static HomeFragment homeFragment(Activity main) {
        return (HomeFragment) main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static Activity launch(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits for the condition while the host's clock runs on: Picasso hands its pictures over in
     * batches 200 ms apart, and the rows scroll by animation.
     */
    static void await(BooleanSupplier condition) {
        StandIn.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the screen shows the text. */
    static void waitFor(Activity activity, String text) {
        await(() -> texts(activity).contains(text));
    }

    /** The texts of the shown TextViews, one per line. */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The card of an item of this type with this title, once it shows. */
    static ImageCardView card(Activity activity, Class<?> type, String title) {
        await(() -> shows(activity, type, title));
        return cards(activity, type).stream().filter(card -> title.equals(String.valueOf(card.getTitleText()))).findFirst().get();
    }

    static boolean shows(Activity activity, Class<?> type, String title) {
        return cards(activity, type).stream().anyMatch(card -> title.equals(String.valueOf(card.getTitleText())));
    }

    /** The number of shown cards of items of this type. */
    static int count(Activity activity, Class<?> type) {
        return cards(activity, type).size();
    }

    private static List<ImageCardView> cards(Activity activity, Class<?> type) {
        List<ImageCardView> cards = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, cards);
        return cards;
    }

    private static void collect(View view, Class<?> type, List<ImageCardView> cards) {
        if (view instanceof ImageCardView && view.isShown() && type.isInstance(item(view))) {
            cards.add((ImageCardView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, cards);
            }
        }
    }

    /** The adapter item a card shows (in a row the card may sit in a shadow container). */
    private static Object item(View card) {
        View child = card;
        while (child.getParent() instanceof View && !(child.getParent() instanceof RecyclerView)) {
            child = (View) child.getParent();
        }
        if (!(child.getParent() instanceof RecyclerView)) {
            return null;
        }
        RecyclerView.ViewHolder holder = ((RecyclerView) child.getParent()).getChildViewHolder(child);
        return holder instanceof ItemBridgeAdapter.ViewHolder ? ((ItemBridgeAdapter.ViewHolder) holder).getItem() : null;
    }

    /** A JSON answer of the stand-in server. */
    static JsonObject json(StandIn standIn, String path) {
        return new JsonParser().parse(standIn.get(path)).getAsJsonObject();
    }
}
