/*
 * Stand-in for the leanback preference library's LeanbackSettingsFragment, which is not served in
 * any form. Written from the callers (ui/AssistantSettingsFragment) on top of the served
 * android.support.v14.preference classes; it holds only what those callers need.
 */
package android.support.v17.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.internal.AbstractMultiSelectListPreference;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Hosts preference fragments (usually {@link LeanbackPreferenceFragment}s) in a container of its
 * own. The first screen comes from {@link #onPreferenceStartInitialScreen()}; every later screen
 * started with {@link #startPreferenceFragment(Fragment)} goes on the back stack, and the back key
 * returns to the screen before it. A list preference's choices open as such a screen
 * ({@link LeanbackListPreferenceDialogFragment}), so the preference screen is shown afresh, with
 * its summaries bound again, when the choice is made.
 */
public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback,
        PreferenceFragment.OnPreferenceDisplayDialogCallback {

    private static final String PREFERENCE_FRAGMENT_TAG =
            "android.support.v17.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT";
    private static final String CONTAINER_ID_KEY =
            "android.support.v17.preference.LeanbackSettingsFragment.CONTAINER_ID";

    private int containerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id is kept so that restored child fragments find their container again.
        if (savedInstanceState != null) {
            containerId = savedInstanceState.getInt(CONTAINER_ID_KEY, 0);
        }
        if (containerId == 0) {
            containerId = View.generateViewId();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screens go into an inner container: a fragment inflated from a <fragment> tag gets
        // the tag's id on its root view, which would hide an id set there.
        FrameLayout root = new BackKeyFrameLayout(inflater.getContext());
        FrameLayout screens = new FrameLayout(inflater.getContext());
        screens.setId(containerId);
        root.addView(screens, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CONTAINER_ID_KEY, containerId);
    }

    /**
     * Called once, when the fragment is first shown: the subclass starts its first screen here
     * with {@link #startPreferenceFragment(Fragment)}.
     */
    public abstract void onPreferenceStartInitialScreen();

    /**
     * Shows a preference fragment in this fragment's container. The screen shown before, if any,
     * goes on the back stack.
     *
     * @param fragment the screen to show
     */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentByTag(PREFERENCE_FRAGMENT_TAG) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(containerId, fragment, PREFERENCE_FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * Opens the choices of a list or multi-select list preference as a screen of their own.
     *
     * @return false for other preferences, which then show their own dialog
     */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragment caller, Preference pref) {
        final Fragment f;
        if (pref instanceof ListPreference) {
            f = LeanbackListPreferenceDialogFragment.newInstanceSingle(pref.getKey());
        } else if (pref instanceof AbstractMultiSelectListPreference) {
            f = LeanbackListPreferenceDialogFragment.newInstanceMulti(pref.getKey());
        } else {
            return false;
        }
        f.setTargetFragment(caller, 0);
        startPreferenceFragment(f);
        return true;
    }

    /**
     * Pops the last started screen off the back stack.
     *
     * @return true if a screen was popped, false if the first screen is showing
     */
    private boolean popPreferenceFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    /** The root view: takes the back key while a started screen can be popped. */
    private class BackKeyFrameLayout extends FrameLayout {
        BackKeyFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && getChildFragmentManager().getBackStackEntryCount() > 0) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    popPreferenceFragment();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
