package com.draberix.youtv.ui;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.media.tv.TvContract;
import android.preference.PreferenceManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.draberix.youtv.R;
import com.draberix.youtv.StandIn;
import com.draberix.youtv.cache.DownloadStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubhost.TvProviderStandIn;

/** What the settings, download and products tests read and do on a screen. */
public final class SettingsScreens {
    private SettingsScreens() {
    }

    /** Starts the app from the launcher, past the intro, and opens a page of the home screen. */
    public static Activity openHomePage(int position, String shown) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("completed_onboarding_at", 1L).commit();
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil(() -> texts(main).contains("Produkte"));
        ((BrowseFragment) main.getFragmentManager().findFragmentById(R.id.fragmentContainer)).setSelectedPosition(position);
        StandIn.idleUntil(() -> texts(main).contains(shown));
        return main;
    }

    /** The texts of the shown TextViews of the activity's window, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
        }
        return out.toString();
    }

    private static List<View> views(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static View find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        throw new AssertionError("\"" + text + "\" is not shown");
    }

    /** Clicks what shows the text, as the D-pad's centre key would: its clickable view or list item. */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.hasOnClickListeners()) {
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

    /** Whether the switch or check box beside the text is on. */
    static boolean checked(Activity activity, String text) {
        for (View view = find(activity, text); ; view = (View) view.getParent()) {
            for (View inside : views(view, new ArrayList<>())) {
                if (inside instanceof Checkable) {
                    return ((Checkable) inside).isChecked();
                }
            }
        }
    }

    /** The ids of the app's scheduled jobs. */
    public static Set<Integer> pendingJobs(Context context) {
        Set<Integer> ids = new TreeSet<>();
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    /** Drops the store singleton, which keeps the preferences of the test that made it. */
    public static void forgetDownloadStore() {
        ReflectionHelpers.setStaticField(DownloadStore.class, "instance", null);
    }
}
