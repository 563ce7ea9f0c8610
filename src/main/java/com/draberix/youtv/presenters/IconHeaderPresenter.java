/*
 * Row headers that show an icon to the left of the header text. The constructor hands the
 * lb_header layout to RowHeaderPresenter. onBindViewHolder first lets the superclass bind the
 * header normally, then adds the row's icon and sets the gap between icon and text.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowHeaderPresenter;
import android.support.v17.leanback.widget.Row;
import android.widget.TextView;

import com.draberix.youtv.R;
import com.draberix.youtv.models.IconHeaderItem;

public class IconHeaderPresenter extends RowHeaderPresenter {

    public IconHeaderPresenter() {
        super(R.layout.lb_header);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object row) {
        // Runs first so the standard header text is set before the icon is added.
        super.onBindViewHolder(viewHolder, row);
        // The row's getHeaderItem() must return an IconHeaderItem and the header view must be a TextView, or
        // the casts throw.
        IconHeaderItem headerItem = (IconHeaderItem) ((Row) row).getHeaderItem();
        TextView headerView = (TextView) viewHolder.view;
        // Only the start drawable is set; the zeros mean no drawable above, right or below.
        headerView.setCompoundDrawablesWithIntrinsicBounds(headerItem.getIconResId(), 0, 0, 0);
        headerView.setCompoundDrawablePadding(headerView.getResources().
            getDimensionPixelSize(R.dimen.icon_header_item_margin));
    }
}
