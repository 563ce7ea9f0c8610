/*
 * Shows MenuItem objects as square image cards. onCreateViewHolder makes a focusable ImageCardView
 * with a 225x225 image area and keeps it in a MenuItemCardViewHolder. onBindViewHolder sets the
 * title, the description and the item's icon drawable directly. Nothing is loaded asynchronously,
 * so the card is complete as soon as binding returns.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.draberix.youtv.models.MenuItem;

public class MenuItemCardPresenter extends Presenter {
    /**
     * Width and height are equal, which makes the image area square.
     */
    private static int cardWidth = 225;
    private static int cardHeight = 225;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    public MenuItemCardViewHolder createCardView(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new MenuItemCardViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The item must be a MenuItem, or the cast throws.
        MenuItem menuItem = (MenuItem) item;
        MenuItemCardViewHolder holder = (MenuItemCardViewHolder) viewHolder;

        holder.card.setTitleText(menuItem.getTitle());
        holder.card.setContentText(menuItem.getDescription());
        // The icon is already a Drawable, so it is set directly and replaces any picture left from
        // a reused card.
        holder.card.getMainImageView().setImageDrawable(menuItem.getIcon());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    static class MenuItemCardViewHolder extends ViewHolder {
        private ImageCardView card;

        public MenuItemCardViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
