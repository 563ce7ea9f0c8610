/*
 * Base class for a settings page with one row of menu cards whose items depend on login state and
 * download capability. onCreate builds the row once, and its items are cleared and refilled on
 * every resume and after logout. Clicks are dispatched by the numeric MenuItem id. Subclasses
 * supply syncChannels, which logout calls last, after the login has been cleared.
 */
package com.draberix.youtv.ui;

import android.os.Bundle;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v4.content.ContextCompat;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.helpers.LogoutCallback;
import com.draberix.youtv.models.MenuItem;
import com.draberix.youtv.presenters.MenuItemCardPresenter;

public abstract class SettingsFragment extends BaseRowsFragment implements BaseOnItemViewClickedListener {

    private App app;

    /**
     * Item adapter of the single row; refreshMenuItems changes it in place, so the row never has
     * to be rebuilt.
     */
    private ArrayObjectAdapter settingsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplicationContext();

        setupSettingsRows();

        setOnItemViewClickedListener(this);
    }

    private void setupSettingsRows() {
        final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        settingsAdapter = new ArrayObjectAdapter(new MenuItemCardPresenter());
        final HeaderItem header = new HeaderItem(getString(R.string.settings));
        mRowsAdapter.add(new ListRow(header, settingsAdapter));

        setAdapter(mRowsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up login state changed while another activity was in front.
        refreshMenuItems();
    }

    private void refreshMenuItems() {
        // Clearing first prevents duplicates across refreshes. Logged in gives logout (3) and
        // profile (5); logged out gives login (1) and register (2); auto download (4) is added
        // only when canDownload is true.
        settingsAdapter.clear();
        if (app.isLoggedIn()) {
            settingsAdapter.add(new MenuItem(3, getString(R.string.logout), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_logout)));
            settingsAdapter.add(new MenuItem(5, getString(R.string.profile), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_account)));
        } else {
            settingsAdapter.add(new MenuItem(1, getString(R.string.login), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_account)));
            settingsAdapter.add(new MenuItem(2, getString(R.string.register), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_add)));
        }
        if (app.canDownload()) {
            settingsAdapter.add(new MenuItem(4, getString(R.string.auto_download), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_download)));
        }
    }

    @Override
    public void onItemClicked(final Presenter.ViewHolder viewHolder, final Object item, final RowPresenter.ViewHolder vh, final Object row) {
        // This row holds only MenuItem objects, so the cast holds for clicks on it.
        final MenuItem menuItem = (MenuItem) item;
        // The ids match those set in refreshMenuItems; any other id does nothing.
        switch (menuItem.getId()) {
            case 1:
                startActivity(LoginActivity.intentFor(getActivity()));
                break;
            case 2:
                startActivity(RegisterActivity.createIntent(getActivity()));
                break;
            case 3:
                logout();
                break;
            case 4:
                startActivity(DownloadSettingsActivity.createIntent(getActivity()));
                break;
            case 5:
                startActivity(ProfileActivity.createIntent(getActivity()));
                break;
            default:
                break;
        }
    }

    private void logout() {
        // Local state is cleared right away. The token deletion request is only enqueued, so the
        // menu switches to the logged-out items before the server answers.
        CompactRecordingCache.clearInstance();
        app.getUserApi().deleteAuthToken().enqueue(new LogoutCallback());
        app.clearLogin();
        refreshMenuItems();
        // Runs after clearLogin, so subclasses see the logged-out state.
        syncChannels();
    }

    /**
     * Called at the end of logout to bring channel data in line with the logged-out state.
     */
    protected abstract void syncChannels();
}
