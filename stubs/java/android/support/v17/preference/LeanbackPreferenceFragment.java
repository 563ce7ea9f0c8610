/*
 * Stand-in for the leanback preference library's LeanbackPreferenceFragment, which is not served in
 * any form. Written from the callers (ui/AssistantSettingsFragment) on top of the served
 * android.support.v14.preference.PreferenceFragment; it holds only what those callers need.
 */
package android.support.v17.preference;

import android.app.Fragment;
import android.support.v14.preference.PreferenceFragment;

/**
 * A preference screen shown inside a {@link LeanbackSettingsFragment}. Clicks on preferences that
 * name a fragment or a sub-screen are passed to that host.
 */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    /**
     * The hosting {@link LeanbackSettingsFragment} answers the start-fragment and start-screen
     * callbacks, so it is the callback fragment of every screen it shows.
     */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
