/*
 * List row presenter that, after each normal row bind, moves the row grid's selection to the fixed
 * position given at construction. Every row bound by one instance starts at that same position.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.RowPresenter;

public class SelectedRowPresenter extends ListRowPresenter {
    private int selectedPosition;

    public SelectedRowPresenter(int selectedPosition) {
        super();

        this.selectedPosition = selectedPosition;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);

        ((ListRowPresenter.ViewHolder) holder).getGridView().setSelectedPosition(selectedPosition);
    }
}
