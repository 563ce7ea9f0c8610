/*
 * A leanback card built from a channel layout that holds an image and a title, with setters for
 * the title, the image's accessibility description, its scale type and its pixel size. The
 * constructors chain to the three-argument one, which inflates the layout into the card and caches
 * both child views. getMainImageView hands out the cached image so callers can load pictures into
 * it directly.
 */
package com.draberix.youtv.widget;

import android.content.Context;
import android.support.v17.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberix.youtv.R;

public class ChannelCard extends BaseCardView {
    private ImageView mainImageView;
    private TextView titleView;

    public ChannelCard(Context context) {
        this(context, null);
    }

    public ChannelCard(Context context, AttributeSet attrs) {
        // Defaults to the theme's image card style attribute when the caller supplies none.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public ChannelCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached to the card as root, so the lookups below run against the card's
        // own new children.
        View view = inflater.inflate(R.layout.card_view_channel, this);
        this.mainImageView = (ImageView) view.findViewById(R.id.image_view);
        this.titleView = (TextView) view.findViewById(R.id.title_text);
    }

    public ImageView getMainImageView() {
        return this.mainImageView;
    }

    public void setTitleText(CharSequence text) {
        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    public void setMainImageContentDescription(String description) {
        // Relies on the layout containing image_view, because there is no null check here as there
        // is in the title and scale setters.
        this.mainImageView.setContentDescription(description);
    }

    public void setSize(int width, int height) {
        // The size goes on the image view rather than on the card, and reusing its current params
        // keeps their parent-specific type.
        ViewGroup.LayoutParams layoutParams = this.mainImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.mainImageView.setLayoutParams(layoutParams);
    }

    public void setMainImageScaleType(ImageView.ScaleType scaleType) {
        if(mainImageView != null) {
            mainImageView.setScaleType(scaleType);
        }
    }
}
