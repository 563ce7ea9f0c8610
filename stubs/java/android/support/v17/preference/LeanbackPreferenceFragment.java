/*
 * Stand-in for the leanback preference library's LeanbackPreferenceFragment, which is not served in
 * any form. Written from the callers (ui/AssistantSettingsFragment) on top of the served
 * android.support.v14.preference.PreferenceFragment; it holds only what those callers need.
 */
package android.support.v17.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A preference screen shown inside a {@link LeanbackSettingsFragment}. Clicks on preferences that
 * name a fragment or a sub-screen are passed to that host. The screen's title stands above its
 * preferences.
 */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(inflater.getContext());
        titleView.setTextAppearance(android.R.style.TextAppearance_Large);
        titleView.setPadding(48, 24, 48, 24);
        root.addView(titleView);
        root.addView(super.onCreateView(inflater, root, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        titleView = null;
    }

    /**
     * Shows the title of the bound screen.
     */
    @Override
    protected void onBindPreferences() {
        super.onBindPreferences();
        if (titleView != null && getPreferenceScreen() != null) {
            titleView.setText(getPreferenceScreen().getTitle());
        }
    }

    /**
     * The hosting {@link LeanbackSettingsFragment} answers the start-fragment and start-screen
     * callbacks, so it is the callback fragment of every screen it shows.
     */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
