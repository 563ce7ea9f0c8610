/*
 * Builds the app's main browse screen: a header list of page rows that the registered
 * RowFragmentFactory turns into content fragments, chosen by header id. setupRows adds fixed rows
 * with ids 1 to 5. Id 6 is a settings/login row that refreshSettingsRow rebuilds on every resume
 * and on each LoginStateChangeEvent. The fragment listens on the app bus only between onResume and
 * onPause. The BackgroundManager is attached in onActivityCreated, after onCreate has already
 * registered a factory, so the factory is registered twice and only the second one holds the
 * manager.
 */
package com.draberix.youtv.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.PageRow;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.PresenterSelector;
import android.support.v17.leanback.widget.Row;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.download.LoginStateChangeEvent;
import com.draberix.youtv.models.IconHeaderItem;
import com.draberix.youtv.presenters.IconHeaderPresenter;

public class HomeFragment extends BrowseFragment {

    /**
     * Application instance; supplies the event bus and the login state.
     */
    private App app;

    /**
     * Null until onActivityCreated runs.
     */
    private BackgroundManager backgroundManager;
    /**
     * Holds the page rows: positions 0 to 4 are fixed and position 5 is the settings/login row.
     */
    private ArrayObjectAdapter rowsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with startEntranceTransition at the end of onCreate, once the header and rows are
        // set up.
        prepareEntranceTransition();

        app = (App) getActivity().getApplication();

        // Sets up UI
        setupHeader();
        setupRows();

        setHeadersTransitionOnBackEnabled(true);
        // Every PageRow is resolved to its content fragment through this factory.
        getMainFragmentRegistry().registerFragment(PageRow.class, new RowFragmentFactory(backgroundManager, getActivity()));

        startEntranceTransition();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backgroundManager = BackgroundManager.getInstance(getActivity());
        // Attached to the window before the color is set, so the color applies to this activity's
        // window.
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(ContextCompat.getColor(getActivity(), R.color.background));
        // The factory registered in onCreate got the null manager; this one resets the background
        // on each page change.
        getMainFragmentRegistry().registerFragment(PageRow.class, new RowFragmentFactory(backgroundManager, getActivity()));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null only if onActivityCreated has not run yet.
        if (backgroundManager != null) {
            backgroundManager.release();
        }
    }

    /**
     * Sets the title, badge, brand and search colors; the search button opens SearchActivity.
     */
    private void setupHeader() {
        setTitle(getString(R.string.app_name));
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.badge));
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.primary));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.accent));

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(SearchActivity.createIntent(getActivity()));
            }
        });

        // Every header, the settings row included, gets an IconHeaderPresenter, whatever object it
        // is asked about.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(final Object o) {
                return new IconHeaderPresenter();
            }
        });
    }

    /**
     * The ids passed to IconHeaderItem are the keys RowFragmentFactory switches on, so changing
     * one means changing its case there.
     */
    private void setupRows() {
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);

        IconHeaderItem header;
        PageRow headerItem;

        header = new IconHeaderItem(1L, getString(R.string.media_library), R.drawable.ic_local_activity_white_24dp);
        headerItem = new PageRow(header);
        rowsAdapter.add(headerItem);

        header = new IconHeaderItem(2L, getString(R.string.tvguide), R.drawable.ic_personal_video_white_24dp);
        headerItem = new PageRow(header);
        rowsAdapter.add(headerItem);

        header = new IconHeaderItem(3L, getString(R.string.my_recordings), R.drawable.ic_video_library_white_24dp);
        headerItem = new PageRow(header);
        rowsAdapter.add(headerItem);

        header = new IconHeaderItem(4L, getString(R.string.genre), R.drawable.ic_genre_white_24dp);
        headerItem = new PageRow(header);
        rowsAdapter.add(headerItem);

        header = new IconHeaderItem(5L, getString(R.string.products), R.drawable.ic_shopping_basket_white_24dp);
        headerItem = new PageRow(header);
        rowsAdapter.add(headerItem);
    }

    /**
     * Keeps at most one settings/login row after the five fixed rows. After setupRows the size is
     * 5, and the first call adds the row for a size of 6. A later call sees size 6, removes index
     * 5 and adds a fresh row, so repeated calls never stack rows.
     */
    private void refreshSettingsRow() {
        // Null only before setupRows has run in onCreate.
        if (rowsAdapter != null) {
            // Replaces the last row so its title follows the login state
            if (rowsAdapter.size() > 5) {
                rowsAdapter.removeItems(5, 1);
            }
            // Id 6 opens ChannelSettingsFragment whichever title it shows.
            final IconHeaderItem header = new IconHeaderItem(6L, app.isLoggedIn() ? getString(R.string.settings) : getString(R.string.login), R.drawable.ic_settings_white_24dp);
            final PageRow headerItem = new PageRow(header);
            rowsAdapter.add(headerItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events sent while paused are missed, but the refresh right after registering picks up
        // any login change made in the meantime.
        app.getBus().register(this);
        refreshSettingsRow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register call in onResume.
        app.getBus().unregister(this);
    }

    /**
     * A LoginStateChangeEvent only triggers a rebuild; the title is read from app.isLoggedIn(), not
     * from the event.
     */
    @com.squareup.otto.Subscribe
    public void onLoginStateChange(final LoginStateChangeEvent e) {
        refreshSettingsRow();
    }

    /**
     * Creates the content fragment for a selected PageRow and resets the page background before
     * doing so.
     */
    private static class RowFragmentFactory extends BrowseFragment.FragmentFactory {

        private final BackgroundManager backgroundManager;
        private final Context context;

        RowFragmentFactory(final BackgroundManager backgroundManager, final Context context) {
            this.backgroundManager = backgroundManager;
            this.context = context;
        }

        @Override
        public Fragment createFragment(final Object row) {
            Row rowItem = (Row) row;

            // Clears any image a previous page set and restores the plain background color; this
            // is skipped by the factory registered before the manager existed.
            if (backgroundManager != null) {
                backgroundManager.clearDrawable();
                backgroundManager.setColor(ContextCompat.getColor(context, R.color.background));
            }


            BaseRowsFragment rowFragment;
            // Header ids are longs narrowed to int; they come from setupRows and
            // refreshSettingsRow.
            final int headerId = (int) rowItem.getHeaderItem().getId();
            switch (headerId) {
                case 1:
                    rowFragment = new MainBrowseFragment();
                    break;
                case 2:
                    rowFragment = new ChannelGroupsFragment();
                    break;
                case 3:
                    rowFragment = new ArchiveFragment();
                    break;
                case 4:
                    rowFragment = new GenreFragment();
                    break;
                case 5:
                    rowFragment = new ShopFragment();
                    break;
                case 6:
                    rowFragment = new ChannelSettingsFragment();
                    break;
                default:
                    // An unknown id throws instead of showing an empty page.
                    throw new IllegalArgumentException(String.format("Invalid row %s", row));
            }

            return rowFragment;
        }
    }
}
