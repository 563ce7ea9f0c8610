/*
 * Shows any item as plain, non-selectable text. The TextView is built without focus or background,
 * and binding writes the item's toString().
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.TextView;

public class LabelPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());

        // Not focusable, so D-pad navigation skips labels.
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setBackground(null);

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
