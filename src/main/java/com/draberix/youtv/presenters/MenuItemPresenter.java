/*
 * Shows MenuItem objects as TagIconCard views, with an icon and a title. onCreateViewHolder makes
 * the card focusable but sets no size, so the TagIconCard's own layout decides its size.
 * onBindViewHolder copies the item's icon and title into the card.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.draberix.youtv.models.MenuItem;
import com.draberix.youtv.widget.TagIconCard;

public class MenuItemPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createMenuItemView(parent);
    }

    /**
     * Uses the parent's context, so the card takes the parent's theme.
     */
    public MenuItemViewHolder createMenuItemView(ViewGroup parent) {
        TagIconCard menuItemView = new TagIconCard(parent.getContext());

        menuItemView.setFocusable(true);
        menuItemView.setFocusableInTouchMode(true);

        return new MenuItemViewHolder(menuItemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        MenuItem menuItem = (MenuItem) item;
        MenuItemViewHolder holder = (MenuItemViewHolder) viewHolder;

        // Unlike MenuItemCardPresenter, the description is not shown.
        holder.menuItemView.setIcon(menuItem.getIcon());
        holder.menuItemView.setText(menuItem.getTitle());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    static class MenuItemViewHolder extends ViewHolder {
        /**
         * Typed reference to the holder's view, kept so setIcon and setText need no cast.
         */
        private TagIconCard menuItemView;

        public MenuItemViewHolder(View view) {
            super(view);
            this.menuItemView = (TagIconCard) view;
        }
    }
}
