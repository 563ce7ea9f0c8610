/*
 * Turns RecordingCollection items into 400x225 image cards. onCreateViewHolder makes a focusable
 * ImageCardView and keeps it in a holder. onBindViewHolder passes the collection's image data and
 * the card width to ImageSelector.pickClosestImage. It loads the returned image center-cropped
 * with Glide, or clears the view when the result is null. It then sets the title and the subtitle.
 * Unlike the filter and series presenters, the image is picked through the helper rather than by
 * the model.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.draberix.youtv.helpers.ImageSelector;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.RecordingCollection;

public class RecordingCollectionPresenter extends Presenter {
    /**
     * Also the target width given to ImageSelector.pickClosestImage.
     */
    private static int cardWidth = 400;
    private static int cardHeight = 225;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    public RecordingCollectionViewHolder createCardView(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new RecordingCollectionViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The item must be a RecordingCollection, or the cast throws.
        RecordingCollection collection = (RecordingCollection) item;
        RecordingCollectionViewHolder holder = (RecordingCollectionViewHolder) viewHolder;
        Image image = ImageSelector.pickClosestImage(collection.getImage(), cardWidth);

        if (image != null) {
            Glide.with(holder.card.getMainImageView().getContext())
                    .load(image.getUrl())
                    .centerCrop().into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }

        holder.card.setTitleText(collection.getTitle());
        // The subtitle goes into the content line below the title.
        holder.card.setContentText(collection.getSubtitle());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    static class RecordingCollectionViewHolder extends ViewHolder {
        private ImageCardView card;

        public RecordingCollectionViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
