/*
 * Turns Filter items into leanback image cards. onCreateViewHolder builds a focusable
 * ImageCardView with a 400x225 image area and wraps it in a FilterViewHolder, which keeps the card
 * already typed. onBindViewHolder asks the filter for an image for the card's width, then either
 * loads it center-cropped with Glide or clears the view. It then sets the title. Unbinding does
 * nothing, so a card keeps its content until it is bound again.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.draberix.youtv.models.Filter;
import com.draberix.youtv.models.Image;

public class FilterPresenter extends Presenter {
    /**
     * Static, so every FilterPresenter shares the size. The width also goes to getImage so the
     * chosen picture suits the drawn area.
     */
    private static int cardWidth = 400;
    private static int cardHeight = 225;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    public FilterViewHolder createCardView(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        // Focus in both modes lets the D-pad and touch select the card.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new FilterViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The item must be a Filter, or the cast throws ClassCastException.
        Filter filter = (Filter) item;
        FilterViewHolder holder = (FilterViewHolder) viewHolder;
        Image image = filter.getImage(cardWidth);

        if (image != null) {
            Glide.with(holder.card.getMainImageView().getContext())
                    .load(image.getUrl())
                    .centerCrop().into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }

        holder.card.setTitleText(filter.getTitle());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    static class FilterViewHolder extends Presenter.ViewHolder {
        /**
         * Stored once as ImageCardView so that binding needs no cast per call.
         */
        private ImageCardView card;

        public FilterViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
