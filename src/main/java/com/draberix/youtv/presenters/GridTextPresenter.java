/*
 * Shows GridText items as static image cards styled by a fixed theme. The constructor wraps the
 * given context in BroadcastImageCardTheme, and each card is built from that wrapper rather than
 * from the parent's context. Binding sets the title, description and a local drawable looked up by
 * resource id. The image is centered rather than cropped. No image loading library is involved, so
 * nothing has to be cleared when a card is reused.
 */
package com.draberix.youtv.presenters;

import android.content.Context;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draberix.youtv.R;
import com.draberix.youtv.models.GridText;

public class GridTextPresenter extends Presenter {
    private static int cardWidth = 400;
    private static int cardHeight = 225;
    /**
     * Created once per presenter and shared by all of its cards, so they all get
     * BroadcastImageCardTheme.
     */
    private ContextThemeWrapper themedContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createCardView(parent);
    }

    /**
     * Needs a Context before any card can be created, because createCardView relies on
     * themedContext.
     */
    public GridTextPresenter(Context context) {
        themedContext = new ContextThemeWrapper(context, R.style.BroadcastImageCardTheme);
    }

    public GridTextViewHolder createCardView(ViewGroup parent) {
        // Uses the themed wrapper, not parent.getContext(), so the theme applies whatever the
        // parent's theme is.
        ImageCardView cardView = new ImageCardView(themedContext);

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new GridTextViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        GridTextViewHolder holder = (GridTextViewHolder) viewHolder;
        holder.card.setTitleText(((GridText) item).getTitle());
        holder.card.setContentText(((GridText) item).getDescription());
        // getImage() gives a drawable resource id, which is resolved against the card's own
        // context.
        holder.card.getMainImageView().setImageDrawable(ContextCompat.getDrawable(holder.card.getContext(), ((GridText) item).getImage()));
        // CENTER keeps the drawable at its own size in the middle of the 400x225 area, with no
        // scaling or cropping.
        holder.card.getMainImageView().setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    static class GridTextViewHolder extends ViewHolder {
        private ImageCardView card;

        public GridTextViewHolder(View view) {
            super(view);
            this.card = (ImageCardView) view;
        }
    }
}
