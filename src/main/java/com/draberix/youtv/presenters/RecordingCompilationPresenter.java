/*
 * Turns RecordingCompilation items into 400x225 image cards. onCreateViewHolder makes a focusable
 * ImageCardView and keeps it in a holder. onBindViewHolder asks the compilation for an image for
 * the card width, then loads it center-cropped with Glide or clears the view. It then sets the
 * title. The content line comes from the recording_compilation_content_text format string, filled
 * with the author and the subscriber count.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.draberix.youtv.R;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.models.RecordingCompilation;

public class RecordingCompilationPresenter extends Presenter {
    /**
     * Shared by all instances. The width also picks the image in onBindViewHolder.
     */
    private static int cardWidth = 400;
    private static int cardHeight = 225;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    public RecordingCompilationViewHolder createCardView(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new RecordingCompilationViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The item must be a RecordingCompilation, or the cast throws.
        RecordingCompilation compilation = (RecordingCompilation) item;
        RecordingCompilationViewHolder holder = (RecordingCompilationViewHolder) viewHolder;
        Image image = compilation.getImage(cardWidth);

        if (image != null) {
            Glide.with(holder.card.getMainImageView().getContext())
                    .load(image.getUrl())
                    .centerCrop().into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }

        holder.card.setTitleText(compilation.getTitle());
        // The format string must take arguments matching the author and the subscriber count in
        // that order, or String.format throws. Formatting uses the default locale.
        holder.card.setContentText(String.format(holder.card.getContext().getString(R.string.recording_compilation_content_text),
                compilation.getAuthor(), compilation.getSubscribers()));
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    static class RecordingCompilationViewHolder extends ViewHolder {
        private ImageCardView card;

        public RecordingCompilationViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
