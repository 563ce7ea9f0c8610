package com.draberix.youtv.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v17.leanback.app.f;
import android.support.v17.leanback.widget.ah;
import android.support.v17.leanback.widget.ar;
import android.support.v17.leanback.widget.ba;
import android.support.v17.leanback.widget.bl;
import android.support.v17.leanback.widget.br;
import android.support.v17.leanback.widget.bu;
import android.support.v17.leanback.widget.d;

import com.draberix.youtv.R;
import com.draberix.youtv.helpers.TimeUtils;
import com.draberix.youtv.presenters.DayPresenter;
import com.draberix.youtv.presenters.SelectedRowPresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the selectable days around today for one channel. A click opens that day's broadcasts.
 */
public class ChooseDateFragment extends f implements ba {
    private android.support.v17.leanback.app.b_2 backgroundManager;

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
        a(channelName);
        g(3);
        a(this);
        loadDateItems();
    }

    private void loadDateItems() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // default time is 15 days ago
        long completedOnboarding = prefs.getLong("completed_onboarding_at", System.currentTimeMillis() - (15L * 24L * 60L * 60L * 1000L));
        // Set to midnight so the onboarding day itself passes the after() check below. The
        // fallback of 15 days back exceeds daysBefore, so then no day is dropped.
        Calendar completedOnboardingCalendar = Calendar.getInstance();
        completedOnboardingCalendar.setTimeInMillis(completedOnboarding);
        completedOnboardingCalendar.set(Calendar.HOUR_OF_DAY, 0);
        completedOnboardingCalendar.set(Calendar.MINUTE, 0);
        completedOnboardingCalendar.set(Calendar.SECOND, 0);
        completedOnboardingCalendar.set(Calendar.MILLISECOND, 0);

        List<Object> dates = new ArrayList<>();
        int i = 0;
        // Matches daysBefore, which is today's position when no earlier day is filtered out.
        int todayIndex = 7;

        // Runs from -7 to 13: 21 days, today being the eighth.
        for (i = -daysBefore; i < daysAfter; i++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, i);

            // check if available. this is used for example when onboarding is completed later than current date - days before
            if (c.after(completedOnboardingCalendar)) {
                dates.add(c);

                // The index is recomputed because dropped days shift positions. With 4 earlier
                // days dropped, today sits at index 3.
                if (TimeUtils.isToday(c)) {
                    todayIndex = dates.size() - 1; // store position of today
                }
            }
        }

        d adapter = new d(new DayPresenter());
        adapter.a(0, dates);

        // add a selected row presenter to have the selected date item be placed in the center
        d rows = new d(new SelectedRowPresenter(todayIndex));
        rows.b(new ar(new ah(getString(R.string.choose_date)), adapter));
        a(rows);
    }

    private void setupBackground() {
        backgroundManager = android.support.v17.leanback.app.b_2.a(getActivity());

        if (!backgroundManager.f()) {
            backgroundManager.a(getActivity().getWindow());
            backgroundManager.a(android.support.v4.a.b_2.c(getActivity(), R.color.background));
        }
    }

    @Override
    public void a(bl.a_2 itemViewHolder, Object item, bu.b_2 rowViewHolder, br row) {
        // Date items are Calendar objects and are passed on as the Date extra.
        if (item instanceof Calendar) {
            startActivity(ChannelBroadcastsActivity.newIntent(getActivity(), channelId, channelName, (Calendar) item));
        }
    }

    @Override
    public void onStop() {
        backgroundManager.h();
        super.onStop();
    }
}
