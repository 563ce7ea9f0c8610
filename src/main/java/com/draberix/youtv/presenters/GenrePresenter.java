/*
 * Turns Genre items into leanback image cards. onCreateViewHolder makes a focusable ImageCardView
 * with a 360x225 image area and keeps it in a GenreViewHolder. onBindViewHolder asks the genre for
 * an image matched to the 360 width, then loads it center-cropped with Glide or clears the view.
 * It then shows the genre's name as the title. Unbinding is empty, so a recycled card keeps its
 * old text until it is rebound.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.draberix.youtv.models.Genre;
import com.draberix.youtv.models.Image;

public class GenrePresenter extends Presenter {
    /**
     * Narrower than the 400 used for filters. The same value picks the image size in
     * onBindViewHolder.
     */
    private static int cardWidth = 360;
    private static int cardHeight = 225;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    public GenreViewHolder createCardView(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new GenreViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The item must be a Genre, or the cast throws.
        Genre genre = (Genre) item;
        GenreViewHolder holder = (GenreViewHolder) viewHolder;
        Image image = genre.getImage(cardWidth);

        if (image != null) {
            Glide.with(holder.card.getMainImageView().getContext())
                    .load(image.getUrl())
                    .centerCrop().into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }

        holder.card.setTitleText(genre.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    static class GenreViewHolder extends Presenter.ViewHolder {
        /**
         * Holds the same view as ViewHolder.view, cast to ImageCardView once.
         */
        private ImageCardView card;

        public GenreViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
