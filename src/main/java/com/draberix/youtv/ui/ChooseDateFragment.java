/*
 * Shows a single row of days for one channel, from a week before today to about two weeks ahead,
 * and opens that channel's broadcasts for the clicked day. Days before the day stored as completed
 * onboarding in the default shared preferences are left out, and the row presenter is given
 * today's position in the remaining list.
 */
package com.draberix.youtv.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;

import com.draberix.youtv.R;
import com.draberix.youtv.helpers.TimeUtils;
import com.draberix.youtv.presenters.DayPresenter;
import com.draberix.youtv.presenters.SelectedRowPresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChooseDateFragment extends BrowseFragment implements OnItemViewClickedListener {
    private android.support.v17.leanback.app.BackgroundManager backgroundManager;

    // days to display before current day (e.g. 7 -> displays current day - 7 days)
    private final int daysBefore = 7;

    // like above but for the days after current day.
    private final int daysAfter = 14;

    private String channelName;
    private int channelId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve parameters for this activity
        channelId = getActivity().getIntent().getIntExtra("ChannelId", -1);
        channelName = getActivity().getIntent().getStringExtra("ChannelName");

        setupBackground();
        setTitle(channelName);
        setHeadersState(HEADERS_DISABLED);
        setOnItemViewClickedListener(this);
        loadDateItems();
    }

    /**
     * Each candidate day is the current moment shifted by whole days, so it keeps the current time
     * of day; the loop runs i from -7 to 13, giving at most 21 days with today at i equal to 0.
     */
    private void loadDateItems() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // default time is 15 days ago
        long completedOnboarding = prefs.getLong("completed_onboarding_at", System.currentTimeMillis() - (15L * 24L * 60L * 60L * 1000L));
        // The cutoff is midnight at the start of the onboarding day, so that day itself passes the
        // after check. With no stored value the cutoff lies 15 days back, before the first
        // candidate, so all 21 days show.
        Calendar completedOnboardingCalendar = Calendar.getInstance();
        completedOnboardingCalendar.setTimeInMillis(completedOnboarding);
        completedOnboardingCalendar.set(Calendar.HOUR_OF_DAY, 0);
        completedOnboardingCalendar.set(Calendar.MINUTE, 0);
        completedOnboardingCalendar.set(Calendar.SECOND, 0);
        completedOnboardingCalendar.set(Calendar.MILLISECOND, 0);

        List<Object> dates = new ArrayList<>();
        int i = 0;
        // Today sits at index 7 when no day is dropped; the loop corrects the index when earlier
        // days are filtered out.
        int todayIndex = daysBefore;

        for (i = -daysBefore; i < daysAfter; i++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, i);

            // check if available. this is used for example when onboarding is completed later than current date - days before
            if (c.after(completedOnboardingCalendar)) {
                // Example: onboarding three days ago drops days -7 to -4 and keeps -3 to 13, so
                // today ends up at index 3.
                dates.add(c);

                if (TimeUtils.isToday(c)) {
                    todayIndex = dates.size() - 1; // store position of today
                }
            }
        }

        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new DayPresenter());
        adapter.addAll(0, dates);

        // add a selected row presenter to have the selected date item be placed in the center
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new SelectedRowPresenter(todayIndex));
        rows.add(new ListRow(new HeaderItem(getString(R.string.choose_date)), adapter));
        setAdapter(rows);
    }

    private void setupBackground() {
        backgroundManager = android.support.v17.leanback.app.BackgroundManager.getInstance(getActivity());

        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
            backgroundManager.setColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.background));
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Only Calendar items come from this row; the clicked calendar still carries the time of
        // day at which the list was built.
        if (item instanceof Calendar) {
            startActivity(ChannelBroadcastsActivity.newIntent(getActivity(), channelId, channelName, (Calendar) item));
        }
    }

    @Override
    public void onStop() {
        backgroundManager.release();
        super.onStop();
    }
}
