/*
 * Leanback presenter that shows Broadcast or BroadcastDownload items as 400×225 ImageCardView
 * cards. onCreateViewHolder builds a themed, focusable card. onBindViewHolder loads the picture
 * with Glide and sets title and subtitle. It also marks broadcasts whose id is in
 * CompactRecordingCache with a patterned info area and a status badge. Every bind sets or clears
 * the image, info background and badge, so a recycled card keeps nothing from its previous item.
 */
package com.draberix.youtv.presenters;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.Image;

public class BroadcastCardPresenter extends Presenter {
    /**
     * Size of the main image area. The width is also passed to getImage to choose the broadcast
     * picture.
     */
    private static int cardWidth = 400;
    private static int cardHeight = 225;

    /**
     * Cards are built from this wrapper so BroadcastImageCardTheme applies whatever the parent's
     * context is.
     */
    private ContextThemeWrapper themedContext;

    /**
     * Chooses short over medium subtitles. It is only set through the two-argument constructor.
     */
    private boolean shortSubtitles = false;

    public BroadcastCardPresenter(Context context) {
        this.themedContext = new ContextThemeWrapper(context, R.style.BroadcastImageCardTheme);
    }

    public BroadcastCardPresenter(Context context, boolean shortSubtitles) {
        this(context);

        this.shortSubtitles = shortSubtitles;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // A BroadcastDownload item is unwrapped to its Broadcast before any field is read.
        Broadcast broadcast = toBroadcast(item);
        BroadcastCardViewHolder holder = ((BroadcastCardViewHolder) viewHolder);

        Image image = broadcast.getImage(cardWidth);

        if (image != null) {
            Glide.with(holder.card.getMainImageView().getContext())
                    .load(image.getUrl())
                    .centerCrop()
                    .into(holder.card.getMainImageView());
        } else {
            // A recycled card drops the last item's picture.
            Glide.clear(holder.card.getMainImageView());
        }

        holder.card.setTitleText(broadcast.getTitle());
        if (shortSubtitles) {
            holder.card.setContentText(broadcast.getShortSubtitle());
        } else {
            holder.card.setContentText(broadcast.getMediumSubtitle());
        }

        // The cache is looked up from the card's application context on each bind.
        CompactRecordingCache recordingCache = CompactRecordingCache.getInstance((App) holder.card.getContext().getApplicationContext());

        // A cached broadcast gets a tiled pattern at alpha 100 of 255 behind its text.
        if (recordingCache.containsId(broadcast.getId())) {
            BitmapDrawable patternDrawable = (BitmapDrawable) ContextCompat.getDrawable(holder.card.getContext().getApplicationContext(), R.drawable.pattern_rec);
            patternDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            patternDrawable.setAlpha(100);
            holder.card.setInfoAreaBackground(patternDrawable);

            if (broadcast instanceof BroadcastDownload) {
                if (((BroadcastDownload) broadcast).getStatus() == BroadcastDownload.Status.DOWNLOADED) {
                    holder.card.setBadgeImage(ContextCompat.getDrawable(holder.card.getContext(), R.drawable.ic_file_downloaded));
                } else {
                    holder.card.setBadgeImage(ContextCompat.getDrawable(holder.card.getContext(), R.drawable.ic_clock));
                }
            } else {
                // A future broadcast shows the red record icon, and a past one shows the play
                // icon.
                if (broadcast.isInFuture()) {
                    holder.card.setBadgeImage(ContextCompat.getDrawable(holder.card.getContext(), R.drawable.ic_record_red));
                } else {
                    holder.card.setBadgeImage(ContextCompat.getDrawable(holder.card.getContext(), R.drawable.lb_ic_play));
                }
            }
        } else {
            // A broadcast not in the cache resets background and badge, clearing a recycled card's
            // markers.
            holder.card.setInfoAreaBackground(ContextCompat.getDrawable(holder.card.getContext(), android.R.color.transparent));
            holder.card.setBadgeImage(null);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    public BroadcastCardViewHolder createViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(themedContext);

        // Focusable so D-pad navigation can select the card.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidth, cardHeight);

        return new BroadcastCardViewHolder(cardView);
    }

    public Broadcast toBroadcast(Object object) {
        // Any item that is not a BroadcastDownload must be a Broadcast, or the cast throws
        // ClassCastException.
        return object instanceof BroadcastDownload ? ((BroadcastDownload) object).getBroadcast() : (Broadcast) object;
    }

    static class BroadcastCardViewHolder extends Presenter.ViewHolder {
        private ImageCardView card;

        public BroadcastCardViewHolder(View view) {
            super(view);

            card = (ImageCardView) view;
        }
    }
}
