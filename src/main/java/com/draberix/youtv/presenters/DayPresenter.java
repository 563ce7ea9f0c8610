/*
 * Shows Calendar days as 225×225 CalendarCard tiles. The title says today, yesterday or tomorrow
 * when it applies, otherwise the weekday name. The content line is the date in the default
 * locale's short style.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.draberix.youtv.R;
import com.draberix.youtv.helpers.TimeUtils;
import com.draberix.youtv.widget.CalendarCard;

import java.text.DateFormat;
import java.util.Calendar;

public class DayPresenter extends Presenter {
    private static int cardWidth = 225;
    private static int cardHeight = 225;

    /**
     * Loaded in createViewHolder, so a bind needs at least one earlier creation, which Leanback
     * does before binding.
     */
    private String[] dayNames;

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Calendar day = (Calendar) item;

        DayViewHolder holder = ((DayViewHolder) viewHolder);

        if (TimeUtils.isToday(day)) {
            holder.card.setTitleText(holder.card.getContext().getString(R.string.today));
        } else if (TimeUtils.isYesterday(day)) {
            holder.card.setTitleText(holder.card.getContext().getString(R.string.yesterday));
        } else if(TimeUtils.isTomorrow(day)) {
            holder.card.setTitleText(holder.card.getContext().getString(R.string.tomorrow));
        }else {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Index 0 is therefore Sunday,
            // and the array must hold seven names starting with Sunday.
            holder.card.setTitleText(dayNames[day.get(Calendar.DAY_OF_WEEK) - 1]);
        }

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        holder.card.setContentText(dateFormat.format(day.getTime()));
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    public DayViewHolder createViewHolder(ViewGroup parent) {
        // Reloaded on every view holder creation from the parent's resources.
        dayNames = parent.getContext().getResources().getStringArray(R.array.day_of_week);

        CalendarCard cardView = new CalendarCard(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setSize(cardWidth, cardHeight);

        return new DayViewHolder(cardView);
    }

    static class DayViewHolder extends Presenter.ViewHolder {
        private CalendarCard card;

        public DayViewHolder(View view) {
            super(view);

            card = (CalendarCard) view;
        }
    }
}
