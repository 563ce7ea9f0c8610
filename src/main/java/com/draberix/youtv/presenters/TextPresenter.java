/*
 * Shows any item as selectable text. It builds a focusable TextView and binds the item's
 * toString(); only the focus setting differs from LabelPresenter.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());

        // Focusable, so the D-pad can land on these rows.
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);

        return new Presenter.ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // A null item would throw NullPointerException here.
        String s = item.toString();

        ((TextView) viewHolder.view).setText(s);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
