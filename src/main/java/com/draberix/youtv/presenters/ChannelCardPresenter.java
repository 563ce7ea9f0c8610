/*
 * Shows Channel items as square 225×225 ChannelCard tiles, with the channel name as title and
 * image description. onBindViewHolder picks the logo closest to the card width with ImageSelector
 * and loads it with Glide using fitCenter. The large padding set in createViewHolder keeps the
 * logo small and centred.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.draberix.youtv.helpers.ImageSelector;
import com.draberix.youtv.models.Channel;
import com.draberix.youtv.models.Image;
import com.draberix.youtv.widget.ChannelCard;

public class ChannelCardPresenter extends Presenter {
    private static int cardWidth = 225;
    private static int cardHeight = 225;

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Channel channel = (Channel) item;

        ChannelViewHolder holder = ((ChannelViewHolder) viewHolder);

        holder.card.setTitleText(channel.getName());
        // The name also serves as the accessibility description of the logo.
        holder.card.setMainImageContentDescription(channel.getName());

        // Null when the channel has no suitable logo; the else branch then clears the view.
        Image channelImage = ImageSelector.pickClosestImage(channel.getLogo(), cardWidth);

        if (channelImage != null) {
            Glide.with(holder.card.getContext())
                    .load(channelImage.getUrl())
                    .fitCenter()
                    .into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    public ChannelViewHolder createViewHolder(ViewGroup parent) {
        ChannelCard cardView = new ChannelCard(parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setSize(cardWidth, cardHeight);
        cardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding of 20 percent across and 35 percent down: 45 px left and right, 79 px top and
        // bottom (225 × .35 = 78.75, rounded). That leaves a 135×67 box for the logo.
        cardView
            .getMainImageView()
                .setPadding(
                    (int) Math.round(cardWidth * .2),
                    (int) Math.round(cardHeight * .35),
                    (int) Math.round(cardWidth * .2),
                    (int) Math.round(cardHeight * .35)
                );

        return new ChannelViewHolder(cardView);
    }

    static class ChannelViewHolder extends Presenter.ViewHolder {
        private ChannelCard card;

        public ChannelViewHolder(View view) {
            super(view);

            card = (ChannelCard) view;
        }
    }
}
