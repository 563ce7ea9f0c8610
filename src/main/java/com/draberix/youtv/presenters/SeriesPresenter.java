/*
 * Turns Series items into leanback image cards. onCreateViewHolder makes a focusable ImageCardView
 * with a 400x225 image area and keeps it in a SeriesViewHolder. onBindViewHolder asks the series
 * for an image for the 400 width. It loads that image center-cropped with Glide, or clears the
 * view when there is none. It then sets the title. No content text is set, and unbinding does
 * nothing.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.Series;

public class SeriesPresenter extends Presenter {
    /**
     * Static and shared. The width also picks the image size in onBindViewHolder.
     */
    private static int cardWidth = 400;
    private static int cardHeight = 225;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    public SeriesViewHolder createCardView(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new SeriesViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The item must be a Series, or the cast throws.
        Series series = (Series) item;
        SeriesViewHolder holder = (SeriesViewHolder) viewHolder;
        Image image = series.getImage(cardWidth);

        if (image != null) {
            Glide.with(holder.card.getMainImageView().getContext())
                    .load(image.getUrl())
                    .centerCrop().into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }

        holder.card.setTitleText(series.getTitle());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    static class SeriesViewHolder extends Presenter.ViewHolder {
        /**
         * The same view as ViewHolder.view, cast to ImageCardView once.
         */
        private ImageCardView card;

        public SeriesViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
